/*
 * Adapts a list of DepositHistory entries to the RecyclerView and adds one watermark footer row
 * after the entries whenever there is at least one. Each row's view type depends on the deposit
 * status. Tapping a row fetches that deposit's report URL, then downloads its PDF and opens it in
 * a viewer. Swiped rows are removed here, and reinserted on undo, on behalf of
 * SwipeToDeleteCallback. Every change to the list goes through setRowCount, which keeps mRows and
 * the empty or loading label in step before the RecyclerView is notified. Removing or restoring an
 * entry lowers or raises DepositModel's shared held-for-review counter by one.
 */
package com.alvetec.rdcframework.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.R;
import com.alvetec.rdcframework.dialogs.WorkingDialog;
import com.alvetec.rdcframework.model.DepositHistory;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.VIPViewHolder;
import com.alvetec.rdcframework.views.VIPViewUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

class DepositHistoryListAdapter extends RecyclerView.Adapter {
    /**
     * The row count reported to the RecyclerView: 0 while loading or empty, otherwise the number
     * of entries plus one footer.
     */
    private int mRows;
    final DepositHistoryActivity activity;
    /**
     * Null until the first list arrives from the view model; null means the list is still loading.
     */
    List mDepositHistory;
    /**
     * True while the undo snackbar is on screen. The swipe callback reads it to block further
     * swipes.
     */
    public boolean isDeleting;

    DepositHistoryListAdapter(DepositHistoryActivity activity, Context context) {
        this.activity = activity;
        mRows = 0;
        isDeleting = false;
        setRowCount();
    }

    /**
     * Recomputes mRows from the list and updates the label. Example: 3 entries give mRows 4, with
     * positions 0 to 2 bound to deposits and position 3 used for the footer. An empty list gives 0
     * rows and shows the empty text.
     */
    private void setRowCount() {
        if (mDepositHistory == null) {
            // Display loading
            activity.mListEmptyView.setText(activity.mContext.getResources().getString(R.string.rdc_loading));
            activity.mListEmptyView.setVisibility(View.VISIBLE);
            mRows = 0;
            return;
        }

        mRows = mDepositHistory.size();
        if (activity.mListEmptyView != null) {
            if (mRows == 0) {
                activity.mListEmptyView.setText(activity.mContext.getResources().getString(R.string.rdc_list_empty_deposit_history));
                activity.mListEmptyView.setVisibility(View.VISIBLE);
            } else {
                activity.mListEmptyView.setVisibility(View.GONE);
            }
        }

        if (mRows > 0) {
            mRows += 1; // add watermark
        }
    }

    void deleteHistoryRecord(int position) {
        EventManager.sendUserEventNotification(EventManager.RDCUserEvents.deleteHistoryItem);
        // A position at or past the entry count, such as the footer, changes nothing, although the
        // event above has already been sent.
        if (position >= mDepositHistory.size()) {
            return;
        }
        mDepositHistory.remove(position);
        DepositModel model = DepositModel.sharedInstance();
        // Only held-for-review rows can be swiped, so each removal lowers the held count by one.
        // Undo raises it again in insertHistoryRecord.
        int count = model.heldForReviewDepositCount.getValue();
        model.heldForReviewDepositCount.postValue(count - 1);

        // The row count is updated before notifying, so the adapter's count already matches the
        // removal it reports.
        setRowCount();
        if (mDepositHistory.size() > 0) {
            notifyItemRemoved(position);
        } else {
            // When the last entry goes, the footer goes with it. One item-removed notice can't
            // describe both rows leaving, so the whole list is refreshed.
            notifyDataSetChanged();
        }
    }

    void getDepositReport(DepositHistory deposit) {
        // Deleted deposits have no report to fetch, so the error dialog shows the deposit's notes
        // instead.
        if (deposit.depositStatus.equals("Deleted")) {
            VIPViewUtils.showError(activity.mContext, activity.mContext.getResources().getString(R.string.rdc_deposit_deleted), deposit.notes);
            return;
        }

        WorkingDialog dlg = new WorkingDialog(activity.mContext, null, activity.getResources().getString(R.string.rdc_loading), ProgressDialog.STYLE_SPINNER);
        dlg.show();

        // The spinner is dismissed through the main-thread executor, whichever network outcome
        // arrives.
        final Runnable fetchCompletion = () -> dlg.dismiss();

        NetworkQueue.getInstance().sendDepositReport(deposit.depositId, deposit.depositStatus, new NetworkQueue.NetworkQueueCallbackWithResults() {
            public void onError(Exception error) {
                AppExecutors.getInstance().mainThread().execute(fetchCompletion);

                Log.w("RDCFramework", error.toString());
                VIPViewUtils.showError(activity, "", error.getMessage());
            }

            public void onSuccess(JSONObject jsonObject) {
                AppExecutors.getInstance().mainThread().execute(fetchCompletion);

                try {
                    // The report response must hold the PDF location under the "URL" key. If the
                    // key is missing, getString throws and the catch below shows the error.
                    String url = jsonObject.getString("URL");

                    // Get the PDF file.
                    NetworkQueue.getInstance().getPDF(url, new NetworkQueue.NetworkQueueCallbackWithFile() {
                        @Override
                        public void onError(Exception error) {
                            VIPViewUtils.showError(activity, "", error.getMessage());
                        }

                        @Override
                        public void onSuccess(File pdfFile) {
                            try {
                                // The authority is the host package name plus ".RDCFileProvider",
                                // so a provider with exactly that authority must be declared for
                                // this package.
                                Uri fileUri = FileProvider.getUriForFile(activity, String.format("%s.RDCFileProvider", activity.getPackageName()), pdfFile);
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setDataAndType(fileUri, "application/pdf");
                                // Read permission is granted so the external viewer can open the
                                // content URI.
                                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(viewIntent);
                            } catch (ActivityNotFoundException anfE) {
                                // If no installed app can show a PDF, a toast is posted to the
                                // main thread instead.
                                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, activity.getResources().getString(R.string.rdc_no_pdf_viewer), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                    VIPViewUtils.showError(activity, "", exception.getMessage());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRows;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is always the footer, type 3. For an empty list mRows is 0, so no position
        // reaches this method.
        if (position == mRows - 1)
            return 3;

        DepositHistory deposit = (DepositHistory) mDepositHistory.get(position);

        // Entry types are 0 for accepted, 1 for held for review and 2 for deleted. Only type 1 may
        // be swiped.
        switch (deposit.depositStatus) {
            case "Accepted":
                return 0;
            case "Held for Review":
                return 1;
            case "Deleted":
                return 2;
            default:
                // Any other status gets a history row too, with no status icon.
                return -1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders are skipped because they have no deposit to bind.
        if (holder instanceof ViewHolderDepositHistory) {
            ViewHolderDepositHistory vh = (ViewHolderDepositHistory) holder;
            try {
                vh.updateUIFromModel((DepositHistory) mDepositHistory.get(position));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case -1:
            case 0:
            case 1:
            case 2:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_deposit_history_item, parent, false);
                // The handler receives the tapped row's adapter position and opens that deposit's
                // report.
                return new ViewHolderDepositHistory(activity, itemView, (view, position) -> {
                    // Ignores a tap on the first position once the list has become empty.
                    if (position == 0 && mDepositHistory.size() == 0)
                        return;

                    DepositHistory deposit = (DepositHistory) mDepositHistory.get(position);
                    getDepositReport(deposit);
                });
            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rdc_list_footer, parent, false);
                return new VIPViewHolder.ViewHolderFooterWatermark(itemView);
        }

        // Any view type that getItemViewType does not produce is rejected.
        throw new IllegalArgumentException("unexpected viewType: " + viewType);
    }

    /**
     * Restores an entry at its old position during undo and raises the held-for-review count.
     */
    void insertHistoryRecord(int position, DepositHistory deposit) {
        mDepositHistory.add(position, deposit);
        DepositModel model = DepositModel.sharedInstance();
        int count = model.heldForReviewDepositCount.getValue();
        model.heldForReviewDepositCount.postValue(count + 1);

        setRowCount();
        // A size of 1 means the list was empty before this insert, so both the entry and the
        // footer appear. A full refresh covers both rows.
        if (mDepositHistory.size() == 1) {
            notifyDataSetChanged();
            return;
        }

        notifyItemInserted(position);
    }

    void swapHistory(final List depositHistory) {
        // The first list is installed whole with a full refresh, since there is nothing to compare
        // it against.
        if (mDepositHistory == null) {
            mDepositHistory = depositHistory;
            setRowCount();
            notifyDataSetChanged();
            return;
        }

        // The comparison covers only the entries; the footer is not part of either list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return mDepositHistory.size();
            }

            @Override
            public int getNewListSize() {
                return depositHistory.size();
            }

            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                long oldDepositId = ((DepositHistory) mDepositHistory.get(oldItemPosition)).depositId;
                long newDepositId = ((DepositHistory) depositHistory.get(newItemPosition)).depositId;
                return oldDepositId == newDepositId;
            }

            // Contents are compared by id alone, so any entry whose id matches is treated as
            // unchanged and is not rebound.
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                DepositHistory newDeposit = (DepositHistory) depositHistory.get(newItemPosition);
                DepositHistory oldDeposit = (DepositHistory) mDepositHistory.get(oldItemPosition);
                return newDeposit.depositId == oldDeposit.depositId;
            }
        });
        // The new list and row count are set before dispatching, so the RecyclerView sees the
        // final sizes when it applies the updates.
        mDepositHistory = depositHistory;
        setRowCount();
        result.dispatchUpdatesTo(this);
    }
}
