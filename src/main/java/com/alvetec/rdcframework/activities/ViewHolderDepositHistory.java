/*
 * Holds and fills the views of one deposit history row: a status icon, a title, an amount, a
 * submitted-time subtitle and an item count. Text colors are taken from the shared UISchema once,
 * when the holder is created. Each bind in updateUIFromModel rewrites the texts and picks a tinted
 * icon by status. A tap is logged as a user event, then passed with the row's adapter position to
 * the click handler the adapter supplied.
 */
package com.alvetec.rdcframework.activities;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.UISchema;
import com.alvetec.rdcframework.views.VIPViewHolder.IViewHolderClickHandler;
import com.alvetec.rdcframework.views.VIPViewUtils;

class ViewHolderDepositHistory extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ImageView mImageIcon;
    public final AppCompatTextView mTextLabel;
    public final AppCompatTextView mTextValue;
    public final AppCompatTextView mTextSubtitle;
    public final AppCompatTextView mTextValueSubtitle;
    /**
     * Supplied by the adapter. With a null handler, taps do nothing and are not logged either.
     */
    final IViewHolderClickHandler mListener;
    final DepositHistoryActivity activity;

    public ViewHolderDepositHistory(DepositHistoryActivity activity, View itemView, IViewHolderClickHandler listener) {
        super(itemView);
        this.activity = activity;

        mImageIcon = itemView.findViewById(R.id.iconRow);
        mTextLabel = itemView.findViewById(R.id.textLabel);
        mTextValue = itemView.findViewById(R.id.valueLabel);
        mTextSubtitle = itemView.findViewById(R.id.textSubtitle);
        mTextValueSubtitle = itemView.findViewById(R.id.valueSubtitle);
        mListener = listener;

        // The whole row is the click target, not any single child view.
        itemView.setOnClickListener(this);
        UISchema schema = UISchema.sharedInstance();

        mTextLabel.setTextColor(schema.getColorTextPrimary(itemView.getContext()));
        mTextValue.setTextColor(schema.getColorTextPrimary(itemView.getContext()));
        mTextSubtitle.setTextColor(schema.getColorTextSecondary(itemView.getContext()));
        mTextValueSubtitle.setTextColor(schema.getColorTextSecondary(itemView.getContext()));
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            EventManager.sendUserEventNotification(EventManager.RDCUserEvents.viewHistoryItem);
            // The adapter position is read at tap time, so it reflects any inserts or removals
            // made since the row was bound.
            mListener.onClick(v, getAdapterPosition());
        }
    }

    protected void updateUIFromModel(DepositHistory deposit) {
        // The title is the status followed by the number, e.g. "Accepted #1234" for id 1234.
        mTextLabel.setText(String.format("%s #%s", deposit.depositStatus, deposit.depositId));
        // The localized template decides where the release timestamp appears.
        mTextSubtitle.setText(String.format(activity.mContext.getResources().getString(R.string.rdc_submitted), deposit.releaseTimestamp));
        mTextValue.setText(activity.mSchema.currencyFormatter.format(deposit.amount));
        // The item count chooses the plural form and is also the value formatted into it.
        mTextValueSubtitle.setText(activity.getResources().getQuantityString(R.plurals.rdc_items, deposit.items, deposit.items));

        // Statuses other than these three set no drawable here.
        switch (deposit.depositStatus) {
            case "Accepted":
                mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext, R.drawable.rdc_accept, activity.mSchema.getColorSuccess(activity.mContext)));
                break;
            case "Held for Review":
                mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext, R.drawable.rdc_review, activity.mSchema.getColorWarning(activity.mContext)));
                break;
            case "Deleted":
                mImageIcon.setImageDrawable(VIPViewUtils.getTintedDrawable(activity.mContext, R.drawable.rdc_delete, activity.mSchema.getColorError(activity.mContext)));
                // Deleted deposits show no item count.
                mTextValueSubtitle.setText("");
                break;
        }
    }
}
