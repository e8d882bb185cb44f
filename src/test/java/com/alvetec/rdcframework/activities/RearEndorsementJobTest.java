/*
 * Checks how the library's rear endorsement check treats an accepted back photo, by driving the
 * example host through the camera screen against the deposit server and a vision OCR server. Every
 * test goes through backUpload. It registers member 100001 and sets the server's vision settings
 * with the test's key. It then takes the front and shoots the back, with or without the
 * endorsement drawn on it, and returns the item the server stored. The vision server is started
 * once and kept in a static field across tests, while the host and the server's vision settings
 * are torn down after each test.
 */
package com.alvetec.rdcframework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.example.CheckPhotos;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.model.ResultsConverters;
import com.alvetec.rdcframework.views.ViewHolderDepositItem;
import com.alvetec.stubs.CameraStandIn;
import com.alvetec.stubs.DepositServer;
import com.alvetec.stubs.VisionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rear endorsement test as a back photo is accepted: the registration names the vision OCR
 * stand-in (which reads the photo with tesseract) and the endorsement "For Mobile Deposit Only".
 */
@RunWith(RobolectricTestRunner.class)
public class RearEndorsementJobTest {
    /**
     * The key the vision server is started with; tests that pass it to setVision run the
     * endorsement check, while the keyless test passes an empty key instead.
     */
    private static final String KEY = "vision-key";
    /**
     * Shared by every test in this class and not stopped here, so the vision server is started at
     * most once per process.
     */
    private static VisionServer vision;
    private ActivityController<ExampleHostActivity> controller;

    @After
    public void stopHost() {
        // The deposit server is shared across the process, so its vision settings are cleared here
        // or the next test using it would still run an endorsement check.
        ExampleHostActivity.server().setVision(null, null, 0);
        // Null when backUpload failed before Host.start, leaving no host to stop.
        if (controller != null)
            Host.stop(controller);
    }

    @Test
    public void endorsedBackPasses() {
        DepositServer.Item item = backUpload(KEY, "Erin Endorsed", "For Mobile Deposit Only");
        // An endorsed back is stored with 2, the same value the keyless test expects when the
        // check is skipped.
        assertEquals(2, item.rearEndorsement);
        // with a vision key the color back stays on the device
        assertNull(item.backColor);
        // no error on the item: only its amount is missing
        String amountMissing = controller.get().getString(R.string.rdc_image_amount_reqd);
        // Waits because the item view updates after the upload; a details label holding only the
        // amount-required text means no endorsement error was reported.
        Host.until(() -> amountMissing.equals(current().labelErrorDetails.getText().toString()));
    }

    @Test
    public void unendorsedBackFailsAndShowsTheError() {
        DepositServer.Item item = backUpload(KEY, "Uma Unendorsed", null);
        // A back with nothing written on it is stored with 1, the failing result.
        assertEquals(1, item.rearEndorsement);
        // The summary text for exactly one error, with 1 as both the plural quantity and the
        // format argument.
        String error = controller.get().getResources().getQuantityString(R.plurals.rdc_image_errors, 1, 1);
        Host.until(() -> error.equals(current().labelError.getText().toString()));
        assertTrue(current().labelErrorDetails.getText().toString().contains(ResultsConverters.getErrorTitle(controller.get(), false, "RearEndorsement")));
    }

    @Test
    public void withoutKeyTheTestIsSkippedAndPassed() {
        // An empty key leaves the vision check off, so the endorsement counts as passed and the
        // color back is sent to the server.
        DepositServer.Item item = backUpload("", "Kim Keyless", null);
        assertEquals(2, item.rearEndorsement);
        assertNotNull(item.backColor);
    }

    /** Takes the front, then the back (with the endorsement written on it, or not), and returns the item the server stored. */
    private DepositServer.Item backUpload(String key, String payee, String endorsement) {
        // The static server is guarded by the class lock and started lazily, always with KEY,
        // whatever key the test hands to setVision below.
        synchronized (RearEndorsementJobTest.class) {
            if (vision == null)
                vision = VisionServer.start(KEY);
        }
        DepositServer server = ExampleHostActivity.server();
        server.member("100001").status = DepositServer.Registration.REGISTERED;
        server.setVision(vision.url(), key, 80, "For Mobile Deposit Only");
        controller = Host.start();
        // The front upload creates item 1 on the server, which the back is read from and compared
        // against below.
        CameraScreen.takeFront(controller.get(), CheckPhotos.front(payee));

        CameraScreen camera = CameraScreen.open(controller.get(), current().imageBack);
        camera.instructions(false);
        // Kept for an identity check: assertNotSame after the tap passes only if the stored back
        // is a different array from this one.
        byte[] before = server.member("100001").openDeposit().items.get(1L).back;
        // Set after the instructions so the frame captured on the tap is the back photo, not the
        // front left over from takeFront.
        CameraStandIn.setPhoto(CheckPhotos.jpeg(CheckPhotos.back(endorsement)));
        camera.tap();
        // Unlike takeFront, no accept click follows; the tap alone must have finished the camera
        // activity.
        assertTrue(camera.activity.isFinishing());
        camera.close();
        DepositServer.Item item = server.member("100001").openDeposit().items.get(1L);
        assertNotSame(before, item.back);
        return item;
    }

    private ViewHolderDepositItem current() {
        // Looks the current item up afresh on each call, so waits that call it repeatedly see the
        // latest view holder.
        return CameraScreen.current(controller.get());
    }
}
