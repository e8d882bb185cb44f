/*
 * Runs the deposit screen: a RecyclerView fed by DepositListAdapter, plus options-menu entries for
 * deposit history and terms. In onCreate it observes the view model's deposit and item list and
 * the model's held-for-review count. Those observers swap the deposit into the adapter, jump to
 * newly added items and show tooltips. Row view holders call back into showCamera, takePhotos,
 * showErrors and submitDeposit, which launch the camera, error and submit activities. A broadcast
 * receiver, registered in onCreateView and unregistered in onDestroyView, refreshes the menu and
 * list when a registration query completes. A timer started in onResume and cancelled in onPause
 * nudges the view the user should act on next.
 */
package com.alvetec.rdcframework.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.dialogs.Tooltip;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;
import com.alvetec.rdcframework.views.ViewHolderDepositActions;
import com.alvetec.rdcframework.views.ViewHolderDepositItem;
import com.alvetec.rdcframework.views.ViewHolderDepositItemPager;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ExtractMethodRecommender")
public class DepositFragment extends Fragment implements DepositFragmentInterface
{
	/**
	 * Hosting activity, captured in onCreate. It is the context for preferences, intents, dialogs
	 * and receiver registration, so it must be set before any of those run.
	 */
	AppCompatActivity mContext;
	FrameLayout mLayoutView;
	DepositListAdapter mAdapter;
	RecyclerView mListDeposit;
	DepositViewModel mViewModel;
	DepositModel mModel;
	private UISchema mSchema;

	/**
	 * Set by the adapter when it creates the actions row and the item pager row. Both stay null
	 * until those rows exist, which is why every use checks for null first.
	 */
	ViewHolderDepositActions mDepositActions;
	ViewHolderDepositItemPager mDepositItemPager;
	/**
	 * Only created in onResume when the schema enables animations; onPause cancels it and sets it
	 * to null, so each resume gets a fresh timer.
	 */
	private Timer mAnimationTimer;

	/**
	 * Previous item list seen by the items observer, kept to compare against the next update; its
	 * elements are cast to DepositItem.
	 */
	List mDepositItems;
	/**
	 * Last value delivered by the deposit observer; null until the first delivery or when the view
	 * model has no deposit.
	 */
	Deposit mDeposit;

	/**
	 * Most recently built tooltip, dismissed in onDestroy so it does not outlive the fragment.
	 */
	Tooltip tooltip;

	/**
	 * Shared by every instance and guarded by the DepositFragment.class lock in onResume and the
	 * broadcast receiver, so the terms screen opens automatically only once while unregistered;
	 * nothing here sets it back to false.
	 */
	static boolean tcShown;

	/**
	 * Static so the mode survives the camera permission request: onRequestPermissionsResult reads
	 * it for request code 100 to reopen the front camera in the same mode.
	 */
	private static boolean autoMode;

	/**
	 * Scrolls the list to row SUBTOTALS (6, the actions row) so the add button is on screen, then
	 * builds the tooltip 700 ms later. Visibility and the preference are checked again inside the
	 * delayed task because either can change during the wait; any exception thrown while building
	 * is swallowed.
	 */
	final void showAddItemTooltip()
	{
		if (mDepositActions != null && mDepositActions.buttonAddItem != null) {
			if (!Tooltip.isTooltipVisible()) {
				mListDeposit.smoothScrollToPosition(mAdapter.SUBTOTALS);

				mDepositActions.buttonAddItem.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							// The delayed task can run after the fragment is detached; without
							// this check getString and the activity lookups would act on a
							// detached fragment.
							if (isAdded()) {
								SharedPreferences prefs = mContext.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
								if (!Tooltip.isTooltipVisible() && prefs.getBoolean("settings.deposit.showAddItemTooltip", true)) {
									tooltip = new Tooltip.TooltipBuilder(mContext)
										.setAssociatedPreference("settings.deposit.showAddItemTooltip")
										.setLeftDrawable(R.drawable.rdc_add)
										.addMessageText(getString(R.string.rdc_add_items_tooltip_message))
										.setPointerPosition((float) 0.4)
										.setAnchor(mDepositActions.buttonAddItem)
										.build();
								}
							}
						}
						catch (Exception ignored) {

						}
					}
				}, 700);
			}
		}
	}

	/**
	 * Reached from the menu item 1101 and from the badge view's own click listener; records the
	 * user event before opening the history activity.
	 */
	final void showDepositHistory()
	{
		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewHistory);
		Intent intent = new Intent(mContext, DepositHistoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Non-cancelable, so the user must press OK; called from submitDeposit when the deposit amount
	 * exceeds the model's limit.
	 */
	private void showDepositLimitDialog()
	{
		AlertDialog.Builder a_builder = new AlertDialog.Builder(mContext);
		a_builder.setTitle(getResources().getString(R.string.rdc_deposit_limit_exceeded_title));
		a_builder.setIcon(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_info, mSchema.getColorTextPrimary(mContext)));
		a_builder.setMessage(getResources().getString(R.string.rdc_deposit_limit_exceeded));
		a_builder.setCancelable(false);
		a_builder.setPositiveButton(getResources().getString(R.string.rdc_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		a_builder.show();
	}

	/**
	 * Same delayed pattern as showAddItemTooltip, but anchored to the error icon of the pager's
	 * current page. The current page is looked up again when the tooltip is built, because the
	 * user may have paged in the 700 ms; exceptions are swallowed.
	 */
	final void showErrorInfoTooltip()
	{
		if (mDepositItemPager != null && !Tooltip.isTooltipVisible()) {
			ViewHolderDepositItem depositItem = mDepositItemPager.getViewHolderCurrentItem();
			if (depositItem == null) return;

			depositItem.iconErrorInfo.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						if (isAdded()) {
							SharedPreferences prefs = mContext.getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
							if (!Tooltip.isTooltipVisible() && prefs.getBoolean("settings.deposit.showErrorDetailsTooltip", true)) {
								tooltip = new Tooltip.TooltipBuilder(mContext)
									.setAssociatedPreference("settings.deposit.showErrorDetailsTooltip")
									.setLeftDrawable(R.drawable.rdc_info)
									.addMessageText(getResources().getString(R.string.rdc_error_details_tooltip))
									.setPointerPosition((float) 0.9)
									.setAnchor(mDepositItemPager.getViewHolderCurrentItem().iconErrorInfo)
									.build();
							}
						}
					}
					catch (Exception ignored) {

					}
				}
			}, 700);
		}
	}

	/**
	 * Opens the registration/terms screen only when the current account exists and is valid;
	 * otherwise it shows a long "not logged in" toast and returns.
	 */
	final void showTerms()
	{
		DepositAccount acc = mModel.getCurrentAccount().getValue();
		if (acc == null || !acc.isValid()) {
			Toast.makeText(mContext, getResources().getString(R.string.rdc_notloggedin), Toast.LENGTH_LONG).show();
			return;
		}

		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewTerms);
		Intent intent = new Intent(mContext, RegistrationActivity.class);
		startActivity(intent);
	}

	/**
	 * Order matters here: mModel must be assigned before the adapter is built, because the adapter
	 * constructor reads fragment.mModel.registrationStatus to size the list. The adapter must
	 * exist before the observers, which call it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = (AppCompatActivity) getActivity();
		DepositModel.setApplicationContext(mContext);
		mModel = DepositModel.sharedInstance();
		mSchema = UISchema.sharedInstance();

		//create the adapter before the observers, which use it
		mAdapter = new DepositListAdapter(this, mContext);

		mViewModel = new ViewModelProvider(this).get(DepositViewModel.class);

		//deposit observer
		mViewModel.getDeposit().observe(this, new Observer<Deposit>()
		{
			@Override
			public void onChanged(Deposit deposit)
			{
				if (mModel.debugMode) {
					Log.d("RDCFramework", String.format("DepositFragment: model.deposit.observe onChanged deposit=%s member=%s depositId=%d items=%d", deposit==null?"NULL":deposit.toString(), deposit==null?"":deposit.deposit.member, deposit==null?0 :deposit.deposit.getDepositId(), deposit==null?0:deposit.items.size()));
				}

				DepositAccount account = mModel.selectedAccount.getValue();

				//a deposit with an ID of 0 gets marked uninitialized
				if (deposit != null && deposit.getDepositId()==0) {
					deposit.setInitialized(false);
				}

				//if we've got no deposit but we have an account, we make a new deposit on the account.
				//this will result in this observer being fired again.
				if (account != null && deposit == null) {
					// The index is reset to 0 so the freshly inserted deposit starts on its first
					// item.
					mModel.insertDeposit();
					mViewModel.setSelectedItemIndex(0);
				}

				//first, save the deposit
				mDeposit = deposit;

				// Rebuilds the options menu, so onCreateOptionsMenu runs again and updates the
				// review badge and terms entry.
				mContext.invalidateOptionsMenu();

				//then, invalidate the data
				mAdapter.swapDeposit(deposit);
			}
		});

		//deposit item observer
		mViewModel.getDepositItems().observe(this, new Observer<List>()
		{
			@Override
			public void onChanged(List items)
			{
				if (mModel.debugMode) {
					Log.d("RDCFramework", String.format("DepositFragment: mViewModel.getDepositItems().observe onChanged #items %d -> %d", mDepositItems==null ? 0:mDepositItems.size(), items==null ? 0 :items.size()));
				}

				//ignore updates where there are no items, or where the first item changed
				if (items == null) return;

				// Treats a change in the first item's member as a switch to a different item list.
				// Example: previous [A], new [B] with a different member → the list is stored and
				// the jump, camera and tooltip logic is skipped.
				boolean shouldIgnoreUpdate = (mDepositItems != null && mDepositItems.size() > 0 && items.size() > 0 && !((DepositItem)mDepositItems.get(0)).getMember().equals(((DepositItem)items.get(0)).getMember()) );
				if (shouldIgnoreUpdate) {
					mDepositItems = items;
					return;
				}

				// Example: previous list size 1, new size 2 → selection moves to index 1 and the
				// front camera opens in auto mode for the new item. This is skipped on the first
				// delivery (previous is null) and when only one item exists.
				if (items.size() > 1 && (mDepositItems != null && items.size() > mDepositItems.size())) {
					//jump to the most recent item
					mViewModel.setSelectedItemIndexUI(items.size() - 1);

					//and take more photos
					takePhotos();
				}

				//get an Add Item Tooltip if
				//	there's just one item now,
				//	there used to be just one item,
				//	that item has a new back photo,
				//	that item has no errors
				//	the user preferences allow showing the tooltip
				if (mDepositItems != null && items.size() == 1 && mDepositItems.size() == 1) {
					DepositItem newItem = ((DepositItem)items.get(0));
					DepositItem oldItem = ((DepositItem)mDepositItems.get(0));

					if (!newItem.hasErrors() && newItem.isFrontImagePresent()) {
						// Comparing back hashes makes the tooltip follow only a changed back image
						// between two one-item updates, not every later update of that item.
						if (newItem.isBackImagePresent() && !newItem.getBackHash().equals(oldItem.getBackHash())) {
							if (Tooltip.getTooltipPreference(mContext, "settings.deposit.showAddItemTooltip")) {
								showAddItemTooltip();
							}
						}
					}
				}

				//if we're showing an item with errors/warnings, get an Error Details Tooltip
				if (mDepositItemPager != null) {
					// Unboxes the selected index; the size check keeps a stale selection past the
					// end of a shrunken list from indexing out of range.
					int index = mViewModel.getSelectedItemIndex().getValue();
					if (index < items.size()) {
						DepositItem item = (DepositItem)items.get(index);
						// The error tooltip waits until a back image exists and the item carries
						// errors or warnings.
						if (item != null && item.isBackImagePresent() && (item.hasErrors() || item.hasWarnings())) {
							showErrorInfoTooltip();
						}
					}
				}

				//save the deposit items
				mDepositItems = items;
			}
		});

		//held for review observer
		mModel.heldForReviewDepositCount.observe(this, new Observer<Integer>() {
			@Override
			public void onChanged(Integer count)
			{
				if (mModel.debugMode) {
					Log.d("RDCFramework", String.format("DepositFragment: mModel.heldForReviewDepositCount.observe onChanged -> %d", count));
				}
				// The badge count shown on menu item 1101 changed, so the menu is rebuilt to
				// redraw it.
				mContext.invalidateOptionsMenu();
			}
		});


	}

	/**
	 * Adds menu items 1101 (review/history badge) and 1102 (terms) only when REGISTERED, and only
	 * if absent, so later calls merely refresh the badge count. termsOrder becomes 2 only when the
	 * review item is added in the same call.
	 */
	@SuppressLint("AlwaysShowAction")
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		int termsOrder = 1;

		//deposit review
		if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.REGISTERED) {
			MenuItem reviewItem = menu.findItem(1101);
			// Unboxed into an int, so this relies on heldForReviewDepositCount already holding a
			// value.
			int count = mModel.heldForReviewDepositCount.getValue();

			if (reviewItem == null) {
				final MenuItem item = menu.add(Menu.NONE, 1101, 1, "Deposit Review");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setActionView(R.layout.rdc_layout_actionbar_badge);

				View v = item.getActionView();

				ImageView iv = v.findViewById(R.id.buttonAction);
				if (mSchema.hasBarButtonColor()) {
					iv.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_folder, mSchema.getColorBarButton(mContext)));
				}
				else {
					iv.setImageResource(R.drawable.rdc_folder);
				}
				iv.setContentDescription(getResources().getString(R.string.rdc_deposit_history));

				final TextView tv = v.findViewById(R.id.bubble);
				// Locale.US keeps the badge digits in ASCII regardless of the device locale.
				tv.setText(String.format(Locale.US, "%d", count));

				tv.setTextColor(mSchema.getColorBadgeText(mContext));
				ShapeDrawable oval = new ShapeDrawable(new OvalShape());
				Paint paint = oval.getPaint();
				paint.setColor(mSchema.getColorBadgeBackground(mContext));
				tv.setBackground(oval);

				// INVISIBLE rather than GONE keeps the bubble's space in the layout; a count of 0
				// hides the number.
				if (count == 0) {
					tv.setVisibility(View.INVISIBLE);
				}
				else {
					tv.setVisibility(View.VISIBLE);
				}

				// An item with a custom action view does not route its clicks to
				// onOptionsItemSelected, so the view gets its own listener.
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showDepositHistory();
					}
				});

				termsOrder = 2;
			}
			else {
				TextView tv = reviewItem.getActionView().findViewById(R.id.bubble);
				tv.setText(String.format(Locale.US, "%d", count));
				if (count == 0) {
					tv.setVisibility(View.INVISIBLE);
				}
				else {
					tv.setVisibility(View.VISIBLE);
				}
			}
		}
		else {
			// When not registered the review item is removed; the terms item is not touched here.
			menu.removeItem(1101);
		}

		//terms and conditions
		if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.REGISTERED) {
			if (menu.findItem(1102) == null) {
				final MenuItem item = menu.add(Menu.NONE, 1102, termsOrder, getResources().getString(R.string.rdc_deposit_tc));
				item.setIcon(R.drawable.rdc_info);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup containerGroup, Bundle savedInstanceState)
	{
		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		mLayoutView = (FrameLayout)inflater.inflate(R.layout.rdc_fragment_deposit, containerGroup, false);

		IntentFilter filter = new IntentFilter("com.alvetec.deposit.RegQueryComplete");
		// Registered per view and paired with the unregister in onDestroyView, so the receiver is
		// active only while the view exists.
		mContext.registerReceiver(mBroadcastReceiverDepositRegQuery, filter);

		mListDeposit = mLayoutView.findViewById(R.id.listDeposit);

		LinearLayoutManager manager = new LinearLayoutManager(mContext);
		mListDeposit.setLayoutManager(manager);
		mListDeposit.setAdapter(mAdapter);

		// Without this flag the fragment's onCreateOptionsMenu would not be called.
		setHasOptionsMenu(true);

		return mLayoutView;
	}

	@Override
	public void onDestroy()
	{
		if (tooltip != null) {
			tooltip.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		mContext.unregisterReceiver(mBroadcastReceiverDepositRegQuery);

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		int id = item.getItemId();

		if (id == 1101) {
			showDepositHistory();
			return true;
		}
		else if (id == 1102) {
			showTerms();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// Stops the 10-second nudge while the fragment is not in the foreground; onResume starts a
		// new timer.
		if (mAnimationTimer != null) {
			mAnimationTimer.cancel();
		}
		mAnimationTimer = null;

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Request code 100 is a front-camera request and reuses the saved autoMode. Code 101 is
		// the back camera, always manual. A denial or an empty result does nothing.
		if (requestCode == 100) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showCamera(true, autoMode);
			}
		}
		else if (requestCode == 101) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showCamera(false, false);
			}
		}
	}

	@Override
	public void onResume()
	{
		if (mSchema.showAnimations) {
			mAnimationTimer = new Timer();

			// The first tick fires immediately and then every 10000 ms. TimerTask runs on the
			// timer's own thread, so the view work is posted to the main thread.
			mAnimationTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					// every 10 seconds, animate the view the user should act on next to draw attention to it
					AppExecutors.getInstance().mainThread().execute(new Runnable()
					{
						@Override
						public void run()
						{
							ViewHolderDepositItem depositItem = (mDepositItemPager == null ? null : mDepositItemPager.getViewHolderCurrentItem());

							if (depositItem == null) return;
							if (mDeposit == null) return;

							DepositItem item = mViewModel.getCurrentItem();

							View theView = null;
							// Picks the next action in order. No images → the take-photos button.
							// Front only → the back camera icon. Both images and amount 0.0 → the
							// amount field. Otherwise the submit button, if the deposit can be
							// submitted. Otherwise nothing.
							if (!item.isFrontImagePresent() && !item.isBackImagePresent()) theView = depositItem.buttonTakePhotos;
							else {
								if (item.isFrontImagePresent() && !item.isBackImagePresent()) theView = depositItem.cameraIconBack;
								else{
									if (item.isFrontImagePresent() && item.isBackImagePresent() && item.getAmount() == 0.0) theView = depositItem.editAmount;
									else {
										if (mDeposit.canSubmit()) {
											if (mDepositActions != null) theView = mDepositActions.buttonSubmit;
										}
									}
								}
							}

							if (theView != null) {
								// A 600 ms vertical shake whose offset halves each swing: ±5,
								// ±2.5, ±1.25, then back to 0.
								ObjectAnimator anim = ObjectAnimator.ofFloat(theView, "translationY", -5.0f, 5.0f, -2.5f, 2.5f, -1.25f, 1.25f, 0.0f);
								anim.setDuration(600);
								anim.start();
							}
						}
					});
				}
			}, 0, 10000);
		}

		// Locks on the class because the broadcast receiver tests and sets the same static flag.
		synchronized (DepositFragment.class) {
			if (mModel.registrationStatus == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
				if (!tcShown) {
					tcShown = true;
					showTerms();
				}
			}
		}

		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//if there's no camera on this device, alert user
		PackageManager manager = mContext.getPackageManager();
		// Checked on every start, so a device without a camera gets an indefinite snackbar each
		// time the screen appears.
		boolean hasCamera = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (!hasCamera) {
			Snackbar.make(mLayoutView,  mContext.getResources().getString(R.string.rdc_no_camera), Snackbar.LENGTH_INDEFINITE).show();
		}
	}

	//region event handlers
	public void showCamera(boolean front, boolean autoMode)
	{
		if (mModel.debugMode) {
			Log.d("RDCFramework", String.format("DepositFragment: showCamera %s autoMode=%s", (front?"FRONT":"BACK"), (autoMode?"YES":"NO")));
		}
		try {
			//if there's no camera on this device, alert the caller.
			PackageManager manager = mContext.getPackageManager();
			boolean hasCamera = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			if (!hasCamera) {
				Snackbar.make(mLayoutView,  mContext.getResources().getString(R.string.rdc_no_camera), Snackbar.LENGTH_INDEFINITE).show();
				return;
			}

			//get the current item
			DepositItem item = mViewModel.getCurrentItem();

			//unless this is the front camera, check for an image and abort if none
			if (!front) {
				if (!item.isFrontImagePresent()) {
					Snackbar.make(mLayoutView, mContext.getResources().getString(R.string.rdc_front_image_required), Snackbar.LENGTH_LONG).show();
					return;
				}
			}

			//save the auto mode
			DepositFragment.autoMode = autoMode;

			//make sure we have camera permissions
			if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				//we haven't been granted permission to use the camera, so ask for it.
				//the fragment will receive a callback.

				requestPermissions(new String[] {Manifest.permission.CAMERA} , (front ? 100 : 101));
			}
			else {
				//make sure we stay in the orientation of the imaging app
				VIPViewUtils.lockOrientation(mContext);

				// The camera activity receives the side, the auto mode and the selected item index
				// so it knows which item to fill.
				Intent intent = new Intent(mContext, CameraActivity.class);
				intent.putExtra("com.alvetec.deposit.isFront", front);
				intent.putExtra("com.alvetec.deposit.autoMode", autoMode);
				intent.putExtra("com.alvetec.deposit.selectedItemIndex", mViewModel.getSelectedItemIndex().getValue());
				cameraActivityResultLauncher.launch(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the event and opens the error activity for the currently selected item index.
	 */
	public void showErrors()
	{
		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewItemErrors);

		Intent intent = new Intent(mContext, ErrorActivity.class);
		intent.putExtra("com.alvetec.deposit.selectedItemIndex", mViewModel.getSelectedItemIndex().getValue());
		startActivity(intent);
	}

	/**
	 * Registered in a field initializer, which runs while the fragment is constructed, before it
	 * is created, as the Activity Result API requires. Whatever the result, the orientation lock
	 * set in showCamera is released 3000 ms after the camera returns.
	 */
	protected ActivityResultLauncher cameraActivityResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				//unlock the orientation after a delay
				mLayoutView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						VIPViewUtils.unlockOrientation(mContext);
					}
				}, 3000);
			}
		});

	/**
	 * Refreshes the whole list when the submit activity returns, whatever its result.
	 */
	protected ActivityResultLauncher depositSubmitActivityResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				//always notify the adapter
				mAdapter.notifyDataSetChanged();
			}
		});

	/**
	 * Fires when a registration query completes. It rebuilds the menu and calls
	 * notifyDataSetChanged, which also makes the adapter recount its rows for the new registration
	 * status. If the status is UNREGISTERED it opens the terms once.
	 */
	final private BroadcastReceiver mBroadcastReceiverDepositRegQuery = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mModel.debugMode) {
				Log.d("RDCFramework", String.format("DepositFragment: mBroadcastReceiverDepositRegQuery regStatus %s", mModel.registrationStatus.toString()));
			}

			AppExecutors.getInstance().mainThread().execute(new Runnable()
			{
				@Override
				public void run()
				{
					mContext.invalidateOptionsMenu();
					mAdapter.notifyDataSetChanged();

					synchronized (DepositFragment.class) {
						// The terms open from here only while resumed; if the broadcast arrives in
						// the background, onResume performs the same check later.
						if (isResumed() && mModel.registrationStatus == DepositModel.RDCRegistrationStatus.UNREGISTERED) {
							if (!tcShown) {
								tcShown = true;
								showTerms();
							}
						}
					}
				}
			});
		}
	};

	/**
	 * The event is sent before any check, so it is recorded even when the method returns early. A
	 * missing deposit or account ends it silently. Otherwise it checks the limit and then shows a
	 * confirmation dialog that launches the submit activity.
	 */
	public void submitDeposit()
	{
		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.submitDeposit);

		DepositAccount acc = mModel.getCurrentAccount().getValue();
		if (mDeposit == null || acc == null) {
			return;
		}

		// Example: limit 5000, amount 5000.01, allowDepositsExceedingLimit false → the limit
		// dialog is shown and nothing is submitted.
		if (!mModel.allowDepositsExceedingLimit && mDeposit.getDepositAmount() > mModel.depositLimit) {
			showDepositLimitDialog();
			return;
		}

		AlertDialog.Builder a_builder = new AlertDialog.Builder(mContext);

		// Always inflated so the positive-button handler can capture it, but attached to the
		// dialog only when memos are enabled; the handler reads it only in that case too.
		final View memoView = LayoutInflater.from(mContext).inflate(R.layout.rdc_dialog_edittext, null);
		if (mModel.enableMemo) {
			a_builder.setView(memoView);
		}

		a_builder.setTitle(getResources().getString(R.string.rdc_submit_deposit));
		// Shows the account title, or the raw account when there is no title, plus the item count
		// and the amount formatted by the schema's currency formatter. Html.fromHtml lets the
		// resource string carry markup.
		a_builder.setMessage(Html.fromHtml(String.format(Locale.US, getResources().getString(R.string.rdc_submit_confirm), ((acc.accountTitle == null) ? acc.account : acc.accountTitle), mDeposit.getDepositCount(), mSchema.currencyFormatter.format(mDeposit.getDepositAmount()))));
		a_builder.setCancelable(false);

		a_builder.setPositiveButton(getResources().getString(R.string.rdc_submit), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (mModel.enableMemo) {
					AppCompatEditText editMemo = memoView.findViewById(R.id.editMemo);
					mDeposit.deposit.setMemo(editMemo.getText().toString());
					// The memo is saved to the model before the submit activity starts, so that
					// activity works with a deposit that already has it.
					mModel.updateDeposit(mDeposit);
				}

				Intent submitIntent = new Intent(mContext, DepositSubmitActivity.class);
				depositSubmitActivityResultLauncher.launch(submitIntent);

				dialog.cancel();
			}
		});

		a_builder.setNegativeButton(getResources().getString(R.string.rdc_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				EventManager.sendUserEventNotification(EventManager.RDCUserEvents.submitDepositCancel);

				dialog.cancel();
			}
		});

		AlertDialog alert = a_builder.create();
		alert.show();
	}

	/**
	 * Always opens the front camera in auto mode; the items observer calls it after an item is
	 * added.
	 */
	public void takePhotos()
	{
		if (mModel.debugMode) {
			Log.d("RDCFramework", "DepositFragment: takePhotos");
		}
		showCamera(true, true);
	}
	//endregion
}
