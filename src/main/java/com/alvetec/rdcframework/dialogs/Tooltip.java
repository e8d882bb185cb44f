package com.alvetec.rdcframework.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

/**
 * Popup that draws a message bubble with a pointer above an anchor view. Its width is fixed at
 * construction from the measured content, so the text and icon must be set before measuring.
 */
public class Tooltip extends PopupWindow {
    //whether a tooltip is currently shown; reset by the builder's dismiss listener
    static boolean tooltipVisible = false;

    //the offsets from the anchor view that the tooltip is drawn
    int xOffset, yOffset;

    private float pointerPosition;
    final Guideline guide;
    private final Button dismissBtn;
    private final View contentView;
    final Context context;
    //if this is non-empty and non-null, mark the value in the RDCSettings preference file as false when the dismiss button is tapped
    final String tooltipPref;

    public Tooltip(View contentView, Context context, String tooltipMessage,
                    String dismissButtonText, int textColor, int buttonColor, int tooltipColor,
                    int icon, float pointerPosition, String tooltipPref) {
        // Passing true makes the popup focusable, so a touch outside it or the back key dismisses
        // it.
        super(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.tooltipPref = tooltipPref;
        this.pointerPosition = pointerPosition;
        this.contentView = contentView;

        TextView tv = contentView.findViewById(R.id.message_view);
        tv.setText(tooltipMessage);
        tv.setTextColor(textColor);

        // A zero icon means no leading drawable. A nonzero id is tinted to match the message text.
        if (icon != 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            tv.getCompoundDrawables()[0].setTint(textColor);
        }

        ImageView bubble = contentView.findViewById(R.id.bubble);
        bubble.setColorFilter(tooltipColor);
        ImageView pointer = contentView.findViewById(R.id.pointer);
        pointer.setColorFilter(tooltipColor);

        guide = contentView.findViewById(R.id.pointer_start_guideline);
        guide.setGuidelinePercent(pointerPosition);
        this.pointerPosition = pointerPosition;

        dismissBtn = contentView.findViewById(R.id.dismiss_btn);
        dismissBtn.setTextColor(buttonColor);
        dismissBtn.setText(dismissButtonText);

        // Measuring with unspecified specs gives the content's natural size. The width set here
        // and the offsets computed in showAboveAnchor depend on it.
        contentView.measure(0, 0);
        setWidth(contentView.getMeasuredWidth());
    }

    /**
     * Sets the flag to false in the RDCSettings file so the tooltip is not shown again. apply()
     * writes to disk asynchronously.
     */
    public static void clearTooltipPreference(Context context, String pref) {
        SharedPreferences.Editor settings = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit();
        settings.putBoolean(pref, false);
        settings.apply();
    }

    /**
     * Defaults to true, so a tooltip whose key has never been stored counts as still to be shown.
     */
    public static boolean getTooltipPreference(Context context, String pref) {
        SharedPreferences settings = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
        return settings.getBoolean(pref, true);
    }

    public static boolean isTooltipVisible() { return tooltipVisible; }

    //draws the tooltip above the specified anchor view, moving the pointer so the popup
    //is not cut off at the screen edges
    public void showAboveAnchor(View anchor) {

        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null or empty key, dismissing stores nothing and the tooltip can appear
                // again.
                if (tooltipPref != null && !tooltipPref.isEmpty()) {
                    SharedPreferences.Editor preferences = context.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE).edit();
                    preferences.putBoolean(tooltipPref, false);
                    preferences.apply();
                }
                dismiss();
            }
        });

        float guideToAnchorDiff;
        // The context must be an Activity here, or the cast throws.
        float screenWidth = VIPViewUtils.getWindowWidth((Activity) context);
        // A background drawable is set before showing so that taps outside the popup can dismiss
        // it.
        setBackgroundDrawable(new ColorDrawable());

        // This is the distance from the anchor's center to the right screen edge. For example, a
        // screen 1080 wide with the anchor at x=1000 and width 40 gives 1080-1020=60. The anchor's
        // x is taken on the screen, not in its parent.
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        float anchorStart = screenWidth - (anchorLocation[0] + (anchor.getWidth() / 2f));
        double popoverToPointerWidthRight = (contentView.getMeasuredWidth() * (1f - pointerPosition));
        //this is the maximum the x position of the pointer can be without being cut off
        float anchorEnd = anchorLocation[0] + (anchor.getWidth() / 2f);
        double popoverToPointerWidthLeft = (contentView.getMeasuredWidth() * pointerPosition);
        // If the part of the popup to the right of the pointer is wider than the room on the
        // right, the pointer is moved right. For example, with a popup width of 400 and room of
        // 60, the position becomes 1-60/400=0.85.
        if (anchorStart < popoverToPointerWidthRight) {
            //pointer is invalid
            guideToAnchorDiff = anchorStart / contentView.getMeasuredWidth();
            pointerPosition = 1f - guideToAnchorDiff;
        } else if (anchorEnd < popoverToPointerWidthLeft) {
            guideToAnchorDiff = anchorEnd / contentView.getMeasuredWidth();
            pointerPosition = guideToAnchorDiff;
        }

        guide.setGuidelinePercent(pointerPosition);
        // Shifts the popup left so that the pointer guideline lines up with the anchor's
        // horizontal center.
        xOffset = (int)(((float)contentView.getMeasuredWidth() * pointerPosition * -1f) + (anchor.getWidth() / 2));
        // Moves the popup up by its own height plus the anchor's height, so it sits directly above
        // the anchor instead of dropping below it.
        yOffset = (contentView.getMeasuredHeight() + anchor.getHeight()) * -1;

        showAsDropDown(anchor, xOffset, yOffset);
        tooltipVisible = true;
    }

    /**
     * The defaults come from the shared UISchema colors and the framework's dismiss string. The
     * pointer starts at the center (0.5), no icon is set, and the preference key is empty, so
     * nothing is persisted.
     */
    public static class TooltipBuilder {
        private final Context context;
        private int messageColor, dismissalColor, tooltipColor;
        private int drawableId = 0;
        private String dismissalText;
        private String messageText = "";
        private float pointerPosition = 0.5f;
        private String preference = "";
        private View anchor;

        public TooltipBuilder(Context context) {
            this.context = context;

            UISchema schema = UISchema.sharedInstance();
            this.messageColor = schema.getColorPopoverLabelTint(context);
            this.dismissalColor = schema.getColorPopoverButtonTint(context);
            this.tooltipColor = schema.getColorPopoverTint(context);
            this.dismissalText = context.getString(R.string.rdc_tooltip_dismissal_message);
        }

        public TooltipBuilder addDismissalText(String text) {
            this.dismissalText = text;
            return this;
        }

        public TooltipBuilder addMessageText(String text) {
            this.messageText = text;
            return this;
        }

        public Tooltip build() {
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(context).inflate(R.layout.rdc_tooltip, null);

            Tooltip tooltip = new Tooltip(
                    view,
                    this.context,
                    this.messageText,
                    this.dismissalText,
                    this.messageColor,
                    this.dismissalColor,
                    this.tooltipColor,
                    this.drawableId,
                    this.pointerPosition,
                    this.preference
            );

            // Without an anchor, build() returns the tooltip unshown, and the caller must call
            // showAboveAnchor itself.
            if (this.anchor != null) {
                tooltip.showAboveAnchor(this.anchor);
            }

            // The listener is attached after the tooltip is shown. It is still in place for any
            // later dismissal, and it clears the shared visibility flag.
            tooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Tooltip.tooltipVisible = false;
                }
            });

            return tooltip;
        }

        public TooltipBuilder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public TooltipBuilder setAssociatedPreference(String pref) {
            this.preference = pref;
            return this;
        }

        /**
         * Set dismiss button color
         * @param color The new color, in ARGB
         * @return this
         */
        public TooltipBuilder setDismissalColor(int color) {
            this.dismissalColor = color;
            return this;
        }

        /**
         * Add a leading icon
         * @param drawableId An android drawable resource id
         * @return this
         */
        public TooltipBuilder setLeftDrawable(int drawableId) {
            this.drawableId = drawableId;
            return this;
        }

        /**
         * Set text color
         * @param color The new color, in ARGB
         * @return this
         */
        public TooltipBuilder setMessageColor(int color) {
            this.messageColor = color;
            return this;
        }

        /**
         * Set the position of the center point of the pointer (not including its width) as a percentage
         * of the total width of the popup
         * @param pointerPosition What percentage from the popup's full width should its pointer's center
         *                        point be placed
         * @return this
         */
        public TooltipBuilder setPointerPosition(float pointerPosition) {
            this.pointerPosition = pointerPosition;
            return this;
        }

        /**
         * Set background color (the bubble's and pointer's color)
         * @param color The new color, in ARGB
         * @return this
         */
        public TooltipBuilder setTooltipColor(int color) {
            this.tooltipColor = color;
            return this;
        }
    }
}
