/*
 * Shows numbered back-of-check instructions beside a check image that animates. onCreateView
 * inflates the layout and resolves colours. It fills a static text view with all steps, then adds
 * one flipper page per step with that step emphasised. Each flipper fade-out advances the animated
 * check's state, and a one-time fade, rotate and scale animation is posted. onResume starts the
 * flipping and onPause stops it. getInstructions relies on mContext, mSchema and both colour
 * fields, so it may run only after onCreate and the colour setup in onCreateView.
 */
package com.alvetec.rdcframework.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.CameraInstructionStates;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.views.OrderedListSpan;
import com.alvetec.rdcframework.views.RearCheckView;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

public class CameraInstructionBackFragment extends Fragment {
  /**
   * The flipper holds one text page per instruction. It is found in onCreateView before
   * initViewFlippers and setBackAnimationDetails add pages and animations to it.
   */
  ViewFlipper instructionsFlipper;
  /**
   * This is the hosting activity, captured in onCreate and used as the Context for views,
   * resources and density.
   */
  private AppCompatActivity mContext;
  private UISchema mSchema;
  private int primaryTextColor;
  /**
   * Always Color.RED once onCreateView runs; it is passed to OrderedListSpan for the emphasised
   * step.
   */
  private int emphasisTextColor;

  /**
   * Builds numbered text where each step gets its own OrderedListSpan. A step is emphasised when
   * its 1-based state, from CameraInstructionStates.valueOf(i + 1), equals instructionStates. The
   * {ENDORSEMENT} substitution is written back into the caller's array, so a later call with the
   * same array finds no placeholder.
   */
  public SpannableStringBuilder getInstructions(String[] instructions,
                                                CameraInstructionStates instructionStates) {
    final SpannableStringBuilder result = new SpannableStringBuilder();
    final DepositModel model = DepositModel.sharedInstance();
    final float fontDensity = mSchema.getScreenDensity(mContext);
    for (int i = 0; i < instructions.length; i++) {
      // Steps are matched 1-based, so step index 0 is compared with the state for value 1.
      boolean emphasize = CameraInstructionStates.valueOf(i + 1) == instructionStates;
      // The placeholder becomes the first endorsement in bold quotes, or the default endorsement
      // string when the model's list is empty.
      if (instructions[i].contains("{ENDORSEMENT}")) {
        instructions[i] = instructions[i].replace(
            "{ENDORSEMENT}",
            String.format("<b>\"%s\"</b>",
                model.endorsements.size() > 0 ? model.endorsements.get(0) :
                    mContext.getResources().getString(R.string.rdc_endorsement_instruction_default)));
      }
      // Records the item's start so the span covers only this item's text.
      int indexStart = result.length();
      result.append(Html.fromHtml(instructions[i]));
      if (i < instructions.length - 1)
        result.append("\n");
      // The span runs from the item's start through its first newline, with a margin of 22 dp in
      // pixels; for example, a density of 2 gives 44 px.
      result.setSpan(new OrderedListSpan((int) (22 * fontDensity), i, ".", emphasize, primaryTextColor, emphasisTextColor),
          indexStart,
          result.length(),
          0
      );
      // This second newline falls outside the span and leaves a blank line between items. The last
      // item gets neither newline, so no trailing space is added.
      if (i < instructions.length - 1) {
        result.append("\n");
      }
    }
    return result;
  }

  /**
   * Returns a 90-degree counter-clockwise rotation (0 to -90) whose pivot is equidistant from the
   * ends of both segments. The pivot is placed where the two perpendicular bisectors meet, then
   * converted into the view's own coordinates.
   */
  public RotateAnimation getRotateAnimation(float checkIconHeight, float ix, float iy, float ox,
                                            float oy, float descendantLeft, float descendantTop) {
    // The pivot of the rotation is the intersection of the perpendicular bisectors of the
    // inward and outward segments.
    //We need to compute the side walls first. This gives us a slope and a mid-way point for each
    // side and then take the slope and pass through the midway point to get the equation.

    // Half of the window width approximates the card edge.
    float cardWidth = VIPViewUtils.getWindowWidth(getActivity()) * 0.5f;;

    // inward segment starts at the card edge
    float inwardX1 = cardWidth;
    // Both segment ends on the inward side sit near height iy; the small 0.02 × icon height offset
    // gives the inward segment a slight, non-zero slope.
    float inwardY1 = iy;
    // inward segment ends near the check icon
    float inwardX2 = ix;
    // inwardY2 is also the start height of the outward segment, so the two segments share this y
    // value.
    float inwardY2 = iy + (0.02f * checkIconHeight);

    // outward segment starts two icon heights past the card edge
    float inwardXw = 2 * checkIconHeight + cardWidth;

    // invert the slope and pass it through the midpoint to get the equation of a perpendicular
    // line along the mid point between the two points
    // equation of inward line: y = inwardSlop(x - inwardMidPointX)+inwardMidPointY}
    float inwardSlope = (inwardY2 - inwardY1)/(inwardX2 - inwardX1);
    // The midpoint is where the inward perpendicular bisector passes through.
    float inwardMidPointX = (inwardX1 + inwardX2) / 2;
    float inwardMidPointY = (inwardY1 + inwardY2) / 2;
    float inwardPerpSlope = 0;
    float inwardPerpMidPointX = 0;
    float inwardPerpOffset = 0;
    boolean inwardVertical = false;
    // A zero slope occurs only when checkIconHeight is 0. It would make -1 / slope divide by zero,
    // so the vertical bisector x = midpoint is used instead.
    if (inwardSlope == 0) {
      // A horizontal inward segment has a vertical perpendicular bisector at x = midpoint.
      inwardVertical = true;
      inwardPerpMidPointX = inwardMidPointX;
      inwardPerpOffset = inwardMidPointY;
    } else {
      inwardPerpMidPointX = inwardMidPointX;
      inwardPerpSlope = -1 / inwardSlope;
      inwardPerpOffset = inwardMidPointY - inwardPerpSlope * inwardPerpMidPointX;
    }
    // x of the pivot
    float fakeX = 0;

    // equation of outward line: y = outwardSlop(x - outwardMidPointX)+outwardMidPointY}
    float outwardSlope = (inwardY2 - oy)/(inwardXw - ox);
    float outwardMidPointX = (inwardXw + ox) / 2;
    float outwardMidPointY = (inwardY2 + oy) / 2;
    // The perpendicular slope is the negative reciprocal; the offset is the line's y-intercept,
    // found by passing it through the midpoint.
    float outwardPerpSlope = -1 / outwardSlope;
    float outwardPerpOffset = outwardMidPointY - outwardPerpSlope * outwardMidPointX;

    // With a vertical inward bisector, the pivot's x is simply that line's x. Otherwise the two
    // line equations are solved for the shared x.
    if (inwardVertical) {
      fakeX = inwardPerpMidPointX;
    } else {
      // intersection of the two perpendicular bisectors
      fakeX = (inwardPerpOffset - outwardPerpOffset)/(outwardPerpSlope - inwardPerpSlope);
    }
    // The y value always comes from the outward bisector, which is the only line defined in both
    // branches.
    float fakeY = outwardPerpSlope * fakeX + outwardPerpOffset;

    // Worked example: window width 1000, h 100, ix 300, iy 200, ox 300, oy 400. Then cardWidth is
    // 500 and the pivot is near (399, 97), about 144 px from both inward ends and 319 px from both
    // outward ends. Subtracting the view's left and top gives Animation.ABSOLUTE pivot values
    // relative to the view.
    return new RotateAnimation(0, -90, Animation.ABSOLUTE,
        fakeX - descendantLeft, Animation.ABSOLUTE, fakeY - descendantTop);
  }

  /**
   * Fills the static instructions view and adds one flipper page per step; page i emphasises step
   * i + 1. It also resets both check views to the normal state.
   */
  public void initViewFlippers(ConstraintLayout baseLayout) {
    String[] backInstructions = getResources().getStringArray(R.array.rdcCheckBackInstructions);
    AppCompatTextView instructions = baseLayout.findViewById(R.id.instructions);
    instructions.setText(getInstructions(backInstructions, CameraInstructionStates.INSTRUCTION_STATE_NORMAL));
    // The same LayoutParams object is reused for every page, so all pages get the static view's
    // size rules.
    ViewGroup.LayoutParams layoutParams = instructions.getLayoutParams();
    // Converts the static view's text size from pixels to sp and rounds up, so pages start no
    // larger than it; for example, 42 px at a scaled density of 3 gives 14 sp.
    double maxTextSize = Math.ceil(instructions.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

    ColorStateList textColors = instructions.getTextColors();
    final RearCheckView rearCheckView = baseLayout.findViewById(R.id.staticCheckView);
    // Both check views start in the normal state; the animated one is later advanced by the
    // flipper's out-animation listener.
    rearCheckView.setAnimationState(CameraInstructionStates.INSTRUCTION_STATE_NORMAL);
    final RearCheckView animatedCheckView = baseLayout.findViewById(R.id.animatedCheckView);
    animatedCheckView.setAnimationState(CameraInstructionStates.INSTRUCTION_STATE_NORMAL);
    // Instruction states are numbered from 1
    for (int i = 0; i < backInstructions.length; i++) {
      AppCompatTextView tv = new AppCompatTextView(mContext);
      // Converts the 0-based loop index to the 1-based state that getInstructions emphasises on
      // this page.
      CameraInstructionStates state = CameraInstructionStates.valueOf(i+1);
      tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) maxTextSize);
      // Auto-size lets a page shrink down to 1 sp so longer steps still fit, with maxTextSize as
      // the upper limit.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 1, (int) maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
      tv.setText(getInstructions(backInstructions, state));
      tv.setTextColor(textColors);
      tv.setLayoutParams(layoutParams);
      tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      // Pages are added in step order, so the flipper shows the steps in sequence.
      instructionsFlipper.addView(tv);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs before onCreateView in the fragment lifecycle, so mContext is ready for the colour
    // and view setup there.
    mContext = (AppCompatActivity) getActivity();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.rdc_fragment_camera_instruction_back, container, false);
    // The schema and both colours must be set before initViewFlippers, because getInstructions
    // reads them.
    mSchema = UISchema.sharedInstance();
    primaryTextColor = mSchema.getColorTextPrimary(mContext);
    emphasisTextColor = Color.RED;
    instructionsFlipper = layout.findViewById(R.id.instructionsFlipper);
    AppCompatTextView instructions = layout.findViewById(R.id.instructions);
    double maxTextSize = Math.ceil(instructions.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    // The static list may shrink to 8 sp, while the flipper pages are allowed to go down to 1 sp.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(instructions, 8, (int) maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
    initViewFlippers(layout);
    // Sets 500 ms fade-in and fade-out durations for the flipper; it needs instructionsFlipper to
    // be assigned first.
    setBackAnimationDetails(500, 500, layout);
    ImageView imageView = layout.findViewById(R.id.info);
    imageView.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_endorse, mSchema.getColorTextPrimary(mContext)));
    final RearCheckView animatedCheckView = layout.findViewById(R.id.animatedCheckView);
    final RearCheckView staticCheckView  = layout.findViewById(R.id.staticCheckView);

    // The first animation is deferred with post because it reads the view's width, height and
    // position, which are still zero before layout.
    animatedCheckView.post(new Runnable() {
      @Override
      public void run() {
        rearCheckInitialAnimations(animatedCheckView, staticCheckView, 1000);
      }
    });
    return layout;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops the flipper while paused, so pages and check states do not advance off-screen.
    instructionsFlipper.stopFlipping();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Flipping starts 50 ms after resume rather than immediately.
    instructionsFlipper.postDelayed(new Runnable() {
      @Override
      public void run() {
        instructionsFlipper.startFlipping();
      }
    }, 50);
  }

  /**
   * After a 1000 ms offset, both parts run for the given duration. The static check fades to half
   * opacity while the animated copy fades in, rotates a quarter turn and doubles in size.
   * Fill-after keeps both end states.
   */
  public void rearCheckInitialAnimations(final RearCheckView animatedCheckView, final RearCheckView staticCheckView, int duration) {
    AlphaAnimation fadeStaticCheckView = new AlphaAnimation(1.0f, 0.5f);
    fadeStaticCheckView.setFillAfter(true);
    fadeStaticCheckView.setDuration(duration);
    fadeStaticCheckView.setStartOffset(1000);

    View checkBackground = animatedCheckView;
    int w = checkBackground.getWidth();
    int h = checkBackground.getHeight();
    // The inward end is the view's top-right corner, and the outward end lies two view heights
    // directly below it. These points set the arc that getRotateAnimation fits.
    float ix = checkBackground.getX() + w;
    float iy = checkBackground.getY();
    float ox = ix;
    float oy = iy +2*h;
    AnimationSet animationSet = new AnimationSet(true);
    animationSet.setStartOffset(1000);
    animationSet.setFillAfter(true);

    AlphaAnimation rearCheckAlpha = new AlphaAnimation(0.0f, 1.0f);
    rearCheckAlpha.setDuration(duration);
    rearCheckAlpha.setFillAfter(true);
    RotateAnimation rearCheckRotate = getRotateAnimation(h, ix, iy, ox, oy, animatedCheckView.getX(), animatedCheckView.getY());
    rearCheckRotate.setDuration(duration);
    rearCheckRotate.setFillAfter(true);
    // The four-argument constructor scales about the view's top-left corner, so growth runs right
    // and down while the rotation pivots elsewhere.
    ScaleAnimation rearCheckScale = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
    rearCheckScale.setDuration(duration);
    rearCheckScale.setFillAfter(true);

    // The set was built with a shared interpolator, so this strong deceleration applies to the
    // alpha, rotation and scale together.
    animationSet.setInterpolator(new DecelerateInterpolator(4f));
    animationSet.addAnimation(rearCheckAlpha);
    animationSet.addAnimation(rearCheckRotate);
    animationSet.addAnimation(rearCheckScale);
    animatedCheckView.startAnimation(animationSet);
    // Both animations start together and share the 1000 ms offset, so with the 1000 ms duration
    // passed from onCreateView they run from 1 s to 2 s.
    staticCheckView.startAnimation(fadeStaticCheckView);
  }

  /**
   * Sets up the flipper's page fades and links each page change to the animated check. The flip
   * interval is at least 2400 ms, or longer if the check's animation needs more time.
   */
  public void setBackAnimationDetails(int inAnimationTime, int outAnimationTime, ConstraintLayout layout) {
    Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
    Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
    fadeInAnimation.setDuration(inAnimationTime);
    fadeOutAnimation.setDuration(outAnimationTime);

    instructionsFlipper.setInAnimation(fadeInAnimation);
    instructionsFlipper.setOutAnimation(fadeOutAnimation);
    final RearCheckView animatedCheckView = layout.findViewById(R.id.animatedCheckView);
    // For example, a check animation time of 3000 ms gives a 3000 ms interval, while 1000 ms is
    // raised to 2400.
    instructionsFlipper.setFlipInterval(Math.max(animatedCheckView.getAnimationTime(), 2400));
    // The listener is attached to the flipper's own out-animation object, so it fires at the end
    // of every page change.
    instructionsFlipper.getOutAnimation().setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Each finished fade-out moves the check view to its next state, keeping the drawing in
        // step with the page being shown.
        animatedCheckView.incrementAnimationState();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }
}
