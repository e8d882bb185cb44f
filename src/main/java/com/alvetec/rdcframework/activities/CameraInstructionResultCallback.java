package com.alvetec.rdcframework.activities;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

// Shows the alignment image when the camera instruction screen returns
class CameraInstructionResultCallback implements ActivityResultCallback<ActivityResult> {
	/**
	 * The callback holds its activity for as long as the launcher is registered.
	 */
	final CameraActivity activity;
	CameraInstructionResultCallback(CameraActivity activity) { this.activity = activity; }

	@Override
	public void onActivityResult(ActivityResult result) { activity.showAlignmentImage(); }
}
