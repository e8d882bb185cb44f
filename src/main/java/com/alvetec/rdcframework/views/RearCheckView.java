/*
 * Draws the back of a check: a filled and outlined panel, plus an endorsement area drawn in a
 * frame rotated 90 degrees with four guide lines, printed instructions, a cursive signature and a
 * wrapped endorsement statement. onMeasure sets the height from the width. The first onDraw builds
 * the paints and the size-based metrics, and drawSignature and drawEndorsementStmt need that pass.
 * The animation state, advanced by incrementAnimationState, picks which text is revealed letter by
 * letter: the signature in STEP1 and the endorsement in STEP2. A Handler runnable raises
 * mHandwritingIndex every 50 ms and calls invalidate, so each redraw shows more characters.
 */
package com.alvetec.rdcframework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.CameraInstructionStates;
import com.alvetec.rdcframework.model.DepositModel;

public class RearCheckView extends View {

    private Paint mPaint;
    private TextPaint mTextPaint;

    private int mHeight;
    private int mWidth;

    private Rect mViewRect;
    /**
     * Set once in onDraw as fractions of the view size: 3.5%, 6% and 12% of the height, and a line
     * spacing of 5% of the width.
     */
    private float mFontSize3Pt5;
    private float mFontSize6;
    private float mFontSize12;
    /**
     * onDraw reuses this as a scratch value and rewrites it before each text position it computes.
     */
    float padding;
    float mLineSpacing;
    private float mLineWidth;

    private int mColorBackground;
    private int mColorStroke;
    private int mColorText;
    private int mColorHandwriting;

    private Typeface mTypeFaceHelvetica;
    private Typeface mTypeFaceCursive;
    private Typeface mTypeFaceCasual;

    String signature;
    String endorsement;

    // handwriting animation state
    int mHandwritingIndex;
    /**
     * Its length decides when the handwriting ticks stop. drawSignature sets it to the signature
     * in STEP1, and writeTextWrap sets it to the endorsement on every call. writeTextWrap runs
     * last in onDraw, so after a full draw it holds the endorsement.
     */
    String textToHandwrite = "";
    /**
     * A no-argument Handler posts to the looper of the thread that builds the view, so
     * incrementIndex and its invalidate run on that thread.
     */
    final Handler mHandler = new Handler();
    private CameraInstructionStates animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL;

    public RearCheckView(Context context) {
        super(context);
        init(context);
    }

    public RearCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RearCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        UISchema uiSchema = UISchema.sharedInstance();
        DepositModel depositModel = DepositModel.sharedInstance();
        mColorText = Color.LTGRAY;
        mColorBackground = ContextCompat.getColor(context, R.color.rdcRearCheckBackground);
        mColorStroke = Color.LTGRAY;
        mColorHandwriting = ContextCompat.getColor(context, R.color.rdcColorCheckHandwriting);

        mTypeFaceHelvetica = Typeface.create("Helvetica", Typeface.NORMAL);
        mTypeFaceCursive = Typeface.create("cursive", Typeface.NORMAL);
        mTypeFaceCasual = Typeface.create("casual", Typeface.NORMAL);

        // Uses the first endorsement in the shared deposit model, or the default instruction
        // string when that list is empty.
        endorsement = ""
                + String.format("%s",
                        depositModel.endorsements.size() > 0
                        ? depositModel.endorsements.get(0)
                        : getContext().getResources().getString(R.string.rdc_endorsement_instruction_default));

        signature = "John Hancock";

        // One density-independent pixel expressed in pixels, for example 3 px at density 3.
        mLineWidth = 1f * uiSchema.getScreenDensity(context);
    }

    /**
     * Requires mTextPaint, which the first onDraw creates. The translate lets writeTextWrap lay
     * out from 0,0.
     */
    public void drawEndorsementStmt(Canvas canvas, float startX, float startY) {
        mTextPaint.setColor(mColorHandwriting);
        mTextPaint.setTypeface(mTypeFaceCasual);
        mTextPaint.setTextSize(mFontSize6);

        canvas.save();
        canvas.translate(startX, startY);
        writeTextWrap(animationState == CameraInstructionStates.INSTRUCTION_STATE_STEP2, mTextPaint, endorsement, canvas);
        canvas.restore();
    }

    public void drawSignature(Canvas canvas, float startX, float startY) {
        mTextPaint.setColor(mColorHandwriting);
        mTextPaint.setTypeface(mTypeFaceCursive);
        mTextPaint.setTextSize(mFontSize12);

        // handwrite the text
        final String string;
        if(animationState != CameraInstructionStates.INSTRUCTION_STATE_STEP1) {
            string = signature;
        } else {
            textToHandwrite = signature;

            // The index can run one past the length of the tracked text, and that text may be
            // longer than the signature, so the index is clamped before substring.
            if(mHandwritingIndex > textToHandwrite.length()) {
                mHandwritingIndex = textToHandwrite.length();
            }
            string = textToHandwrite.substring(0, mHandwritingIndex);
        }
        canvas.drawText(string, startX, startY, mTextPaint);
    }

    /**
     * Returns one 50 ms tick per character of the longer text, plus one tick. For the 12-character
     * signature and a 30-character endorsement this is 31 x 50 = 1550.
     */
    public int getAnimationTime() {
        String string = endorsement.length() > signature.length() ? endorsement : signature;
        return (string.length() + 1) * 50;
    }
    /**
     * Cycles NORMAL to STEP1 to STEP2 to NORMAL and restarts the reveal at index 0. It cancels any
     * pending tick so an earlier chain stops, and then starts ticking at once unless the new state
     * is NORMAL.
     */
    public void incrementAnimationState() {
        if(animationState == CameraInstructionStates.INSTRUCTION_STATE_NORMAL) {
            animationState = CameraInstructionStates.INSTRUCTION_STATE_STEP1;
        } else if(animationState == CameraInstructionStates.INSTRUCTION_STATE_STEP1) {
            animationState = CameraInstructionStates.INSTRUCTION_STATE_STEP2;
        } else if(animationState == CameraInstructionStates.INSTRUCTION_STATE_STEP2) {
            animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL;
        }
        mHandwritingIndex = 0;
        mHandler.removeCallbacks(incrementIndex);
        if(animationState != CameraInstructionStates.INSTRUCTION_STATE_NORMAL)
            mHandler.postDelayed(incrementIndex, 0);
    }
    /**
     * Each tick redraws, reposts itself 50 ms later while the index is below the tracked length,
     * and then increments the index. With a length of 3 it runs at indexes 0, 1, 2 and 3 and stops
     * with the index at 4.
     */
    final Runnable incrementIndex = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if(mHandwritingIndex < textToHandwrite.length()) {
                mHandler.postDelayed(incrementIndex, 50);
            }
            mHandwritingIndex++;
        }
    };

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {

        // These are built only on the first draw, so they use the mWidth and mHeight measured
        // before it.
        if(mPaint==null) {
            mPaint     = new Paint();
            mTextPaint = new TextPaint();

            mViewRect = new Rect(0, 0, mWidth, mHeight);

            // For example, a width of 1150 gives a height of 500, fonts of 17.5, 30 and 60 px, and
            // a line spacing of 57.5 px.
            mFontSize3Pt5 = mHeight * 0.035f;
            mFontSize6    = mHeight * 0.06f;
            mFontSize12   = mHeight * 0.12f;
            mLineSpacing  = mWidth  * 0.05f;
        }

        // Draw our outer edges ...
        // ----------
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorBackground);
        canvas.drawRect(mViewRect, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStrokeWidth(mLineWidth);
        canvas.drawRect(mViewRect, mPaint);

        // Draw our endorsement box at upper left
        // ----------
        float startX;
        float startY;

        // A 90-degree clockwise rotation about the origin maps (x, y) to screen (-y, x). The
        // negative y values below therefore land near the right edge, and text runs top to bottom.
        canvas.rotate(90);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColorStroke);
        mPaint.setStrokeWidth(mLineWidth);

        startX = 0.02f * mHeight;
        // With a width of 1150 the lines fall at y -1058, -1000.5, -943 and -885.5, so each later
        // line sits one spacing further left on screen.
        startY = -(0.92f * mWidth);

        canvas.drawLine(startX, startY, (int) (mHeight * 0.98), startY, mPaint);

        startY += mLineSpacing;
        canvas.drawLine(startX, startY, (int) (mHeight * 0.98), startY, mPaint);

        startY += mLineSpacing;
        canvas.drawLine(startX, startY, (int) (mHeight * 0.98), startY, mPaint);

        startY += mLineSpacing;
        canvas.drawLine(startX, startY, (int) (mHeight * 0.98), startY, mPaint);

        // Draw the "ENDORSE here" so it can be seen for photo
        // ----------
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mColorText);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(mTypeFaceHelvetica);
        mTextPaint.setTextSize(mFontSize3Pt5);
        canvas.drawText("ENDORSE CHECK HERE", 0.02f * mHeight, -(0.98f * mWidth), mTextPaint);

        String stringToDraw = "DO NOT WRITE, SIGN, OR STAMP BELOW THIS LINE";
        // Centred along the height: half the height minus half the measured text width.
        canvas.drawText(stringToDraw, (mHeight/2.0f)-(mTextPaint.measureText(stringToDraw)/2), -(0.75f * mWidth), mTextPaint);

        // Handwritten signature and endorsement
        // ----------
        padding = 0.5f * mFontSize12;
        // The signature baseline starts half a 12-size font inward and sits 15% of that font above
        // the first line. With the example sizes this is x 40, y -1067.
        float textStartX = (0.02f * mHeight) + padding;
        padding = 0.15f * mFontSize12;
        float textStartY = -(0.92f * mWidth) - padding;
        drawSignature(canvas, textStartX, textStartY);

        padding = 0.5f * mFontSize6;
        textStartX = (0.02f * mHeight) + padding;
        padding = 0.15f * mFontSize6;
        // The first baseline sits just above the second line (y -1005 in the example), and the
        // text wraps onto the lines after it.
        textStartY = -(0.92f * mWidth) + mLineSpacing - padding;
        drawEndorsementStmt(canvas, textStartX, textStartY);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth  = MeasureSpec.getSize(widthMeasureSpec);
        // The height is the width divided by 2.3 and truncated, for example 1150 gives 500. The
        // height spec is not used.
        mHeight = (int)((float)mWidth/2.3f);

        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Unlike incrementAnimationState, this neither resets mHandwritingIndex nor starts ticks.
     */
    public void setAnimationState(CameraInstructionStates state) {
        animationState = state;
    }

    /**
     * Splits on single spaces and draws one character at a time so the reveal can stop mid-word. A
     * word whose width would pass 90% of the height moves to the next line, even when it is the
     * first word.
     */
    public void writeTextWrap(Boolean ifAnimate, TextPaint textPaint, String text, Canvas canvas) {
        textToHandwrite = text;
        String[] array = text.split(" ");
        String x;
        float start_x1=0;
        int start_y1=0;
        int count = 0;
        for(int i=0;i<array.length;i++){
            x = array[i];
            // Wrapping uses the full word width, so positions stay fixed as letters appear.
            float len = textPaint.measureText(x);
            if((len+start_x1)>(mHeight*0.90f)){
                // start_y1 is an int, so the compound add truncates: with a spacing of 57.5 it
                // goes 0, 57, 114.
                start_y1 += mLineSpacing;
                start_x1 = 0;
            }
            char[] charArray = x.toCharArray();
            for(int j=0; j<charArray.length;j++) {
                // A character is drawn while its running count is at most mHandwritingIndex, so
                // index 0 shows one character. The break leaves only this word's loop.
                if(mHandwritingIndex < count && ifAnimate) {
                    break;
                }
                x = "" + charArray[j];
                canvas.drawText(x, start_x1, start_y1, textPaint);
                start_x1 += textPaint.measureText(x);
                count++;
            }
            // the separating space is always drawn and counted
            canvas.drawText(" ", start_x1, start_y1, textPaint);
            start_x1 += textPaint.measureText(" ");
            count++;
        }
    }
}
