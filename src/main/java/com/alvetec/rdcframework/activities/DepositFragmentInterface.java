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
	 * @param autoMode goes on to the back photo once the front is accepted
	 */
	public void showCamera(boolean isFront, boolean autoMode);

	/**
	 * showErrors
	 * Shows the error overlay view
	 */
	public void showErrors();
}
