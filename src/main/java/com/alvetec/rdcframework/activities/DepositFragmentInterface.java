package com.alvetec.rdcframework.activities;

import androidx.lifecycle.LifecycleOwner;

/**
 * DepositFragmentInterface
 * Interface for the deposit fragment
 */
public interface DepositFragmentInterface extends LifecycleOwner
{
	/**
	 * takePhotos
	 * Starts taking the check photos
	 */
	public void takePhotos();

	/**
	 * submitDeposit
	 * Submits the deposit
	 */
	public void submitDeposit();

	/**
	 * showCamera
	 * Shows the camera views
	 * 
	 * @param isFront is front check error
	 * @param isBackErrorVisisble is back check error
	 */
	public void showCamera(boolean isFront, boolean isBackErrorVisisble);

	/**
	 * showErrors
	 * Shows the error overlay view
	 */
	public void showErrors();
}
