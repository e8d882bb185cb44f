/*
 * Builds a rotating set of numbered instructions and matching check illustrations for the
 * front-capture screen. onCreateView inflates the layout and reads colors from the shared
 * UISchema. It then calls initViewFlippers, which adds one text page and one FrontCheckView page
 * per instruction to two ViewFlippers, each page highlighting a different step through
 * getInstructions. setFrontAnimationDetails gives both flippers the same fade animations and
 * interval, so their pages change together. mContext is set in onCreate, and the flippers and
 * colors are set in onCreateView before these helpers run; flipping starts in onResume and stops
 * in onPause.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.alvetec.rdcframework.views.FrontCheckView;
import com.alvetec.rdcframework.views.OrderedListSpan;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;

public class CameraInstructionFrontFragment extends Fragment
{
	/**
	 * Host activity captured in onCreate; it is the Context for new views, animations and schema
	 * lookups.
	 */
	private AppCompatActivity	mContext;
	private ViewFlipper			instructionsFlipper;
	private ViewFlipper 		checkViewFlipper;
	private UISchema			mSchema;
	private int 				primaryTextColor;
	/**
	 * Color of the highlighted step; onCreateView sets it to red, while other steps use the
	 * schema's primary text color.
	 */
	private int 				emphasisTextColor;

	/**
	 * Generate the required styled instructions for the given state.
	 * 
	 * @param instructions Text of the instructions
	 * @param state Instruction state
	 * @return Styled text
	 */
	public SpannableStringBuilder getInstructions(String[] instructions, final CameraInstructionStates state)
	{
		SpannableStringBuilder sb = new SpannableStringBuilder();
		final float scale		= mSchema.getScreenDensity(mContext);
		// Indent for each list item: 22 density-independent units converted to pixels, e.g. 44 px
		// at a density of 2.0.
		final int margin 		= (int) (scale * 22);

		for (int i = 0; i < instructions.length; i++)
		{
			// Item i is highlighted when the state looked up from i+1 equals the requested state;
			// if no index maps to that state, no item is highlighted.
			final boolean emphasize = (CameraInstructionStates.valueOf(i+1) == state);

			// The start offset is taken before appending, so the span covers exactly this item and
			// its first newline.
			final int spanStart = sb.length();
			sb.append(Html.fromHtml(instructions[i]));
			if(i < (instructions.length -1)) sb.append("\n");
			// The span receives this item's index, the indent and both colors, and styles only the
			// range just appended.
			sb.setSpan(new OrderedListSpan(margin, i, ".", emphasize, primaryTextColor, emphasisTextColor), spanStart, sb.length(), 0);

			if(i < (instructions.length -1))
			{
				// A second newline outside the span leaves a blank line between items; the last
				// item gets neither newline, so the text has no trailing break.
				sb.append("\n");
			}
		}

		
		return sb;
	}

	/**
	 * Appends pages to both flippers, so it needs instructionsFlipper, checkViewFlipper, mSchema
	 * and both colors to be assigned first.
	 */
	public void initViewFlippers(ConstraintLayout v)
	{
		final String[] instructions 			= getResources().getStringArray(R.array.rdcCheckFrontInstructions);
		final AppCompatTextView	tvInstructions 	= v.findViewById(R.id.instructions);

		// The static instruction view shows the list in the NORMAL state.
		tvInstructions.setText(getInstructions(instructions, CameraInstructionStates.INSTRUCTION_STATE_NORMAL));

		final ViewGroup.LayoutParams tvIntructionsParams = tvInstructions.getLayoutParams();
		// Converts the laid-out text size from pixels back to sp, rounding up: 42 px at a scaled
		// density of 3.0 gives 14 sp, which becomes each page's maximum size.
		final double tvTextSize 						 = Math.ceil(tvInstructions.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

		final ColorStateList colors = tvInstructions.getTextColors();

		final FrontCheckView icView 				= v.findViewById(R.id.checkView);
		icView.setAnimationState(CameraInstructionStates.INSTRUCTION_STATE_NORMAL);
		// The static views' layout params are reused so each flipper page takes the same size.
		final ViewGroup.LayoutParams tvChecksParams = icView.getLayoutParams();

		//Instructional text
		for(int i = 0; i < instructions.length; i++)
		{
			final AppCompatTextView tv = new AppCompatTextView(mContext);
			// Page i highlights the step for i+1, so text pages and check pages stay paired by
			// index.
			CameraInstructionStates state = CameraInstructionStates.valueOf(i+1);

			tv.setText(getInstructions(instructions, state));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) tvTextSize);
			tv.setLayoutParams(tvIntructionsParams);
			tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			// Auto-sizing lets each page shrink from the derived sp size down to 1 sp, in 1 sp
			// steps, to fit its bounds.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 1, (int)tvTextSize, 1, TypedValue.COMPLEX_UNIT_SP);
			tv.setTextColor(colors);

			instructionsFlipper.addView(tv);

			//Check image
			final FrontCheckView ic = new FrontCheckView(mContext, false);
			ic.setAnimationState(state);
			ic.setLayoutParams(tvChecksParams);

			checkViewFlipper.addView(ic);
		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an AppCompatActivity; the reference must exist before
		// onCreateView builds views.
		this.mContext 	= (AppCompatActivity) getActivity();
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		final ConstraintLayout v= (ConstraintLayout) inflater.inflate(R.layout.rdc_fragment_camera_instruction_front, container, false);
		this.mSchema        	= UISchema.sharedInstance();
		this.primaryTextColor   = mSchema.getColorTextPrimary(mContext);
		this.emphasisTextColor  = Color.RED;

		instructionsFlipper 			= v.findViewById(R.id.instructionsFlipper);
		final AppCompatTextView tvSize 	= v.findViewById(R.id.instructions);

		// Auto-sizes the static instruction view between 8 sp and its laid-out size converted to
		// sp.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvSize, 8, (int) Math.ceil(tvSize.getTextSize() / getResources().getDisplayMetrics().scaledDensity), 1, TypedValue.COMPLEX_UNIT_SP);

		checkViewFlipper 		= v.findViewById(R.id.checkViewFlipper);
		checkViewFlipper.setBackgroundColor( this.getResources().getColor(R.color.rdcColorCheckBackground) );

		// Runs only after both flippers and both colors are assigned, because initViewFlippers and
		// getInstructions read them.
		initViewFlippers(v);
		// Fades last 500 ms in and 500 ms out.
		setFrontAnimationDetails(500, 500);

		final ImageView infoView	= v.findViewById(R.id.info);
		infoView.setImageDrawable		( VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_info, mSchema.getColorTextPrimary(mContext)));

		return v;
	}

	@Override
	public void onPause() 
	{
		// Flipping stops while the fragment is paused and restarts in onResume, so pages cycle
		// only while it is resumed.
		this.instructionsFlipper.stopFlipping();
        this.checkViewFlipper.stopFlipping();

		super.onPause();
	}

	@Override
	public void onResume() 
	{		
		super.onResume();

		this.instructionsFlipper.startFlipping();
        this.checkViewFlipper.startFlipping();
	}

	//---[ANIMATIONS]/////////////////////////////////////////////////////////////////////////

	/**
	 * setFrontAnimationDetails
	 * sets duration and interval of animation between instruction texts and check images
	 * 
	 * @param animIn animation in duration milli seconds
	 * @param animOut animation out duration milli seconds
	 */
	public void setFrontAnimationDetails(int animIn, int animOut) 
	{
		// The same two Animation instances are set on both flippers.
		final Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
    
		in.setDuration(animIn);
  		out.setDuration(animOut);
		
		instructionsFlipper.setInAnimation(in);
  		checkViewFlipper.setInAnimation(in);

		instructionsFlipper.setOutAnimation(out);
		checkViewFlipper.setOutAnimation(out);

		// The interval is fixed at 3000 ms for both flippers, whatever durations are passed, so
		// they advance at the same pace.
		instructionsFlipper.setFlipInterval(3000);
		checkViewFlipper.setFlipInterval(3000);
	}	
}
