/*
 * Supplies the deposit history list to a screen and refreshes it from the network.
 * getDepositHistory lazily takes the LiveData for the current account from the DepositModel
 * singleton and starts one background fetch. fetchHistory can also be driven by a
 * SwipeRefreshLayout, which shows progress and is locked against repeat pulls until the audit
 * query finishes. deleteDeposit forwards a held-for-review deletion to the same network queue.
 */
package com.alvetec.rdcframework.viewmodel;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;

import java.util.List;

public class DepositHistoryViewModel extends ViewModel
{
    private LiveData<List<DepositHistory>> listHistory;

    public void deleteDeposit(DepositAccount depositAccount,
                              DepositHistory depositHistory,
                              NetworkQueue.NetworkQueueCallback networkCallback)
    {
        // Only the deposit id of the history entry is sent, together with its account.
        NetworkQueue.getInstance().sendHeldForReviewDelete(depositAccount, depositHistory.depositId, networkCallback);
    }

    public void fetchHistory(@Nullable final SwipeRefreshLayout layout)
    {
        if (layout != null)
        {
            layout.setRefreshing(true);
            // Disabling the layout prevents a second pull-to-refresh from starting another query
            // while this one is running.
            layout.setEnabled(false);
        }

        final Runnable fetchCallback = new Runnable()
        {
            @Override
            public void run()
            {
                if (layout != null)
                {
                    layout.setRefreshing(false);
                    layout.setEnabled(true);
                }
            }
        };

        NetworkQueue.getInstance().sendAuditQuery(new NetworkQueue.NetworkQueueCallback()
        {
            @Override
            public void onError(Exception e)
            {
                // Success and error both restore the layout, posted to the main thread because
                // view methods must not be called from the callback thread.
                AppExecutors.getInstance().mainThread().execute(fetchCallback);
            }

            @Override
            public void onSuccess()
            {
                AppExecutors.getInstance().mainThread().execute(fetchCallback);
            }
        });
    }

    public LiveData<List<DepositHistory>> getDepositHistory()
    {
        // Created on the first call only, so later calls return the same LiveData and do not
        // refetch.
        if (listHistory == null)
        {
            DepositModel model = DepositModel.sharedInstance();
            // The account is read once at creation, so the list stays bound to the account that
            // was current at that moment.
            listHistory = model.getDepositHistory(model.getCurrentAccount().getValue());
            fetchHistory(null);
        }

        return listHistory;
    }
}
