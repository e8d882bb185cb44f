/*
 * Binds one deposit item (a front image, a back image and an amount) into a RecyclerView row, and
 * sends edits back to the model. The constructor looks up every child view once, styles it from
 * the shared UISchema, and wires taps to the fragment (camera, photos, error list) or to the view
 * model (delete). updateUIFromModel stores the bound DepositItem, then sets button states,
 * requests thumbnails through two reusable bitmap callbacks, shows the formatted amount, colours
 * the image borders and fills in the error or warning summary. An amount edit is committed through
 * updateModelFromUIAmount on the IME done action, on release of the back key, or when a second
 * decimal digit is typed at the end. That method does nothing until a bind has stored a non-null
 * item.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.DepositFragmentInterface;
import com.alvetec.rdcframework.dialogs.Tooltip;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.model.ResultsConverters;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

/**
 * Holds the views for one row, and the item last bound into it. updateUIFromModel may be called
 * again on the same holder with another item, so every view state it sets is set on each path
 * rather than left over from an earlier bind.
 */
public class ViewHolderDepositItem extends RecyclerView.ViewHolder {
    final Context mContext;
    /**
     * Gets the row's actions: taking photos, opening the camera for one side, and showing the
     * error list.
     */
    final DepositFragmentInterface mFragment;
    public final MaterialButton buttonTakePhotos;
    public final MaterialButton buttonDeleteItem;
    public final BorderedImageView imageFront;
    public final AppCompatImageButton cameraIconFront;
    public final BorderedImageView imageBack;
    public final AppCompatImageButton cameraIconBack;
    public final AppCompatTextView labelAmount;
    public final RDCEditText editAmount;
    /**
     * Supplies the current item for delete, the selected row index used to enable delete, and the
     * deposit passed with amount updates.
     */
    private final DepositViewModel mDepositViewModel;

    public final ConstraintLayout groupErrors;
    public final ImageView iconError;
    public final ImageView iconErrorInfo;
    public final AppCompatTextView labelError;
    public final AppCompatTextView labelErrorDetails;
    public final AppCompatTextView labelMore;

    /**
     * Shown while the network queue reports an update running for the bound item, as checked by
     * updateSpinner.
     */
    public final ProgressBar spinner;

    /**
     * Attached to the error group only when the item has errors or warnings; the other bind paths
     * set the group's listener to null.
     */
    public final View.OnClickListener errorTapListener;


    /**********************************************************************************************/
    // constructor
    /**********************************************************************************************/
    public ViewHolderDepositItem(final Context context, final DepositFragmentInterface fragment, final DepositViewModel depositViewModel,
                                 final View root) {
        super(root);
        final UISchema uiSchema = UISchema.sharedInstance();

        // Cached here so the deferred height check in updateUIFromModel can convert 48 dp to
        // pixels without the context.
        screenDensity = uiSchema.getScreenDensity(context);
        mContext = context;
        mFragment = fragment;
        mDepositViewModel = depositViewModel;

        buttonTakePhotos = root.findViewById(R.id.buttonTakePhotos);
        uiSchema.setMaterialButtonStyle(context, buttonTakePhotos, true);
        buttonTakePhotos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotos);
                mFragment.takePhotos();
            }
        });

        buttonDeleteItem = root.findViewById(R.id.buttonDeleteItem);
        uiSchema.setMaterialButtonStyle(context, buttonDeleteItem, true);
        buttonDeleteItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.deleteItem);
                // Deletes the view model's current item, which is not necessarily the item stored
                // in depositItem.
                mDepositViewModel.deleteDepositItem(mDepositViewModel.getCurrentItem());
            }
        });

        // On API levels below 23 (M), the button drawables are tinted here with the accent colour.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            VIPViewUtils.setButtonDrawableColor(buttonTakePhotos, uiSchema.getColorAccent(context));
            VIPViewUtils.setButtonDrawableColor(buttonDeleteItem, uiSchema.getColorAccent(context));
        }

        imageFront = root.findViewById(R.id.frontImage);
        imageFront.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotosFront);
                // The first argument selects the side: true opens the camera for the front image
                // and false, in the back image listener below, for the back.
                fragment.showCamera(true, false);
            }
        });
        cameraIconFront = root.findViewById(R.id.frontImageIcon);
        imageFront.setBackgroundColor(uiSchema.getColorBackgroundSecondary(context));
        cameraIconFront.setImageDrawable(VIPViewUtils.getTintedDrawable(context, R.drawable.rdc_add_a_photo, uiSchema.getColorAccent(context)));

        imageBack = root.findViewById(R.id.backImage);
        imageBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EventManager.sendUserEventNotification(EventManager.RDCUserEvents.takePhotosBack);
                fragment.showCamera(false, false);
            }
        });
        cameraIconBack = root.findViewById(R.id.backImageIcon);
        // Disabled until a bind finds the front image present and the back image missing.
        cameraIconBack.setEnabled(false);
        imageBack.setBackgroundColor(uiSchema.getColorBackgroundSecondary(context));
        cameraIconBack.setImageDrawable(VIPViewUtils.getTintedDrawable(context, R.drawable.rdc_add_a_photo, uiSchema.getColorAccent(context)));

        //amount
        labelAmount = root.findViewById(R.id.labelAmount);
        editAmount = root.findViewById(R.id.editAmount);
        editAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true consumes the done action after committing the amount; any other
                // action returns false so the editor handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateModelFromUIAmount();
                    return true;
                }
                return false;
            }
        });
        editAmount.setKeyImeListener(new RDCEditText.KeyImeListener() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                // Commits only on ACTION_UP, so one back press commits once and not on both key
                // down and key up.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    updateModelFromUIAmount();
                }
            }
        });
        editAmount.addTextChangedListener(new TextWatcher() {
            // Set in onTextChanged and read in afterTextChanged, so the model is updated only once
            // the edit has been applied to the Editable.
            boolean bHideKeyboard = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Cleared on every change, so deleting or editing earlier digits never triggers a
                // commit left over from an earlier keystroke.
                bHideKeyboard = false;
                String sAmount = charSequence.toString();
                if (sAmount.length() == 0) {
                    return;
                }
                // Example: typing "5" at the end of "12.3" gives "12.35" with start 4; the split
                // gives "12" and "35", the second part has two digits, and 4 equals length minus
                // 1, so the amount is committed. Typing a digit in front of the point instead
                // gives a start that is not the last index, so nothing is committed.
                String[] sSplit = sAmount.split("\\.");
                if (sSplit.length >= 2) {
                    if (sSplit[1].length() == 2) {
                        if (start == sAmount.length() - 1) {
                            //user just added a second decimal place after the .
                            bHideKeyboard = true;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (bHideKeyboard == true) {
                    updateModelFromUIAmount();
                }
            }
        });
        labelAmount.setTextColor(uiSchema.getColorTextPrimary(context));
        editAmount.setTextColor(uiSchema.getColorValue(context));

        //errors
        groupErrors = root.findViewById(R.id.groupErrors);
        iconError = root.findViewById(R.id.iconError);
        iconErrorInfo = root.findViewById(R.id.iconErrorInfo);
        labelError = root.findViewById(R.id.labelError);
        labelErrorDetails = root.findViewById(R.id.textErrorDetails);
        labelMore = root.findViewById(R.id.textMore);
        spinner = root.findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE); //starting value

        errorTapListener = new View.OnClickListener() {
            public void onClick(View view) {
                Tooltip.clearTooltipPreference(mContext, "settings.deposit.showErrorDetailsTooltip");
                fragment.showErrors();
            }
        };

        labelError.setTextColor(uiSchema.getColorTextSecondary(context));
        labelErrorDetails.setTextColor(uiSchema.getColorTextSecondary(context));
        labelMore.setTextColor(uiSchema.getColorTextLink(context));

        // A non-null bitmap is shown as the front thumbnail and the camera icon is hidden; null
        // clears the image and shows the icon again.
        frontImageCallback = new DepositItem.ImageBitmapCallback() {
            @Override
            public void callback(Bitmap bitmap) {
                if (bitmap != null) {
                    imageFront.setImageBitmap(bitmap);
                    cameraIconFront.setVisibility(View.INVISIBLE);
                } else {
                    imageFront.setImageDrawable(null);
                    cameraIconFront.setVisibility(View.VISIBLE);
                }
            }
        };
        // The back bitmap itself is not displayed: when one exists, a thumbs-up drawable is shown
        // in its place and the camera icon is hidden. Null clears the image and shows the icon.
        backImageCallback = new DepositItem.ImageBitmapCallback() {
            @Override
            public void callback(Bitmap bitmap) {
                if (bitmap != null) {
                    // Use secondary text color as a tint
                    int textColor = VIPViewUtils.getColorAttribute(mContext, android.R.attr.textColorSecondary);
                    // mutate() gives this drawable its own state, so the colour filter and alpha
                    // set below do not change other drawables loaded from the same resource.
                    Drawable thumbsUp = ContextCompat.getDrawable(mContext, R.drawable.rdc_thumbs_up).mutate();
                    thumbsUp.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN));
                    thumbsUp.setAlpha(128); // 50% opacity

                    imageBack.setImageDrawable(thumbsUp);
                    cameraIconBack.setVisibility(View.INVISIBLE);
                } else {
                    imageBack.setImageDrawable(null);
                    cameraIconBack.setVisibility(View.VISIBLE);
                }
            }
        };
    }


    /**********************************************************************************************/
    // updateModelFromUIAmount
    // take what the user typed into the edittext and update the model
    /**********************************************************************************************/
    final void updateModelFromUIAmount() {
        // Any exception, such as a parse failure, is caught and printed. A failure happens before
        // the keyboard is hidden, so the model keeps its old amount and the keyboard stays open.
        try {
            // Nothing is bound yet, or the last bind was with null.
            if (depositItem == null) return;
            double dUIAmount = 0;
            DepositModel depositModel = DepositModel.sharedInstance();
            UISchema uiSchema = UISchema.sharedInstance();
            String sUIAmount = editAmount.getText().toString();
            // Text containing "$" is treated as a formatted value, such as the one
            // updateUIFromModel writes back. The formatter parses it to a number, and that
            // number's string form is then parsed as a double below.
            if (sUIAmount.contains("$")) {
                sUIAmount = uiSchema.currencyFormatter.parse(sUIAmount).toString();
            }
            // Empty text leaves the amount at 0, so clearing the field sends zero to the model.
            if (sUIAmount.length() > 0) {
                dUIAmount = Double.parseDouble(sUIAmount);
            }

            //remove keyboard
            VIPViewUtils.hideKeyboard(mContext, editAmount);
            // Focus is cleared before the model update, and only after the text has parsed as a
            // number.
            editAmount.clearFocus();

            //update model
            depositModel.updateDepositItemAmount(mDepositViewModel.getDeposit().getValue(), depositItem, dUIAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**********************************************************************************************/
    // updateSpinner
    // show the spinner if we are busy trying to upload something
    /**********************************************************************************************/
    public void updateSpinner(DepositItem item) {
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the row does not
        // shift as uploads start and stop.
        if (NetworkQueue.getInstance().isItemUpdateRunning(item)) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**********************************************************************************************/
    // updateUIFromModel
    // update the UI based on the current state of the model
    /**********************************************************************************************/
    public void updateUIFromModel(DepositItem item) {
        DepositModel depositModel = DepositModel.sharedInstance();
        UISchema uiSchema = UISchema.sharedInstance();
        // Stored before the null check, so a null bind also clears depositItem and turns later
        // amount commits into no-ops.
        depositItem = item;

        // With no item or context, the row is reset to an empty, disabled state; 0.5 alpha is used
        // as the disabled look for both buttons.
        if ((item == null) || (mContext == null)) {
            buttonTakePhotos.setEnabled(false);
            buttonDeleteItem.setEnabled(false);
            buttonTakePhotos.setAlpha(0.5f);
            buttonDeleteItem.setAlpha(0.5f);

            imageFront.setImageBitmap(null);
            // A border colour int of 0 is fully transparent, so no border shows.
            imageFront.setBorderColor(0);

            imageBack.setImageBitmap(null);
            imageBack.setBorderColor(0);

            editAmount.setText("");

            iconError.setVisibility(View.INVISIBLE);
            iconErrorInfo.setVisibility(View.INVISIBLE);
            labelError.setText("");
            labelErrorDetails.setText("");
            labelMore.setVisibility(View.INVISIBLE);
        } else {
            try {
                // Take photos is enabled only while neither image exists; after either capture,
                // each side is retaken from its own image view.
                buttonTakePhotos.setEnabled((depositItem.isFrontImagePresent() || depositItem.isBackImagePresent()) ? false : true);
                buttonTakePhotos.setAlpha(buttonTakePhotos.isEnabled() ? 1.0f : 0.5f);

                // Delete is enabled once anything has been entered (an amount above zero or either
                // image), or when the selected row index is above 0, even if that row is empty.
                buttonDeleteItem.setEnabled((depositItem.getAmount() > 0) || (depositItem.isFrontImagePresent() || depositItem.isBackImagePresent()) ||
                        (mDepositViewModel.getSelectedItemIndex().getValue() > 0));
                buttonDeleteItem.setAlpha(buttonDeleteItem.isEnabled() ? 1.0f : 0.5f);

                //use color or bw images based upon schema
                if (uiSchema.showColorThumbs) {
                    // Thumbnails are delivered through the shared callbacks; showColorThumbs picks
                    // the colour image types over the black-and-white ones for both sides.
                    depositModel.getBitmap(depositItem, DepositItem.RDCImageType.FRONTCOLOR, 0, frontImageCallback);
                    depositModel.getBitmap(depositItem, DepositItem.RDCImageType.BACKCOLOR, 0, backImageCallback);
                } else {
                    depositModel.getBitmap(depositItem, DepositItem.RDCImageType.FRONTBW, 0, frontImageCallback);
                    depositModel.getBitmap(depositItem, DepositItem.RDCImageType.BACKBW, 0, backImageCallback);
                }
                updateSpinner(item);
                // The back camera icon is active only in the step between the two captures: the
                // front is present and the back is not yet.
                cameraIconBack.setEnabled((depositItem.isFrontImagePresent()) && (!depositItem.isBackImagePresent()));
                cameraIconBack.setAlpha(cameraIconBack.isEnabled() ? 1.0f : 0.5f);

                //amount
                if (depositItem.getAmount() > 0) {
                    // An amount above zero is shown formatted; zero or a negative amount shows an
                    // empty field.
                    editAmount.setText(uiSchema.currencyFormatter.format(depositItem.getAmount()));
                } else {
                    editAmount.setText("");
                }

                // Border precedence per side: error, then warning, then success; a missing image
                // gets the secondary text colour.
                if (depositItem.isFrontImagePresent()) {
                    if (depositItem.hasFrontErrors()) {
                        imageFront.setBorderColor(uiSchema.getColorError(mContext));
                    } else if (depositItem.hasFrontWarnings()) {
                        imageFront.setBorderColor(uiSchema.getColorWarning(mContext));
                    } else {
                        imageFront.setBorderColor(uiSchema.getColorSuccess(mContext));
                    }
                } else {
                    imageFront.setBorderColor(uiSchema.getColorTextSecondary(mContext));
                }

                if (depositItem.isBackImagePresent()) {
                    if (depositItem.hasBackErrors()) {
                        imageBack.setBorderColor(uiSchema.getColorError(mContext));
                    } else if (depositItem.hasBackWarnings()) {
                        imageBack.setBorderColor(uiSchema.getColorWarning(mContext));
                    } else {
                        imageBack.setBorderColor(uiSchema.getColorSuccess(mContext));
                    }
                } else {
                    imageBack.setBorderColor(uiSchema.getColorTextSecondary(mContext));
                }

                int iErrors = depositItem.countErrors();
                int iWarnings = depositItem.countWarnings();
                // Three states follow: any errors or warnings; no issues but something missing;
                // and complete with no issues.
                if ((iErrors != 0) || (iWarnings != 0)) {
                    groupErrors.setOnClickListener(errorTapListener);
                    iconErrorInfo.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_info, uiSchema.getColorAccent(mContext)));
                    iconErrorInfo.setVisibility(View.VISIBLE);
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument. Errors take over the headline whenever any exist, even if
                    // warnings are present.
                    if (iErrors > 0) {
                        labelError.setText(mContext.getResources().getQuantityString(R.plurals.rdc_image_errors, iErrors, iErrors));
                        iconError.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_stop, uiSchema.getColorError(mContext)));
                        iconError.setContentDescription(mContext.getResources().getString(R.string.rdc_error));
                    } else {
                        labelError.setText(mContext.getResources().getQuantityString(R.plurals.rdc_image_warnings, iWarnings, iWarnings));
                        iconError.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_caution, uiSchema.getColorWarning(mContext)));
                        iconError.setContentDescription(mContext.getResources().getString(R.string.rdc_warning));
                    }
                    iconError.setAlpha(1.0f);

                    // Despite its name, sbFront collects the front results and then the back
                    // results as one HTML list, joined with <br/>. When errors exist, warning
                    // codes are skipped. Example: front [E1, W1], back [E2] and two errors gives
                    // "• E1 title<br/>• E2 title".
                    StringBuilder sbFront = new StringBuilder();
                    for (String errorCode : depositItem.getImageResultsFront()) {
                        if (iErrors > 0 && ResultsConverters.isWarning(errorCode)) {
                            continue;
                        }
                        if (sbFront.length() > 0) {
                            sbFront.append("<br/>");
                        }
                        // The boolean tells getErrorTitle which side the code came from: true here
                        // for the front and false in the back loop.
                        sbFront.append(String.format("\u2022 %s", ResultsConverters.getErrorTitle(mContext, true, errorCode)));
                    }
                    for (String errorCode : depositItem.getImageResultsBack()) {
                        if (iErrors > 0 && ResultsConverters.isWarning(errorCode)) {
                            continue;
                        }
                        if (sbFront.length() > 0) {
                            sbFront.append("<br/>");
                        }
                        sbFront.append(String.format("\u2022 %s", ResultsConverters.getErrorTitle(mContext, false, errorCode)));
                    }
                    labelErrorDetails.setText(Html.fromHtml(sbFront.toString()));
                    // Posted so that the measuring runs after the label has had a layout pass;
                    // getWidth returns 0 until the view has been laid out.
                    labelErrorDetails.post(new Runnable() {
                        @Override
                        public void run() {
                            // Lays out the whole text with the label's own paint, width and line
                            // spacing to get the full text height.
                            StaticLayout textLayout = new StaticLayout(
                                    labelErrorDetails.getText(),
                                    labelErrorDetails.getPaint(),
                                    labelErrorDetails.getWidth(),
                                    Layout.Alignment.ALIGN_NORMAL,
                                    labelErrorDetails.getLineSpacingMultiplier(),
                                    labelErrorDetails.getLineSpacingExtra(),
                                    true);
                            int height = textLayout.getHeight();
                            // 48 dp in pixels: at density 2.0 the limit is 96 px, and taller text
                            // shows the "more" link.
                            if (height > (screenDensity * 48.0f)) {
                                labelMore.setVisibility(View.VISIBLE);
                            } else {
                                labelMore.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } else if ((!depositItem.isFrontImagePresent()) || (!depositItem.isBackImagePresent()) || (depositItem.getAmount() <= 0)) {
                    groupErrors.setOnClickListener(null);
                    iconErrorInfo.setImageDrawable(null);
                    iconErrorInfo.setVisibility(View.INVISIBLE);
                    labelError.setText(mContext.getResources().getString(R.string.rdc_image_incomplete));
                    iconError.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_caution, uiSchema.getColorWarning(mContext)));
                    iconError.setAlpha(0.5f);
                    labelMore.setVisibility(View.INVISIBLE);
                    // The detail names the first missing part: front, then back. Reaching the
                    // amount checks means both images exist and the amount is at most zero, so a
                    // negative amount shows empty details and zero shows the amount-required
                    // message.
                    if (!depositItem.isFrontImagePresent()) {
                        labelErrorDetails.setText(mContext.getResources().getString(R.string.rdc_image_front_image_reqd));
                    } else if (!depositItem.isBackImagePresent()) {
                        labelErrorDetails.setText(mContext.getResources().getString(R.string.rdc_image_back_image_reqd));
                    } else if (depositItem.getAmount() != 0) {
                        labelErrorDetails.setText("");
                    } else {
                        labelErrorDetails.setText(mContext.getResources().getString(R.string.rdc_image_amount_reqd));
                    }
                } else {
                    // Both images are present, the amount is positive and there are no issues.
                    groupErrors.setOnClickListener(null);
                    iconErrorInfo.setImageDrawable(null);
                    iconErrorInfo.setVisibility(View.INVISIBLE);
                    labelError.setText(mContext.getResources().getString(R.string.rdc_image_ok));
                    iconError.setImageDrawable(VIPViewUtils.getTintedDrawable(mContext, R.drawable.rdc_accept, uiSchema.getColorSuccess(mContext)));
                    labelErrorDetails.setText("");
                    labelMore.setVisibility(View.INVISIBLE);
                    iconError.setAlpha(1.0f);
                }
            } catch (Exception e) {
                // An exception anywhere in the bind, including unboxing a null selected index, is
                // printed and ends the bind, leaving the views partly updated.
                e.printStackTrace();
            }
        }
    }


    /**
     * Set once in the constructor from the UISchema density.
     */
    float screenDensity;
    /**
     * The item from the latest updateUIFromModel call, possibly null; the amount commit writes to
     * this item.
     */
    private DepositItem depositItem;
    /**
     * Created once in the constructor and reused across binds, so they always update this holder's
     * own image views.
     */
    private final DepositItem.ImageBitmapCallback frontImageCallback;
    private final DepositItem.ImageBitmapCallback backImageCallback;
}
