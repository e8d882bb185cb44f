/*
 * Groups the RecyclerView view holders for list rows: error text rows, an error image row, plain
 * labels, section headers and a footer watermark. Each holder finds or casts its child views once
 * in its constructor and keeps them in fields for later binding. The label, header and watermark
 * holders also read colors or the logo bitmap from the shared UISchema instance at construction,
 * so later schema changes reach only newly created holders.
 */
package com.alvetec.rdcframework.views;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;

/**
 * Container for the view holders used in VIP lists.
 */
public class VIPViewHolder {

    /**
     * Callback contract that receives the tapped view and its adapter position.
     */
    public interface IViewHolderClickHandler {
        void onClick(View view, int position);
    }

    /**
     * A view holder for error messages in a list.
     */
    public static class ErrorInfoViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitle;
        public TextView mDescription;
        public ImageView mIcon;

        /**
         * findViewById returns null when the inflated layout lacks an id, so any of these fields
         * can be null if the layout is missing that view.
         */
        public ErrorInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.msg_title);
            mDescription = itemView.findViewById(R.id.msg_description);
            mIcon = itemView.findViewById(R.id.msg_icon);
        }
    }

    public static class ErrorImgViewHolder extends RecyclerView.ViewHolder {

        public ImageView myImage;

        public ErrorImgViewHolder(@NonNull View itemView) {
            super(itemView);

            myImage = itemView.findViewById(R.id.error_image);
        }
    }

    /**
     * View holder for Label cells
     */
    public static class ViewHolderLabel extends RecyclerView.ViewHolder {

        public final AppCompatTextView mTextLabel;

        public ViewHolderLabel(View itemView) {
            super(itemView);
            // The row's root view is itself the label, so its layout must have an
            // AppCompatTextView at the root, or this cast throws ClassCastException.
            mTextLabel = (AppCompatTextView) itemView;
            mTextLabel.setTextColor(UISchema.sharedInstance().getColorTextPrimary(itemView.getContext()));
        }
    }

    /**
     * View holder for Section Header cells
     */
    public static class ViewHolderSectionHeader extends RecyclerView.ViewHolder {

        public final AppCompatTextView mTextLabel;

        public ViewHolderSectionHeader(View itemView) {
            super(itemView);
            mTextLabel = itemView.findViewById(R.id.textLabel);
            final UISchema uiSchema = UISchema.sharedInstance();
            itemView.setBackgroundColor(uiSchema.getColorSectionHeaderBackground(itemView.getContext()));
            mTextLabel.setTextColor(uiSchema.getColorSectionHeaderLabel(itemView.getContext()));
        }
    }

    /**
     * View holder for Watermark cell
     */
    public static class ViewHolderFooterWatermark extends RecyclerView.ViewHolder {

        final ImageView mImageWatermark;

        public ViewHolderFooterWatermark(View view) {
            super(view);
            mImageWatermark = view.findViewById(R.id.imageFooter);
            Bitmap bitmap = UISchema.sharedInstance().bitmapLogo;
            // With no logo set, the ImageView keeps whatever image its layout declared.
            if (bitmap != null) {
                mImageWatermark.setImageBitmap(bitmap);
            }
        }
    }

}
