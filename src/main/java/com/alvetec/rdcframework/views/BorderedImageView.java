package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView with a border in a certain color
 */
@SuppressWarnings("unused")
public class BorderedImageView extends AppCompatImageView {

    private int mColor;
    private Paint mBorderPaint;

    public BorderedImageView(Context context) {
        super(context);
        init(context);
    }

    public BorderedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BorderedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor, so the paint always exists before the first draw.
     */
    private void init(Context context) {
        UISchema schema = UISchema.sharedInstance();
        float densityRatio = schema.getScreenDensity(context);
        mColor = schema.getColorTextSecondary(context);
        mBorderPaint = new Paint();
        // Stroke width is truncated to whole pixels; at density 1.5 it is (int) 3.0 = 3 px.
        mBorderPaint.setStrokeWidth((int) (2.0f * densityRatio));
        mBorderPaint.setColor(mColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is drawn after the image so it sits on top of it.
        super.draw(canvas);

        // if alpha == 0, then don't draw border
        if (Color.alpha(mColor) == 0) {
            return;
        }

        // set color just in case it has been changed since load
        mBorderPaint.setColor(mColor);

        // draw rectangle representing the border
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        // A stroke is centred on the edge, so about half its width falls outside the view and is
        // clipped.
        canvas.drawRect(bounds, mBorderPaint);
    }

    /**
     * set the color of the image border
     *
     * @param color new border color
     */
    @SuppressWarnings("unused")
    public void setBorderColor(int color) {
        // The paint picks up the new color on the next draw, which invalidate() requests.
        mColor = color;
        invalidate();
    }
}
