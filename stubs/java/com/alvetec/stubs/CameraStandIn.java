// Stand-in for the device's back camera under Robolectric, used by the example host and the tests
// (registered in robolectric.properties). Robolectric's own camera hands over an empty JPEG and no
// preview frames; this one registers a back camera with auto focus and the three flash modes,
// focuses at once, delivers the given JPEG photo when a picture is taken, and hands the given
// frames (as NV21, the preview format) to the preview callback.
package com.alvetec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static volatile byte[] photo = new byte[0];
    private static volatile CameraStandIn previewing;

    @RealObject private Camera camera;
    private boolean configured;

    /** Gives this device one back camera, whose sensor is aligned with the display. */
    public static void install(Context context) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** The JPEG the camera delivers for the next pictures. */
    public static void setPhoto(byte[] jpeg) {
        photo = jpeg;
    }

    /** Hands a frame to the running preview; false when no preview runs. */
    public static boolean deliverFrame(Bitmap frame) {
        CameraStandIn current = previewing;
        if (current == null || !current.isPreviewing())
            return false;
        Camera.Size size = current.getParameters().getPreviewSize();
        Bitmap scaled = Bitmap.createScaledBitmap(frame, size.width, size.height, true);
        int[] pixels = new int[size.width * size.height];
        scaled.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            nv21[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        java.util.Arrays.fill(nv21, pixels.length, nv21.length, (byte) 128);
        current.invokePreviewCallback(nv21);
        return true;
    }

    @Override
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!configured) {
            configured = true;
            ShadowCamera.ShadowParameters shadow = shadowOf(parameters);
            shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);
            shadow.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            shadow.setMaxNumFocusAreas(1);
            shadow.setMaxNumMeteringAreas(1);
        }
        return parameters;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        previewing = this;
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // Succeeds at once on the calling thread; Android reports focus later through the camera's
        // event thread.
        callback.onAutoFocus(true, camera);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // A camera stops its preview when it takes a picture.
        super.stopPreview();
        if (shutter != null)
            shutter.onShutter();
        // Android calls the raw callback, with null data when no raw buffer was added; this stub
        // never calls it.
        if (jpeg != null)
            jpeg.onPictureTaken(photo, camera);
    }
}
