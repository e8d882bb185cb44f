/*
 * Holds app-wide UI settings reached through sharedInstance: paired color settings, a logo bitmap,
 * display flags, a US currency formatter and an optional button-styling callback. Each color has a
 * resource id and a raw color int. Its getter resolves the resource through ContextCompat when the
 * id is nonzero and otherwise returns the raw int, so setting an id to 0 is how a raw color takes
 * effect. All fields live on one shared mutable instance, so a change by any caller is seen by
 * later getter calls. Display helpers read window size and density from the WindowManager.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("unused")
public class UISchema {

    /**
     * Returns the one instance the holder builds on first use. The public constructor can still
     * create other instances, which this method does not return.
     */
    public static UISchema sharedInstance() {
        return UISchemaHolder.schema;
    }

    /**
     * -1 stands for no theme; no method in this class reads it.
     */
    public int themeResourceId = -1;

    /**
     * Resource ids win. These defaults are nonzero system colors, so the getters resolve them and
     * the raw colors below go unused until an id is set to 0.
     */
    public int colorBackgroundSecondaryResourceId = android.R.color.background_light;
    public int colorPrimaryResourceId = android.R.color.holo_blue_dark;
    public int colorPrimaryDarkResourceId = android.R.color.black;
    public int colorAccentResourceId = android.R.color.holo_blue_light;
    public int colorOnPrimaryResourceId = android.R.color.holo_blue_light;
    public int colorTextPrimaryResourceId = android.R.color.black;
    public int colorTextSecondaryResourceId = android.R.color.darker_gray;
    public int colorTextLinkResourceId = android.R.color.holo_blue_dark;
    public int colorSectionHeaderLabelResourceId = android.R.color.black;
    public int colorSectionHeaderBackgroundResourceId = android.R.color.transparent;
    public int colorValueResourceId = android.R.color.darker_gray;
    public int colorErrorResourceId = android.R.color.holo_red_dark;
    public int colorWarningResourceId = android.R.color.holo_orange_dark;
    public int colorSuccessResourceId = android.R.color.holo_green_dark;

    public int colorBarLabelResourceId = android.R.color.white;
    /**
     * This id is 0 and colorBarButton is Color.TRANSPARENT, which is also 0, so by default
     * hasBarButtonColor is false.
     */
    public int colorBarButtonResourceId = 0;
    public int colorBadgeBackgroundResourceId = android.R.color.holo_red_dark;
    public int colorBadgeTextResourceId = android.R.color.white;
    public int colorPopoverTintResourceId = android.R.color.holo_blue_dark;
    public int colorPopoverButtonTintResourceId = android.R.color.holo_blue_light;
    public int colorPopoverLabelTintResourceId = android.R.color.white;

    /**
     * Fallbacks, returned only when the matching resource id is 0.
     */
    public int colorBackgroundSecondary = Color.LTGRAY;
    public int colorPrimary = Color.BLUE;
    public int colorPrimaryDark = Color.BLACK;
    public int colorAccent = Color.CYAN;
    public int colorOnPrimary = Color.CYAN;
    public int colorTextPrimary = Color.BLACK;
    public int colorTextSecondary = Color.DKGRAY;
    public int colorTextLink = Color.BLUE;
    public int colorSectionHeaderLabel = Color.BLACK;
    public int colorSectionHeaderBackground = Color.TRANSPARENT;
    public int colorValue = Color.DKGRAY;
    public int colorError = Color.RED;
    public int colorWarning = Color.rgb(255, 159, 10); // 0xFF9F0A
    public int colorSuccess = Color.GREEN;

    public int colorBarLabel = Color.WHITE;
    /**
     * Color.TRANSPARENT equals 0, so this value alone counts as no bar button color.
     */
    public int colorBarButton = Color.TRANSPARENT;
    public int colorBadgeBackground = Color.RED;
    public int colorBadgeText = Color.WHITE;
    public int colorPopoverTint = Color.BLUE;
    public int colorPopoverButtonTint = Color.CYAN;
    public int colorPopoverLabelTint = Color.WHITE;

    /**
     * Null until a logo is assigned.
     */
    public @Nullable Bitmap bitmapLogo = null;

    /**
     * Null until setMaterialButtonStyleCallback is called; setMaterialButtonStyle does nothing
     * while it is null.
     */
    private MaterialButtonStyleCallback materialButtonStyleCallback = null;

    /**
     * Stored flags that this class does not read.
     */
    public boolean showColorThumbs = true;
    public boolean showAnimations = true;
    public boolean showEdgeInstructions = false;

    /**
     * A US currency format whose negative form is set in the block below. 1234.5 formats as
     * "$1,234.50" and -12.5 as "-$12.50".
     */
    public final DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);

    {
        // Instance initializers run in textual order, so this block runs after the field above and
        // currencyFormatter is already set.
        this.currencyFormatter.setNegativePrefix("-$");
        this.currencyFormatter.setNegativeSuffix("");
    }

    public UISchema() {
    }

    /**
     * Each color getter follows this pattern. With the default nonzero id, this one resolves the
     * system holo_blue_light color; set the id to 0 to get the raw colorAccent.
     */
    public int getColorAccent(Context context) {
        return this.colorAccentResourceId == 0
                ? this.colorAccent
                : ContextCompat.getColor(context, this.colorAccentResourceId);
    }

    public int getColorBackgroundSecondary(Context context) {
        return this.colorBackgroundSecondaryResourceId == 0
                ? this.colorBackgroundSecondary
                : ContextCompat.getColor(context, this.colorBackgroundSecondaryResourceId);
    }

    public int getColorBadgeBackground(Context context) {
        return this.colorBadgeBackgroundResourceId == 0
                ? this.colorBadgeBackground
                : ContextCompat.getColor(context, this.colorBadgeBackgroundResourceId);
    }

    public int getColorBadgeText(Context context) {
        return this.colorBadgeTextResourceId == 0
                ? this.colorBadgeText
                : ContextCompat.getColor(context, this.colorBadgeTextResourceId);
    }

    /**
     * Returns 0 when neither field sets a color, before the usual choice between resource and raw
     * value.
     */
    public int getColorBarButton(Context context) {
        if (!this.hasBarButtonColor()) {
            return 0;
        }

        // For example, setting colorBarButton to Color.BLACK and leaving the id at 0 returns that
        // black value.
        return this.colorBarButtonResourceId == 0
                ? this.colorBarButton
                : ContextCompat.getColor(context, this.colorBarButtonResourceId);
    }

    public int getColorBarLabel(Context context) {
        return this.colorBarLabelResourceId == 0
                ? this.colorBarLabel
                : ContextCompat.getColor(context, this.colorBarLabelResourceId);
    }

    public int getColorError(Context context) {
        return this.colorErrorResourceId == 0
                ? this.colorError
                : ContextCompat.getColor(context, this.colorErrorResourceId);
    }

    public int getColorOnPrimary(Context context) {
        return this.colorOnPrimaryResourceId == 0
                ? this.colorOnPrimary
                : ContextCompat.getColor(context, this.colorOnPrimaryResourceId);
    }

    public int getColorPopoverButtonTint(Context context) {
        return this.colorPopoverButtonTintResourceId == 0
                ? this.colorPopoverButtonTint
                : ContextCompat.getColor(context, this.colorPopoverButtonTintResourceId);
    }

    public int getColorPopoverLabelTint(Context context) {
        return this.colorPopoverLabelTintResourceId == 0
                ? this.colorPopoverLabelTint
                : ContextCompat.getColor(context, this.colorPopoverLabelTintResourceId);
    }

    public int getColorPopoverTint(Context context) {
        return this.colorPopoverTintResourceId == 0
                ? this.colorPopoverTint
                : ContextCompat.getColor(context, this.colorPopoverTintResourceId);
    }

    public int getColorPrimary(Context context) {
        return this.colorPrimaryResourceId == 0
                ? this.colorPrimary
                : ContextCompat.getColor(context, this.colorPrimaryResourceId);
    }

    public int getColorPrimaryDark(Context context) {
        return this.colorPrimaryDarkResourceId == 0
                ? this.colorPrimaryDark
                : ContextCompat.getColor(context, this.colorPrimaryDarkResourceId);
    }

    public int getColorSectionHeaderBackground(Context context) {
        return this.colorSectionHeaderBackgroundResourceId == 0
                ? this.colorSectionHeaderBackground
                : ContextCompat.getColor(context, this.colorSectionHeaderBackgroundResourceId);
    }

    public int getColorSectionHeaderLabel(Context context) {
        return this.colorSectionHeaderLabelResourceId == 0
                ? this.colorSectionHeaderLabel
                : ContextCompat.getColor(context, this.colorSectionHeaderLabelResourceId);
    }

    public int getColorSuccess(Context context) {
        return this.colorSuccessResourceId == 0
                ? this.colorSuccess
                : ContextCompat.getColor(context, this.colorSuccessResourceId);
    }

    public int getColorTextLink(Context context) {
        return this.colorTextLinkResourceId == 0
                ? this.colorTextLink
                : ContextCompat.getColor(context, this.colorTextLinkResourceId);
    }

    public int getColorTextPrimary(Context context) {
        return this.colorTextPrimaryResourceId == 0
                ? this.colorTextPrimary
                : ContextCompat.getColor(context, this.colorTextPrimaryResourceId);
    }

    public int getColorTextSecondary(Context context) {
        return this.colorTextSecondaryResourceId == 0
                ? this.colorTextSecondary
                : ContextCompat.getColor(context, this.colorTextSecondaryResourceId);
    }

    public int getColorValue(Context context) {
        return this.colorValueResourceId == 0
                ? this.colorValue
                : ContextCompat.getColor(context, this.colorValueResourceId);
    }

    public int getColorWarning(Context context) {
        return this.colorWarningResourceId == 0
                ? this.colorWarning
                : ContextCompat.getColor(context, this.colorWarningResourceId);
    }

    /**
     * On API 30 and later, returns the window bounds minus the navigation bar and display cutout
     * insets, counted even when hidden. For example, 1080x2400 bounds with an 80 px top cutout and
     * a 126 px bottom bar give 1080x2194.
     */
    public Point getDisplaySize(Context context) {
        final Point displaySize = new Point();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            int insetWidth = insets.right + insets.left;
            int insetHeight = insets.top + insets.bottom;
            displaySize.x = bounds.width() - insetWidth;
            displaySize.y = bounds.height() - insetHeight;
        } else {
            // Older releases fill the point through the Display API.
            windowManager.getDefaultDisplay().getSize(displaySize);
        }
        return displaySize;
    }

    /**
     * Returns the default display's scale from density-independent pixels to pixels, for example
     * 3.0 at 480 dpi. RearCheckView multiplies it by 1 to get its stroke width.
     */
    public float getScreenDensity(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.density;
    }

    /**
     * True when either the resource id or the raw color is nonzero. A transparent raw color with
     * an id of 0 reads as unset.
     */
    public boolean hasBarButtonColor() {
        return this.colorBarButtonResourceId != 0 || this.colorBarButton != 0;
    }

    /**
     * Picks the callback's outlined or regular method according to the outlined flag. Does nothing
     * when the context or the callback is null.
     */
    public void setMaterialButtonStyle(Context context, MaterialButton button, boolean outlined) {
        if (context != null && this.materialButtonStyleCallback != null) {
            if (outlined) {
                this.materialButtonStyleCallback.setMaterialButtonOutlinedStyle(context, button);
            } else {
                this.materialButtonStyleCallback.setMaterialButtonStyle(context, button);
            }
        }
    }

    public void setMaterialButtonStyleCallback(MaterialButtonStyleCallback callback) {
        this.materialButtonStyleCallback = callback;
    }

    /**
     * Supplied by the app to apply its own styling to buttons.
     */
    public interface MaterialButtonStyleCallback {

        void setMaterialButtonOutlinedStyle(Context context, MaterialButton button);

        void setMaterialButtonStyle(Context context, MaterialButton button);
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds schema, once on the first
     * sharedInstance call. It runs that initialization only once even when several threads call at
     * the same time.
     */
    static class UISchemaHolder {

        public static final UISchema schema = new UISchema();

        /**
         * Never instantiated; the class exists only to carry the static field.
         */
        private UISchemaHolder() {
        }
    }
}
