/*
 * Shows a horizontal strip of front-image thumbnails, one per deposit item, marking the selected
 * one and letting a tap select another. A tap goes to the view model through
 * setSelectedItemIndexUI. Selection and list changes come back through two LiveData observers that
 * call navigateTo, which scrolls the strip and restyles the previous and new thumbnails. mSelected
 * and mDepositItems live on the outer holder and are read by the inner adapter. Each thumbnail's
 * border colour reflects the item's completeness and problems, and its alpha reflects whether it
 * is the view model's selected item.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.DepositFragmentInterface;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

import java.util.List;

public class ViewHolderImageScrubber extends RecyclerView.ViewHolder {

    final DepositViewModel mDepositViewModel;

    final RecyclerView mRecyclerView;
    final AdapterHorizontalScrubber mAdapter;

    UISchema schema;
    /**
     * Pixels per dp, used to size thumbnail bitmap requests to the display.
     */
    float screenDensity;

    /**
     * Index last styled as selected; navigateTo compares against it to find which thumbnail to
     * restyle.
     */
    int mSelected;
    List mDepositItems;

    public ViewHolderImageScrubber(Context context, DepositFragmentInterface depositFragment, DepositViewModel viewModel, View view) {
        super(view);

        // keep a reference to the view model
        mDepositViewModel = viewModel;

        // save off the screen density
        schema = UISchema.sharedInstance();
        screenDensity = schema.getScreenDensity(context);

        // set up layout manager; no visibility updating needed here
        mRecyclerView = view.findViewById(R.id.horizontalScrubber);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // create the adapter
        mAdapter = new AdapterHorizontalScrubber(context);
        // Stable ids come from the item ids, so diffs keep thumbnails matched to their items.
        mAdapter.setHasStableIds(true);

        // scrub snap helper
        final LinearSnapHelper snapHelper = new LinearSnapHelper();
        // Flings settle with a thumbnail centred. No scroll listener is attached, so scrolling the
        // strip never changes the selection; only a tap does.
        snapHelper.attachToRecyclerView(mRecyclerView);

        // finish setting up the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        // The starting selection is read without checking for a loaded deposit, and the strip
        // scrolls toward it with animation.
        mSelected = viewModel.getSelectedItemIndex().getValue();
        mRecyclerView.smoothScrollToPosition(mSelected);

        // observe the view model for any changes made from an outside action
        viewModel.getSelectedItemIndex().observe(depositFragment, selectedIndex -> {
            mAdapter.navigateTo(selectedIndex);
        });
        viewModel.getDepositItems().observe(depositFragment, depositItems -> {
            // A null list is ignored and the current thumbnails stay.
            if (depositItems == null) {
                return;
            }
            // check for first population and if not, only update changed items
            if (mDepositItems == null) {
                // On the first list there is nothing to diff, so the strip is fully rebound.
                mDepositItems = depositItems;
                mAdapter.notifyDataSetChanged();
            }
            else {
                // The diff uses the old list, which is replaced before dispatch so the adapter
                // rebinds from the new items.
                DiffUtil.DiffResult diffResult = DepositItem.calculateDiffs(mDepositItems, depositItems);
                mDepositItems = depositItems;
                diffResult.dispatchUpdatesTo(mAdapter);
            }

            // check for selection changes while we're at it
            int selectedIndex = viewModel.getSelectedItemIndex().getValue();
            // Re-applies the stored selection, because positions may have shifted and bound
            // thumbnails need their styling refreshed.
            mAdapter.navigateTo(selectedIndex);

        });
    }

    /**
     * adapter for the horizontal strip of deposit item thumbnails.
     */
    class AdapterHorizontalScrubber extends RecyclerView.Adapter {

        private final Context mContext;
        private final DepositModel mModel = DepositModel.sharedInstance();

        AdapterHorizontalScrubber(Context context) {
            mContext = context;
        }

        /**
         * On a change, the strip scrolls with animation and the previously selected thumbnail is
         * restyled if its holder is attached. Then the target is restyled. Thumbnails with no
         * attached holder get their style when bound, because updateUI calls updateUISelection.
         * Example: going from 2 to 5 with the view model index at 5 dims thumbnail 2 to 0.5 and
         * sets 5 to 1.0.
         */
        final void navigateTo(int depositIndex) {
            if (depositIndex != mSelected) {
                mRecyclerView.smoothScrollToPosition(depositIndex);
                if (mSelected >= 0) {
                    ViewHolderImageScrubberItem prevHolder = (ViewHolderImageScrubberItem) mRecyclerView.findViewHolderForAdapterPosition(mSelected);
                    if (prevHolder != null) {
                        updateUISelection(prevHolder, mSelected);
                    }
                }
            }
            else {
                mRecyclerView.scrollToPosition(depositIndex);
            }
            ViewHolderImageScrubberItem targetHolder = (ViewHolderImageScrubberItem) mRecyclerView.findViewHolderForAdapterPosition(depositIndex);
            if (targetHolder != null) {
                updateUISelection(targetHolder, depositIndex);
            }
            mSelected = depositIndex;
        }

        /**
         * Fills a thumbnail: an amount label, then a front colour bitmap requested at 108 dp
         * converted to pixels (324 px at density 3.0) and set in the callback, then the selection
         * styling.
         */
        private void updateUI(ViewHolderImageScrubberItem holder, int position) {
            DepositItem item = (DepositItem) mDepositItems.get(position);

            // amount label
            if (item.getAmount() > 0) {
                // Hidden with INVISIBLE rather than GONE, so its space stays and thumbnails with
                // and without an amount line up.
                holder.label.setText(schema.currencyFormatter.format(item.getAmount()));
                holder.label.setVisibility(View.VISIBLE);
            }
            else {
                holder.label.setVisibility(View.INVISIBLE);
            }

            // front image
            mModel.getBitmap(item, DepositItem.RDCImageType.FRONTCOLOR, (int) (108 * screenDensity), bitmap -> holder.imageFront.setImageBitmap(bitmap));

            // update visual feedback for the selected and not selected items
            updateUISelection(holder, position);
        }

        /**
         * Alpha is 1.0 for the view model's selected index, or for every thumbnail when no deposit
         * is loaded; all others are 0.5.
         */
        private void updateUISelection(ViewHolderImageScrubberItem holder, int position) {
            DepositItem item = (DepositItem) mDepositItems.get(position);

            // select a border color
            int borderColor;
            // Checks run in order. A missing back image shows the warning colour even if the item
            // has errors. Next come errors, then warnings, a non-positive amount or a missing
            // front image. Success shows only when none of these apply.
            if (!item.isBackImagePresent()) {
                borderColor = schema.getColorWarning(mContext);
            }
            else if (item.hasErrors()) {
                borderColor = schema.getColorError(mContext);
            }
            else if (item.hasWarnings() || item.getAmount() <= 0 || !item.isFrontImagePresent()) {
                borderColor = schema.getColorWarning(mContext);
            }
            else {
                borderColor = schema.getColorSuccess(mContext);
            }
            holder.imageFront.setBorderColor(borderColor);

            // adjust alpha of image
            holder.imageFront.setAlpha(
                    (mDepositViewModel.getDeposit().getValue() == null ||
                            mDepositViewModel.getSelectedItemIndex().getValue() == position) ?
                            1.0f : 0.5f);

        }

        @Override
        public int getItemCount() {
            // Zero until the first list arrives, so nothing is bound before then.
            return (mDepositItems == null) ? 0 : mDepositItems.size();
        }

        @Override
        public long getItemId(int position) {
            DepositItem item = (DepositItem) mDepositItems.get(position);
            return item.getItemId();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ViewHolderImageScrubberItem.
            updateUI((ViewHolderImageScrubberItem) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_scrubber_item, parent, false);
            // A tap only sets the view model's index; the strip restyles itself when its selection
            // observer fires.
            return new ViewHolderImageScrubberItem(view, (clickedView, position) -> {
                // set selection and notify view model
                mDepositViewModel.setSelectedItemIndexUI(position);
            });
        }

    }

    /**
     * Custom holder that adds a click handler.
     */
    static class ViewHolderImageScrubberItem extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final BorderedImageView imageFront;
        public final AppCompatTextView label;

        /**
         * Receives the tapped view and the holder's adapter position; a null listener turns taps
         * into no-ops.
         */
        private final VIPViewHolder.IViewHolderClickHandler mListener;

        public ViewHolderImageScrubberItem(View view, VIPViewHolder.IViewHolderClickHandler listener) {
            super(view);

            mListener = listener;

            imageFront = view.findViewById(R.id.frontImage);
            imageFront.setOnClickListener(this);

            label = view.findViewById(R.id.textSubtitle);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects any shifts from earlier list
            // updates.
            if (mListener != null) {
                mListener.onClick(view, getAdapterPosition());
            }
        }

    }

}
