/*
 * Checks the deposit rules in two ways: by building DepositItem and Deposit objects directly, and
 * by driving the shared DepositModel. It covers when a deposit may be submitted, how result codes
 * split into errors and warnings on each side, the CARUsability check, the result texts and item
 * deletion. Tests that need a live deposit call startHost and read the deposit from the screen's
 * view model; the rest use the model alone. release() tears down whichever of the two a test used.
 */
package com.alvetec.rdcframework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType;
import com.alvetec.stubs.AndroidKeyStoreProvider;
import com.alvetec.stubs.DepositServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the deposit item jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DepositRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless the test called startHost, and release() branches on that.
     */
    private ActivityController<ExampleHostActivity> host;

    @Before
    public void model() {
        AndroidKeyStoreProvider.install();
        DepositModel.setApplicationContext(context);
    }

    @After
    public void release() {
        // Host.stop already releases the framework and settles; without a host the release is done
        // here, and settle waits out the background work it starts.
        if (host != null) {
            Host.stop(host);
        } else {
            RDCFramework.releaseAll();
            Host.settle();
        }
    }

    @Test
    public void canSubmitNeedsRegistrationAndEveryItemCompleteWithoutErrors() {
        startHost();
        // The second item carries DateUsability and EndorsementUsability and still passes, so
        // neither code blocks submission.
        DepositItem first = item(1, 12.50, results(), results());
        DepositItem second = item(2, 7.25, results("DateUsability"), results("EndorsementUsability"));
        assertTrue(deposit(first, second).canSubmit());

        // An empty deposit, a zero amount, a back width of 0 and a TooDark result on the back each
        // make canSubmit false.
        assertFalse(deposit().canSubmit());
        assertFalse(deposit(first, item(2, 0, results(), results())).canSubmit());
        DepositItem noBack = item(2, 7.25, results(), results());
        noBack.setWidthBack(0);
        assertFalse(deposit(first, noBack).canSubmit());
        assertFalse(deposit(first, item(2, 7.25, results(), results("TooDark"))).canSubmit());

        // With every item fine, a PENDING registration alone makes canSubmit false.
        DepositModel.sharedInstance().registrationStatus = DepositModel.RDCRegistrationStatus.PENDING;
        assertFalse(deposit(first, second).canSubmit());
        DepositModel.sharedInstance().registrationStatus = DepositModel.RDCRegistrationStatus.REGISTERED;
    }

    @Test
    public void errorsAndWarningsAreToldApartAndCountedOnBothSides() {
        // Of these four codes two count as errors and two as warnings, and both counts add up the
        // front and the back lists.
        DepositItem both = item(1, 0, results("TooDark", "DateUsability", "CARUsability"), results("RearEndorsement"));
        assertTrue(both.hasErrors() && both.hasWarnings());
        assertEquals(2, both.countErrors());
        assertEquals(2, both.countWarnings());

        // PayeeUsability on the front is only a front warning, while OutOfScale on the back is a
        // back error, so hasErrors here comes from the back.
        DepositItem backError = item(2, 0, results("PayeeUsability"), results("OutOfScale"));
        assertTrue(backError.hasErrors() && backError.hasBackErrors() && backError.hasFrontWarnings());
        assertFalse(backError.hasFrontErrors() || backError.hasBackWarnings());

        DepositItem warningsOnly = item(3, 0, results(), results("EndorsementUsability"));
        assertFalse(warningsOnly.hasErrors());
        assertTrue(warningsOnly.hasWarnings());
        assertEquals(0, warningsOnly.countErrors());

        DepositItem clean = item(4, 0, results(), results());
        assertFalse(clean.hasErrors() || clean.hasWarnings());
        assertEquals(0, clean.countErrors() + clean.countWarnings());
    }

    @Test
    public void checkCARUsabilityFlagsAnAmountThatDiffersFromTheCheck() {
        DepositModel model = DepositModel.sharedInstance();
        // The entered amount is 12.50 and the read amount 21.00. Checking twice must still leave
        // CARUsability only once.
        DepositItem item = new DepositItem("100001", 1, 12.50, 21.00);
        model.checkCARUsability(item);
        model.checkCARUsability(item);
        assertEquals(results("CARUsability"), item.getImageResultsFront());

        // Once the entered amount equals the read 21.00, the check removes the flag.
        item.setAmount(21.00);
        model.checkCARUsability(item);
        assertTrue(item.getImageResultsFront().isEmpty());

        item.addResultFront("CARUsability");
        // With a read amount of 0, the check keeps an existing CARUsability and does not add it
        // again.
        item.setAmountCAR(0);
        model.checkCARUsability(item);
        assertEquals(results("CARUsability"), item.getImageResultsFront());
    }

    @Test
    public void resultTextsComeFromTheStringsWithPlaceholdersFilled() {
        DepositItem item = new DepositItem("100001", 1, 12.50, 21.00);
        assertEquals("Image Too Dark", ResultsConverters.getErrorTitle(context, true, "TooDark"));
        assertEquals("<h3>Image Too Dark</h3><p>The photo is too dark. Use more light and try again.</p>",
                ResultsConverters.getErrorHtmlString(context, item, true, "TooDark"));
        assertEquals("MICR Line Not Found", ResultsConverters.getErrorTitle(context, true, "MICRLocate"));
        // The same code gives a different title for the back (false) than for the front, and
        // RearEndorsement asked for on the front gets the System Error title.
        assertEquals("Wrong Side", ResultsConverters.getErrorTitle(context, false, "MICRLocate"));
        assertEquals("System Error", ResultsConverters.getErrorTitle(context, true, "RearEndorsement"));

        // The text fills in the item's read amount, formatted as $21.00.
        assertEquals("Amount Unclear - The amount read from the check, $21.00, does not match the amount you entered. Make sure the amount is correct.",
                ResultsConverters.getErrorString(context, item, true, "CARUsability"));
        assertEquals("The back of the check must be signed and must say <em>For Mobile Deposit Only</em>. Endorse the check and take a new photo.",
                ResultsConverters.getErrorStringBody(context, item, false, "RearEndorsement"));
        // Once an endorsement is added to the model, the EndorsementUsability text quotes it in
        // place of For Mobile Deposit Only.
        DepositModel.sharedInstance().endorsements.add("For Deposit Only to Example Bank");
        assertEquals("Endorsement Unclear - The endorsement could not be read clearly. Make sure the back is signed and says <em>For Deposit Only to Example Bank</em>.",
                ResultsConverters.getErrorString(context, item, false, "EndorsementUsability"));
    }

    @Test
    public void deletingAnItemRemovesItButTheLastItemIsReset() {
        startHost();
        DepositModel model = DepositModel.sharedInstance();
        DepositItem first = deposit().items.get(0);
        first.setAmount(12.50);
        first.addResultFront("TooDark");
        // The amount and front result are saved and the front images stored before a second item
        // is inserted. until then waits for two items, with the first one's amount and front image
        // read back.
        model.updateDepositItem(first, RDCDepositItemUpdateOperationType.AMOUNTONLY);
        model.setFrontImages(first, png(), png());
        model.insertItemForDeposit(deposit());
        Host.until(() -> deposit().items.size() == 2 && deposit().items.get(0).getAmount() == 12.50 && deposit().items.get(0).isFrontImagePresent());

        AtomicBoolean done = new AtomicBoolean();
        model.deleteDepositItem(deposit(), deposit().items.get(1), () -> done.set(true));
        Host.until(() -> done.get() && deposit().items.size() == 1);

        done.set(false);
        // Deleting the only item keeps one item but resets it: id 1, amount 0, no front results
        // and no front image.
        model.deleteDepositItem(deposit(), deposit().items.get(0), () -> done.set(true));
        Host.until(() -> done.get() && deposit().items.size() == 1 && deposit().items.get(0).getAmount() == 0);
        DepositItem reset = deposit().items.get(0);
        assertEquals(1, reset.getItemId());
        assertTrue(reset.getImageResultsFront().isEmpty());
        assertFalse(reset.isFrontImagePresent());
        // Starts non-null, so the null delivered for the reset item's missing front image can be
        // told from nothing delivered yet.
        AtomicReference<Object> image = new AtomicReference<>("not delivered");
        model.getBitmap(reset, DepositItem.RDCImageType.FRONTCOLOR, 0, image::set);
        Host.until(() -> image.get() == null);
    }

    // --- helpers ----------------------------------------------------------------------------------

    private void startHost() {
        // The member is registered on the server before the host starts; until then waits for the
        // view model's deposit to hold its single item.
        ExampleHostActivity.server().member("100001").status = DepositServer.Registration.REGISTERED;
        host = Host.start();
        Host.until(() -> deposit() != null && deposit().items.size() == 1);
    }

    private Deposit deposit() {
        // Null until the view model has loaded the deposit; the resulting NullPointerException
        // counts as not yet in Host.until.
        return Host.viewModel(host.get()).getDeposit().getValue();
    }

    /** An item with both images (1200x540) and the given amount and results. */
    private static DepositItem item(long id, double amount, ArrayList<String> front, ArrayList<String> back) {
        // Member 100001, read amount 0, and front and back images named f and b, each 1200x540.
        return new DepositItem("100001", id, amount, 0, "f", 1200, 540, "b", 1200, 540, front, back);
    }

    private static Deposit deposit(DepositItem... items) {
        Deposit deposit = new Deposit();
        deposit.items = Arrays.asList(items);
        return deposit;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 60x27 bitmap, the same 20:9 shape as the items' 1200x540 images, encoded as PNG.
        Bitmap.createBitmap(60, 27, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ArrayList<String> results(String... codes) {
        // Copied into an ArrayList so an item's result list can grow and shrink, as
        // checkCARUsability and addResultFront need.
        return new ArrayList<>(Arrays.asList(codes));
    }

}
