/*
 * Draws a heads-up layer over the camera preview and turns either a tap or an automatic countdown
 * into a call to the hosting CameraActivity's takePicture. A frame source feeds updateFrame with
 * detected document corners, brightness and focus values. onDraw reads that shared state to choose
 * status icons and to judge whether the smoothed quadrilateral encloses the target area with
 * near-right angles. It then shades around the quad, outlines it, and shows instructions or a
 * countdown. setCameraMode switches between auto mode (motion tracking plus a CountdownTimer),
 * manual mode (tap capture) and mode 2. The timer and motion manager are shared with the countdown
 * callback under the view's own lock.
 */
package com.alvetec.rdcframework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.CameraActivity;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.utility.CameraMotionManager;
import com.alvetec.rdcframework.utility.CountdownTimer;
import com.alvetec.rdcframework.utility.VIPImageUtils;
import com.alvetec.viplibrary.VIPQuadrilateral;

import java.util.Locale;

/**
 * Measured to the activity's preview size and registered as its own touch listener, so it both
 * draws over the preview and receives taps on it.
 */
public class CameraOverlay extends View implements View.OnTouchListener {
	/**
	 * Set by casting the construction context, so the view can only be created inside a
	 * CameraActivity; any other context throws in init.
	 */
	CameraActivity mCameraActivity;
	private UISchema mSchema;

	// state
	private Paint mPaint;
	/**
	 * Reused on every frame, first for the shading hole and then for the outline.
	 */
	private Path mPathGrid;
	private Path mPathViewport;
	private Bitmap mBitmapAction, mBitmapFocusOk, mBitmapFocusNotOk, mBitmapLightOk, mBitmapLightNotOk, mBitmapGyroOk, mBitmapGyroNotOk;
	private Typeface mTypeFaceHelvetica;
	/**
	 * Inner target box that every detected corner must reach or pass; built on the first draw.
	 */
	private Rect mCropBounds;
	/**
	 * Viewport edges in view pixels, all 0 until the first onDraw computes them.
	 */
	private int mTop, mLeft, mBottom, mRight;
	private Point mPointStartTouch;
	private int mWidth, mHeight;
	private boolean mTouchEnabled;
	private boolean mIsTakingPicture;

	/**
	 * Smoothed corner positions from updateFrame; coordinates of 0 mean no quad is held.
	 */
	private VIPQuadrilateral quadPoints = new VIPQuadrilateral();
	/**
	 * 0 is auto and 1 is manual, as onDraw's own comments name them; 2 turns capture off.
	 */
	int mCameraMode;

	/**
	 * Consecutive frames without a full set of positive corners.
	 */
	private int badFrames = 0;
	/**
	 * Latest frame values; onDraw requires luma of at least 64 and focus of at least 46.
	 */
	private float averageLuma = 0, focusScore = 0;

	// preferences
	private String mActionText;
	private boolean mShowCorners;

	private int mColorText, mColorCornerFill, mColorCornerStroke, mColorShadow;
	private int mTextSizeAction, mTextSizeCancel, countdownTextSize;
	private int mActionButtonY;
	private int mActionTextPadding;
	private float mStrokeWidthCorners;
	private float screenDensity;
	private String cancelInstruction;

	// Motion tracking
	CameraMotionManager motionManager;
	CountdownTimer photoTimer;

	public CameraOverlay(Context context) {
		super(context);
		init(context);
	}

	public CameraOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CameraOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Runs from every constructor. Width and height are read once from the activity's sizePreview,
	 * so it must already be set. Paint, typeface and viewport geometry are left to the first
	 * onDraw.
	 */
	private void init(Context context) {
		mCameraActivity = (CameraActivity) context;
		mSchema = UISchema.sharedInstance();

		setOnTouchListener(this);

		mActionText = "";
		mShowCorners = false;
		// Starts in manual mode with corners hidden until setCameraMode is called.
		mCameraMode = 1;

		// allocate state
		mPointStartTouch = new Point(0, 0);
		mTouchEnabled = true;
		cancelInstruction = mCameraActivity.getResources().getString(R.string.rdc_auto_cancel);
		mTextSizeAction = (int) context.getResources().getDimension(R.dimen.rdcFontAction);
		mTextSizeCancel = (int) context.getResources().getDimension(R.dimen.rdcFontCancel);
		countdownTextSize = (int) context.getResources().getDimension(R.dimen.rdcFontCountdown);
		screenDensity = mSchema.getScreenDensity(context);
		mStrokeWidthCorners = 2f * screenDensity;

		// All six status icons are rendered once at 18 dp square; onDraw positions them by their
		// own widths.
		mBitmapLightOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_lightbulb, (int) (18f * screenDensity), (int) (18f * screenDensity));
		mBitmapLightNotOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_lightbulb_off, (int) (18f * screenDensity), (int) (18f * screenDensity));

		mBitmapFocusOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_focus, (int) (18f * screenDensity), (int) (18f * screenDensity));
		mBitmapFocusNotOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_focus_off, (int) (18f * screenDensity), (int) (18f * screenDensity));

		mBitmapGyroOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_gyroscope, (int) (18f * screenDensity), (int) (18f * screenDensity));
		mBitmapGyroNotOk = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_gyroscope_off, (int) (18f * screenDensity), (int) (18f * screenDensity));

		mWidth = mCameraActivity.sizePreview.width();
		mHeight = mCameraActivity.sizePreview.height();

		mColorText = ContextCompat.getColor(mCameraActivity, R.color.rdcCameraOverlayText);
		mColorCornerFill = ContextCompat.getColor(mCameraActivity, R.color.rdcCameraOverlayCornerFill);
		mColorCornerStroke = ContextCompat.getColor(mCameraActivity, R.color.rdcCameraOverlayCornerStroke);
		mColorShadow = ContextCompat.getColor(mCameraActivity, R.color.rdcCameraOverlayShadow);
	}

	/**
	 * All text shares the single mPaint, so each prepare method resets the fields an earlier draw
	 * may have changed. They rely on mTypeFaceHelvetica, which only exists after the first onDraw.
	 */
	private void prepareActionPaint() {
		mPaint.setAlpha(224);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColorText);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(mTypeFaceHelvetica);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mTextSizeAction);
		mPaint.setShadowLayer(4f * screenDensity, 1, -1, mColorShadow);
	}

	/**
	 * Same as the action paint except for the smaller cancel text size.
	 */
	private void prepareCancelPaint() {
		mPaint.setAlpha(224);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColorText);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(mTypeFaceHelvetica);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mTextSizeCancel);
		mPaint.setShadowLayer(4f * screenDensity, 1, -1, mColorShadow);
	}

	private void prepareCountdownPaint() {
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(mTypeFaceHelvetica);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.YELLOW);
		mPaint.setTextSize(countdownTextSize);
	}

	/**
	 * Zeroed corners fail the positive-coordinate tests in onDraw, so the outline disappears until
	 * new detections build the quad up again.
	 */
	private void resetQuadPoints() {
		badFrames = 0;
		quadPoints.topLeft.x = 0;
		quadPoints.topLeft.y = 0;
		quadPoints.topRight.x = 0;
		quadPoints.topRight.y = 0;
		quadPoints.bottomLeft.x = 0;
		quadPoints.bottomLeft.y = 0;
		quadPoints.bottomRight.x = 0;
		quadPoints.bottomRight.y = 0;
	}

	/**
	 * mIsTakingPicture lets onDraw show this text and image even when the schema's
	 * showEdgeInstructions is off; only setCameraMode clears it.
	 */
	final void setTakingPicture() {
		mActionText = mCameraActivity.getResources().getString(R.string.rdc_camera_taking_picture);
		mBitmapAction = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_hold_steady, (int) (64.0f * screenDensity), (int) (64.0f * screenDensity));
		mIsTakingPicture = true;
	}

	/**
	 * An existing manager is reused. Tracking starts 500 ms later on the calling thread's looper,
	 * which new Handler() binds to. The runnable re-checks for null because stopMotionTracking may
	 * clear the field during the delay.
	 */
	private void startMotionTracking() {
		synchronized (this) {
			if(motionManager == null)
				motionManager = new CameraMotionManager(mCameraActivity);
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(motionManager != null)
					motionManager.startTrackingMotion();
			}
		}, 500);
	}

	/**
	 * With the field cleared, onDraw treats the device as stable and no longer creates or stops
	 * the timer, since both steps need a manager.
	 */
	final void stopMotionTracking() {
		synchronized (this) {
			if(motionManager != null) {
				motionManager.stopTrackingMotion();
				motionManager = null;
			}
		}
	}

	public boolean isLiveCornersEnabled() {
		return mShowCorners;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// One-time set-up on the first frame; later changes to the activity's
			// rectViewportPreview are not picked up.
			if (mPaint == null) {
				mPaint = new Paint();

				mLeft = (int) ((float) mWidth * mCameraActivity.rectViewportPreview.left);
				mRight = (int) ((float) mWidth * mCameraActivity.rectViewportPreview.right);
				mTop = (int) ((float) mHeight * mCameraActivity.rectViewportPreview.top);
				mBottom = (int) ((float) mHeight * mCameraActivity.rectViewportPreview.bottom);

				mCropBounds = new Rect();
				// The viewport is inset 20% on each side horizontally and 30% vertically. For
				// example, a 1000 x 800 viewport at the origin gives left 200, right 800, top 240
				// and bottom 560.
				mCropBounds.left = mLeft + (int) ((double) (mRight - mLeft) * 0.2);
				mCropBounds.top = mTop + (int) ((double) (mBottom - mTop) * 0.3);
				mCropBounds.bottom = mBottom - (int) ((double) (mBottom - mTop) * 0.3);
				mCropBounds.right = mRight - (int) ((double) (mRight - mLeft) * 0.2);

				mPathGrid = new Path();
				mPathViewport = new Path();
				mPathViewport.addRect(new RectF(mLeft, mTop, mRight, mBottom), Path.Direction.CW);

				mTypeFaceHelvetica = Typeface.create("Helvetica", Typeface.NORMAL);

				mActionTextPadding = (int) (8.0 * screenDensity);
				// The action text baseline sits one action text size plus the padding below the
				// vertical centre. For example, height 1600, text size 48 and padding 16 give 864.
				mActionButtonY = mHeight / 2 + mTextSizeAction + mActionTextPadding;
			}

			// This is the same lock used by setCameraMode, the tracking methods and the countdown
			// callback, so photoTimer and motionManager cannot change partway through a frame.
			synchronized (this) {
				// Stays true outside auto mode or when there is no manager, so then only light and
				// focus decide what is drawn.
				boolean deviceIsStable = true;

				if (mCameraMode == 0) {
					if (motionManager != null) {
						deviceIsStable = motionManager.isDeviceStable();

						// A timer is built only when none is running. Any failed check on a later
						// frame stops and drops it, so the next good frame builds a fresh one.
						if (deviceIsStable && averageLuma >= 64.0f && focusScore >= 46.0f) {
							if (photoTimer == null)
								photoTimer = new CountdownTimer(3, 750, countdownCompletion);
						} else {
							if (photoTimer != null) {
								photoTimer.stop();
								photoTimer = null;
							}
						}
					}
				}

				int hudOffset = (int) (4f * screenDensity);
				// Icons run right to left from the view's right edge with a 4 dp gap, one icon
				// height below the viewport top. At density 2 and width 1080, light sits at x
				// 1036, focus at 992 and the gyro icon at 948.
				int hudX = mWidth - mBitmapLightOk.getWidth() - hudOffset;
				int hudY = mTop + mBitmapLightOk.getHeight();

				// Status icons for brightness, focus and stability, drawn right to left.

				if(averageLuma >= 64.0f)
					canvas.drawBitmap(mBitmapLightOk, hudX, hudY, mPaint);
				else
					canvas.drawBitmap(mBitmapLightNotOk, hudX, hudY, mPaint);

				hudX -= (mBitmapFocusOk.getWidth() + hudOffset);

				if(focusScore >= 46.0f)
					canvas.drawBitmap(mBitmapFocusOk, hudX, hudY, mPaint);
				else
					canvas.drawBitmap(mBitmapFocusNotOk, hudX, hudY, mPaint);

				// Steps by the focus icon's width, which equals the gyro icon's since all are 18
				// dp.
				hudX -= (mBitmapFocusOk.getWidth() + hudOffset);

				Bitmap bitmap;

				if (deviceIsStable) {
					bitmap = mBitmapGyroOk;
				} else {
					bitmap = mBitmapGyroNotOk;
				}

				canvas.drawBitmap(bitmap, hudX, hudY, mPaint);

				// Drawing below the icons continues only when the device is moving, or when light
				// and focus both pass. A stable device with poor light or focus shows just the
				// icons.
				if (!deviceIsStable || (focusScore >= 46.0f && averageLuma >= 64.0f)) {
					if (mShowCorners) {
						// Determine how many corners are in the target area. All four corners are required in order to continue.

						int cornersInBounds = 0;

						// A corner counts only when both coordinates are positive and it lies at
						// or beyond the crop box toward its own side. With the bounds above,
						// top-left needs x in 1..200 and y in 1..240.
						if (quadPoints.topLeft.x > 0 && quadPoints.topLeft.y > 0
								&& quadPoints.topLeft.x <= mCropBounds.left
								&& quadPoints.topLeft.y <= mCropBounds.top)
							cornersInBounds++;

						if (quadPoints.bottomLeft.x > 0 && quadPoints.bottomLeft.y > 0
								&& quadPoints.bottomLeft.x <= mCropBounds.left
								&& quadPoints.bottomLeft.y >= mCropBounds.bottom)
							cornersInBounds++;

						if (quadPoints.topRight.x > 0 && quadPoints.topRight.y > 0
								&& quadPoints.topRight.x >= mCropBounds.right
								&& quadPoints.topRight.y <= mCropBounds.top)
							cornersInBounds++;

						if (quadPoints.bottomRight.x > 0 && quadPoints.bottomRight.y > 0
								&& quadPoints.bottomRight.x >= mCropBounds.right
								&& quadPoints.bottomRight.y >= mCropBounds.bottom)
							cornersInBounds++;

						// Validate angles. Each corner of the quad should have an approximate right angle. If any angle is less
						// than 85 degrees or greater than 95 degrees, then don't show the corners.

						// top left
						double angleTopLeft = VIPQuadrilateral.getAngle(quadPoints.topLeft, quadPoints.topRight, quadPoints.bottomLeft);

						// top right
						double angleTopRight = VIPQuadrilateral.getAngle(quadPoints.topRight, quadPoints.topLeft, quadPoints.bottomRight);

						// bottom left
						double angleBottomLeft = VIPQuadrilateral.getAngle(quadPoints.bottomLeft, quadPoints.topLeft, quadPoints.bottomRight);

						// bottom right
						double angleBottomRight = VIPQuadrilateral.getAngle(quadPoints.bottomRight, quadPoints.topRight, quadPoints.bottomLeft);

						// A failing quad ends the frame in manual mode, and in auto mode before a
						// countdown exists. Auto mode with a countdown shows the cancel text and
						// falls through so the count still appears. Mode 2 falls through and draws
						// nothing more.
						if (cornersInBounds != 4 || angleTopLeft < 85.0f || angleTopLeft > 95.0f || angleTopRight < 85.0f || angleTopRight > 95.0f || angleBottomLeft < 85.0f || angleBottomLeft > 95.0f || angleBottomRight < 85.0f || angleBottomRight > 95.0f) {
							// Nothing more to draw in manual mode, or in auto mode before the countdown has started.
							if (mCameraMode == 1 || (mCameraMode == 0 && photoTimer == null))
								return;

							if (mCameraMode == 0) {
								prepareCancelPaint();
								canvas.drawText(cancelInstruction, mWidth / 2.0f, mActionButtonY, mPaint);
							}
						}

						// Show countdown for auto timer, if applicable.
						if (mCameraMode == 0 && photoTimer != null) {
							prepareCountdownPaint();
							canvas.drawText(String.format(Locale.US, "%d", photoTimer.getCount()), mWidth / 2.0f, mHeight / 2.0f - mActionTextPadding, mPaint);
						}

						// Draw corners if all four are in bounds and angles are valid.
						if (cornersInBounds == 4 && angleTopLeft >= 85.0f && angleTopLeft <= 95.0f && angleTopRight >= 85.0f && angleTopRight <= 95.0f && angleBottomLeft >= 85.0f && angleBottomLeft <= 95.0f && angleBottomRight >= 85.0f && angleBottomRight <= 95.0f) {
							// Draw action
							if (mActionText.length() > 0 && (photoTimer != null || mSchema.showEdgeInstructions || mIsTakingPicture)) {
								// Reached only when the message is non-empty and a countdown is
								// running, showEdgeInstructions is set, or a picture is in
								// progress.
								prepareActionPaint();

								canvas.drawText(mActionText, mWidth / 2.0f, mActionButtonY, mPaint);
							}

							// Draw action image
							if (mBitmapAction != null && photoTimer == null && (mSchema.showEdgeInstructions || mIsTakingPicture)) {
								// The image's bottom edge sits the padding above the centre, the
								// same spot as the countdown baseline, so it is hidden while the
								// number shows.
								canvas.drawBitmap(mBitmapAction, mWidth / 2.0f - mBitmapAction.getWidth() / 2.0f, mHeight / 2.0f - mBitmapAction.getHeight() - mActionTextPadding, mPaint);
							}

							// Shade the viewport outside the detected quad
							mPaint.setColor(mColorCornerFill);
							mPaint.setStyle(Paint.Style.FILL);

							mPathGrid.reset();
							mPathGrid.moveTo(quadPoints.topLeft.x, quadPoints.topLeft.y);
							mPathGrid.lineTo(quadPoints.topRight.x, quadPoints.topRight.y);
							mPathGrid.lineTo(quadPoints.bottomRight.x, quadPoints.bottomRight.y);
							mPathGrid.lineTo(quadPoints.bottomLeft.x, quadPoints.bottomLeft.y);
							mPathGrid.lineTo(quadPoints.topLeft.x, quadPoints.topLeft.y);
							mPathGrid.close();

							// Clipping out the quad and filling the whole viewport rectangle
							// shades only the area around the document. The clip stays in force
							// for the outline drawn next.
							canvas.clipPath(mPathGrid, Region.Op.DIFFERENCE);
							canvas.drawPath(mPathViewport, mPaint);

							// Draw corners
							mPaint.setColor(mColorCornerStroke);
							mPaint.setStyle(Paint.Style.STROKE);
							mPaint.setStrokeWidth(mStrokeWidthCorners);

							// Each vertex is pushed outward by half the stroke width, so on a
							// near-rectangular quad the stroke sits just outside the clipped-out
							// hole instead of being half hidden by it.
							float cornerOffset = mStrokeWidthCorners / 2.0f;

							mPathGrid.reset();

							mPathGrid.moveTo(quadPoints.topLeft.x - cornerOffset, quadPoints.topLeft.y - cornerOffset);
							mPathGrid.lineTo(quadPoints.topRight.x + cornerOffset, quadPoints.topRight.y - cornerOffset);
							mPathGrid.lineTo(quadPoints.bottomRight.x + cornerOffset, quadPoints.bottomRight.y + cornerOffset);
							mPathGrid.lineTo(quadPoints.bottomLeft.x - cornerOffset, quadPoints.bottomLeft.y + cornerOffset);
							mPathGrid.lineTo(quadPoints.topLeft.x - cornerOffset, quadPoints.topLeft.y - cornerOffset);
							mPathGrid.close();

							canvas.drawPath(mPathGrid, mPaint);
						} else if (mCameraMode == 0 && photoTimer != null) {
							mPaint.setColor(Color.YELLOW);
							mPaint.setTextSize(countdownTextSize);
							canvas.drawText(String.format(Locale.US, "%d", photoTimer.getCount()), mWidth / 2.0f, mHeight / 2.0f - mActionTextPadding, mPaint);
						}
					}
				}
			}
		} catch (Exception ex) {
			// An exception only skips the rest of this frame; super.onDraw still runs.
			ex.printStackTrace();
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always uses the preview size read in init.
		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * Stops motion tracking.
	 */
	public void onPause() {
		stopMotionTracking();
	}

	/**
	 * Restarts motion tracking in auto mode, where onPause stopped it and cleared the manager.
	 */
	public void onResume() {
		// onPause nulls the manager, so resuming in auto mode builds a new one, and tracking
		// restarts after the same 500 ms delay.
		if (mCameraMode == 0 && (motionManager == null || !motionManager.isTrackingMotion()))
			startMotionTracking();
	}

	/**
	 * Takes a picture on a short tap inside the viewport.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Events are still consumed while touch is off. Touch is turned off by a capture tap and
		// by modes 0 and 2, and turned back on by manual mode or setEnableTouch.
		if (!mTouchEnabled)
			return true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mPointStartTouch.x = (int) event.getX();
				mPointStartTouch.y = (int) event.getY();

				break;
			case MotionEvent.ACTION_UP:
				// A tap counts only if it starts strictly inside the viewport and moves at most 12
				// dp on each axis (36 px at density 3). Before the first onDraw every edge is 0,
				// so no tap passes.
				if (mPointStartTouch.x > mLeft && mPointStartTouch.x < mRight && mPointStartTouch.y > mTop && mPointStartTouch.y < mBottom) {
					if ((float) Math.abs(mPointStartTouch.x - (int) event.getX()) <= 12.0f * screenDensity && (float) Math.abs(mPointStartTouch.y - (int) event.getY()) <= 12.0f * screenDensity) {
						// Touch is turned off before capture, so a second tap cannot request
						// another picture.
						mTouchEnabled = false;

						setTakingPicture();

						performClick();

						mCameraActivity.takePicture(event, mCameraMode);
					}
				}

				break;
			case MotionEvent.ACTION_CANCEL:
				// With the start at 0,0, a following ACTION_UP fails the strictly-inside test
				// whenever the viewport's left or top edge is 0 or more.
				mPointStartTouch.x = 0;
				mPointStartTouch.y = 0;
				break;
		}

		return true;
	}

	@Override
	public boolean performClick() {
		// Reached from onTouch on a capture tap, so any click listener fires as well; the event is
		// always reported as handled.
		super.performClick();
		return true;
	}

	/**
	 * Mode set-up runs before mCameraMode changes, so mode 2 tests the previous mode: going from
	 * auto to 2 keeps the corners and the auto message. Every call also clears the taking-picture
	 * flag, drops any countdown under the lock and requests a redraw.
	 */
	public void setCameraMode(int mode) {
		switch (mode) {
			case 0:
				mShowCorners = true;
				mActionText = mCameraActivity.getResources().getString(R.string.rdc_camera_auto_message);
				mBitmapAction = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_hold_steady, (int) (64.0f * screenDensity), (int) (64.0f * screenDensity));
				// Auto mode takes no taps; its capture comes from countdownCompletion.
				mTouchEnabled = false;
				startMotionTracking();
				break;
			case 1:
				mShowCorners = true;
				mActionText = mCameraActivity.getResources().getString(R.string.rdc_camera_manual_message);
				mBitmapAction = VIPImageUtils.getBitmapFromVectorDrawable(mCameraActivity, R.drawable.rdc_touch_app, (int) (64.0f * screenDensity), (int) (64.0f * screenDensity));
				mTouchEnabled = true;
				stopMotionTracking();
				break;
			case 2:
				if (mCameraMode != 0) {
					mShowCorners = false;
					mActionText = "";
				}
				mTouchEnabled = false;
				stopMotionTracking();
				break;
		}

		mCameraMode = mode;
		mIsTakingPicture = false;

		synchronized (CameraOverlay.this) {
			if(photoTimer != null) {
				photoTimer.stop();
				photoTimer = null;
			}
		}

		invalidate();
	}

	/**
	 * Re-enables touch event handling.
	 */
	public void setEnableTouch() {
		// A tap capture leaves touch off, so this call is needed before another tap is accepted.
		mTouchEnabled = true;
	}

	public void updateFrame(Point detectedTopLeft, Point detectedTopRight, Point detectedBottomLeft, Point detectedBottomRight, float averageLuma, float focusScore) {
		// Only a frame with all eight coordinates positive updates the quad. Each coordinate
		// becomes half old plus half new, truncated: a stored 100 and a detected 120 give 110,
		// while after a reset a first detection of 200 gives only 100. Six bad frames in a row
		// zero the corners. No redraw is requested here.
		if (detectedTopLeft.x > 0 && detectedBottomLeft.x > 0 && detectedTopRight.x > 0 && detectedBottomRight.x > 0 && detectedTopLeft.y > 0 && detectedBottomLeft.y > 0 && detectedTopRight.y > 0 && detectedBottomRight.y > 0) {
			quadPoints.topLeft.x = (int) (quadPoints.topLeft.x * 0.5f + detectedTopLeft.x * 0.5f);
			quadPoints.topLeft.y = (int) (quadPoints.topLeft.y * 0.5f + detectedTopLeft.y * 0.5f);
			quadPoints.topRight.x = (int) (quadPoints.topRight.x * 0.5f + detectedTopRight.x * 0.5f);
			quadPoints.topRight.y = (int) (quadPoints.topRight.y * 0.5f + detectedTopRight.y * 0.5f);
			quadPoints.bottomLeft.x = (int) (quadPoints.bottomLeft.x * 0.5f + detectedBottomLeft.x * 0.5f);
			quadPoints.bottomLeft.y = (int) (quadPoints.bottomLeft.y * 0.5f + detectedBottomLeft.y * 0.5f);
			quadPoints.bottomRight.x = (int) (quadPoints.bottomRight.x * 0.5f + detectedBottomRight.x * 0.5f);
			quadPoints.bottomRight.y = (int) (quadPoints.bottomRight.y * 0.5f + detectedBottomRight.y * 0.5f);

			badFrames = 0;
		} else {
			badFrames++;

			if (badFrames > 5)
				resetQuadPoints();
		}

		// Light and focus are stored from every frame, even when the corners are rejected.
		this.averageLuma = averageLuma;
		this.focusScore = focusScore;
	}

	/**
	 * As a field initializer it is assigned before any constructor body runs, so it already exists
	 * when onDraw builds a timer. The view's lock is reentrant, so stopMotionTracking can nest
	 * inside the block.
	 */
	private DepositModel.CompletionHandler countdownCompletion = new DepositModel.CompletionHandler() {
		@Override
		public void completion() {
			// Clearing the timer and stopping motion tracking under the lock stops onDraw from
			// showing, stopping or starting again a countdown that has already finished.
			synchronized (CameraOverlay.this) {
				photoTimer = null;
				stopMotionTracking();
			}

			setTakingPicture();

			// The capture request goes through the main-thread executor and reads mCameraMode when
			// it runs, not when the countdown ends.
			AppExecutors.getInstance().mainThread().execute(new Runnable() {
				@Override
				public void run() {
					mCameraActivity.takePicture(null, mCameraMode);
				}
			});
		}
	};
}
