package com.alvetec.rdcframework.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.example.CheckPhotos;
import com.alvetec.rdcframework.example.ExampleHostActivity;
import com.alvetec.rdcframework.example.Host;
import com.alvetec.rdcframework.views.CameraPreview;
import com.alvetec.rdcframework.views.ViewHolderDepositItem;
import com.alvetec.rdcframework.views.ViewHolderDepositItemPager;
import com.alvetec.stubs.CameraStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The camera screen as the user and the device drive it: the surface comes up, the instruction
 * screen is read, the screen is drawn and tapped, and a steady device sees frames of a check.
 */
final class CameraScreen {
    final ActivityController<CameraActivity> controller;
    final CameraActivity activity;
    /**
     * One sensor instance for the whole class: it is added to the sensor manager and named in
     * every event, so listeners registered for it receive the events.
     */
    private static final Sensor ACCELEROMETER = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private CameraScreen(ActivityController<CameraActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Taps the view on the deposit screen, with the camera permission granted, and opens the camera. */
    static CameraScreen open(ExampleHostActivity host, View view) {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.performClick();
        Host.settle();
        return started(host);
    }

    /** Opens the camera screen the host started; the device has an accelerometer and the surface comes up. */
    static CameraScreen started(ExampleHostActivity host) {
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // Added before the activity is built and set up, so the accelerometer is already present
        // when the camera screen starts.
        shadowOf((SensorManager) host.getSystemService(Context.SENSOR_SERVICE)).addSensor(ACCELEROMETER);
        CameraScreen screen = new CameraScreen(Robolectric.buildActivity(CameraActivity.class, intent).setup());
        Host.settle();
        screen.surfaceUp();
        return screen;
    }

    private void surfaceUp() {
        CameraPreview preview = activity.findViewById(R.id.cameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates a copy, so a callback that adds or removes callbacks while being called cannot
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // Reports the preview's own laid-out size as the surface size; the format argument is
            // 0.
            callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
        }
    }

    /** The user leaves the app and comes back to the camera: its surface goes and comes up again. */
    void leaveAndReturn() {
        // The surface is destroyed only after the activity has stopped, and comes up again only
        // after it has resumed.
        controller.pause().stop();
        CameraPreview preview = activity.findViewById(R.id.cameraPreview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceDestroyed(holder);
        controller.restart().resume();
        surfaceUp();
        idle(1000);
    }

    /**
     * Reads the instruction screen the camera opened (ticking "do not show again" if asked),
     * continues, and waits for the alignment image to go; returns the instructions shown.
     */
    Fragment instructions(boolean doNotShowAgain) {
        // The instruction activity is not run by itself: it is built from the intent the camera
        // started it with.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CameraInstructionActivity> screen = Robolectric.buildActivity(CameraInstructionActivity.class, intent).setup();
        Host.settle();
        Fragment fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (doNotShowAgain)
            screen.get().findViewById(R.id.checkDoNotShow).performClick();
        screen.get().findViewById(R.id.buttonContinue).performClick();
        screen.pause().stop().destroy();
        // The camera gets RESULT_CANCELED with no data for the same intent once the instruction
        // screen has gone.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // Gives the alignment image time to go before the caller continues.
        idle(4000);
        return fragment;
    }

    /** Draws the screen as the display would. */
    void draw() {
        // The bitmap is thrown away; only the drawing pass over the overlay matters.
        Bitmap screen = Bitmap.createBitmap(activity.mOverlay.getWidth(), activity.mOverlay.getHeight(), Bitmap.Config.ARGB_8888);
        activity.mOverlay.draw(new Canvas(screen));
    }

    /** Taps the middle of the check viewport and waits for the photo to be processed. */
    void tap() {
        // Drawn first, so the tap lands on a screen that has been drawn at least once.
        draw();
        int x = activity.mOverlay.getWidth() / 2, y = activity.mOverlay.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        activity.mOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 80 ms after down, well under the long-press timeout, so this is a plain tap.
        activity.mOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        Host.settle();
        idle(1000);
    }

    /** The device lies flat and still for more than a second while the camera sees the photo. */
    void steadyOver(Bitmap photo) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Four readings 400 ms apart: timestamps 1.0, 1.4, 1.8 and 2.2 s, spanning 1.2 s. Gravity
        // is on z alone, so the device is flat, and the readings never change, so it is still.
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ACCELEROMETER)
                    .setValues(new float[] {0.1f, 0.2f, 9.8f}).setTimestamp(1_000_000_000L + i * 400_000_000L).build());
            // One camera frame goes with each reading, and the screen is drawn after each one.
            CameraStandIn.deliverFrame(photo);
            draw();
        }
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        Host.settle();
        idle(1000);
    }

    boolean shown(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    void close() {
        controller.pause().stop().destroy();
        Host.settle();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Takes the front of the current item by hand and accepts it. */
    static void takeFront(ExampleHostActivity host, Bitmap photo) {
        CameraStandIn.setPhoto(CheckPhotos.jpeg(photo));
        CameraScreen camera = open(host, current(host).imageFront);
        camera.instructions(false);
        camera.tap();
        camera.click(R.id.buttonAcceptPreview);
        camera.close();
    }

    /** The deposit screen's current item, once it is laid out. */
    static ViewHolderDepositItem current(ExampleHostActivity host) {
        // Assumes the deposit fragment is the first fragment the host added.
        ViewHolderDepositItemPager pager = ((DepositFragment) host.getSupportFragmentManager().getFragments().get(0)).mDepositItemPager;
        Host.until(() -> pager.getViewHolderCurrentItem() != null);
        return pager.getViewHolderCurrentItem();
    }
}
