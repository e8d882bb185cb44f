/*
 * Draws a fixed-size focus marker: a thin outer ring, a thicker inner ring one fifth as wide, and
 * a horizontal line across the inner ring. All sizes are set once from screen density at
 * construction, and onMeasure always reports that square. The paint and path are created on the
 * first draw and reused.
 */
package com.alvetec.rdcframework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class FocusRectView extends View {

    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Path mPathLine;
    private float mStrokeWidth;
    private float mStrokeWidthInner;
    private float mRadius;
    private float mRadiusInner;


    public FocusRectView(Context context) {
        super(context);
        init(context);
    }

    public FocusRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FocusRectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float screenDensity = UISchema.sharedInstance().getScreenDensity(context);

        // Side length is 72 dp truncated to whole pixels, so density 2 gives 144 px.
        int unit = (int) (24 * 3 * screenDensity);
        mWidth = mHeight = unit;
        mStrokeWidth = 2 * screenDensity;
        mStrokeWidthInner = 3 * screenDensity;
        // The stroke straddles the circle's path, so taking the stroke off the width keeps the
        // ring inside the view: (144 - 4) / 2 = 70, and 70 + 2 = 72, half the width.
        mRadius = ((mWidth - mStrokeWidth) / 2);
        mRadiusInner = ((mWidth - mStrokeWidthInner) / 5);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (mPaint == null) {
            mPaint = new Paint();
            mPathLine = new Path();
        }
        mPaint.setShadowLayer(1, 1, -1, Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeWidth);
        // Alpha is set after setColor, because setColor also replaces the alpha.
        mPaint.setAlpha(242);
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadius, mPaint);
        mPaint.setStrokeWidth(mStrokeWidthInner);
        mPaint.setAlpha(255);
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadiusInner, mPaint);

        mPathLine.reset();
        // Each end is pulled in by the inner stroke width so the line stops short of the inner
        // ring.
        mPathLine.moveTo((mWidth / 2f - mRadiusInner + mStrokeWidthInner), mHeight / 2f);
        mPathLine.lineTo((mWidth / 2f + mRadiusInner - mStrokeWidthInner), mHeight / 2f);
        canvas.drawPath(mPathLine, mPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored.
        setMeasuredDimension(mWidth, mHeight);
    }
}
