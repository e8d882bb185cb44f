package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alvetec.rdcframework.activities.CameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Live preview of the back camera for CameraActivity. It sets the preview size and the check
 * viewport on the activity, analyses each preview frame for the check's corners, brightness and
 * sharpness, and takes the picture on request.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Width to height of a personal check (6 x 2.75 inches).
     */
    private static final float CHECK_ASPECT = 2.18f;

    private final CameraActivity mCameraActivity;
    private Camera mCamera;
    private boolean mSurfaceReady;
    private boolean mPreviewRunning;
    private int mDisplayOrientation;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This view only works inside CameraActivity; any other context fails here with a
        // ClassCastException.
        mCameraActivity = (CameraActivity) context;
        getHolder().addCallback(this);
        // The overlay reads the preview size as soon as the deposit has loaded, which may be
        // before the first layout, so the display size stands in until then.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setViewport(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The viewport is centred, 90% of the width, with the proportions of a check; it is the same
     * fraction of the photo, because the preview and the picture share one aspect ratio.
     */
    private void setViewport(int width, int height) {
        mCameraActivity.sizePreview = new Rect(0, 0, width, height);
        float viewportWidth = width * 0.9f;
        // The height is capped at 80% of the view, and the width then shrinks to keep the check's
        // proportions. A portrait 1080x1920 view gives a 972 by 446 viewport, with left 0.05 and
        // top 0.384. A wide 2000x600 view hits the cap at 480 high, so the viewport is 1046 wide.
        float viewportHeight = Math.min(viewportWidth / CHECK_ASPECT, height * 0.8f);
        viewportWidth = Math.min(viewportWidth, viewportHeight * CHECK_ASPECT);
        float left = (width - viewportWidth) / 2.0f / width;
        float top = (height - viewportHeight) / 2.0f / height;
        mCameraActivity.rectViewportPreview = new RectF(left, top, 1.0f - left, 1.0f - top);
        mCameraActivity.rectViewportPhoto = new RectF(mCameraActivity.rectViewportPreview);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size would divide by zero in setViewport.
        if (w > 0 && h > 0)
            setViewport(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceChanged always follows with the size, and starts the preview.
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size change restarts a running preview so that it matches the new surface.
        onStartPreview(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        onStopPreview();
    }

    /**
     * Opens the back camera if needed and starts the preview; with fRestart a running preview is
     * stopped and started again.
     */
    public void onStartPreview(boolean fRestart) {
        // The camera cannot draw without a surface; surfaceChanged starts the preview once the
        // surface exists.
        if (!mSurfaceReady)
            return;
        try {
            if (mCamera == null)
                openCamera();
            if (mPreviewRunning) {
                if (!fRestart)
                    return;
                mCamera.stopPreview();
            }
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            mPreviewRunning = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the preview and releases the camera for other apps.
     */
    public void onStopPreview() {
        if (mCamera == null)
            return;
        try {
            // The callback is cleared first so that no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This is cleared even when release threw, so the next start opens the camera again.
        mCamera = null;
        mPreviewRunning = false;
    }

    private void openCamera() {
        // Camera 0 is used when no camera faces back.
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        mCamera = Camera.open(cameraId);

        int degrees = 0;
        switch (mCameraActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // For a sensor mounted at 90 degrees, display rotation 0 gives 90, rotation 90 gives 0 and
        // rotation 270 gives 180.
        mDisplayOrientation = (info.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(mDisplayOrientation);

        // The preview size closest to the view's proportions, and the largest picture size of
        // the same proportions, so the viewport fractions hold for both.
        Camera.Parameters parameters = mCamera.getParameters();
        Rect size = mCameraActivity.sizePreview;
        // Camera sizes are in sensor orientation, so a view turned by 90 or 270 degrees compares
        // inverted. A 1080x1920 portrait view gives 1.78, which matches 1920x1080.
        boolean rotated = mDisplayOrientation % 180 != 0;
        float viewAspect = rotated ? (float) size.height() / size.width() : (float) size.width() / size.height();
        Camera.Size previewSize = null;
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            // When aspect ratios are equal, the wider size wins.
            if (previewSize == null || Math.abs((float) s.width / s.height - viewAspect) < Math.abs((float) previewSize.width / previewSize.height - viewAspect)
                    || ((float) s.width / s.height == (float) previewSize.width / previewSize.height && s.width > previewSize.width))
                previewSize = s;
        }
        Camera.Size pictureSize = null;
        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            float diff = Math.abs((float) s.width / s.height - (float) previewSize.width / previewSize.height);
            float best = pictureSize == null ? Float.MAX_VALUE : Math.abs((float) pictureSize.width / pictureSize.height - (float) previewSize.width / previewSize.height);
            // Picture sizes within 0.01 of the best aspect count as equal, and the wider one wins.
            // The first size is always taken to start with.
            if (diff < best - 0.01f || (Math.abs(diff - best) <= 0.01f && s.width > pictureSize.width))
                pictureSize = s;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        mCamera.setParameters(parameters);
        mCameraActivity.setPhotoSize(new Rect(0, 0, pictureSize.width, pictureSize.height));
    }

    /**
     * Focuses on the area (in the camera's -1000..1000 space) and takes the picture. An automatic
     * capture (from 0) was started by frames already in focus, so it does not focus again.
     */
    public void onTakePicture(Rect focusArea, int from) {
        if (mCamera == null) {
            mCameraActivity.pictureFailed();
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<>();
                // Weight 1000 is the largest Camera.Area allows. Metering areas are only set where
                // focus areas are supported.
                areas.add(new Camera.Area(focusArea, 1000));
                parameters.setFocusAreas(areas);
                if (parameters.getMaxNumMeteringAreas() > 0)
                    parameters.setMeteringAreas(areas);
                mCamera.setParameters(parameters);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // A failed autofocus reports failure instead of taking a blurred picture.
            if (from != 0 && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mCamera.autoFocus((success, camera) -> {
                    if (success)
                        capture();
                    else
                        mCameraActivity.pictureFailed();
                });
            } else {
                capture();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mCameraActivity.pictureFailed();
        }
    }

    private void capture() {
        // takePicture stops the preview, so frame analysis is cleared first. The preview must be
        // started again afterwards.
        mCamera.setPreviewCallback(null);
        // Only the JPEG callback is used.
        mCamera.takePicture(null, null, (data, camera) -> {
            mPreviewRunning = false;
            if (data == null || data.length == 0) {
                mCameraActivity.pictureFailed();
                return;
            }
            mCameraActivity.setPhoto(data);
            mCameraActivity.pictureTaken();
        });
    }

    /**
     * Applies a flash mode the camera supports; false when it does not support it.
     */
    public boolean onSetFlashMode(String mode) {
        if (mCamera == null)
            return false;
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode))
            return false;
        parameters.setFlashMode(mode);
        mCamera.setParameters(parameters);
        return true;
    }

    /**
     * Finds the check in an NV21 preview frame and reports its corners (in view pixels), the
     * viewport's average luma (0..255) and a focus score: the 98th percentile of the horizontal
     * luma gradient, which is high for sharp text and edges and low for a blurred frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || mCameraActivity.mOverlay == null || !mCameraActivity.mOverlay.isLiveCornersEnabled())
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        // The NV21 luma plane is the first width*height bytes; the chroma after it is never read.
        if (data.length < width * height)
            return;

        // The viewport in frame coordinates (the frame is the view turned back by the display
        // orientation).
        RectF frameVp = toFrame(mCameraActivity.rectViewportPreview);
        int left = (int) (frameVp.left * width), right = (int) (frameVp.right * width);
        int top = (int) (frameVp.top * height), bottom = (int) (frameVp.bottom * height);
        // Every step-th pixel is sampled. A 1920-wide frame gives step 6; any frame under 640 wide
        // gives 1.
        int step = Math.max(1, width / 320);

        long sum = 0;
        int count = 0;
        int[] gradients = new int[256];
        int gradientCount = 0;
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                int luma = data[y * width + x] & 0xff;
                sum += luma;
                count++;
                // Edge columns lack a neighbour and add no gradient. The difference of two bytes
                // is 0..255, so each value has one bucket.
                if (x + 1 < width && x > 0) {
                    gradients[Math.abs((data[y * width + x + 1] & 0xff) - (data[y * width + x - 1] & 0xff))]++;
                    gradientCount++;
                }
            }
        }
        float averageLuma = count > 0 ? (float) sum / count : 0;
        int focusScore = 255;
        // The loop walks down from 255 until more than 2% of the gradients are at or above g. With
        // 10000 gradients, that is the level where the count first passes 200. An empty viewport
        // leaves the score at 255.
        for (int g = 255, seen = 0; g >= 0; g--) {
            seen += gradients[g];
            if (seen > gradientCount * 0.02) {
                focusScore = g;
                break;
            }
        }

        // The check is the light area: pixels brighter than the midpoint between the frame's
        // darkest and lightest levels. Its corners are the extremes of x+y and x-y.
        int min = 255, max = 0;
        // Only the luma plane is sampled here, every 3*step bytes.
        for (int i = 0; i < width * height; i += step * 3) {
            int luma = data[i] & 0xff;
            if (luma < min) min = luma;
            if (luma > max) max = luma;
        }
        Point tl = new Point(), tr = new Point(), bl = new Point(), br = new Point();
        // With under 48 levels of contrast, no check is found and all corners stay at (0,0).
        if (max - min >= 48) {
            int threshold = (min + max) / 2;
            int minSum = Integer.MAX_VALUE, maxSum = Integer.MIN_VALUE, minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
            int light = 0, samples = 0;
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    samples++;
                    if ((data[y * width + x] & 0xff) <= threshold)
                        continue;
                    light++;
                    // Corners are compared in view pixels so that they fit the overlay.
                    Point p = toView(x, y, width, height);
                    if (p.x + p.y < minSum) { minSum = p.x + p.y; tl = p; }
                    if (p.x + p.y > maxSum) { maxSum = p.x + p.y; br = p; }
                    if (p.x - p.y > maxDiff) { maxDiff = p.x - p.y; tr = p; }
                    if (p.x - p.y < minDiff) { minDiff = p.x - p.y; bl = p; }
                }
            }
            // A check fills a good part of the frame but not all of it.
            if (light < samples / 10 || light > samples * 9 / 10)
                tl = tr = bl = br = new Point();
        }
        // This is called for every analysed frame; four zero points mean no check was found.
        mCameraActivity.updateFrame(tl, tr, bl, br, averageLuma, focusScore);
    }

    /**
     * Fractions of the view as fractions of the frame.
     */
    private RectF toFrame(RectF r) {
        switch (mDisplayOrientation) {
            // This is the inverse of toView. At 90 degrees, the view viewport (0.05, 0.384, 0.95,
            // 0.616) becomes (0.384, 0.05, 0.616, 0.95) of the frame.
            case 90: return new RectF(r.top, 1 - r.right, r.bottom, 1 - r.left);
            case 180: return new RectF(1 - r.right, 1 - r.bottom, 1 - r.left, 1 - r.top);
            case 270: return new RectF(1 - r.bottom, r.left, 1 - r.top, r.right);
            default: return r;
        }
    }

    /**
     * A frame pixel in view pixels.
     */
    private Point toView(int px, int py, int width, int height) {
        float u = (float) px / width, v = (float) py / height;
        float x, y;
        switch (mDisplayOrientation) {
            case 90: x = 1 - v; y = u; break;
            case 180: x = 1 - u; y = 1 - v; break;
            case 270: x = v; y = 1 - u; break;
            default: x = u; y = v;
        }
        Rect size = mCameraActivity.sizePreview;
        // sizePreview is the view size, or the display size before the first layout.
        return new Point((int) (x * size.width()), (int) (y * size.height()));
    }
}
