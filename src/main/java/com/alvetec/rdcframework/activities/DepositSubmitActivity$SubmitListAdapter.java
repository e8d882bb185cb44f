package com.alvetec.rdcframework.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewHolder;
import com.alvetec.rdcframework.views.VIPViewUtils;

import java.util.Locale;

/**
 * Rows: 0 is the status row, 1 the message row, and the last row is the footer. While processing
 * there are 2 rows, so row 1 is the footer and no message shows.
 */
class DepositSubmitActivity$SubmitListAdapter extends RecyclerView.Adapter 
{
    final DepositSubmitActivity activity;
    private int		mRows = 0;
    
    DepositSubmitActivity$SubmitListAdapter(DepositSubmitActivity items, Context context)
    {
        super();
        
        this.activity = items;

        setRowCount();
    }

    @Override
    public int getItemCount()
    {
        return mRows;
    }

    @Override
    public int getItemViewType(final int position)
    {
        int row = -1;

        // The footer check comes first so that with 2 rows position 1 maps to the footer, not the
        // message.
        if (position == mRows - 1)
        {
            row = 2;
        }
        else if (position == 0)
        {
            row = 0;
        }
        else if (position == 1)
        {
            row = 1;
        }

        return row;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position)
    {
        Spanned sb = null;
        TextView viewLabel = null;

        switch (viewHolder.getItemViewType())
        {
            case 0:
            {
                final DepositSubmitActivity$ViewHolderSpinnerImageLabel vh = (DepositSubmitActivity$ViewHolderSpinnerImageLabel) viewHolder;

                if (activity.mDepositIsProcessing)
                {
                    vh.mSpinner.setVisibility(View.VISIBLE);
                    vh.mImageIcon.setVisibility(View.INVISIBLE);
                    final SpannableString bold = new SpannableString(activity.mContext.getResources().getString(R.string.rdc_processing));
                    bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
                    sb = bold;
                    viewLabel = vh.mTextLabel;
                }
                else
                {
                    vh.mSpinner.setVisibility(View.INVISIBLE);
                    vh.mImageIcon.setVisibility(View.VISIBLE);

                    if (activity.mDepositSuccessful)
                    {
                        // mDepositDisposition is read here only when the deposit was marked
                        // successful, which is when it was copied from the model; a disposition
                        // other than the two named ones keeps whatever icon the row already had.
                        if (activity.mDepositDisposition.equalsIgnoreCase("Accepted"))
                        {
                            vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
                                    R.drawable.rdc_check_circle,
                                    UISchema.sharedInstance().getColorSuccess(activity.mContext)));
                            VIPViewUtils.scaleAndRotateAnimation(vh.mImageIcon, 0, 1);
                        }
                        else if (activity.mDepositDisposition.equalsIgnoreCase("Held for Review"))
                        {
                            vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
                                    R.drawable.rdc_check_circle,
                                    UISchema.sharedInstance().getColorWarning(activity.mContext)));
                            VIPViewUtils.scaleAndRotateAnimation(vh.mImageIcon, 0, 1);
                        }

                        final SpannableString bold = new SpannableString(activity.mDepositDisposition);
                        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
                        sb = bold;
                        viewLabel = vh.mTextLabel;
                    }
                    else
                    {
                        vh.mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext,
                                R.drawable.rdc_stop,
                                UISchema.sharedInstance().getColorError(activity.mContext)));
                        final SpannableString bold = new SpannableString(activity.mContext.getResources().getString(R.string.rdc_error));
                        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), 0);
                        sb = bold;
                        viewLabel = vh.mTextLabel;
                    }
                }
            }
            break;

            case 1:
            {
                final VIPViewHolder.ViewHolderLabel vh = (VIPViewHolder.ViewHolderLabel) viewHolder;

                if (activity.mDepositSuccessful)
                {
                    final StringBuilder errors = new StringBuilder();
                    // The reference line is formatted with Locale.US so the number uses plain
                    // digits in every locale.
                    errors.append(String.format(Locale.US, "Deposit reference #%d", activity.mDepositId));
                    errors.append("<p>");
                    errors.append(activity.mDepositDispositionMessage);
                    errors.append("</p>");
                    sb = Html.fromHtml(errors.toString());
                }
                else
                {
                    final StringBuilder errors = new StringBuilder();
                    // With no error message, the message row is left empty.
                    if (activity.mSubmitError != null)
                    {
                        final String bullet = "&#8226; %s<br/>";

                        errors.append(String.format(bullet, activity.mSubmitError));
                    }
                    sb = Html.fromHtml(errors.toString());
                }
                viewLabel = vh.mTextLabel;
            }
            break;
        }

        if (viewLabel != null)
        {
            viewLabel.setText(sb);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent,
                                                      final int viewType)
    {
        RecyclerView.ViewHolder vh = null;

        switch (viewType)
        {
            case 0:
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_row_spinner_icon_label, parent, false);
                vh = new DepositSubmitActivity$ViewHolderSpinnerImageLabel(view, null);
            }
            break;

            case 1:
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_row_text, parent, false);
                vh = new VIPViewHolder.ViewHolderLabel(view);
            }
            break;

            case 2:
            {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_footer, parent, false);
                vh = new VIPViewHolder.ViewHolderFooterWatermark(view);
            }
            break;

            default:
            {
                // Only types 0, 1 and 2 come from getItemViewType once mRows is 2 or 3.
                throw new IllegalArgumentException("unexpected viewType: " + viewType);
            }
        }

        return vh;
    }

    /**
     * Call this before notifyDataSetChanged whenever mDepositIsProcessing changes.
     */
    void setRowCount()
    {
        mRows = activity.mDepositIsProcessing ? 2 : 3;
    }
}
