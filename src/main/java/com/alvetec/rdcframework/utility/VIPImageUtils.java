/*
 * Image helpers for the capture flow. Vector drawables are rendered into bitmaps, large JPEG or
 * PNG bytes are decoded into reduced thumbnails, and image bytes are fingerprinted with an MD5
 * digest. For thumbnails, the image bounds are read first and then used to choose a power-of-two
 * subsampling factor before the real decode.
 */
package com.alvetec.rdcframework.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;

public class VIPImageUtils
{
    /**
     * Example: width 4000 and required 1000 give size 2000; scaling doubles to 2, then to 4, where
     * 2000/4 = 500 falls below 1000. The result is 4, giving a 1000-pixel-wide decode. A width at
     * or below the required size returns 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int requiredSize)
    {
        // find the optimal subsampling based on requiredWidth parameter
        final int width = options.outWidth;
        int scaling = 1;
        int size = width;

        if (size > requiredSize)
        {
            size /= 2;
            // power of 2 down sampling to get nearest upper size with a bitmap
            while ((size / scaling) >= requiredSize)
            {
                scaling *= 2;
            }
        }

        return scaling;
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int width, int height)
    {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole requested width and height, whatever its
        // intrinsic aspect ratio.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap getBitmapThumbFromBytes(byte[] imageData, int requiredWidth)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        options.inSampleSize = calculateSampleSize(options, requiredWidth);

        // The second decode must clear this flag, or it would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }

    public static String getHashMD5(byte[] imageData)
    {
        String md5hash = "";
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(imageData);
            // With Base64.DEFAULT the encoded digest ends with a newline. On any exception the
            // method returns an empty string.
            md5hash = Base64.encodeToString(digest, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return md5hash;
    }
}
