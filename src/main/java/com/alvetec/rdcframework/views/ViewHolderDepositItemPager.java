/*
 * Shows deposit items as a horizontal pager, one item per page, and keeps the visible page in step
 * with the view model's selected item index. A swipe that settles on a new page is reported to the
 * view model through setSelectedItemIndexUI. Outside changes to the selected index or to the item
 * list arrive through two LiveData observers, which scroll the pager with navigateTo.
 * mSnapPosition records the last page both sides agree on, so the scroll listener and navigateTo
 * compare against it instead of echoing each other. The inner adapter binds from the holder's
 * mDepositItems, which the list observer replaces, first wholesale and then by diffs from
 * DepositItem.calculateDiffs.
 */
package com.alvetec.rdcframework.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.activities.DepositFragmentInterface;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

import java.util.List;

public class ViewHolderDepositItemPager extends RecyclerView.ViewHolder {

    /**
     * Shared with the inner adapter, which hands it to every page holder, and read by
     * getViewHolderCurrentItem.
     */
    final DepositViewModel mDepositViewModel;

    // UI elements
    protected final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;
    final DepositItemPagerAdapter mAdapter;
    private final PagerSnapHelper mSnapHelper;

    // internal state
    List mDepositItems;
    /**
     * Stays NO_POSITION until a deposit is loaded, so the first settled page is then reported as a
     * change.
     */
    int mSnapPosition = RecyclerView.NO_POSITION;    //  keeps track of page changes

    public ViewHolderDepositItemPager(final Context context, final DepositFragmentInterface depositFragment, final DepositViewModel viewModel, View inflatedView) {
        super(inflatedView);

        // keep a reference to the view model
        mDepositViewModel = viewModel;

        // pager layout manager; disable updating visibility for focused EditText
        mRecyclerView = inflatedView.findViewById(R.id.pager);
        // Both overloads refuse to bring a page on screen when the page's focused child is an
        // EditText, so focusing a text field never drags the pager to a neighbouring page;
        // otherwise the default behaviour applies.
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate) {
                // The cast relies on every page root being a ViewGroup, which holds for the item
                // layout inflated in onCreateViewHolder.
                View focusedChild = ((ViewGroup) child).getFocusedChild();
                return !(focusedChild instanceof EditText) && super.requestChildRectangleOnScreen(parent, child, rect, immediate);
            }
            @Override
            public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
                View focusedChild = ((ViewGroup) child).getFocusedChild();
                return !(focusedChild instanceof EditText) && super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);

        // create the adapter
        mAdapter = new DepositItemPagerAdapter(context, depositFragment);
        // Ids come from DepositItem.getItemId, so diff updates keep each page holder tied to the
        // same item while positions shift.
        mAdapter.setHasStableIds(true);

        // pager snap helper
        mSnapHelper = new PagerSnapHelper();
        // The snap helper settles every fling on exactly one page, which getSnapPosition then
        // reads back as the current page.
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        // finish setting up the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        // With a deposit loaded, the pager jumps without animation to the stored selection, and
        // mSnapPosition records it so the first idle state is not reported back as a change.
        if (viewModel.getDeposit().getValue() != null) {
            mSnapPosition = viewModel.getSelectedItemIndex().getValue();
            mRecyclerView.scrollToPosition(mSnapPosition);
        }

        // set up to work with the snapper and notify view model when it changes
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a settled scroll counts as a page change; comparing with mSnapPosition
                // keeps programmatic scrolls already recorded by navigateTo from echoing back into
                // the view model. A scroll stopped while a list change is still pending would
                // snap to a page of the old list, so it is not a page change either.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = getSnapPosition();
                    if (mSnapPosition != position && !recyclerView.hasPendingAdapterUpdates()) {
                        mSnapPosition = position;
                        viewModel.setSelectedItemIndexUI(mSnapPosition);
                    }
                }
            }
        });

        // observe the view model for any changes made from an outside action
        viewModel.getSelectedItemIndex().observe(depositFragment, selectedIndex -> {
            // navigateTo sets mSnapPosition as soon as the scroll starts, so when that scroll goes
            // idle the listener finds no difference and does not report it again.
            mAdapter.navigateTo(selectedIndex);
        });
        viewModel.getDepositItems().observe(depositFragment, depositItems -> {
            // A null list is ignored and the pager keeps showing its current items.
            if (depositItems == null) {
                return;
            }
            // check for first population and if not, only update changed items
            if (mDepositItems == null) {
                // On the first list there is nothing to diff against, so every page is rebound.
                mDepositItems = depositItems;
                mAdapter.notifyDataSetChanged();
            }
            else {
                // The diff must be taken against the old list before mDepositItems is replaced,
                // because the adapter reads the new list as soon as the updates are dispatched.
                DiffUtil.DiffResult diffResult = DepositItem.calculateDiffs(mDepositItems, depositItems);
                mDepositItems = depositItems;
                diffResult.dispatchUpdatesTo(mAdapter);
            }

            // check for selection changes while we're at it
            int selectedIndex = viewModel.getSelectedItemIndex().getValue();
            // Insertions or removals can move the selected item to another position, so the pager
            // is re-aligned with the stored index after each list change.
            mAdapter.navigateTo(selectedIndex);

            // The holder is null when the selected page is not laid out yet, for example while a
            // smooth scroll toward it is still running; in that case the spinner is left alone.
            ViewHolderDepositItem pagerHolder = getViewHolderCurrentItem();
            if (pagerHolder != null) {
                pagerHolder.updateSpinner((DepositItem) mDepositItems.get(selectedIndex));
            }
        });
    }

    /**
     * Returns the adapter position of the child nearest the snap point, or NO_POSITION when the
     * pager has no children.
     */
    final int getSnapPosition() {
        final View snapView = mSnapHelper.findSnapView(mLayoutManager);
        return (snapView == null) ? RecyclerView.NO_POSITION : mLayoutManager.getPosition(snapView);
    }

    /**
     * Returns null when no deposit is loaded, when the selected index is negative, or when that
     * page has no attached holder.
     */
    @Nullable
    public ViewHolderDepositItem getViewHolderCurrentItem() {
        if (mDepositViewModel.getDeposit().getValue() == null) {
            return null;
        }
        int index = mDepositViewModel.getSelectedItemIndex().getValue();
        return (index >= 0) ? (ViewHolderDepositItem) mRecyclerView.findViewHolderForAdapterPosition(index) : null;
    }

    /** for dependent inflation of secondary viewholder */
    class DepositItemPagerAdapter extends RecyclerView.Adapter {

        private final Context mContext;
        private final DepositFragmentInterface mDepositFragment;

        DepositItemPagerAdapter(Context context, DepositFragmentInterface depositFragment) {
            mContext = context;
            mDepositFragment = depositFragment;
        }

        /**
         * A different page is reached by an animated scroll. The same page gets an instant scroll,
         * which re-aligns a pager that was left between pages. Either way the index becomes the
         * new mSnapPosition.
         */
        final void navigateTo(int depositIndex) {
            if (depositIndex != mSnapPosition) {
                mRecyclerView.smoothScrollToPosition(depositIndex);
            }
            else {
                mRecyclerView.scrollToPosition(depositIndex);
            }
            mSnapPosition = depositIndex;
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

        /**
         * The cast holds because onCreateViewHolder only ever creates ViewHolderDepositItem.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ViewHolderDepositItem)holder).updateUIFromModel((DepositItem) mDepositItems.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_deposit_item, parent, false);
            // Each page gets the same fragment and view model as the pager, so it can observe and
            // update the shared selection.
            return new ViewHolderDepositItem(mContext, mDepositFragment, mDepositViewModel, inflatedView);
        }

    }

}
