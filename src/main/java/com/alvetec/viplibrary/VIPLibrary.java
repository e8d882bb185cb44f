package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Check image processing for the capture screen, in plain Java; no native library is loaded.
 * processPhoto crops a photo to the check viewport, scales it, makes the black-and-white image and
 * reports the image-quality problems it can measure.
 */
public class VIPLibrary
{
    /**
     * Turns on debug logging in this package.
     */
    static boolean DEBUG = false;

    /**
     * Width in pixels of the processed images. A narrower crop keeps its own width; it is never
     * enlarged.
     */
    private static final int OUTPUT_WIDTH = 1200;

    /**
     * Mean luminance (0..255) of the crop: below MIN_LUMINANCE it is TooDark, above MAX_LUMINANCE
     * it is TooLight. A light check photographed on a darker surface lies well inside.
     */
    private static final int MIN_LUMINANCE = 60;
    private static final int MAX_LUMINANCE = 240;

    /**
     * A back whose size differs from the front's by at least this many pixels is OutOfScale. These
     * are the tolerances DepositModel applies when it stores the front.
     */
    private static final int SCALE_TOLERANCE_HEIGHT = 100;
    private static final int SCALE_TOLERANCE_WIDTH = 80;

    private static final int JPEG_QUALITY = 80;

    public VIPLibrary()
    {
    }

    /**
     * Processes one photo of a check side.
     *
     * @param input         the captured photo
     * @param rectFront     null for a front; for a back the size of the stored front black-and-white
     *                      image (empty while no front is stored, and then not compared)
     * @param viewportPhoto the check viewport as fractions 0..1 of the photo
     * @param contrast      0..1 from the slider, 0.5 by default. A pixel turns black when its
     *                      luminance is below (1 - 0.3 * contrast) times the mean of the window
     *                      around it, so 0 gives the darkest result (factor 1.0), 0.5 the usual
     *                      one (0.85) and 1 the lightest (0.70).
     * @return "imageColor" (Bitmap), "imageColorData" (JPEG), "imageBW" (Bitmap, only black and
     *         white pixels), "imageBWData" (PNG), and "errors" (JSONArray of codes) when there are
     *         any: TooDark, TooLight, OutOfScale. The images are returned even with errors.
     */
    public JSONObject processPhoto(Bitmap input, Rect rectFront, RectF viewportPhoto, float contrast)
            throws Exception
    {
        JSONObject json = new JSONObject();
        JSONArray errors = new JSONArray();

        // crop rectangle in photo pixels, clamped to the photo and at least one pixel each way
        int photoWidth = input.getWidth();
        int photoHeight = input.getHeight();
        // For example, a 4000x3000 photo with viewport (0.05, 0.133, 0.95, 0.867) crops to (200,
        // 399, 3800, 2601), which is 3600 by 2202.
        int left = clamp(Math.round(viewportPhoto.left * photoWidth), 0, photoWidth - 1);
        int top = clamp(Math.round(viewportPhoto.top * photoHeight), 0, photoHeight - 1);
        int right = clamp(Math.round(viewportPhoto.right * photoWidth), left + 1, photoWidth);
        int bottom = clamp(Math.round(viewportPhoto.bottom * photoHeight), top + 1, photoHeight);
        Rect crop = new Rect(left, top, right, bottom);

        // scale the crop to the output width, keeping its aspect
        int width = Math.min(OUTPUT_WIDTH, crop.width());
        // That crop scales to 1200 wide and round(2202 * 1200 / 3600) = 734 high.
        int height = Math.max(1, Math.round(crop.height() * width / (float) crop.width()));
        Bitmap color = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the down-scaling.
        new Canvas(color).drawBitmap(input, crop, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        color.getPixels(pixels, 0, width, 0, 0, width, height);

        // luminance of each pixel and its summed-area table, for the mean of any window
        int[] luminance = new int[width * height];
        // The table has an extra leading row and column of zeros, so a window touching the top or
        // left edge needs no special case. Each entry holds the luminance total of all rows and
        // columns before it.
        long[] sums = new long[(width + 1) * (height + 1)];
        for (int y = 0; y < height; ++y) {
            long row = 0;
            for (int x = 0; x < width; ++x) {
                int p = pixels[y * width + x];
                // These are the weights 0.299, 0.587 and 0.114 in integers; pure white gives 255.
                int l = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
                luminance[y * width + x] = l;
                row += l;
                sums[(y + 1) * (width + 1) + x + 1] = sums[y * (width + 1) + x + 1] + row;
            }
        }

        // The last entry is the whole image's total, and the mean is truncated.
        long mean = sums[sums.length - 1] / ((long) width * height);
        if (mean < MIN_LUMINANCE)
            errors.put("TooDark");
        else if (mean > MAX_LUMINANCE)
            errors.put("TooLight");

        // For example, a front 550 high and a back 650 high differ by exactly 100, which counts as
        // OutOfScale.
        if (rectFront != null && !rectFront.isEmpty()
                && (Math.abs(rectFront.height() - height) >= SCALE_TOLERANCE_HEIGHT
                || Math.abs(rectFront.width() - width) >= SCALE_TOLERANCE_WIDTH))
            errors.put("OutOfScale");

        // black and white: compare each pixel with the mean of a window 1/16 of the width across
        double factor = 1.0 - 0.3 * Math.max(0.0f, Math.min(1.0f, contrast));
        // At 1200 wide the radius is 37, giving a window 75 pixels across. Near the edges the
        // window is clipped, and count shrinks with it.
        int radius = Math.max(1, width / 32);
        for (int y = 0; y < height; ++y) {
            int y0 = Math.max(0, y - radius);
            int y1 = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; ++x) {
                int x0 = Math.max(0, x - radius);
                int x1 = Math.min(width, x + radius + 1);
                long sum = sums[y1 * (width + 1) + x1] - sums[y0 * (width + 1) + x1]
                        - sums[y1 * (width + 1) + x0] + sums[y0 * (width + 1) + x0];
                int count = (x1 - x0) * (y1 - y0);
                // Comparing luminance times count with the window sum tests luminance against
                // factor times the mean without dividing. With a mean of 200 at contrast 0.5,
                // pixels below 170 turn black.
                pixels[y * width + x] = (double) luminance[y * width + x] * count < sum * factor ?
                        Color.BLACK : Color.WHITE;
            }
        }
        // pixels is reused for the result. The loop reads only luminance and sums, so overwriting
        // pixels does not disturb later windows.
        Bitmap bw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bw.setPixels(pixels, 0, width, 0, 0, width, height);

        ByteArrayOutputStream colorData = new ByteArrayOutputStream();
        color.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, colorData);
        ByteArrayOutputStream bwData = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored.
        bw.compress(Bitmap.CompressFormat.PNG, 100, bwData);

        // When nothing is wrong there is no "errors" key at all.
        if (errors.length() > 0)
            json.put("errors", errors);
        json.put("imageColor", color);
        json.put("imageColorData", colorData.toByteArray());
        json.put("imageBW", bw);
        json.put("imageBWData", bwData.toByteArray());

        return json;
    }

    /**
     * Scores the endorsement on a check back; see RearEndorsementTest.testRearEndorsement.
     */
    public static RearEndorsementTest.IURearEndorsement restrictiveEndorsementTest(
            Bitmap bmp,
            ArrayList<String> endorsements,
            short threshold,
            String url,
            String key)
    {
        return RearEndorsementTest.testRearEndorsement(bmp, endorsements, threshold, url, key);
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
