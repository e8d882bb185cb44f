/*
 * Fills the front-instructions layout for the black-and-white photo preview. The fixed text and
 * check view are set to their normal states first. Then two view flippers get one page each per
 * instruction string: text built by getInstructions with step i+1 emphasized, and a preview-mode
 * check view in the matching black-and-white preview state. The two flippers therefore stay
 * page-aligned and must be advanced together.
 */
package com.alvetec.rdcframework.activities;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.CameraInstructionStates;
import com.alvetec.rdcframework.views.FrontCheckView;

/**
 * Explains the black-and-white preview of a photo: the front instructions layout, with the
 * preview instructions and black-and-white check images.
 */
public class CameraInstructionsPreviewFragment extends CameraInstructionFrontFragment
{
	@Override
	public void initViewFlippers(ConstraintLayout v)
	{
		final String[] instructions 			= getResources().getStringArray(R.array.rdcCheckPreviewInstructions);
		final AppCompatTextView	tvInstructions 	= v.findViewById(R.id.instructions);
		tvInstructions.setText(getInstructions(instructions, CameraInstructionStates.INSTRUCTION_STATE_NORMAL));

		final FrontCheckView icView 			= v.findViewById(R.id.checkView);
		icView.setIsPreview(true);
		icView.setAnimationState(CameraInstructionStates.INSTRUCTION_STATE_BW_NORMAL);

		final ViewFlipper instructionsFlipper 	= v.findViewById(R.id.instructionsFlipper);
		final ViewFlipper checkViewFlipper 		= v.findViewById(R.id.checkViewFlipper);
		// Page i uses the state whose id is the BW_PREVIEW_1 id plus i, so the preview states must
		// be numbered consecutively, one per instruction string.
		for (int i = 0; i < instructions.length; i++)
		{
			// Page i emphasizes step i+1 and shows the matching preview state.
			final AppCompatTextView tv = new AppCompatTextView(getActivity());
			tv.setText(getInstructions(instructions, CameraInstructionStates.valueOf(i+1)));
			// getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX; the default sp
			// unit would scale it a second time.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvInstructions.getTextSize());
			tv.setLayoutParams(tvInstructions.getLayoutParams());
			tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			tv.setTextColor(tvInstructions.getTextColors());
			instructionsFlipper.addView(tv);

			final FrontCheckView ic = new FrontCheckView(getActivity(), true);
			ic.setAnimationState(CameraInstructionStates.valueOf(CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_1.getId() + i));
			ic.setLayoutParams(icView.getLayoutParams());
			checkViewFlipper.addView(ic);
		}
	}
}
