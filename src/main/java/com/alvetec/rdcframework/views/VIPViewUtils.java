package com.alvetec.rdcframework.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.webkit.WebViewFeature;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;

public final class VIPViewUtils {

    /**
     * Return color attribute based on resourceId from theme
     * @param context Activity, fragment or application context
     * @param resourceId Color resource id
     * @return An integer color
     */
    public static int getColorAttribute(Context context, int resourceId) {
        TypedValue typedValue = new TypedValue();
        // Assumes the attribute resolves to a color resource. A literal color leaves resourceId at
        // 0, and getColor then throws.
        context.getTheme().resolveAttribute(resourceId, typedValue, true);
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Get the day/night state of the app currently.
     * @param context A context from which this function is called.
     * @return The night bits of the UI mode, see {@link Configuration#UI_MODE_NIGHT_MASK} for details.
     */
    public static int getDayNightMode(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Retrieve the color with value of {@code color}
     * @param context A context of the color
     * @param color An attr related to the color
     * @return An integer color value
     */
    public static int getThemedColor(Context context, int color) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(color, typedValue, true);
        // The resolved attribute data is used as a style resource id, and the attribute is then
        // read from that style. If it is missing, -1 (opaque white, 0xFFFFFFFF) is returned, not a
        // failure.
        TypedArray arr = context.obtainStyledAttributes(typedValue.data, new int[]{color});
        int themedColor = arr.getColor(0, -1);
        arr.recycle();
        return themedColor;
    }

    /**
     * Get a tinted drawable from target {@code drawableId}
     * @param context Context to retrieve the drawable
     * @param drawableId Resource id of the target drawable
     * @param color A tint color
     * @return A color-filtered drawable
     */
    public static Drawable getTintedDrawable(Context context, int drawableId, int color) {
        // mutate() keeps the color filter from reaching other users of the same drawable resource.
        // Without it, every caching holder of this icon would be tinted. A missing drawable id
        // throws a NullPointerException here.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();

        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        return drawable;
    }


    /**
     * Get the properties related to the UI from the activity
     * @param context Activity or Fragment from which this function is called
     * @return The current UI mode, see {@link Configuration#uiMode}
     */
    public static int getUIMode(Context context) {
        return context.getResources().getConfiguration().uiMode;
    }

    /**
     * Returns the height of the device window, which can be represented by the portion of the
     * screen that the application is using.
     */
    public static int getWindowHeight(Activity activity) {
        return UISchema.sharedInstance().getDisplaySize(activity).y;
    }

    /**
     * Returns the width of the device window, which can be represented by the portion of the
     * screen that the application is using.
     */
    public static int getWindowWidth(Activity activity) {
        return UISchema.sharedInstance().getDisplaySize(activity).x;
    }

    /**
     * Hides the soft keyboard from any view.
     * Note that the context should be an Activity because {@link Activity#getCurrentFocus()} needs to be accessed.
     */
    public static void hideKeyboard(@Nullable Context context) {
        // Only an Activity can report the focused view; any other context, including null, is
        // silently ignored.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Hides the soft keyboard from the {@code view}.
     */
    public static void hideKeyboard(@Nullable Context context, View view) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the input method is active for some view. view must be
        // non-null even when context is not.
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }
    }

    /**
     * Check whether accessibility enabled in the user's device settings or not
     */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager am = (AccessibilityManager)
                context.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // am is not null-checked here.
        return am.isEnabled();
    }

    /**
     * Lock the screen's orientation based on the device current orientation.
     * @param activity An activity on which the method gets called.
     */
    public static void lockOrientation(Activity activity) {
        try {
            int currentOrientation = activity.getResources().getConfiguration().orientation;
            // Orientations other than portrait and landscape leave the requested orientation
            // unchanged. The sensor variants still allow the 180-degree flip within the locked
            // axis.
            switch (currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play rotate animation of the {@code holderImg}
     * @param holderImg The image which the animation will be applied to
     * @param rotate Degrees to be rotated
     */
    public static void rotateAnimation(ImageView holderImg, float rotate) {
        // The pivot is the image's center (0.5 of its own width and height). The animation is
        // attached to the view, not started here, so it runs when the view is next drawn.
        RotateAnimation anim = new RotateAnimation(0.0f, rotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        holderImg.setAnimation(anim);
    }

    /**
     * Create an animation (rotation + scale + fade) for a view
     */
    public static void scaleAndRotateAnimation(ImageView holderImg, float beginScale, float endScale) {
        // Rotate, scale and fade in over 0.4 seconds.
        AnimatorSet set = new AnimatorSet();
        // All four animators share the set's 400 ms duration. Rotation always runs a full 0 to 360
        // degrees, and alpha always starts at fully transparent.
        set.playTogether(ObjectAnimator.ofFloat(holderImg,"rotation",0, 360),
                ObjectAnimator.ofFloat(holderImg, "scaleX", beginScale, endScale),
                ObjectAnimator.ofFloat(holderImg, "scaleY", beginScale, endScale),
                ObjectAnimator.ofFloat(holderImg, "alpha", 0f, 1f));

        set.setDuration(400).start();
    }

    /**
     * Tint the compound drawables of {@code button} with {@code color}
     */
    public static void setButtonDrawableColor(AppCompatButton button, int color) {
        Drawable[] drawables = button.getCompoundDrawablesRelative();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                // The tint goes on the wrapped drawable, which may be a different object from the
                // one the button holds.
                DrawableCompat.setTint(
                        DrawableCompat.wrap(drawable),
                        color);
            }
        }
    }

    /**
     * Set toolbar schema for the specified colors from {@link UISchema}
     * @param context The activity or fragment context
     * @param toolbar The toolbar which schema will be changed
     */
    public static void setToolbarSchema(Context context, Toolbar toolbar) {
        UISchema schema = UISchema.sharedInstance();
        // context must be an Activity, or this cast throws a ClassCastException.
        Activity activity = (Activity)context;
        Window window = activity.getWindow();
        window.setStatusBarColor(schema.getColorPrimaryDark(context));
        toolbar.setBackgroundColor(schema.getColorPrimary(context));

        // The navigation and overflow icons keep their default colors unless the schema defines a
        // bar button color.
        if (schema.hasBarButtonColor()) {
            int navigationColor = schema.getColorBarButton(context);

            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                // These filters go straight onto the toolbar's drawables without mutate(), so
                // other users of the same drawables may also get the tint.
                upArrow.setColorFilter(navigationColor, PorterDuff.Mode.SRC_ATOP);
            }

            Drawable overflow = toolbar.getOverflowIcon();
            if (overflow != null) {
                overflow.setColorFilter(navigationColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

    }

    /**
     * Restore the screen's orientation to the one declared for the activity.
     * @param activity An activity on which the method gets called.
     */
    public static void unlockOrientation(Activity activity) {
        try {
            PackageManager manager = activity.getPackageManager();
            ComponentName componentName = activity.getComponentName();
            // Restores the orientation declared in the manifest. It undoes lockOrientation only
            // when nothing else changed the requested orientation meanwhile.
            ActivityInfo info = manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            int screenOrientation = info.screenOrientation;
            activity.setRequestedOrientation(screenOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Force Dark property of the target {@link WebSettings settings} based on the implementation
     * status. Otherwise, do nothing.
     * @param context A context from which this function is called.
     * @param settings WebSettings of the {@link android.webkit.WebView webView} to be updated.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void setWebSettingsForceDark(Context context, WebSettings settings) {
        // Both checks are needed. The API level check covers the setForceDark call on WebSettings,
        // and the feature check covers WebView builds that lack force-dark support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            int mode = WebSettings.FORCE_DARK_OFF;
            int uiMode = getDayNightMode(context);
            switch(uiMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    mode = WebSettings.FORCE_DARK_OFF;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    mode = WebSettings.FORCE_DARK_ON;
                    break;
                // When the night bits are undefined, the WebView's current setting is left
                // unchanged instead of being forced off.
                default:
                    return;
            }

            settings.setForceDark(mode);
        }
    }

    public static void showError(final Context context, final String title, final String error) {
        // The dialog is built and shown on the main thread, so this can be called from any thread.
        // context must be able to host a dialog when the runnable runs.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(error);
                builder.setIcon(getTintedDrawable(context, R.drawable.rdc_caution,
                        UISchema.sharedInstance().getColorWarning(context)));
                // The dialog is not cancelable, so only the OK button closes it.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        context.getResources().getString(R.string.rdc_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

}
