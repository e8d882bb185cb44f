package com.alvetec.rdcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.activities.CameraActivity;
import com.alvetec.rdcframework.activities.ErrorActivity;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation.RDCDepositItemUpdateOperationType;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewHolder;
import com.alvetec.rdcframework.views.ViewHolderDepositActions;
import com.alvetec.rdcframework.views.ViewHolderDepositItem;
import com.alvetec.stubs.DepositServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The deposit item jobs, run as a user runs them on the example host against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DepositItemsTest {
    private ActivityController<ExampleHostActivity> host;

    @After
    public void stopHost() {
        if (host != null) Host.stop(host);
    }

    @Test
    public void amountIsStoredTotalledAndSentAfterInit() {
        open();
        amount(0, "12.50");
        // The first item is item 1 on the server; serverAmount returns -1 until the server has the
        // item.
        Host.until(() -> serverAmount("100001", 1) == 12.50);
        // Section row 4 is the deposit summary, with the item count and the total.
        Host.until(() -> header(4).equals("DEPOSIT: 1 ITEM @ $12.50"));
        assertEquals(12.50, items().get(0).getAmount(), 0);
        // The view model's deposit id must be the server's open deposit, so the local deposit took
        // its id from the server.
        assertEquals(ExampleHostActivity.server().member("100001").openDeposit().id, Host.viewModel(host.get()).getDeposit().getValue().getDepositId());
    }

    @Test
    public void addItemSelectsItStartsAutoCameraAndScrubberSelectsPages() {
        open();
        addSecondItem();

        // The camera opens for the front side in auto mode, for index 1, which is the zero-based
        // index of the new second item.
        Intent camera = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("com.alvetec.deposit.isFront", false));
        assertTrue(camera.getBooleanExtra("com.alvetec.deposit.autoMode", false));
        assertEquals(1, camera.getIntExtra("com.alvetec.deposit.selectedItemIndex", -1));

        RecyclerView scrubber = host.get().findViewById(R.id.horizontalScrubber);
        // The scrubber shows one thumbnail per item.
        Host.until(() -> scrubber.getChildCount() == 2);
        scrubber.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.frontImage).performClick();
        // Section row 2 is the item header; a page left edge of 0 means the pager has scrolled to
        // that page.
        Host.until(() -> header(2).equals("ITEM 1 OF 2") && page(0) != null && page(0).itemView.getLeft() == 0);
    }

    @Test
    public void deleteItemDeletesOnServerAndLastItemIsReset() {
        open();
        addSecondItem();
        amount(1, "7.25");
        // The second item is item 2 on the server.
        Host.until(() -> serverAmount("100001", 2) == 7.25);

        page(1).buttonDeleteItem.performClick();
        Host.until(() -> items().size() == 1 && header(2).equals("ITEM 1 OF 1"));
        // Server items are keyed by Long id, so the lookup needs 2L.
        assertNull(ExampleHostActivity.server().member("100001").openDeposit().items.get(2L));
        assertEquals(12.50, serverAmount("100001", 1), 0);

        page(0).buttonDeleteItem.performClick();
        // Deleting the only item left removes the whole open deposit on the server.
        Host.until(() -> ExampleHostActivity.server().member("100001").openDeposit() == null);
        // Locally the list is reset to one blank item with no amount and no front image.
        Host.until(() -> items().size() == 1 && items().get(0).getAmount() == 0 && !items().get(0).isFrontImagePresent());
        Host.until(() -> header(4).equals("DEPOSIT: 1 ITEM @ $0.00") && page(0).editAmount.getText().length() == 0);
    }

    @Test
    public void errorRowOpensErrorDetailsForTheItem() {
        open();
        addSecondItem();
        // Takes the camera intent queued by addSecondItem, so the next intent read is the error
        // screen's.
        shadowOf(host.get()).getNextStartedActivity();
        DepositModel model = DepositModel.sharedInstance();
        DepositItem item = items().get(1);
        // The amount read from the check, quoted in the Amount Unclear message.
        item.setAmountCAR(21.00);
        item.addResultFront("TooDark");
        item.addResultFront("CARUsability");
        // Three results in all: TooDark and RearEndorsement are shown as errors and CARUsability
        // as a warning, which is why the label counts 2 errors.
        item.addResultBack("RearEndorsement");
        model.setFrontImages(item, image(620, 280, Bitmap.CompressFormat.PNG), image(620, 280, Bitmap.CompressFormat.JPEG));
        model.setBackImages(item, image(580, 260, Bitmap.CompressFormat.PNG), image(580, 260, Bitmap.CompressFormat.JPEG));
        // The two updates push the amount and the back images to the view model so the page
        // recounts its errors.
        model.updateDepositItem(item, RDCDepositItemUpdateOperationType.AMOUNTONLY);
        model.updateDepositItem(item, RDCDepositItemUpdateOperationType.BACKIMAGEONLY);
        Host.until(() -> page(1).labelError.getText().toString().equals("2 errors"));

        page(1).groupErrors.performClick();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ErrorActivity> errors = Robolectric.buildActivity(ErrorActivity.class, intent).setup();
        RecyclerView list = errors.get().findViewById(R.id.listErrors);
        // Five rows: the front image, its two results, the back image and its one result; the 620
        // and 580 widths tell the front and back images apart.
        Host.until(() -> list.getChildCount() == 5 && bitmapWidth(list, 0) == 620 && bitmapWidth(list, 3) == 580);

        UISchema schema = UISchema.sharedInstance();
        // The icons are tinted with the schema's colours, error or warning by result.
        int error = schema.getColorError(errors.get());
        int warning = schema.getColorWarning(errors.get());
        assertRow(list, 1, error, "Image Too Dark", "The photo is too dark. Use more light and try again.");
        assertRow(list, 2, warning, "Amount Unclear", "The amount read from the check, $21.00, does not match the amount you entered. Make sure the amount is correct.");
        assertRow(list, 4, error, "Endorsement Missing", "The back of the check must be signed and must say For Mobile Deposit Only. Endorse the check and take a new photo.");

        // The home button finishes the error screen.
        shadowOf(errors.get()).clickMenuItem(android.R.id.home);
        assertTrue(errors.get().isFinishing());
        errors.pause().stop().destroy();
    }

    @Test
    public void switchingAccountsShowsEachAccountsOwnDeposit() throws Exception {
        open();
        amount(0, "12.50");
        Host.until(() -> serverAmount("100001", 1) == 12.50 && header(4).equals("DEPOSIT: 1 ITEM @ $12.50"));

        Spinner picker = host.get().findViewById(R.id.pickerAccount);
        // Index 1 is the second account, member 100002, with its own deposit and one blank item.
        picker.setSelection(1);
        Host.until(() -> items() != null && items().size() == 1 && items().get(0).getMember().equals("100002"));
        Host.until(() -> header(4).equals("DEPOSIT: 1 ITEM @ $0.00") && page(0).editAmount.getText().length() == 0);
        amount(0, "3.10");
        Host.until(() -> serverAmount("100002", 1) == 3.10 && header(4).equals("DEPOSIT: 1 ITEM @ $3.10"));

        picker.setSelection(0);
        // Switching back loads 100001's deposit again with its 12.50 amount.
        Host.until(() -> items().get(0).getMember().equals("100001") && header(4).equals("DEPOSIT: 1 ITEM @ $12.50"));
        assertEquals("$12.50", page(0).editAmount.getText().toString());

        // the deposit is deleted while the server is slow to answer, and the user picks the other account meanwhile
        ThreadPoolExecutor network = (ThreadPoolExecutor) AppExecutors.getInstance().networkIO();
        DepositServer.Member checking = ExampleHostActivity.server().member("100001");
        // The delete is tapped and the account switched while this thread holds the member
        // object's lock; idleUntil is used because the network thread may stay busy meanwhile.
        synchronized (checking) {
            page(0).buttonDeleteItem.performClick();
            idleUntil(() -> network.getActiveCount() > 0);
            // A short real-time sleep gives the network thread time to run while the main looper
            // does not advance.
            Thread.sleep(300);
            picker.setSelection(1);
            idleUntil(() -> items() != null && items().size() == 1 && items().get(0).getMember().equals("100002")
                    && items().get(0).getAmount() == 3.10);
        }
        // Once the lock is released the server deletes 100001's deposit, but the screen must keep
        // showing 100002 and its 3.10 item.
        Host.until(() -> checking.openDeposit() == null);
        Host.settle();
        assertEquals("100002", items().get(0).getMember());
        assertEquals(3.10, items().get(0).getAmount(), 0);
    }

    // --- helpers ----------------------------------------------------------------------------------

    /** Both members registered with no items left on the server, the camera allowed, the host shown. */
    private void open() {
        for (String member : new String[] {"100001", "100002"}) {
            DepositServer.Member m = ExampleHostActivity.server().member(member);
            m.status = DepositServer.Registration.REGISTERED;
            // Items left on the server by earlier tests are cleared so the host opens without
            // them.
            if (m.openDeposit() != null) m.openDeposit().items.clear();
        }
        // The camera permission is granted up front so taking photos needs no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Host.start();
        Host.until(() -> page(0) != null);
    }

    /** Runs the main looper until the condition holds, while the network may stay busy. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds of wall time; each round moves the main looper 100 ms, then
        // sleeps 10 ms of real time so background threads can progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private List<DepositItem> items() {
        return Host.viewModel(host.get()).getDepositItems().getValue();
    }

    private ViewHolderDepositItem page(int index) {
        RecyclerView pager = host.get().findViewById(R.id.pager);
        // Null when the pager is missing or has not laid out that page.
        return pager == null ? null : (ViewHolderDepositItem) pager.findViewHolderForAdapterPosition(index);
    }

    /**
     * Rows used here: 2 is the item header, 4 the deposit summary and 6 the actions row.
     */
    private RecyclerView.ViewHolder row(int row) {
        RecyclerView list = host.get().findViewById(R.id.listDeposit);
        return list.findViewHolderForAdapterPosition(row);
    }

    private String header(int row) {
        // Throws ClassCastException if the row at that position is not a section header.
        return ((VIPViewHolder.ViewHolderSectionHeader) row(row)).mTextLabel.getText().toString();
    }

    private ViewHolderDepositActions actionsRow() {
        return (ViewHolderDepositActions) row(6);
    }

    private void amount(int index, String text) {
        ViewHolderDepositItem page = page(index);
        // Setting the text alone does not store the amount; the Done editor action does.
        page.editAmount.setText(text);
        page.editAmount.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Item 1 completed, then "Add item": item 2 is added, selected and shown. */
    private void addSecondItem() {
        complete(0, "12.50");
        // Add item is enabled only once the first item has both images and an amount.
        Host.until(() -> actionsRow().buttonAddItem.isEnabled());
        actionsRow().buttonAddItem.performClick();
        Host.until(() -> header(2).equals("ITEM 2 OF 2") && page(1) != null && page(1).itemView.getLeft() == 0);
    }

    /** Both sides photographed (stored and sent as the camera does) and the amount typed. */
    private void complete(int index, String amount) {
        DepositItem item = items().get(index);
        DepositModel model = DepositModel.sharedInstance();
        // Each side is set in the model and then sent, and the back is sent only after the server
        // has the front, so the two updates arrive in order.
        model.setFrontImages(item, image(600, 270, Bitmap.CompressFormat.PNG), image(600, 270, Bitmap.CompressFormat.JPEG));
        send(item, RDCDepositItemUpdateOperationType.FRONTIMAGEONLY);
        Host.until(() -> serverItem("100001", item.getItemId()).front != null);
        model.setBackImages(item, image(600, 270, Bitmap.CompressFormat.PNG), image(600, 270, Bitmap.CompressFormat.JPEG));
        send(item, RDCDepositItemUpdateOperationType.BACKIMAGEONLY);
        Host.until(() -> serverItem("100001", item.getItemId()).back != null && items().get(index).isBackImagePresent());
        amount(index, amount);
    }

    private void send(DepositItem item, RDCDepositItemUpdateOperationType type) {
        Deposit deposit = Host.viewModel(host.get()).getDeposit().getValue();
        // The update is sent from the disk executor rather than the main thread, with no callback.
        AppExecutors.getInstance().diskIO().execute(() -> NetworkQueue.getInstance().sendDepositItemUpdate(deposit, item, type, null));
    }

    /** A drawn check of the given size. */
    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        // A white bitmap with black text and a line, compressed at quality 90; the caller picks
        // PNG or JPEG, and the size tells the images apart.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(24);
        canvas.drawText("PAY TO THE ORDER OF Pat Example   $12.50", 20, 80, paint);
        canvas.drawLine(20, 200, width - 20, 200, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private static int bitmapWidth(RecyclerView list, int row) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        // -1 when the row is not an image row or has no drawable yet, so Host.until keeps waiting.
        if (!(holder instanceof VIPViewHolder.ErrorImgViewHolder)) return -1;
        BitmapDrawable drawable = (BitmapDrawable) ((VIPViewHolder.ErrorImgViewHolder) holder).myImage.getDrawable();
        return drawable == null ? -1 : drawable.getBitmap().getWidth();
    }

    private static void assertRow(RecyclerView list, int row, int color, String title, String text) {
        VIPViewHolder.ErrorInfoViewHolder holder = (VIPViewHolder.ErrorInfoViewHolder) list.findViewHolderForAdapterPosition(row);
        assertEquals(title, holder.mTitle.getText().toString());
        assertEquals(text, holder.mDescription.getText().toString());
        // PorterDuffColorFilter equality compares colour and mode, so this checks the icon's tint.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), holder.mIcon.getDrawable().getColorFilter());
    }

    private static DepositServer.Item serverItem(String member, long itemId) {
        DepositServer.Deposit open = ExampleHostActivity.server().member(member).openDeposit();
        // Null when the member has no open deposit or the deposit has no item with that id.
        return open == null ? null : open.items.get(itemId);
    }

    private static double serverAmount(String member, long itemId) {
        DepositServer.Item item = serverItem(member, itemId);
        // -1 marks a missing item and never equals the amounts these tests expect.
        return item == null ? -1 : item.amount;
    }
}
