/*
 * Draws a sample check on a canvas, either as an instruction graphic or, in preview mode, as a
 * plain black-on-white sample. onMeasure sets the height to the width divided by 2.3. The first
 * onDraw turns that size into font sizes, guidelines and highlight rectangles, and every later
 * draw reuses them. Each draw paints the background, border, printed lines and labels, then the
 * handwritten values (colored by setPaintColor from the animation state), then the highlight boxes
 * from setHighlights, and finally the MICR and logo bitmaps. A new animation state takes effect at
 * the next draw.
 */
package com.alvetec.rdcframework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.CameraInstructionStates;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The {@link FrontCheckView} class can be used to display a simulated check - either for instructions or for a preview.
 */
public class FrontCheckView extends View
{
    /**
     * Set in onMeasure and read by the first onDraw, which derives all cached geometry from them.
     */
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private boolean isPreview = false;

    private int mColorText;
    private int mColorBackground;
    private int mColorStroke;

    /**
     * Border and rule thickness in pixels: one unit times the density factor UISchema reports. It
     * is tripled for the step-4 border.
     */
    private float mLineWidth;

    /**
     * Text sizes as fixed fractions of the view height. For example, a height of 500 gives 20, 25,
     * 30, 40, 50 and 60 pixels.
     */
    private float mFontSize4;
    private float mFontSize5;
    private float mFontSize6;
    private float mFontSize8;
    private float mFontSize10;
    private float mFontSize12;

    /**
     * Layout guides computed once on the first draw. The vertical ones are fractions of the width,
     * except middleVGuideline. The horizontal ones are fractions of the height.
     */
    private float leftVGuideline;
    private float middleVGuideline;
    private float endVGuideline;
    private float topHGuideline;
    private float middleHGuideline;
    private float bottomHGuideline;

    private UISchema mSchema;
    private Bitmap mBitmapMICR;
    private Paint mPaint;
    private Rect mViewRect;
    /**
     * The outlined box for the numeric amount. The highlight rectangles below are filled only in
     * the animation states that select them.
     */
    private Rect mAmountRect;
    private Rect mHighlightRectPayee;
    private Rect mHighlightRectAmtNum;
    private Rect mHighlightRectAmtWords;
    private Rect mHighlightRectSignature;
    private Rect mHighlightRectDate;
    private Rect mHighlightRectMicr;
    /**
     * Scratch offset that onDraw reassigns several times. Its value only matters right after each
     * assignment.
     */
    private float padding;
    private Bitmap mBitmapLogo;
    private String mToday;

    private Typeface mTypeFaceHelvetica;
    private Typeface mTypeFaceCasual;
    private Typeface mTypeFaceCursive;

    /**
     * Drives border color, highlights and handwriting colors. It starts at the normal state, which
     * uses the plain handwriting color and no highlights.
     */
    private CameraInstructionStates animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL;

    /**
     * Constructs a new {@link FrontCheckView}.
     *
     * @param context The context in which the view is used.
     * @param attrs The attributes by which to initialize the view.
     */
    @SuppressLint("ResourceType")
    public FrontCheckView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Read the preview flag from the layout attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrontCheckView);
        // Reads the first attribute of the FrontCheckView styleable, defaulting to a non-preview
        // check when it is absent.
        isPreview = a.getBoolean(0, false);
        a.recycle();

        // init must come after isPreview is set, because the colors it picks depend on that flag.
        init(context);
    }

    /**
     * Constructs a new {@link FrontCheckView}.
     *
     * @param context The context in which the view is used.
     * @param attrs The attributes by which to initialize the view.
     * @param defStyle A default style to apply to this view.
     */
    public FrontCheckView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Read the preview flag from the layout attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrontCheckView);
        isPreview = a.getBoolean(0, false);
        a.recycle();

        init(context);
    }

    /**
     * Constructs a new {@link FrontCheckView}.
     *
     * @param context The context in which the view is used.
     * @param isPreview Whether this is a check instructions or a preview.
     */
    public FrontCheckView(Context context, boolean isPreview)
    {
        super(context);

        // Programmatic construction sets the mode directly instead of reading layout attributes.
        this.isPreview = isPreview;
        init(context);
    }

    /**
     * Initializes the view.
     *
     * @param context The context in which the view is used.
     */
    private void init(Context context)
    {
        mContext = context;
        mSchema = UISchema.sharedInstance();

        // Colors are fixed here from isPreview. Preview gives black text and strokes on white;
        // otherwise dark gray text, light gray strokes and the themed background.
        mColorText = isPreview? Color.BLACK : Color.DKGRAY;
        mColorBackground = isPreview? Color.WHITE : (ContextCompat.getColor(context, R.color.rdcColorCheckBackground));
        mColorStroke = isPreview ? Color.BLACK : Color.LTGRAY;

        mLineWidth = 1 * mSchema.getScreenDensity(context);

        mTypeFaceHelvetica = Typeface.create("Helvetica", Typeface.NORMAL);
        mTypeFaceCasual = Typeface.create("casual", Typeface.NORMAL);
        mTypeFaceCursive = Typeface.create("cursive", Typeface.NORMAL);

        // The date is formatted once, month/day/year with no leading zeros, and stays fixed for
        // the life of the view.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy", Locale.US);
        mToday = sdf.format(calendar.getTime());
    }

    /**
     * Sets the highlighted rectangles, based on the camera animation state.
     *
     * @param canvas The canvas representing the view.
     */
    private void setHighlights(Canvas canvas)
    {
        // Runs after the handwritten text is drawn, with the paint still in FILL style, so each
        // rectangle is filled over the text in it. Step 1 marks the payee, step 2 both amounts,
        // step 3 signature and date, and black-and-white preview 2 marks everything but the date.
        switch (animationState)
        {
            case INSTRUCTION_STATE_STEP1:
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHighlight));
                canvas.drawRect(mHighlightRectPayee, mPaint);
                break;

            case INSTRUCTION_STATE_STEP2:
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHighlight));
                canvas.drawRect(mHighlightRectAmtWords, mPaint);
                canvas.drawRect(mHighlightRectAmtNum, mPaint);
                break;

            case INSTRUCTION_STATE_STEP3:
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHighlight));
                canvas.drawRect(mHighlightRectSignature, mPaint);
                canvas.drawRect(mHighlightRectDate, mPaint);
                break;

            case INSTRUCTION_STATE_BW_PREVIEW_2:
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHighlight));
                canvas.drawRect(mHighlightRectSignature, mPaint);
                canvas.drawRect(mHighlightRectAmtWords, mPaint);
                canvas.drawRect(mHighlightRectAmtNum, mPaint);
                canvas.drawRect(mHighlightRectPayee, mPaint);
                canvas.drawRect(mHighlightRectMicr, mPaint);
                break;

            default:
                break;
        }

        // Set the default paint color (for hand writing)
        mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHandwriting));
    }

    /**
     * Sets the paint color for filling in the sample check fields based on the current animation state
     *
     * @param field The name of the field which is about to be filled.
     */
    private void setPaintColor(FrontInstructionField field)
    {
        // Set the default paint color (for hand writing)
        mPaint.setColor(ContextCompat.getColor(mContext, R.color.rdcColorCheckHandwriting));

        // Steps 1 to 3 fall through to the red assignment only for that step's own fields; the
        // other fields return with the handwriting color. Other states return early with their own
        // color rules.
        switch (animationState)
        {
            case INSTRUCTION_STATE_STEP1:
                if (field != FrontInstructionField.PAYEE)
                {
                    return;
                }

                break;
            case INSTRUCTION_STATE_STEP2:
                if (field != FrontInstructionField.AMT)
                {
                    return;
                }

                break;
            case INSTRUCTION_STATE_STEP3:
                if (field != FrontInstructionField.SIGNATURE &&
                        field != FrontInstructionField.DATE)
                {
                    return;
                }

                break;

            case INSTRUCTION_STATE_BW_PREVIEW_1:
            case INSTRUCTION_STATE_BW_NORMAL:
                // All four fields match here, so in these states every handwritten value is black.
                if (field == FrontInstructionField.AMT  ||
                        field == FrontInstructionField.DATE  ||
                        field == FrontInstructionField.PAYEE  ||
                        field == FrontInstructionField.SIGNATURE)
                {
                    mPaint.setColor(Color.BLACK);
                }

                return;
            case INSTRUCTION_STATE_BW_PREVIEW_2:
                // Red marks every field except the date, which is black; this matches the
                // rectangles setHighlights fills for the same state.
                if (field == FrontInstructionField.AMT  ||
                        field == FrontInstructionField.PAYEE  ||
                        field == FrontInstructionField.SIGNATURE)
                {
                    mPaint.setColor(Color.RED);
                }
                else if (field == FrontInstructionField.DATE)
                {
                    mPaint.setColor(Color.BLACK);
                }

                return;

            default:
                // Step 4, the normal state and any other state keep the handwriting color for
                // every field.
                return;
        }

        // The field belongs to the current step, so write it in red
        mPaint.setColor(Color.RED);
    }

    /**
     * Get the current animation state
     */
    public CameraInstructionStates getAnimationState()
    {
        return animationState;
    }

    /**
     * Get whether this is a check instructions or a preview.
     */
    public boolean getIsPreview()
    {
        return isPreview;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas)
    {
        // If the paint object is null, this is the first call to onDraw, so let's set up the paint object.
        if (mPaint == null)
        {
            // A null paint marks the first draw. All sizes and rectangles are cached from the
            // measured size at that moment and are not recomputed later.
            mPaint = new Paint();
            mViewRect = new Rect(0, 0, mWidth, mHeight);

            mFontSize4 = (float) mHeight * 0.04f;
            mFontSize5 = (float) mHeight * 0.05f;
            mFontSize6 = (float) mHeight * 0.06f;
            mFontSize8 = (float) mHeight * 0.08f;
            mFontSize10 = (float) mHeight * 0.1f;
            mFontSize12 = (float) mHeight * 0.12f;

            topHGuideline = (float) mHeight * 0.45f;
            middleHGuideline = (float) mHeight * 0.6f;
            bottomHGuideline = (float) mHeight * 0.85f;

            leftVGuideline = (float) mWidth * 0.03f;
            endVGuideline = (float) mWidth * 0.98f;
            // The left edge of the amount box: four of the largest font heights in from the right
            // guide. With width 1150 and height 500: endVGuideline 1127 minus 200 gives 927.
            middleVGuideline = endVGuideline - mFontSize10 * 4;

            padding = mFontSize10 * 0.15f;
            // With height 500, padding is 7.5 and y is (int)232.5 = 232, so the amount box spans
            // rows 174 to 232 and columns 927 to 1127.
            int y = (int) (topHGuideline + padding);
            mAmountRect = new Rect((int) middleVGuideline, (int) (y - mFontSize10 - padding), (int) endVGuideline, y);

            padding = mFontSize6 * 5;
            // The payee box starts five 6%-font heights right of the left guide, leaving room for
            // the "Pay to the Order of" label.
            mHighlightRectPayee = new Rect((int) (leftVGuideline + padding), (int) (topHGuideline - mFontSize8), (int) (mWidth * 0.7f), (int) topHGuideline);
            mHighlightRectAmtNum = new Rect((int) (middleVGuideline), (int) (topHGuideline - mFontSize8), (int) endVGuideline, (int) topHGuideline);
            mHighlightRectAmtWords = new Rect((int) leftVGuideline, (int) (middleHGuideline - mFontSize8), (int) middleVGuideline, (int) middleHGuideline);
            mHighlightRectSignature = new Rect((int) (mWidth * 0.5f), (int) (bottomHGuideline - mFontSize10), (int) endVGuideline, (int) bottomHGuideline);
            // The date box sits on the date line at 22% of the height. With height 500, it spans
            // rows 70 to 110.
            mHighlightRectDate = new Rect((int) (mWidth * 0.62f), (int) ((int) (mHeight * 0.22f) - mFontSize8), (int) middleVGuideline, (int) (mHeight * 0.22f));
            mHighlightRectMicr = new Rect((int) (mWidth * 0.09f), (int) (mHeight * 0.88f), (int) (mWidth * 0.71f), (int) (mHeight * 0.97f));

            // Try to create the bitmaps for the MICR section and company logo
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the resource's dimensions without allocating pixels, so the aspect
                // ratio is known before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rdc_micr, options);
                float bmpRatio = (float)options.outWidth / options.outHeight;

                // The MICR image is scaled to 60% of the view width, keeping its aspect ratio. For
                // example, a 1000x100 source in an 1150-wide view becomes 690x69.
                float targetWidth = mWidth * 0.6f;
                float targetHeight = targetWidth / bmpRatio;

                Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.rdc_micr);
                mBitmapMICR = Bitmap.createScaledBitmap(b, (int)targetWidth, (int)targetHeight, false);

                Bitmap logo = mSchema.bitmapLogo;
                // No logo bitmap is built in preview mode, and none when UISchema has none.
                if (logo != null && !isPreview)
                {
                    bmpRatio = (float)logo.getWidth() / logo.getHeight();
                    targetWidth = mWidth * 0.15f;
                    targetHeight = targetWidth / bmpRatio;
                    mBitmapLogo = Bitmap.createScaledBitmap(logo, (int)targetWidth, (int)targetHeight, false);
                }
            }

            // If we could not create the images, just skip them
            catch(Exception ex)
            {
                // Any failure leaves the bitmaps null, and the drawing code below skips null
                // bitmaps.
                ex.printStackTrace();
            }
        }

        // Draw the background
        mPaint.setStyle(Paint.Style.FILL);
        // Filled first so the border, lines and text are drawn on top of it.
        mPaint.setColor(isPreview? Color.WHITE : mColorBackground);
        canvas.drawRect(mViewRect, mPaint);

        // Draw the border.
        mPaint.setStyle(Paint.Style.STROKE);

        // In step 4, draw the border in green and thicker than usual.
        switch (animationState)
        {
            // Step 4 marks the whole check with a green border three line widths thick; every
            // other state uses a thin dark gray border.
            case INSTRUCTION_STATE_STEP4:
                mPaint.setColor(Color.GREEN);
                mPaint.setStrokeWidth(mLineWidth * 3);
                break;

            default:
                mPaint.setColor(Color.DKGRAY);
                mPaint.setStrokeWidth(mLineWidth);
                break;
        }

        canvas.drawRect(mViewRect, mPaint);

        // Additional lines
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColorStroke);
        mPaint.setStrokeWidth(mLineWidth);

        // Redraws the same rules the highlight rectangles were built around: payee line,
        // amount-in-words line, memo line, signature line and the amount box.
        padding = mFontSize6 * 5;
        canvas.drawLine(leftVGuideline + padding, topHGuideline, (int) (mWidth * 0.7), topHGuideline, mPaint);
        canvas.drawLine(leftVGuideline, middleHGuideline, (int) (endVGuideline - mFontSize10 * 4), middleHGuideline, mPaint);

        padding = mFontSize6 * 1.5f;
        canvas.drawLine(leftVGuideline + padding, bottomHGuideline, (int) (mWidth * 0.4), bottomHGuideline, mPaint);
        canvas.drawLine(mWidth * 0.5f, bottomHGuideline, (int) endVGuideline, bottomHGuideline, mPaint);

        canvas.drawRect(mAmountRect, mPaint);

        canvas.drawLine(mWidth * 0.62f, mHeight * 0.22f, middleVGuideline, mHeight * 0.22f, mPaint);

        // Text fields
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(isPreview? Color.BLACK : mColorText);
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(mTypeFaceHelvetica);
        mPaint.setTextAlign(Paint.Align.RIGHT);

        // Check number
        mPaint.setTextSize(mFontSize8);
        // Right-aligned, so the check number ends on the right guide at 10% of the height.
        canvas.drawText("1234", endVGuideline, mHeight * 0.1f, mPaint);

        // Pay to the order of
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(mFontSize6);
        float lineHeight = mFontSize6 * 1.2f;
        padding = mFontSize6 * 5;

        // Starts one line above the payee line, so the second label line "Order of" sits on that
        // line.
        float y = topHGuideline - lineHeight;
        canvas.drawText("Pay to the", leftVGuideline, y, mPaint);

        y += lineHeight;
        canvas.drawText("Order of", leftVGuideline, y, mPaint);

        mPaint.setTextSize(mFontSize8);
        // The dollar sign is placed one 8%-font height left of the amount box.
        canvas.drawText("$", middleVGuideline - mFontSize8, y, mPaint);

        mPaint.setTextSize(mFontSize6);
        canvas.drawText(" Dollars", middleVGuideline, middleHGuideline, mPaint);
        canvas.drawText("For", leftVGuideline, bottomHGuideline, mPaint);

        // Account holder's address
        mPaint.setTextSize(mFontSize5);
        // Line spacing comes from the 4% size: with height 500, each address line is 24 pixels
        // below the last.
        lineHeight = mFontSize4 * 1.2f;
        y = mHeight * 0.1f;
        canvas.drawText("ROBERT A. WILLIAMS", mWidth * 0.03f, y, mPaint);
        y += lineHeight;
        canvas.drawText("MARY J. WILLIAMS", mWidth * 0.03f, y, mPaint);

        mPaint.setTypeface(mTypeFaceHelvetica);
        mPaint.setTextSize(mFontSize4);
        y += lineHeight;
        canvas.drawText("101 PARK PLACE", mWidth * 0.03f, y, mPaint);
        y += lineHeight;
        canvas.drawText("YOURTOWN, USA 12345", mWidth * 0.03f, y, mPaint);

        // Date
        canvas.drawText("Date", middleVGuideline - mFontSize6 * 1.4f, mHeight * 0.22f + mFontSize6 * 0.6f, mPaint);

        // Amount numeric
        mPaint.setTypeface(mTypeFaceCasual);
        mPaint.setTextSize(mFontSize8);
        // The handwriting offset is 20% of the 8% font: 8 pixels at height 500.
        padding = mFontSize8 * 0.2f;
        // Left-aligned at this point, so the amount starts just inside the amount box on the payee
        // line.
        setPaintColor(FrontInstructionField.AMT);
        canvas.drawText("10.00", middleVGuideline + padding, topHGuideline, mPaint);

        // Payee name
        setPaintColor(FrontInstructionField.PAYEE);
        // The x offset matches the start of the payee line plus twice the handwriting offset.
        canvas.drawText("Your Name Here ---", leftVGuideline + mFontSize6 * 5 + 2 * padding, topHGuideline - padding, mPaint);

        // Amount text
        setPaintColor(FrontInstructionField.AMT);
        canvas.drawText("Ten and XX/100 ---", leftVGuideline + 2 * padding, middleHGuideline - padding, mPaint);

        // Date value
        setPaintColor(FrontInstructionField.DATE);
        canvas.drawText(mToday, mWidth * 0.62f + padding, mHeight * 0.22f - padding, mPaint);

        // Signature value
        setPaintColor(FrontInstructionField.SIGNATURE);
        // Size and typeface changed here persist on mPaint but are reset at the start of the text
        // section on the next draw.
        mPaint.setTextSize(mFontSize12);
        mPaint.setTypeface(mTypeFaceCursive);
        canvas.drawText("Robert Williams", mWidth * 0.52f, bottomHGuideline - padding, mPaint);

        // Draw the highlights
        setHighlights(canvas);

        // Draw the MICR line and logo
        float x = mWidth * 0.1f;
        // The MICR strip starts at 10% of the width and 90% of the height.
        y = mHeight * 0.9f;

        if (mBitmapMICR != null)
        {
            canvas.drawBitmap(mBitmapMICR, x, y, mPaint);
        }

        if (mBitmapLogo != null && !isPreview)
        {
            // Centers the logo horizontally, 5% of the height below the top.
            x = mWidth / 2f - mBitmapLogo.getWidth() / 2f;
            y = mHeight * 0.05f;
            canvas.drawBitmap(mBitmapLogo, x, y, mPaint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored and the check keeps a 2.3 to 1 ratio. For example, width 1000
        // gives (int)434.78 = 434.
        mHeight = (int)((float)mWidth / 2.3f);

        setMeasuredDimension(mWidth, mHeight);
    }

    public void setAnimationState(CameraInstructionStates animationState)
    {
        // Only stores the state; the view shows it at its next draw.
        this.animationState = animationState;
    }

    public void setIsPreview(boolean preview)
    {
        this.isPreview = preview;
    }

    /**
     * The handwritten values that setPaintColor can recolor according to the animation state.
     */
    enum FrontInstructionField
    {
        PAYEE,
        AMT,
        SIGNATURE,
        DATE;
    }
}
