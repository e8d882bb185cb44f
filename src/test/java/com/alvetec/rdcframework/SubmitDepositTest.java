/*
 * Robolectric tests that drive the example host's deposit screen through submit. Each test
 * registers member "100001" of ExampleHostActivity's server and starts the host. fillItem gives
 * the deposit's single item processed check images and an amount, then tapSubmit presses Submit
 * and returns the dialog it shows. confirm accepts that dialog and builds the started
 * DepositSubmitActivity from its intent, because Robolectric does not launch it by itself.
 * Assertions then compare the submit screen's title and rows with the member's history, the commit
 * broadcast and the deposit the host's view model holds.
 */
package com.alvetec.rdcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.activities.DepositSubmitActivity;
import com.alvetec.rdcframework.example.CheckPhotos;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.stubs.DepositServer;
import com.alvetec.viplibrary.VIPLibrary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubmitDepositTest {
    /**
     * Region passed to processPhoto, given as fractions of a 1600 by 1200 frame: left 80/1600 =
     * 0.05, top 280/1200 ≈ 0.233, right 1520/1600 = 0.95 and bottom 920/1200 ≈ 0.767.
     */
    private static final RectF VIEWPORT = new RectF(80 / 1600f, 280 / 1200f, 1520 / 1600f, 920 / 1200f);

    /**
     * Looked up once per test instance. Tests set its limit, memo, over-limit and registration
     * fields directly to steer how the server answers.
     */
    private final DepositServer.Member member = ExampleHostActivity.server().member("100001");
    private ActivityController<ExampleHostActivity> host;

    /**
     * Puts back the three member settings that tests change, so a later test starts with a 5000.00
     * limit, no over-limit and memos on. Registration status is not reset here because start sets
     * it before every run.
     */
    @After
    public void stopHost() {
        member.depositLimit = 5000.00;
        member.allowOverLimit = false;
        member.enableMemo = true;
        Host.stop(host);
    }

    @Test
    public void submitShowsAcceptedDispositionAndStartsNewDeposit() {
        ExampleHostActivity activity = start();
        // Registered before the submit so that the commit broadcast is caught.
        List<Intent> broadcasts = commitBroadcasts();
        fillItem(activity, 123.45);

        AlertDialog confirm = tapSubmit(activity);
        String question = text(confirm, android.R.id.message);
        // The confirm message must carry the account suffix, the item count and the formatted
        // total together.
        assertTrue(question, question.contains("Checking ...7801") && question.contains("1 check") && question.contains("$123.45"));
        ((TextView) confirm.findViewById(R.id.editMemo)).setText("Rent for May");
        DepositSubmitActivity submit = confirm(activity, confirm);

        DepositServer.Deposit committed = member.history.get(0);
        assertEquals(DepositServer.ACCEPTED, committed.status);
        assertEquals("Rent for May", committed.memo);
        assertEquals("Deposit Complete", submit.getTitle().toString());
        assertEquals("Accepted", rowText(submit, 0));
        // Row 1 starts with the server's deposit id and includes its message, so both come from
        // the same committed record.
        assertTrue(rowText(submit, 1).startsWith("Deposit reference #" + committed.id));
        assertTrue(rowText(submit, 1).contains(committed.message));

        // Exactly one commit broadcast, carrying the same id and the disposition text shown in row
        // 0.
        assertEquals(1, broadcasts.size());
        assertEquals(committed.id, broadcasts.get(0).getLongExtra("depositId", 0));
        assertEquals("Accepted", broadcasts.get(0).getStringExtra("depositDisposition"));

        // the submitted deposit is gone from the device and an empty one takes its place
        Host.until(() -> depositOf(activity) != null && depositOf(activity).getDepositId() == 0);
        Deposit fresh = depositOf(activity);
        // An id of 0 is what the wait above looks for, separating the fresh deposit from the
        // submitted one; it holds one blank item with no front image.
        assertEquals(0, fresh.getDepositId());
        assertEquals(1, fresh.items.size());
        assertEquals(0.0, fresh.items.get(0).getAmount(), 0);
        assertFalse(fresh.items.get(0).isFrontImagePresent());
    }

    @Test
    public void depositAboveReviewThresholdIsHeldAndRaisesReviewBadge() {
        ExampleHostActivity activity = start();
        // The badge shows the member's held count before the submit, so the test can expect
        // exactly one more afterwards.
        int held = member.heldForReview();
        assertEquals(String.valueOf(held), badge(activity));
        // An amount 100 above the member's review threshold, which the server holds for review.
        fillItem(activity, member.reviewThreshold + 100);

        DepositSubmitActivity submit = confirm(activity, tapSubmit(activity));

        assertEquals(DepositServer.HELD_FOR_REVIEW, member.history.get(0).status);
        assertEquals("Held for Review", rowText(submit, 0));
        assertEquals(String.valueOf(held + 1), badge(activity));
    }

    @Test
    public void withMemosDisabledConfirmHasNoMemoFieldAndCancelSendsNothing() {
        member.enableMemo = false;
        ExampleHostActivity activity = start();
        fillItem(activity, 42.00);
        int committed = member.history.size();

        AlertDialog confirm = tapSubmit(activity);
        // With memos disabled the dialog has no memo field at all, not just an empty one.
        assertNull(confirm.findViewById(R.id.editMemo));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();

        // Cancel starts no submit screen, leaves the server history unchanged and keeps the 42.00
        // amount on the deposit.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(committed, member.history.size());
        assertEquals(42.00, depositOf(activity).getDepositAmount(), 0);
    }

    @Test
    public void totalOverLimitShowsLimitDialogAndSubmitsNothing() {
        // With a limit of 100.00 and an item of 150.00, Submit shows the limit dialog in place of
        // the confirm dialog.
        member.depositLimit = 100.00;
        ExampleHostActivity activity = start();
        fillItem(activity, 150.00);

        AlertDialog dialog = tapSubmit(activity);

        assertEquals("Deposit Limit Exceeded", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The server's open deposit is still there because nothing was committed.
        assertNotNull(member.openDeposit());
    }

    @Test
    public void serverRefusalShowsErrorAndKeepsDeposit() {
        // the device was told over-limit deposits are allowed; the server refuses this one
        member.depositLimit = 100.00;
        member.allowOverLimit = true;
        ExampleHostActivity activity = start();
        fillItem(activity, 150.00);
        // Set back only after filling, so the server refuses the commit.
        member.allowOverLimit = false;
        int committed = member.history.size();

        DepositSubmitActivity submit = confirm(activity, tapSubmit(activity));

        assertEquals("Error", submit.getTitle().toString());
        assertEquals("Error", rowText(submit, 0));
        // The server's refusal text, quoting the limit with two decimals, is shown as row 1.
        assertTrue(rowText(submit, 1), rowText(submit, 1).contains("exceeds the deposit limit of 100.00"));
        assertEquals(committed, member.history.size());
        // The deposit stays on the device with its full 150.00.
        assertEquals(150.00, depositOf(activity).getDepositAmount(), 0);
    }

    @Test
    public void turningTheSubmitScreenDoesNotSubmitAgain() {
        ExampleHostActivity activity = start();
        fillItem(activity, 64.00);
        int committed = member.history.size();
        tapSubmit(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Built by hand from the intent the host started, so that the controller can later apply a
        // configuration change.
        ActivityController<DepositSubmitActivity> submit = Robolectric.buildActivity(DepositSubmitActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Host.until(() -> submit.get().getTitle().toString().equals("Deposit Complete"));

        Configuration landscape = new Configuration(submit.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the submit activity. The title must still read
        // complete, and history must grow by one in total, so the recreation did not commit again.
        submit.configurationChange(landscape);
        Host.settle();
        assertEquals("Deposit Complete", submit.get().getTitle().toString());
        assertEquals(committed + 1, member.history.size());
    }

    @Test
    public void failedInitOfTheDepositEndsTheSubmitWithAnError() {
        ExampleHostActivity activity = start();
        fillItem(activity, 75.00);
        AlertDialog confirm = tapSubmit(activity);
        // the deposit is opened again on the server first, which refuses it
        depositOf(activity).setInitialized(false);
        // A disabled member makes that reopening fail, so the submit ends in an error and the
        // device keeps the 75.00 deposit.
        member.status = DepositServer.Registration.DISABLED;

        DepositSubmitActivity submit = confirm(activity, confirm);
        assertEquals("Error", submit.getTitle().toString());
        assertEquals(75.00, depositOf(activity).getDepositAmount(), 0);
    }

    /**
     * Registers the member before the host starts so that the host opens as a registered member.
     * The controller is kept so that stopHost can stop it.
     */
    private ExampleHostActivity start() {
        member.status = DepositServer.Registration.REGISTERED;
        host = Host.start();
        return host.get();
    }

    /** The deposit the deposit screen shows. */
    static Deposit depositOf(ExampleHostActivity activity) {
        // The view model's current value, which can be null until the deposit has loaded; that is
        // why callers wait on it with Host.until.
        return Host.viewModel(activity).getDeposit().getValue();
    }

    /**
     * Gives the deposit's only item the images of a newly drawn check and an amount, storing them
     * through the model and sending them as the camera and the amount field do.
     */
    static void fillItem(ExampleHostActivity activity, double amount) {
        DepositModel model = DepositModel.sharedInstance();
        // A nanoTime suffix gives each call a differently drawn check, front and back.
        String number = String.valueOf(System.nanoTime());
        // Waits until the view model has both a deposit and a current item to store images on.
        Host.until(() -> depositOf(activity) != null && Host.viewModel(activity).getCurrentItem() != null);
        JSONObject front = processed(CheckPhotos.front("PAT EXAMPLE " + number));
        model.setFrontImages(Host.viewModel(activity).getCurrentItem(), bytes(front, "imageBWData"), bytes(front, "imageColorData"));
        Host.until(() -> item(activity).isFrontImagePresent());
        // Uploads the front on its own. The wait that follows needs the server to have assigned a
        // deposit id, because the back upload goes to that deposit.
        NetworkQueue.getInstance().sendDepositItemUpdate(depositOf(activity), item(activity), RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, null);
        Host.until(() -> depositOf(activity).getDepositId() > 0);
        JSONObject back = processed(CheckPhotos.back("FOR DEPOSIT ONLY " + number));
        model.setBackImages(Host.viewModel(activity).getCurrentItem(), bytes(back, "imageBWData"), bytes(back, "imageColorData"));
        Host.until(() -> item(activity).isBackImagePresent() && depositOf(activity).getDepositId() > 0);
        NetworkQueue.getInstance().sendDepositItemUpdate(depositOf(activity), item(activity), RDCDepositItemUpdateOperationType.BACKIMAGEONLY, null);
        // Lets the back upload finish before the amount is set.
        Host.settle();
        model.updateDepositItemAmount(depositOf(activity), item(activity), amount);
        // The amount is stored unchanged, so an exact double comparison ends the wait.
        Host.until(() -> item(activity).getAmount() == amount);
    }

    private static DepositItem item(ExampleHostActivity activity) {
        return depositOf(activity).items.get(0);
    }

    private static JSONObject processed(Bitmap photo) {
        // Any failure from processPhoto becomes an unchecked IllegalStateException, so the test
        // fails at this call.
        try {
            return new VIPLibrary().processPhoto(photo, null, VIEWPORT, 0.5f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(JSONObject json, String name) {
        try {
            // processPhoto returns the image bytes as raw byte arrays inside the JSON. A missing
            // key or another type ends in IllegalStateException.
            return (byte[]) json.get(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps Submit under the deposit and returns the dialog it shows. */
    static AlertDialog tapSubmit(ExampleHostActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listDeposit);
        // Scrolls to the last row first so that the Submit button found by id below has been laid
        // out.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.settle();
        activity.findViewById(R.id.buttonSubmit).performClick();
        Host.settle();
        // This is either the confirm dialog or the limit dialog, depending on the deposit.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the submit dialog and runs the submit screen it opens until the commit is done. */
    static DepositSubmitActivity confirm(ExampleHostActivity activity, AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The next started activity must be the submit screen; a null here fails the test at
        // getComponent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DepositSubmitActivity.class.getName(), intent.getComponent().getClassName());
        DepositSubmitActivity submit = Robolectric.buildActivity(DepositSubmitActivity.class, intent).setup().get();
        // The title starts as "Processing…" and changes once the commit result is shown.
        Host.until(() -> !submit.getTitle().toString().equals("Processing…"));
        return submit;
    }

    private static List<Intent> commitBroadcasts() {
        List<Intent> received = new ArrayList<>();
        // Registered on the model's application context with the commit-complete action. The list
        // fills as broadcasts are delivered while the looper runs.
        DepositModel.sharedInstance().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.alvetec.deposit.CommitComplete"));
        return received;
    }

    private static String rowText(DepositSubmitActivity submit, int row) {
        RecyclerView list = submit.findViewById(R.id.listDepositSubmit);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        // A row is either a bare TextView or a layout holding textLabel. The row must already be
        // laid out, or holder is null.
        TextView label = holder.itemView instanceof TextView ? (TextView) holder.itemView : holder.itemView.findViewById(R.id.textLabel);
        return label.getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String badge(ExampleHostActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Reads the badge from the first child of the first child of the content view, treated as
        // the toolbar. The text comes from the bubble view inside the action view of menu item
        // 1101.
        Toolbar toolbar = (Toolbar) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return ((TextView) toolbar.getMenu().findItem(1101).getActionView().findViewById(R.id.bubble)).getText().toString();
    }
}
