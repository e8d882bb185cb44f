package com.alvetec.rdcframework.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;

/**
 * Photos of a check as the camera would take them, drawn here: a light check with dark text on a
 * darker table, 1600x1200, the check filling the middle of the picture where the camera screen's
 * viewport is (on Robolectric's default screen).
 */
public final class CheckPhotos {
    private static final int WIDTH = 1600, HEIGHT = 1200;
    /**
     * The check is 1420x600. It leaves 90 px of table on either side and 300 px above and below.
     */
    private static final int LEFT = 90, TOP = 300, RIGHT = 1510, BOTTOM = 900;

    private CheckPhotos() {}

    /** The front: payee line, amount, signature line and a MICR-like line; text makes photos differ. */
    public static Bitmap front(String text) {
        Canvas canvas = new Canvas();
        Bitmap photo = check(canvas);
        Paint ink = ink(44);
        // The baseline is at TOP + 180 = 480, and the text starts at x = 150.
        canvas.drawText("PAY TO THE ORDER OF  " + text, LEFT + 60, TOP + 180, ink);
        canvas.drawText("$ 125.00", RIGHT - 300, TOP + 180, ink);
        canvas.drawText("ONE HUNDRED TWENTY FIVE AND 00/100", LEFT + 60, TOP + 290, ink);
        canvas.drawLine(RIGHT - 560, TOP + 440, RIGHT - 60, TOP + 440, ink);
        canvas.drawText("011000015 1234567801 0101", LEFT + 200, BOTTOM - 50, ink);
        return photo;
    }

    /**
     * The back: a preprinted line at its left and the endorsement (or nothing) written along its
     * right edge, reading downwards.
     */
    public static Bitmap back(String endorsement) {
        Canvas canvas = new Canvas();
        Bitmap photo = check(canvas);
        Paint ink = ink(36);
        canvas.drawText("FOR FINANCIAL INSTITUTION USE", LEFT + 60, BOTTOM - 120, ink);
        canvas.drawLine(LEFT + 60, BOTTOM - 90, LEFT + 700, BOTTOM - 90, ink);
        if (endorsement != null) {
            ink.setTextSize(40);
            // Turns 90 degrees clockwise about the text's own start, (1310, 350), so the
            // endorsement runs downwards near the right edge.
            canvas.rotate(90, RIGHT - 200, TOP + 50);
            canvas.drawText(endorsement, RIGHT - 200, TOP + 50, ink);
        }
        return photo;
    }

    public static Bitmap black() {
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        return photo;
    }

    public static byte[] jpeg(Bitmap photo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap check(Canvas canvas) {
        Bitmap photo = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // The canvas draws onto the returned photo, so callers keep drawing on the same bitmap.
        canvas.setBitmap(photo);
        // The table is darker than the paper, so the check's edges stand out.
        canvas.drawColor(Color.rgb(70, 60, 50));
        Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
        paper.setColor(Color.rgb(225, 220, 205));
        canvas.drawRect(LEFT, TOP, RIGHT, BOTTOM, paper);
        return photo;
    }

    private static Paint ink(float size) {
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.rgb(20, 20, 40));
        ink.setTextSize(size);
        ink.setStrokeWidth(4);
        ink.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        return ink;
    }
}
