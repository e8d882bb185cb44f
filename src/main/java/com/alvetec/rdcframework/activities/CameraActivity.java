/*
 * Captures one side of a deposit item with the camera, runs the shot through VIPLibrary, and
 * stores the accepted images in the shared DepositModel. Once the deposit LiveData delivers a
 * value, startCamera shows either the instruction screen or the alignment guide. A capture through
 * takePicture leads to the pictureTaken callback, and processPhoto then works on a background
 * executor. The result appears in a preview with accept and reject buttons, or in an error dialog.
 * acceptPhoto moves the image bytes left by savePhotosLocal into the model, queues a network
 * update and finishes the activity. In auto mode the front and back sides are captured one after
 * the other in this same activity.
 */
package com.alvetec.rdcframework.activities;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.slider.Slider;
import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.dialogs.Tooltip;
import com.alvetec.rdcframework.dialogs.WorkingDialog;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.ResultsConverters;
import com.alvetec.rdcframework.network.DepositItemUpdateOperation;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;
import com.alvetec.rdcframework.views.CameraOverlay;
import com.alvetec.rdcframework.views.CameraPreview;
import com.alvetec.rdcframework.views.FocusRectView;
import com.alvetec.rdcframework.views.FrontCheckView;
import com.alvetec.rdcframework.views.RearCheckView;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewUtils;
import com.alvetec.viplibrary.RearEndorsementTest;
import com.alvetec.viplibrary.VIPLibrary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends AppCompatActivity implements CameraCallbacks {
	/**
	 * Picked from the observed deposit by the selectedItemIndex extra; it stays null until the
	 * LiveData first delivers a non-null deposit, and startCamera is only reached after it is set.
	 */
	DepositItem mDepositItem = null;
	public CameraOverlay mOverlay;
	private RelativeLayout mLayoutView;
	ConstraintLayout mLayoutAlignment;
	private ImageButton mButtonFlash;
	private ImageButton mButtonInfo;
	CameraPreview mCameraPreview;
	ImageView mPhotoPreviewView;
	ImageButton mButtonReject;
	ImageButton mButtonInfoPreview;
	Button mButtonAccept;
	private Slider mSliderBrightness;
	FocusRectView mFocusRectView;
	SharedPreferences sharedPrefs;
	/**
	 * Flash state as written back by setNextFlashMode: 0 off, 1 auto, 2 on. It starts at 0, which
	 * matches the flash-off icon set in onCreate.
	 */
	private int mFlashMode = 0;
	public Rect sizePreview;
	/**
	 * Viewport edges as fractions of sizePreview; showAlignmentImage multiplies them by the
	 * preview width and height to get pixels.
	 */
	public RectF rectViewportPreview;
	/**
	 * Viewport handed to VIPLibrary.processPhoto with every captured bitmap, both in processPhoto
	 * and in adjustContrast.
	 */
	public RectF rectViewportPhoto;
	/**
	 * Only stored by setPhotoSize and returned by getPhotoSize.
	 */
	private Rect sizeBitmapInput;
	/**
	 * Bitmaps from the last error-free processing pass. savePhotosLocal fills them and
	 * clearPhotosLocal drops them once the bytes reach the model.
	 */
	Bitmap colorBitmap;
	Bitmap bwBitmap;
	/**
	 * Encoded bytes from the same pass; savePhotosToModel stores these arrays, not the bitmaps.
	 */
	private byte[] colorImageData;
	private byte[] bwImageData;
	Bitmap bitmapInput;
	/**
	 * Side being captured. It comes from the isFront extra, which defaults to front, and
	 * acceptPhoto switches it to BACK in auto mode.
	 */
	DepositModel.RDCImageSide mImageSide;
	/**
	 * When true, accepting the front image moves on to the back side instead of finishing;
	 * acceptPhoto clears it so this happens once.
	 */
	private boolean mAutoMode = false;
	DepositViewModel mCameraViewModel;
	DepositModel mDepositModel;
	VIPLibrary mVIP;
	ToggleButton mCameraMode;
	private Tooltip tooltip;
	UISchema mSchema;
	RelativeLayout mToolbarCameraTop;
	RelativeLayout mToolbarCameraBottom;
	RelativeLayout mToolbarPreview;
	private TextView mTitle;

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Shows the alignment image once the instruction screen returns
	protected ActivityResultLauncher cameraInstructionActivityResultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), new CameraInstructionResultCallback(this));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// A window feature has to be requested before content is set, so this window setup
			// runs ahead of super.onCreate and setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			super.onCreate(savedInstanceState);
			mDepositModel = DepositModel.sharedInstance();
			mSchema = UISchema.sharedInstance();
			// The theme is applied before setContentView so the inflated layout uses it; zero or a
			// negative id keeps the activity's current theme.
			if (mSchema.themeResourceId > 0)
				setTheme(mSchema.themeResourceId);
			setContentView(R.layout.rdc_activity_camera);
			mCameraViewModel = new ViewModelProvider(this).get(DepositViewModel.class);
			// The observer skips null values and then removes itself before starting the camera,
			// so startCamera runs once even if the deposit changes later.
			mCameraViewModel.getDeposit().observe(this, new Observer<>() {
				@Override
				public void onChanged(final Deposit deposit) {
					if (deposit == null)
						return;
					mCameraViewModel.getDeposit().removeObserver(this);
					// The index extra has to be present and inside deposit.items. This callback
					// runs after onCreate has returned, so the try block around onCreate does not
					// cover a failure here.
					mDepositItem = deposit.items.get(getIntent().getExtras().getInt("com.alvetec.deposit.selectedItemIndex"));
					if (mDepositModel.debugMode)
						Log.d("RDCFramework", String.format("CameraActivity: selected=%d depositItem=%d hasFront=%s", getIntent().getExtras().getInt("com.alvetec.deposit.selectedItemIndex"), mDepositItem.getItemId(), (mDepositItem.isFrontImagePresent() ? "YES" : "NO")));
					startCamera(false);
				}
			});
			mAutoMode = getIntent().getBooleanExtra("com.alvetec.deposit.autoMode", false);
			// The side defaults to front when the isFront extra is absent; auto mode defaults to
			// off.
			mImageSide = getIntent().getExtras().getBoolean("com.alvetec.deposit.isFront", true) ? DepositModel.RDCImageSide.FRONT : DepositModel.RDCImageSide.BACK;
			mVIP = new VIPLibrary();
			sharedPrefs = getSharedPreferences("RDCSettings", Context.MODE_PRIVATE);
			mLayoutView = findViewById(R.id.layoutView);
			mLayoutAlignment = mLayoutView.findViewById(R.id.layoutAlignment);
			mToolbarCameraTop = findViewById(R.id.layoutToolbarTop);
			mToolbarCameraBottom = findViewById(R.id.layoutToolbarCamera);
			mToolbarPreview = findViewById(R.id.layoutToolbarPreview);
			mTitle = findViewById(R.id.textLabel);
			mButtonFlash = findViewById(R.id.buttonFlash);
			mCameraMode = findViewById(R.id.switchCameraMode);
			mButtonInfo = findViewById(R.id.buttonInfo);
			mCameraPreview = findViewById(R.id.cameraPreview);
			mPhotoPreviewView = findViewById(R.id.imageZoom);
			mButtonAccept = findViewById(R.id.buttonAcceptPreview);
			mButtonReject = findViewById(R.id.buttonDeletePreview);
			mButtonInfoPreview = findViewById(R.id.buttonInfoPreview);
			mSliderBrightness = findViewById(R.id.contrastSlider);
			ImageView sliderIcon1 = findViewById(R.id.sliderLeftImage);
			ImageView sliderIcon2 = findViewById(R.id.sliderRightImage);

			mToolbarCameraTop.setBackgroundColor(mSchema.getColorPrimary(this));
			mToolbarCameraBottom.setBackgroundColor(mSchema.getColorPrimary(this));
			mToolbarPreview.setBackgroundColor(mSchema.getColorPrimary(this));
			mCameraMode.setTextColor(mSchema.getColorOnPrimary(this));
			mTitle.setTextColor(mSchema.getColorBarLabel(this));
			((TextView) findViewById(R.id.textLabelInfo)).setTextColor(mSchema.getColorBarLabel(this));
			mButtonFlash.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_flash_off, mSchema.getColorOnPrimary(this)));
			mButtonInfo.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_info, mSchema.getColorOnPrimary(this)));
			mButtonInfoPreview.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_info, mSchema.getColorOnPrimary(this)));
			mButtonReject.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_delete, mSchema.getColorOnPrimary(this)));
			mButtonAccept.setTextColor(mSchema.getColorOnPrimary(this));
			sliderIcon1.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_darkness, mSchema.getColorBarLabel(this)));
			sliderIcon2.setImageDrawable(VIPViewUtils.getTintedDrawable(this, R.drawable.rdc_brightness, mSchema.getColorBarLabel(this)));

			// Each ColorStateList has one empty state set, which matches every state, so the
			// slider keeps a single colour whether pressed, focused or disabled.
			ColorStateList sliderThumb = new ColorStateList(new int[][]{
					new int[]{}
			}, new int[] {
					mSchema.getColorOnPrimary(this)
			});
			ColorStateList sliderTrackActive = new ColorStateList(new int[][]{
					new int[]{}
			}, new int[] {
					mSchema.getColorValue(this)
			});
			ColorStateList sliderTrackInactive = new ColorStateList(new int[][]{
					new int[]{}
			}, new int[] {
					ContextCompat.getColor(this, R.color.rdcSliderTrackInactive)
			});
			mSliderBrightness.setThumbTintList(sliderThumb);
			mSliderBrightness.setTrackActiveTintList(sliderTrackActive);
			mSliderBrightness.setTrackInactiveTintList(sliderTrackInactive);
			// Only user drags reprocess the photo. The programmatic setValue(0.5f) in showPreview
			// reports fromUser false and does not trigger reprocessing.
			mSliderBrightness.addOnChangeListener(new Slider.OnChangeListener() {
				@Override
				public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
					if (fromUser)
						adjustContrast(value);
				}
			});

			mButtonFlash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setNextFlashMode();
				}
			});
			// Camera mode preference: 0 = automatic, 1 = manual
			int fCameraMode = sharedPrefs.getInt("settings.deposit.cameraMode", 1);
			// A checked toggle means automatic (stored as 0), and the default of 1 means manual.
			// The listener is attached after setChecked, so restoring the saved state neither
			// rewrites the preference nor sends an event.
			mCameraMode.setChecked(fCameraMode == 0);
			mCameraMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					if (isChecked) {
						EventManager.sendUserEventNotification(EventManager.RDCUserEvents.setCameraModeAutomatic);
						editor.putInt("settings.deposit.cameraMode", 0);
						// The overlay exists only after startCamera, so a toggle before that point
						// only saves the preference. showAlignmentImage and pictureFailed read the
						// toggle itself later.
						if (mOverlay != null) {
							mOverlay.setCameraMode(0);
						}
					} else {
						EventManager.sendUserEventNotification(EventManager.RDCUserEvents.setCameraModeManual);
						editor.putInt("settings.deposit.cameraMode", 1);
						if (mOverlay != null) {
							mOverlay.setCameraMode(1);
						}
					}
					editor.apply();
				}
			});
			fCameraMode = sharedPrefs.getInt("settings.deposit.cameraMode", 1);
			// A 72 by 72 pixel marker that stays hidden until showFocusRect moves it by its
			// margins and fades it in.
			mFocusRectView = new FocusRectView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(72, 72);
			params.leftMargin = 0;
			params.topMargin = 0;
			mFocusRectView.setLayoutParams(params);
			mFocusRectView.setVisibility(View.INVISIBLE);
			mLayoutView.addView(mFocusRectView);
			mButtonInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hands the current side's tooltip preference key to
					// Tooltip.clearTooltipPreference, then opens the instruction screen for that
					// side.
					Tooltip.clearTooltipPreference(CameraActivity.this, mImageSide == DepositModel.RDCImageSide.FRONT ? "settings.deposit.showFrontTooltip" : "settings.deposit.showBackTooltip");
					showCameraInstruction(mImageSide == DepositModel.RDCImageSide.FRONT ? RDCInstructionKind.FRONT : RDCInstructionKind.BACK);
				}
			});
		} catch (Exception ex) {
			// Any setup failure shows a short toast and leaves the activity open, and views
			// assigned after the failing step stay null.
			Toast.makeText(CameraActivity.this, "Error Loading Camera Window: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The tooltip is dismissed so its window does not outlive the activity.
		if (tooltip != null)
			tooltip.dismiss();
		mVIP = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mOverlay != null)
			mOverlay.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null checks cover an onCreate that failed before the preview was found, and an overlay
		// that does not exist until startCamera runs.
		if (mCameraPreview != null)
			mCameraPreview.onStopPreview();
		if (mOverlay != null)
			mOverlay.onPause();
	}

	@Override
	public void onBackPressed() {
		// The cancel event is sent before the default handling closes the activity.
		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotosCancel);
		super.onBackPressed();
	}

	@Override
	public void pictureTaken() {
		try {
			// Camera callback for a finished still. The overlay goes to mode 2, the same value
			// showAlignmentImage uses, and the preview stops before processPhoto shows its working
			// dialog and queues the background pass.
			mOverlay.setCameraMode(2);
			mCameraPreview.onStopPreview();
			processPhoto();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void pictureFailed() {
		// After the toast it waits 2000 ms, then re-enables overlay touch and restores the overlay
		// mode from the toggle: unchecked (manual) gives 1, checked (automatic) gives 0.
		Toast.makeText(CameraActivity.this, getResources().getString(R.string.rdc_focus_failed), Toast.LENGTH_SHORT).show();
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mOverlay.setEnableTouch();
				mOverlay.setCameraMode(!mCameraMode.isChecked() ? 1 : 0);
			}
		}, 2000);
	}

	public void updateFrame(Point P1, Point P2, Point P3, Point P4, float kXCoord, float kYCoord) {
		try {
			// Passes the four corner points and the two coordinate factors to the overlay and
			// invalidates it so it redraws. A call that comes before startCamera has created the
			// overlay throws, and the exception is caught and printed.
			mOverlay.updateFrame(P1, P2, P3, P4, kXCoord, kYCoord);
			mOverlay.invalidate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void takePicture(MotionEvent event, int from) {
		// Without a touch event the point is 80% across and halfway down the preview; for example,
		// a 1000 by 600 preview gives (800, 300).
		Point point;
		if (event != null)
			point = new Point((int) event.getX(), (int)event.getY());
		else
			point = new Point((int) (mCameraPreview.getWidth() * 0.8), mCameraPreview.getHeight() / 2);
		dismissTooltip();
		// The focus area and the on-screen marker use the same point. Passing true keeps
		// showFocusRect from re-enabling overlay touch while the picture is taken.
		Rect rect = calculateFocusArea(point.x, point.y);
		showFocusRect(point, true);
		mCameraPreview.onTakePicture(rect, from);
	}

	private Rect calculateFocusArea(int x, int y) {
		// Maps view pixels to the camera's -1000 to 1000 area space as x / width * 2000 - 1000.
		// For example, width 1000 and x 250 give -500, so the 200-unit square spans -500 to -300.
		int left = clamp(Float.valueOf((x / (float) mCameraPreview.getWidth()) * 2000 - 1000).intValue());
		int top = clamp(Float.valueOf((y / (float) mCameraPreview.getHeight()) * 2000 - 1000).intValue());
		return new Rect(left, top, left + 200, top + 200);
	}

	private int clamp(int x) {
		// The upper limit is 800, not 1000, so that left + 200 and top + 200 stay within 1000. A
		// tap at the right edge maps to 1000, is clamped to 800 and gives 800 to 1000.
		if (x > 800) {
			return 800;
		}
		if (x < -1000) {
			return -1000;
		}
		return x;
	}

	public void setPhotoSize(Rect rect) {
		sizeBitmapInput = rect;
	}

	public void setPhoto(byte[] data) {
		// Decodes the bytes into bitmapInput. Bytes that are not a decodable image leave it null,
		// and processPhoto turns that into its error path.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		bitmapInput = BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public Rect getPhotoSize() {
		return sizeBitmapInput;
	}

	/**
	 * Reruns VIPLibrary processing of the held input at the slider's contrast on the
	 * imageProcessing executor. Stored results are replaced only when the pass reports no errors,
	 * and the main thread then shows bwBitmap, which after a failed pass still holds the previous
	 * image.
	 */
	final void adjustContrast(float contrast) {
        // A new list is made on each call and captured by the runnable, which empties it before
        // filling it.
        var errors = new ArrayList<String>();
        AppExecutors.getInstance().imageProcessing().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bitmapInput != null) {
                        errors.clear();
                        // For the back side the item's front rectangle is passed and for the front
                        // side null, the same arguments processPhoto uses apart from contrast.
                        JSONObject json = mVIP.processPhoto(bitmapInput, mImageSide == DepositModel.RDCImageSide.FRONT ? null : mDepositItem.getRectFront(), rectViewportPhoto, contrast);
                        JSONArray arrayErrors = null;
                        // The errors key is optional; an absent key and an empty array both count
                        // as success.
                        if (json.has("errors"))
                            arrayErrors = json.getJSONArray("errors");
                        if (arrayErrors != null) {
                            for (int x = 0;x < arrayErrors.length();x++)
                                errors.add(arrayErrors.getString(x));
                        }
                        if (errors.size() == 0)
                            savePhotosLocal(json);
                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (bwBitmap != null) {
                                    try {
                                        mPhotoPreviewView.setImageBitmap(bwBitmap);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

	/**
	 * Cycles off, auto, on, off. Each case lists the three modes starting with the next one, and
	 * the first that onSetFlashMode accepts is applied. For example, from off (0) on a device that
	 * refuses auto, ON is accepted and mFlashMode becomes 2. If all three are refused, nothing
	 * changes.
	 */
	final void setNextFlashMode() {
		EventManager.RDCUserEvents[] events;
		int[] icons;
		String[] descriptions;
		String [] modes;
		switch (mFlashMode)
		{
			case 0:
				events = new EventManager.RDCUserEvents[] { EventManager.RDCUserEvents.setCameraFlashAuto, EventManager.RDCUserEvents.setCameraFlashOn, EventManager.RDCUserEvents.setCameraFlashOff };
				icons = new int[] { R.drawable.rdc_flash_auto, R.drawable.rdc_flash_on, R.drawable.rdc_flash_off };
				descriptions = new String[] { getResources().getString(R.string.rdc_flash_mode_auto), getResources().getString(R.string.rdc_flash_mode_on), getResources().getString(R.string.rdc_flash_mode_off)};
				modes = new String[] { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF };
			break;
			case 1:
				events = new EventManager.RDCUserEvents[] { EventManager.RDCUserEvents.setCameraFlashOn, EventManager.RDCUserEvents.setCameraFlashOff, EventManager.RDCUserEvents.setCameraFlashAuto };
				icons = new int[] { R.drawable.rdc_flash_on, R.drawable.rdc_flash_off, R.drawable.rdc_flash_auto };
				descriptions = new String[] { getResources().getString(R.string.rdc_flash_mode_on), getResources().getString(R.string.rdc_flash_mode_off), getResources().getString(R.string.rdc_flash_mode_auto)};
				modes = new String[] { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO };
				break;
			case 2:
				events = new EventManager.RDCUserEvents[] { EventManager.RDCUserEvents.setCameraFlashOff, EventManager.RDCUserEvents.setCameraFlashAuto, EventManager.RDCUserEvents.setCameraFlashOn };
				icons = new int[] { R.drawable.rdc_flash_off, R.drawable.rdc_flash_auto, R.drawable.rdc_flash_on };
				descriptions = new String[] { getResources().getString(R.string.rdc_flash_mode_off), getResources().getString(R.string.rdc_flash_mode_auto), getResources().getString(R.string.rdc_flash_mode_on)};
				modes = new String[] { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON };
				break;
			default:
				return;
		}
		for (int x = 0;x < modes.length;x++) {
			if (mCameraPreview.onSetFlashMode(modes[x])) {
				EventManager.sendUserEventNotification(events[x]);
				// The new icon is tinted with the accent colour, while the icon set in onCreate
				// uses the on-primary colour.
				mButtonFlash.setImageDrawable(VIPViewUtils.getTintedDrawable(this, icons[x], mSchema.getColorAccent(this)));
				mButtonFlash.setContentDescription(descriptions[x]);
				// Maps the applied mode back to the counter: OFF gives 0, AUTO gives 1, and
				// anything else (ON) gives 2.
				mFlashMode = !modes[x].equals(Camera.Parameters.FLASH_MODE_OFF) ? (!modes[x].equals(Camera.Parameters.FLASH_MODE_AUTO) ? 2 : 1) : 0;
				break;
			}
		}
	}

	private void dismissTooltip() {
		// The tooltip is dismissed only if it is still on screen, but the reference is always
		// dropped so that onDestroy does not act on a stale tooltip.
		if (tooltip != null) {
			if (tooltip.isShowing())
				tooltip.dismiss();
			tooltip = null;
		}
	}

	/**
	 * Process the photo either front or back
	 */
    private void processPhoto() {
        // The dialog is shown on the main thread before the work is queued. Each branch of the
        // background task dismisses it on the main thread: success, an error list, or an
        // exception.
        WorkingDialog workingDialog = new WorkingDialog(this, null, getResources().getString(R.string.rdc_processing), ProgressDialog.STYLE_SPINNER);
        workingDialog.show();
        var errors = new ArrayList<String>();
        AppExecutors.getInstance().imageProcessing().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bitmapInput != null) {
                        errors.clear();
                        // The fixed contrast of 0.5 matches the value showPreview resets the
                        // slider to, so the first preview agrees with the slider's position.
                        JSONObject json = mVIP.processPhoto(bitmapInput, mImageSide == DepositModel.RDCImageSide.FRONT ? null : mDepositItem.getRectFront(), rectViewportPhoto, 0.5f);
                        JSONArray arrayErrors = null;
                        if (json.has("errors"))
                            arrayErrors = json.getJSONArray("errors");
                        if (arrayErrors != null) {
                            for (int x = 0;x < arrayErrors.length();x++)
                                errors.add(arrayErrors.getString(x));
                        }
                        if (errors.size() == 0)
                            savePhotosLocal(json);
                        // Read on the worker before posting: colorBitmap if processing produced
                        // one, otherwise the raw input. It is used only when no black-and-white
                        // bitmap exists.
                        Bitmap bmpColor = colorBitmap != null ? colorBitmap : bitmapInput;
                        AppExecutors.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                workingDialog.dismiss();
                                // The preview with accept and reject is shown for the front side,
                                // and for either side when there are errors. A back image with no
                                // errors skips the preview and is accepted directly below.
                                if (mImageSide == DepositModel.RDCImageSide.FRONT || errors.size() > 0) {
                                    try {
                                        if (bwBitmap != null)
                                            showPreview(bwBitmap);
                                        else {
                                            float scaleFactor = mSchema.getScreenDensity(CameraActivity.this);
                                            // Scales the width to the window width times the
                                            // density, capped at 1 so the image is never enlarged.
                                            // For example, density 2, a 1080 window and a
                                            // 3000-pixel bitmap give 0.72 and a width of 2160; a
                                            // 1500-pixel bitmap gives 1.44, capped to 1.
                                            float scale = scaleFactor * VIPViewUtils.getWindowWidth(CameraActivity.this) / bmpColor.getWidth();
                                            if (scale > 1.0)
                                                scale = 1.0f;
                                            Bitmap bitmap = Bitmap.createScaledBitmap(bmpColor, (int) (bmpColor.getWidth() * scale), (int) (bmpColor.getHeight() * scale), false);
                                            showPreview(bitmap);
                                        }
                                        // The listeners are set each time a preview is shown.
                                        // setOnClickListener replaces the previous listener, so
                                        // one click never runs twice.
                                        mButtonInfoPreview.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showCameraInstruction(RDCInstructionKind.PREVIEW);
                                            }
                                        });
                                        mButtonReject.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotosDelete);
                                                resetCamera(true);
                                            }
                                        });
                                        mButtonAccept.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotosAccept);
                                                acceptPhoto();
                                            }
                                        });
                                    } catch (Exception ex) {

                                    }
                                }

                                // Each error code is looked up in the dictionary for the current
                                // side. Unknown codes fall back to the SystemError resource name,
                                // names with no string resource (id 0) are skipped, and the retake
                                // prompt is appended at the end.
                                if (errors.size() > 0) {
                                    String packageName = getPackageName();
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (String error : errors) {
                                        String frontKey = ResultsConverters.dictErrorsFront.get(error);
                                        String rearKey = ResultsConverters.dictErrorsBack.get(error);
                                        int resource = mImageSide == DepositModel.RDCImageSide.FRONT ? getResources().getIdentifier(frontKey != null ? frontKey : "SystemError", "string", packageName) : getResources().getIdentifier(rearKey != null ? rearKey : "SystemError", "string", packageName);
                                        if (resource > 0)
                                            stringBuilder.append(String.format("%s<br />", getResources().getString(resource)));
                                    }
                                    stringBuilder.append("<br />");
                                    stringBuilder.append(getResources().getString(R.string.rdc_take_new_photo));
                                    // The flag-taking fromHtml overload needs API 24, so older
                                    // releases use the one-argument form; in both, the br tags
                                    // become line breaks.
                                    Spanned spannedMessage = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(stringBuilder.toString(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(stringBuilder.toString());

                                    AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                                    builder.setTitle(getResources().getString(R.string.rdc_error));
                                    builder.setMessage(spannedMessage);
                                    builder.setIcon(VIPViewUtils.getTintedDrawable(CameraActivity.this, R.drawable.rdc_caution, mSchema.getColorWarning(CameraActivity.this)));
                                    // The dialog cannot be cancelled, so the only way out is OK,
                                    // which resets the camera for a retake.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(getResources().getString(R.string.rdc_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            resetCamera(true);
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    if (mImageSide == DepositModel.RDCImageSide.BACK)
                                        acceptPhoto();
                                }
                            }
                        });
                    }
                    else
                        throw new IllegalStateException("The photo could not be decoded");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A photo that cannot be processed closes the working dialog and goes back to
                    // the camera for a new one.
                    AppExecutors.getInstance().mainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            workingDialog.dismiss();
                            Toast.makeText(CameraActivity.this, getResources().getString(R.string.rdc_error), Toast.LENGTH_SHORT).show();
                            resetCamera(true);
                        }
                    });
                }
            }
        });
    }

	/**
	 * All four fields are nulled first, so keys missing from this result do not keep values from
	 * an earlier pass. The values are read as Bitmap and byte[] objects held in the JSONObject; a
	 * value of another type throws, is printed, and leaves the remaining fields null.
	 */
	final void savePhotosLocal(JSONObject json) {
		try {
			colorBitmap = null;
			bwBitmap = null;
			colorImageData = null;
			bwImageData = null;
			if (json.has("imageColor"))
				colorBitmap = (Bitmap) json.get("imageColor");
			if (json.has("imageBW"))
				bwBitmap = (Bitmap) json.get("imageBW");
			if (json.has("imageColorData"))
				colorImageData = (byte[]) json.get("imageColorData");
			if (json.has("imageBWData"))
				bwImageData = (byte[]) json.get("imageBWData");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clears the item's previous results for this side before storing the new black-and-white and
	 * colour bytes, then drops the local references. A failure is only printed.
	 */
	private void savePhotosToModel() {
		try {
			if (mImageSide == DepositModel.RDCImageSide.FRONT) {
				mDepositItem.clearResultsFront();
				mDepositModel.setFrontImages(mDepositItem, bwImageData, colorImageData);
			}
			else {
				mDepositItem.clearResultsBack();
				mDepositModel.setBackImages(mDepositItem, bwImageData, colorImageData);
			}
			clearPhotosLocal();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Let the user accept the currently displayed photo
	 */
    final void acceptPhoto() {
        try {
            // The view is cleared first so it never draws a bitmap after it has been recycled.
            // Then the input is freed and a collection is requested.
            mPhotoPreviewView.setImageBitmap(null);
            if (bitmapInput != null) {
                bitmapInput.recycle();
                bitmapInput = null;
                System.gc();
            }
            // Read before savePhotosToModel, because its call to clearPhotosLocal nulls
            // colorBitmap. Only the back side needs this bitmap, for the endorsement test.
            Bitmap backColorBitmap = mImageSide == DepositModel.RDCImageSide.BACK ? colorBitmap : null;
            savePhotosToModel();
            if (mImageSide == DepositModel.RDCImageSide.FRONT) {
                AppExecutors.getInstance().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The front-image update is queued from the diskIO executor, so the main
                        // thread does not wait on it.
                        NetworkQueue.getInstance().sendDepositItemUpdate(mCameraViewModel.getDeposit().getValue(), mDepositItem, DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.FRONTIMAGEONLY, null);
                    }
                });
                // In auto mode the side flips to back and the flag is cleared, so accepting the
                // back image finishes the activity. resetCamera(false) lets the back instruction
                // screen appear if its preference allows, and the return skips finishing.
                if (mAutoMode) {
                    mImageSide = DepositModel.RDCImageSide.BACK;
                    mAutoMode = false;
                    resetCamera(false);
                    return;
                }
            } else {
                AppExecutors.getInstance().diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The endorsement test runs only when there is a colour bitmap and a
                        // non-empty vision API key; otherwise the result is recorded as passed.
                        // Either way it is written to the shared model before the back-image
                        // update is queued in the same task.
                        if (backColorBitmap != null && mDepositModel.visionApiKey != null && mDepositModel.visionApiKey.length() > 0)
                            mDepositModel.iuRearEndorsement = testRearEndorsement(backColorBitmap);
                        else
                            mDepositModel.iuRearEndorsement = RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED;
                        NetworkQueue.getInstance().sendDepositItemUpdate(mCameraViewModel.getDeposit().getValue(), mDepositItem, DepositItemUpdateOperation.RDCDepositItemUpdateOperationType.BACKIMAGEONLY, null);
                    }
                });
            }
            // The intent carries only its action string; the caller receives RESULT_FIRST_USER as
            // the result code.
            setResult(RESULT_FIRST_USER, new Intent("com.alvetec.deposit.image"));
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	private void clearPhotosLocal() {
		colorBitmap = null;
		bwBitmap = null;
		colorImageData = null;
		bwImageData = null;
	}

	/**
	 * Reset the camera back to default state
	 */
    final void resetCamera(boolean fRetake) {
        // The preview fades out only if it is shown, and when the fade ends its bitmap is detached
        // and the view hidden.
        if (mPhotoPreviewView.getVisibility() != View.INVISIBLE) {
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(400L);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPhotoPreviewView.setImageBitmap(null);
                    mPhotoPreviewView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPhotoPreviewView.startAnimation(fadeOutAnimation);
        }
        // The preview restarts at once. One 600 ms fade-in object runs on both the top toolbar and
        // the preview, and the overlay gets its own 800 ms fade.
        mCameraPreview.onStartPreview(true);
        AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(600L);
        mToolbarCameraTop.startAnimation(fadeAnimation);
        mCameraPreview.startAnimation(fadeAnimation);
        fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(800L);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The camera controls come back as the overlay fade starts, and the preview
                // toolbar is hidden.
                mOverlay.setVisibility(View.VISIBLE);
                mToolbarCameraTop.setVisibility(View.VISIBLE);
                mOverlay.setEnableTouch();
                mToolbarCameraBottom.setVisibility(View.VISIBLE);
                mToolbarPreview.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the fade. With fRetake true, startCamera skips the instruction screen
                // and shows the alignment guide directly.
                startCamera(fRetake);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mOverlay.startAnimation(fadeAnimation);
    }

	public void showPreview(Bitmap bmp) {
		// Resets the slider to 0.5, the contrast processPhoto uses. One fade-out object runs on
		// both camera toolbars and the overlay; when it ends, those are hidden and the preview
		// toolbar is shown, while the preview image fades in on top.
		EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewCameraPreview);
		try {
			mSliderBrightness.setValue(0.5f);
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(400L);
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(400L);
			mToolbarCameraTop.startAnimation(fadeOutAnimation);
			mToolbarCameraBottom.startAnimation(fadeOutAnimation);
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mOverlay.setVisibility(View.INVISIBLE);
					mToolbarCameraTop.setVisibility(View.INVISIBLE);
					mToolbarCameraBottom.setVisibility(View.INVISIBLE);
					mToolbarPreview.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mPhotoPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mPhotoPreviewView.setImageBitmap(bmp);
			mPhotoPreviewView.startAnimation(fadeInAnimation);
			mPhotoPreviewView.setVisibility(View.VISIBLE);
			mPhotoPreviewView.bringToFront();
			mOverlay.startAnimation(fadeOutAnimation);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Show the alignment image for the current side
	 */
    final void showAlignmentImage() {
        // Nothing happens before startCamera has created the overlay. sizePreview and
        // rectViewportPreview have to be set by then, or the multiplications below throw.
        if (mOverlay == null)
            return;
        // Mode 2 is set while the guide animates. In manual mode (toggle unchecked) touch is
        // re-enabled so the user can tap to capture.
        mOverlay.setCameraMode(2);
        if (!mCameraMode.isChecked())
            mOverlay.setEnableTouch();
        // Converts the fractional viewport to pixels. For example, a 1000 by 600 preview with a
        // viewport of 0.1 to 0.9 across and 0.2 to 0.8 down gives left 100, right 900, top 120 and
        // bottom 480, so width 800, height 360 and a scale pivot of (400, 180).
        final int left = (int) (sizePreview.width() * rectViewportPreview.left);
        final int right = (int) (sizePreview.width() * rectViewportPreview.right);
        final int top = (int) (sizePreview.height() * rectViewportPreview.top);
        final int bottom = (int) (sizePreview.height() * rectViewportPreview.bottom);
        final int width = right - left;
        final int height = bottom - top;
        TextView textAlign = mLayoutView.findViewById(R.id.textAlign);
        if (mImageSide == DepositModel.RDCImageSide.FRONT) {
            textAlign.setText(R.string.rdc_align_fit);
            FrameLayout alignOverlay = mLayoutView.findViewById(R.id.checkOverlay);
            // The half-transparent guide for the current side replaces any earlier guide, because
            // the frame is emptied first.
            FrontCheckView alignView = new FrontCheckView(this, false);
            alignView.setAlpha(0.5f);
            alignOverlay.removeAllViews();
            alignOverlay.addView(alignView);
        }
        else {
            textAlign.setText(R.string.rdc_sign_align);
            FrameLayout alignOverlay = mLayoutView.findViewById(R.id.checkOverlay);
            RearCheckView alignView = new RearCheckView(this);
            alignView.setAlpha(0.5f);
            alignOverlay.removeAllViews();
            alignOverlay.addView(alignView);
        }
        AnimationSet animSet = new AnimationSet(true);
        // The guide grows from 60% to full size around the viewport centre while fading in over
        // 400 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, width/2.0f, height/2.0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        animSet.addAnimation(scaleAnimation);
        animSet.addAnimation(alphaAnimation);
        animSet.setDuration(400L);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLayoutAlignment.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The guide then stays on screen and fades out over 1400 ms, after a 1200 ms start
                // offset.
                AlphaAnimation alphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation2.setDuration(1400L);
                alphaAnimation2.setStartOffset(1200L);
                alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // In manual mode the focus marker flashes at the preview centre 1600 ms
                        // after the fade-out starts. Passing false lets showFocusRect re-enable
                        // overlay touch.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mCameraMode.isChecked()) {
                                    Point point = new Point(mCameraPreview.getWidth() / 2, mCameraPreview.getHeight() / 2);
                                    showFocusRect(point, false);
                                }
                            }
                        }, 1600L);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLayoutAlignment.setVisibility(View.INVISIBLE);
                        // Once the guide is gone, the overlay mode follows the toggle. In manual
                        // mode the tooltip appears only when the instruction screen is turned off
                        // for this side and the side's tooltip preference is still true.
                        mOverlay.setCameraMode(!mCameraMode.isChecked() ? 1 : 0);
                        if (!mCameraMode.isChecked()) {
                            if ((mImageSide == DepositModel.RDCImageSide.FRONT && !sharedPrefs.getBoolean("settings.deposit.showFrontInstruction", true) && sharedPrefs.getBoolean("settings.deposit.showFrontTooltip", true)) ||
                                    (mImageSide == DepositModel.RDCImageSide.BACK && !sharedPrefs.getBoolean("settings.deposit.showBackInstruction", true) && sharedPrefs.getBoolean("settings.deposit.showBackTooltip", true)))
                                showTooltip();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mLayoutAlignment.startAnimation(alphaAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLayoutAlignment.startAnimation(animSet);
    }

	/**
	 * Show the instructions for the given kind
	 */
	final void showCameraInstruction(RDCInstructionKind fInstructionKind) {
		// FRONT has no break, so it continues into the BACK case to share the launch, and the
		// check stops the back event from firing for the front. Both are started through the
		// result launcher, whose callback shows the alignment guide when the screen returns.
		// PREVIEW uses startActivity with a scene transition, so returning from it does not replay
		// the guide.
		Intent intent = new Intent(this, CameraInstructionActivity.class);
		intent.putExtra("com.alvetec.deposit.instructionKind", fInstructionKind.toString());
		switch (fInstructionKind) {
			case FRONT:
				EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewCameraInstructionFront);
			case BACK:
				if (fInstructionKind == RDCInstructionKind.BACK)
					EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewCameraInstructionBack);
				cameraInstructionActivityResultLauncher.launch(intent);
				break;
			case PREVIEW:
				startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
				break;
		}
	}

	/**
	 * Start the camera and set defaults for the images
	 */
	final void startCamera(boolean fRetake) {
		// The overlay is created once and reused. It is given the same LayoutParams object as the
		// preview, so it covers the same area, and it is added after the preview so it is drawn
		// above it.
		if (mOverlay == null) {
			mOverlay = new CameraOverlay(this);
			ViewGroup.LayoutParams params = mCameraPreview.getLayoutParams();
			mOverlay.setLayoutParams(params);
			mLayoutView.addView(mOverlay);
		}
		// Check if the user has asked not to see the instructions screen
		boolean fShowInstruction = sharedPrefs.getBoolean(mImageSide == DepositModel.RDCImageSide.FRONT ? "settings.deposit.showFrontInstruction" : "settings.deposit.showBackInstruction", true);
		// On a first entry for a side, the instruction screen appears if its preference allows.
		// Retakes, and sides with instructions turned off, go straight to the guide, and the
		// instruction callback also ends in showAlignmentImage.
		if (!fRetake && fShowInstruction)
			showCameraInstruction(mImageSide == DepositModel.RDCImageSide.FRONT ? RDCInstructionKind.FRONT : RDCInstructionKind.BACK);
		else
			showAlignmentImage();
		mTitle.setText(mImageSide == DepositModel.RDCImageSide.FRONT ? getResources().getString(R.string.rdc_front_label) : getResources().getString(R.string.rdc_back_label));
		// These views are raised above the overlay, which was added to the layout after them.
		mTitle.bringToFront();
		mButtonFlash.bringToFront();
		mCameraMode.bringToFront();
	}

	public void showTooltip() {
		try {
			// The tooltip is anchored to the info button with a pointer position of 0.90 for the
			// front or 0.92 for the back. It is tied to the same preference key the info button
			// clears and showAlignmentImage checks, and a build failure is ignored, leaving the
			// field as it was.
			Tooltip.TooltipBuilder builder =new Tooltip.TooltipBuilder(this);
			tooltip = builder
				.setAssociatedPreference(mImageSide == DepositModel.RDCImageSide.FRONT ? "settings.deposit.showFrontTooltip" : "settings.deposit.showBackTooltip")
				.setLeftDrawable(R.drawable.rdc_info)
				.addMessageText(getString(mImageSide == DepositModel.RDCImageSide.FRONT ? R.string.rdc_front_instructions_tooltip_message : R.string.rdc_back_instructions_tooltip_message))
				.setPointerPosition(mImageSide == DepositModel.RDCImageSide.FRONT ? 0.90f : 0.92f)
				.setAnchor(mButtonInfo)
				.build();
		} catch (Exception ignored) {}
	}

	final void showFocusRect(Point point, final boolean fHideOverlay) {
		try {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFocusRectView.getLayoutParams();
			// Centres the marker on the point in layout coordinates by offsetting from the
			// preview's origin by half the marker's size. For example, a preview at left 0, x 400
			// and a marker 72 wide give a left margin of 364. The marker fades in over 1000 ms,
			// then out over 400 ms, and is then hidden.
			layoutParams.leftMargin = mCameraPreview.getLeft() + point.x - mFocusRectView.getWidth() / 2;
			layoutParams.topMargin = mCameraPreview.getTop() + point.y - mFocusRectView.getHeight() / 2;

			mFocusRectView.setLayoutParams(layoutParams);
			mFocusRectView.bringToFront();
			AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(1000L);
			alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Touch is re-enabled only on the alignment path (fHideOverlay false) and only
					// in manual mode; takePicture passes true, so touch is left unchanged there.
					if (!fHideOverlay) {
						if (!mCameraMode.isChecked())
							mOverlay.setEnableTouch();
					}
					mFocusRectView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
					alphaAnimation.setDuration(400L);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mFocusRectView.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					mFocusRectView.startAnimation(alphaAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mFocusRectView.startAnimation(alphaAnimation);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	final RearEndorsementTest.IURearEndorsement testRearEndorsement(Bitmap bmp) {
		// Called on the diskIO executor by acceptPhoto. It uses the endorsements, threshold,
		// vision URL and key from the shared model, returns NOT_TESTED if the library throws, and
		// logs the outcome in debug mode.
		RearEndorsementTest.IURearEndorsement iuRearEndorsement = RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;
		try {
			iuRearEndorsement = VIPLibrary.restrictiveEndorsementTest(bmp, mDepositModel.endorsements, mDepositModel.endorsementThreshold, mDepositModel.visionApiUrl, mDepositModel.visionApiKey);
			if (mDepositModel.debugMode)
				Log.d("RDCFramework", String.format("CameraActivity: testRearEndorsement %s", iuRearEndorsement));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return iuRearEndorsement;
	}
}
