package com.alvetec.rdcframework.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.views.VIPViewHolder;

/**
 * Row with a progress spinner, a status icon and a label.
 */
class DepositSubmitActivity$ViewHolderSpinnerImageLabel extends RecyclerView.ViewHolder implements View.OnClickListener
{
    public final ProgressBar mSpinner;
    public final ImageView mImageIcon;
    public final TextView mTextLabel;

    final VIPViewHolder.IViewHolderClickHandler mListener;

    public DepositSubmitActivity$ViewHolderSpinnerImageLabel(final View view,
                                                             final VIPViewHolder.IViewHolderClickHandler clickHandler)
    {
        super(view);
        mSpinner = view.findViewById(R.id.progressBar);
        mImageIcon = view.findViewById(R.id.iconRow);
        mTextLabel = view.findViewById(R.id.textLabel);
        mListener = clickHandler;

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view)
    {
        // Clicks do nothing when no handler was given, as the submit adapter passes null.
        if (mListener != null)
        {
            final VIPViewHolder.IViewHolderClickHandler listener = mListener;
            listener.onClick(view, getAdapterPosition());
        }
    }
}
