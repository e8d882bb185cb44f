/*
 * Builds the fragment's list as a fixed set of rows, one view type per position. Registered users
 * get 8 rows: accounts header, account, item header, item pager, subtotals header, image scrubber,
 * actions, footer. Unregistered users get 3: accounts header, account, footer. The row count is
 * cached and recomputed only when notifyDataSetChanged reaches the adapter's own data observer.
 * Creating the pager and actions rows stores their holders on the fragment, which the fragment's
 * tooltips and animation timer use. The fragment's deposit observer feeds it through swapDeposit.
 */
package com.alvetec.rdcframework.activities;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.views.VIPViewHolder.ViewHolderFooterWatermark;
import com.alvetec.rdcframework.views.VIPViewHolder.ViewHolderSectionHeader;
import com.alvetec.rdcframework.views.ViewHolderDepositAccount;
import com.alvetec.rdcframework.views.ViewHolderDepositActions;
import com.alvetec.rdcframework.views.ViewHolderDepositItemPager;
import com.alvetec.rdcframework.views.ViewHolderImageScrubber;

class DepositListAdapter extends RecyclerView.Adapter {
    //row scrolled to when the deposit can be submitted
    static final int SUBTOTALS = 6;

    /**
     * Owning fragment, read for its model, view model, context, list view and as the lifecycle
     * owner for row observers.
     */
    final DepositFragment fragment;

    /**
     * Deposit last passed to swapDeposit; handed to the actions row each time it binds.
     */
    private Deposit mDeposit;

    /**
     * Row count cached so it stays fixed between notifications, even if the registration status
     * changes on another thread.
     */
    private int mRows;

    /**
     * The fragment must have assigned mModel before calling this, because settleRows reads it
     * immediately.
     */
    DepositListAdapter(DepositFragment fragment, Context context) {
        super();

        this.fragment = fragment;
        settleRows();

        // The rows follow the registration status only when the list is told of a change: a
        // network thread can change the status between two layouts.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                settleRows();
            }
        });
    }

    private void settleRows() {
        // 8 rows when REGISTERED, 3 for any other status.
        mRows = fragment.mModel.registrationStatus == DepositModel.RDCRegistrationStatus.REGISTERED ? 8
                : 3;
    }

    @Override
    public int getItemCount() {
        // Settled at the last notifyDataSetChanged, so a change in registration status takes
        // effect there.
        return mRows;
    }

    @Override
    public int getItemViewType(int position) {
        //the last row is always the footer, since an unregistered deposit only has 3 rows
        if (position == mRows - 1) return 7;

        switch (position) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return position;
        }

        // Unreachable while mRows is 3 or 8, because each position up to 6 maps to itself and the
        // last position is the footer.
        throw new IllegalArgumentException("unexpected position: " + position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int index) {
        // Only the account and actions rows rebind from here; the two section headers are
        // refreshed by the observers attached in onCreateViewHolder.
        if (viewHolder instanceof ViewHolderDepositAccount) {
            final ViewHolderDepositAccount account = (ViewHolderDepositAccount) viewHolder;
            account.updateUIFromModel();
        }

        if (viewHolder instanceof ViewHolderDepositActions) {
            final ViewHolderDepositActions actions = (ViewHolderDepositActions) viewHolder;
            actions.updateUIFromModel(mDeposit);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view;
        switch (viewType) {
            //accounts header
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_header, viewGroup, false);
                ViewHolderSectionHeader header = new ViewHolderSectionHeader(view);
                header.mTextLabel.setText(fragment.getResources().getString(R.string.rdc_accounts_section));
                return header;

            //account
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_deposit_account, viewGroup, false);
                return new ViewHolderDepositAccount(fragment.mContext, fragment, fragment.mViewModel, view);

            //item header
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_header, viewGroup, false);
                final ViewHolderSectionHeader item_header = new ViewHolderSectionHeader(view);
                // Tied to the fragment's lifecycle, not the holder's, so each new holder of this
                // type adds another observer.
                fragment.mViewModel.getSelectedItemHeader().observe(fragment, new Observer<String>() {
                    @Override
                    public void onChanged(String newValue) {
                        item_header.mTextLabel.setText(newValue);
                    }
                });

                return item_header;

            //item pager
            case 3:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_deposit_item_pager, viewGroup, false);
                // Stored on the fragment so its error tooltip and animation timer can reach the
                // current page; a newly created pager replaces the stored one.
                fragment.mDepositItemPager = new ViewHolderDepositItemPager(fragment.mContext, fragment, fragment.mViewModel, view);
                return fragment.mDepositItemPager;

            //subtotals header
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_header, viewGroup, false);
                final ViewHolderSectionHeader subtotals_header = new ViewHolderSectionHeader(view);
                fragment.mViewModel.getDepositTotals().observe(fragment, new Observer<String>() {
                    @Override
                    public void onChanged(String newValue) {
                        subtotals_header.mTextLabel.setText(newValue);
                    }
                });

                return subtotals_header;

            //image scrubber
            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_horizontal_scrubber, viewGroup, false);
                return new ViewHolderImageScrubber(fragment.mContext, fragment, fragment.mViewModel, view);

            //actions
            case 6:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_deposit_actions, viewGroup, false);
                // Stored on the fragment for the add-item tooltip anchor and the submit-button
                // animation.
                fragment.mDepositActions = new ViewHolderDepositActions(fragment, fragment.mViewModel, view);
                return fragment.mDepositActions;

            //footer
            case 7:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rdc_list_footer, viewGroup, false);
                return new ViewHolderFooterWatermark(view);
        }

        throw new IllegalArgumentException("unexpected viewType: " + viewType);
    }

    //swaps in the given deposit, refreshing the list and scrolling to the actions when it can be submitted
    protected void  swapDeposit(Deposit deposit) {
        if (fragment.mModel.debugMode) {
            Log.d("RDCFramework", String.format("DepositFragment: adapter.swapDeposit %s, deposit.member %s", deposit==null ? "null":"not null", deposit==null ? "null" : (deposit.deposit == null ? "deposit null" : deposit.deposit.member)));
        }

        // A null deposit, or one without its base row, counts as id 0, so going from null to an
        // id 0 deposit alone causes no change; the uninitialized check then triggers the refresh.
        long oldDepositId = (mDeposit == null) ? 0 : mDeposit.getDepositId();
        long newDepositId = (deposit == null) ? 0 : deposit.getDepositId();

        mDeposit = deposit;

        //notify that the entire list has changed only if the IDs are different or the new deposit is not initialized
        if (deposit == null || !deposit.isInitialized() || (oldDepositId != newDepositId))  notifyDataSetChanged();

        // Once the deposit can be submitted, the list scrolls to row 6 (actions) unless a row past
        // it is already fully visible. Example: last fully visible row 4 → scroll; 7 → no scroll.
        if (mDeposit != null && mDeposit.canSubmit()) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) fragment.mListDeposit.getLayoutManager();
            if (layoutManager != null) {
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastCompletelyVisibleItemPosition <= fragment.mAdapter.SUBTOTALS) {
                    fragment.mListDeposit.smoothScrollToPosition(fragment.mAdapter.SUBTOTALS);
                }
            }
        }
    }

}
