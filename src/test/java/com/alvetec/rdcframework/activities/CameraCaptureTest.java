/*
 * Robolectric tests for capturing check photos from the example host's deposit screen. Each test
 * registers member "100001", starts the host, and opens the camera screen through CameraScreen
 * from an image view of the current deposit row. It then drives capture by taps, toolbar clicks,
 * or photos and frames given to CameraStandIn. Results are checked on the camera activity's views,
 * on the images stored for the server's open deposit item, and on the deposit row's
 * ViewHolderDepositItem. blackPixels also asserts that every processed image is strictly black and
 * white.
 */
package com.alvetec.rdcframework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.example.CheckPhotos;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.ResultsConverters;
import com.alvetec.rdcframework.views.FrontCheckView;
import com.alvetec.rdcframework.views.RearCheckView;
import com.alvetec.rdcframework.views.ViewHolderDepositItem;
import com.alvetec.stubs.CameraStandIn;
import com.alvetec.stubs.DepositServer;
import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Check capture from the deposit screen of the example host, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    private ActivityController<ExampleHostActivity> controller;
    private ExampleHostActivity host;

    /**
     * Registers the member before starting the host so that the deposit screen opens for a
     * registered member.
     */
    @Before
    public void startHost() {
        ExampleHostActivity.server().member("100001").status = DepositServer.Registration.REGISTERED;
        controller = Host.start();
        host = controller.get();
    }

    @After
    public void stopHost() {
        Host.stop(controller);
    }

    @Test
    public void frontIsProcessedSavedAndUploaded() {
        assertNull(current().imageFront.getDrawable());
        CameraScreen camera = CameraScreen.open(host, current().imageFront);
        // The camera intent says front and item index 0; the defaults passed are the opposite
        // values, so missing extras fail.
        assertTrue(camera.activity.getIntent().getBooleanExtra("com.alvetec.deposit.isFront", false));
        assertEquals(0, camera.activity.getIntent().getIntExtra("com.alvetec.deposit.selectedItemIndex", -1));
        assertTrue(camera.instructions(true) instanceof CameraInstructionFrontFragment);
        // Showing the front instructions stores showFrontInstruction as false; the default of true
        // would fail the test if nothing were stored.
        assertFalse(host.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).getBoolean("settings.deposit.showFrontInstruction", true));
        assertEquals(host.getString(R.string.rdc_align_fit), ((TextView) camera.activity.findViewById(R.id.textAlign)).getText().toString());
        assertTrue(((ViewGroup) camera.activity.findViewById(R.id.checkOverlay)).getChildAt(0) instanceof FrontCheckView);

        camera.tap();
        assertTrue(camera.shown(R.id.layoutToolbarPreview));
        Bitmap preview = previewBitmap(camera);
        // The preview must be a black-and-white image with at least one black pixel.
        assertTrue(blackPixels(preview) > 0);
        // Kept to show, with assertNotSame below, that a new front array reached the server.
        byte[] before = serverFront();
        camera.click(R.id.buttonAcceptPreview);

        assertTrue(camera.activity.isFinishing());
        DepositServer.Item item = serverItem();
        assertNotSame(before, item.front);
        // The uploaded black-and-white front decodes to exactly the preview bitmap, and the colour
        // image decodes as well.
        assertTrue(BitmapFactory.decodeByteArray(item.front, 0, item.front.length).sameAs(preview));
        assertNotNull(BitmapFactory.decodeByteArray(item.frontColor, 0, item.frontColor.length));
        Host.until(() -> current().imageFront.getDrawable() instanceof BitmapDrawable);
        camera.close();
    }

    @Test
    public void autoModeTakesFrontThenBackByItself() {
        // "Take photos" asks for the camera first; the mode asked for survives the prompt
        current().buttonTakePhotos.performClick();
        Host.settle();
        // Robolectric does not answer the permission prompt itself, so the grant is set and the
        // result is passed to the host by hand with the request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        CameraScreen camera = CameraScreen.started(host);
        // The auto mode asked for before the prompt is still in the camera intent.
        assertTrue(camera.activity.getIntent().getBooleanExtra("com.alvetec.deposit.autoMode", false));
        camera.instructions(false);
        camera.click(R.id.switchCameraMode);
        // auto mode goes on after the user has been away from the app
        camera.leaveAndReturn();

        Bitmap front = CheckPhotos.front("Avery Auto");
        CameraStandIn.setPhoto(CheckPhotos.jpeg(front));
        // Holding the front steady over the view takes the photo without a tap.
        camera.steadyOver(front);
        Host.until(() -> camera.shown(R.id.layoutToolbarPreview));
        assertTrue(camera.shown(R.id.layoutToolbarPreview));
        camera.click(R.id.buttonAcceptPreview);

        // Accepting the front in auto mode keeps the screen open and switches it to the back, with
        // its label and instructions.
        assertFalse(camera.activity.isFinishing());
        assertEquals(host.getString(R.string.rdc_back_label), ((TextView) camera.activity.findViewById(R.id.textLabel)).getText().toString());
        assertTrue(camera.instructions(false) instanceof CameraInstructionBackFragment);
        byte[] before = serverItem().back;
        Bitmap back = CheckPhotos.back("For Mobile Deposit Only");
        CameraStandIn.setPhoto(CheckPhotos.jpeg(back));
        camera.steadyOver(back);
        // In auto mode the back is taken and accepted without a preview, so the screen finishes by
        // itself.
        Host.until(camera.activity::isFinishing);
        Host.settle();
        assertTrue(camera.activity.isFinishing());
        assertNotSame(before, serverItem().back);
        camera.close();
    }

    @Test
    public void backIsSavedAndUploadedWithItsImages() {
        // A front first creates the item on the server, which serverItem reads.
        CameraScreen.takeFront(host, CheckPhotos.front("Blake Back"));
        CameraScreen camera = CameraScreen.open(host, current().imageBack);
        assertFalse(camera.activity.getIntent().getBooleanExtra("com.alvetec.deposit.isFront", true));
        assertTrue(camera.instructions(false) instanceof CameraInstructionBackFragment);
        assertEquals(host.getString(R.string.rdc_sign_align), ((TextView) camera.activity.findViewById(R.id.textAlign)).getText().toString());
        assertTrue(((ViewGroup) camera.activity.findViewById(R.id.checkOverlay)).getChildAt(0) instanceof RearCheckView);
        byte[] before = serverItem().back;
        CameraStandIn.setPhoto(CheckPhotos.jpeg(CheckPhotos.back(null)));
        camera.tap();

        // a back without errors is accepted at once
        assertTrue(camera.activity.isFinishing());
        DepositServer.Item item = serverItem();
        assertNotSame(before, item.back);
        Bitmap bw = BitmapFactory.decodeByteArray(item.back, 0, item.back.length);
        assertTrue(blackPixels(bw) > 0);
        Host.until(() -> current().imageBack.getDrawable() != null);
        assertTrue(current().imageFront.getDrawable() instanceof BitmapDrawable);
        // Once the back has an image, its camera icon is hidden.
        assertEquals(View.INVISIBLE, current().cameraIconBack.getVisibility());
        camera.close();
    }

    @Test
    public void flashCyclesAndInfoShowsInstructions() {
        CameraScreen camera = CameraScreen.open(host, current().imageFront);
        camera.instructions(false);
        View flash = camera.activity.findViewById(R.id.buttonFlash);
        List<CharSequence> modes = new ArrayList<>();
        // Four clicks record the mode after each one. The expected list shows three modes
        // repeating, auto, on, off, so the fourth click comes back to auto.
        for (int i = 0; i < 4; i++) {
            flash.performClick();
            modes.add(flash.getContentDescription());
        }
        assertEquals(Arrays.asList(host.getString(R.string.rdc_flash_mode_auto), host.getString(R.string.rdc_flash_mode_on),
                host.getString(R.string.rdc_flash_mode_off), host.getString(R.string.rdc_flash_mode_auto)), modes);

        // The info button shows the front instructions again.
        camera.click(R.id.buttonInfo);
        assertTrue(camera.instructions(false) instanceof CameraInstructionFrontFragment);
        camera.close();
    }

    @Test
    public void previewContrastInfoAndRetake() {
        CameraScreen camera = CameraScreen.open(host, current().imageFront);
        camera.instructions(false);
        camera.tap();
        Bitmap first = previewBitmap(camera);
        Slider slider = camera.activity.findViewById(R.id.contrastSlider);
        // A touch two pixels from the slider's right end moves it close to its maximum.
        float x = slider.getWidth() - 2, y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
        // The raised contrast must leave fewer black pixels than the first preview.
        assertTrue(blackPixels(previewBitmap(camera)) < blackPixels(first));

        camera.click(R.id.buttonInfoPreview);
        // The preview info screen is built from the started intent, checked for the preview
        // instructions fragment, and then torn down.
        ActivityController<CameraInstructionActivity> info = Robolectric.buildActivity(CameraInstructionActivity.class,
                shadowOf(camera.activity).getNextStartedActivity()).setup();
        assertTrue(info.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CameraInstructionsPreviewFragment);
        info.pause().stop().destroy();

        // Deleting the preview hides it and the preview toolbar, and deliverFrame must succeed
        // again so a second tap can take a new photo.
        camera.click(R.id.buttonDeletePreview);
        CameraScreen.idle(4000);
        assertFalse(camera.shown(R.id.imageZoom));
        assertFalse(camera.shown(R.id.layoutToolbarPreview));
        assertTrue(CameraStandIn.deliverFrame(CheckPhotos.front("Pat Example")));
        camera.tap();
        assertTrue(camera.shown(R.id.layoutToolbarPreview));
        camera.close();
    }

    @Test
    public void rejectedPhotoShowsTheErrorAndSavesNothing() {
        // An all-black photo is processed and rejected with the too-dark message.
        CameraStandIn.setPhoto(CheckPhotos.jpeg(CheckPhotos.black()));
        CameraScreen camera = CameraScreen.open(host, current().imageFront);
        camera.instructions(false);
        byte[] before = serverFront();
        camera.tap();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(host.getString(R.string.TooDark)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        CameraScreen.idle(4000);
        assertFalse(camera.activity.isFinishing());
        assertFalse(camera.shown(R.id.imageZoom));
        assertTrue(CameraStandIn.deliverFrame(CheckPhotos.black()));
        // assertSame shows that the server's front array was not replaced, or is still null if
        // there is none.
        assertSame(before, serverFront());
        camera.close();
        // Nothing was saved on the item, so its front image stays empty after closing.
        assertNull(current().imageFront.getDrawable());
    }

    @Test
    public void photoThatCannotBeReadEndsProcessingAndAllowsAnotherPhoto() {
        // Three bytes that are not an image. Processing must end with an error toast and no dialog
        // left showing, then return to live frames.
        CameraStandIn.setPhoto(new byte[] {1, 2, 3});
        CameraScreen camera = CameraScreen.open(host, current().imageFront);
        camera.instructions(false);
        camera.tap();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(host.getString(R.string.rdc_error), ShadowToast.getTextOfLatestToast());
        CameraScreen.idle(4000);
        assertFalse(camera.shown(R.id.layoutToolbarPreview));
        assertTrue(CameraStandIn.deliverFrame(CheckPhotos.front("Pat Example")));
        camera.close();
    }

    @Test
    public void failedServerResultsShowOnTheItem() {
        // the same check on two items: the server reports the second front as a suspected duplicate
        Bitmap photo = CheckPhotos.front("Dana Duplicate");
        CameraScreen.takeFront(host, photo);
        // Scrolls to the last row so that Add Item is laid out, adds the second item, then scrolls
        // back to row 0 for the second photo.
        scrollTo(-1);
        host.findViewById(R.id.buttonAddItem).performClick();
        Host.settle();
        CameraScreen.idle(1000);
        scrollTo(0);
        CameraScreen.takeFront(host, photo);

        // The plural warning for one image issue, which the row shows once the server's result for
        // the second front arrives.
        String warning = host.getResources().getQuantityString(R.plurals.rdc_image_warnings, 1, 1);
        Host.until(() -> warning.equals(current().labelError.getText().toString()));
        assertTrue(current().labelErrorDetails.getText().toString().contains(ResultsConverters.getErrorTitle(host, true, "DupSuspectUsability")));
    }

    private ViewHolderDepositItem current() {
        return CameraScreen.current(host);
    }

    /** Scrolls the deposit screen to a row (-1: the last) as the user would. */
    private void scrollTo(int row) {
        // Treats the first fragment of the host as the DepositFragment. A row of -1 maps to
        // itemCount - 1.
        RecyclerView list = ((DepositFragment) host.getSupportFragmentManager().getFragments().get(0)).mListDeposit;
        list.scrollToPosition(row < 0 ? list.getAdapter().getItemCount() - 1 : row);
        CameraScreen.idle(1000);
    }

    private static DepositServer.Item serverItem() {
        // Reads the item with key 1L of the server's open deposit; this fails if no deposit is
        // open.
        return ExampleHostActivity.server().member("100001").openDeposit().items.get(1L);
    }

    private static byte[] serverFront() {
        // Null-safe before the first upload, when the server has no open deposit yet.
        DepositServer.Item item = ExampleHostActivity.server().member("100001").openDeposit() == null ? null : serverItem();
        return item == null ? null : item.front;
    }

    private static Bitmap previewBitmap(CameraScreen camera) {
        // The zoom view must hold a BitmapDrawable, or the cast fails the test.
        return ((BitmapDrawable) ((ImageView) camera.activity.findViewById(R.id.imageZoom)).getDrawable()).getBitmap();
    }

    /** Black pixels of a black-and-white image; any other colour fails. */
    private static int blackPixels(Bitmap bw) {
        int[] pixels = new int[bw.getWidth() * bw.getHeight()];
        // Reads all pixels row by row with a stride of one image width.
        bw.getPixels(pixels, 0, bw.getWidth(), 0, 0, bw.getWidth(), bw.getHeight());
        int black = 0;
        for (int p : pixels) {
            assertTrue(p == Color.BLACK || p == Color.WHITE);
            if (p == Color.BLACK)
                black++;
        }
        return black;
    }
}
