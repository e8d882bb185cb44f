/*
 * Drives VIPLibrary.processPhoto with synthetic photos and reads the JSONObject it returns: the
 * errors array, the JPEG and PNG encodings, and the colour and black-and-white bitmaps. checkPhoto
 * and frame build the inputs, and errors() and blackPixels() read the results. The tests cover a
 * good check, all-black and all-white frames, a back whose shape differs from a given front, and
 * the effect of the contrast argument.
 */
package com.alvetec.viplibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * processPhoto on synthetic photos: a light check with dark text on a darker surface, 1600x1200,
 * the check at (100,300)-(1500,900) and the viewport a little outside it (1440x640 photo pixels,
 * so 1200x533 out).
 */
@RunWith(RobolectricTestRunner.class)
public class VIPLibraryTest
{
    /**
     * The viewport as fractions of the photo: x 80..1520 and y 280..920, which is 1440x640 pixels.
     * Scaled to 1200 wide by 1200/1440, the 640 becomes 533.3, so 533.
     */
    private static final RectF VIEWPORT = new RectF(80 / 1600f, 280 / 1200f, 1520 / 1600f, 920 / 1200f);

    private final VIPLibrary vip = new VIPLibrary();

    /**
     * The check spans x 100..1500, running from y 300 down by checkHeight; the four text lines
     * have baselines at y 400, 520, 640 and 760.
     */
    private static Bitmap checkPhoto(int checkHeight)
    {
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(70, 60, 50));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(225, 220, 205));
        canvas.drawRect(100, 300, 1500, 300 + checkHeight, paint);
        paint.setColor(Color.rgb(20, 20, 40));
        paint.setTextSize(40);
        for (int line = 0; line < 4; ++line)
            canvas.drawText("PAY TO THE ORDER OF 1234.56", 160, 400 + line * 120, paint);
        return photo;
    }

    private static Bitmap frame(int color)
    {
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    private static List<String> errors(JSONObject json) throws Exception
    {
        List<String> errors = new ArrayList<>();
        for (int i = 0; json.has("errors") && i < json.getJSONArray("errors").length(); ++i)
            errors.add(json.getJSONArray("errors").getString(i));
        return errors;
    }

    /** Black pixels of the black-and-white image inside area; every pixel must be black or white. */
    private static int blackPixels(JSONObject json, Rect area) throws Exception
    {
        Bitmap bw = (Bitmap) json.get("imageBW");
        int[] pixels = new int[area.width() * area.height()];
        // Reads the area row by row into pixels, with the area width as the row stride.
        bw.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height());
        int black = 0;
        for (int p : pixels) {
            assertTrue(p == Color.BLACK || p == Color.WHITE);
            if (p == Color.BLACK)
                ++black;
        }
        return black;
    }

    @Test
    public void normalCheckPassesWithDecodableImages() throws Exception
    {
        JSONObject json = vip.processPhoto(checkPhoto(600), null, VIEWPORT, 0.5f);
        assertEquals(new ArrayList<String>(), errors(json));

        byte[] jpeg = (byte[]) json.get("imageColorData");
        byte[] png = (byte[]) json.get("imageBWData");
        // The leading bytes checked are the JPEG start marker and the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap color = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap bw = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals("1200x533", color.getWidth() + "x" + color.getHeight());
        assertEquals("1200x533", bw.getWidth() + "x" + bw.getHeight());
        assertEquals(1200, ((Bitmap) json.get("imageColor")).getWidth());

        // only black and white pixels; inside the check edges the text lines come out black and
        // the paper below them white
        assertTrue(blackPixels(json, new Rect(0, 0, 1200, 533)) > 0);
        // Output rows 40..420 map back to photo y 328..784 and cover the four text lines. Rows
        // 420..500 map to 784..880, paper above the check's bottom edge at 900. Columns 40..1160
        // map to x 128..1472, inside the check's sides.
        assertTrue(blackPixels(json, new Rect(40, 40, 1160, 420)) > 5000);
        assertEquals(0, blackPixels(json, new Rect(40, 420, 1160, 500)));
    }

    @Test
    public void blackFrameIsTooDark() throws Exception
    {
        JSONObject json = vip.processPhoto(frame(Color.BLACK), null, VIEWPORT, 0.5f);
        assertEquals(Arrays.asList("TooDark"), errors(json));
        // A frame rejected as too dark still gets a black-and-white encoding.
        assertTrue(json.has("imageBWData"));
    }

    @Test
    public void whiteFrameIsTooLight() throws Exception
    {
        assertEquals(Arrays.asList("TooLight"), errors(vip.processPhoto(frame(Color.WHITE), null, VIEWPORT, 0.5f)));
    }

    @Test
    public void backOfAnotherAspectIsOutOfScale() throws Exception
    {
        // front matches the 1200x533 this viewport produces, so a back of the same shape passes.
        Rect front = new Rect(0, 0, 1200, 533);
        assertEquals(new ArrayList<String>(), errors(vip.processPhoto(checkPhoto(600), front, VIEWPORT, 0.5f)));
        // a taller viewport on the back: 1440x840 photo pixels give 1200x700
        RectF taller = new RectF(VIEWPORT.left, VIEWPORT.top, VIEWPORT.right, 1120 / 1200f);
        // checkPhoto(800) ends at y 1100, inside the taller viewport's bottom at 1120.
        assertEquals(Arrays.asList("OutOfScale"), errors(vip.processPhoto(checkPhoto(800), front, taller, 0.5f)));
        // no front stored yet: nothing to compare with
        assertFalse(errors(vip.processPhoto(checkPhoto(800), new Rect(), taller, 0.5f)).contains("OutOfScale"));
    }

    @Test
    public void higherContrastGivesLighterBlackAndWhite() throws Exception
    {
        Bitmap photo = checkPhoto(600);
        Rect all = new Rect(0, 0, 1200, 533);
        // The same photo must give more black pixels at contrast 0.2 than at 0.8.
        assertTrue(blackPixels(vip.processPhoto(photo, null, VIEWPORT, 0.2f), all)
                > blackPixels(vip.processPhoto(photo, null, VIEWPORT, 0.8f), all));
    }
}
