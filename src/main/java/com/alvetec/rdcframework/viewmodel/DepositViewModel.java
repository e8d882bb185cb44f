/*
 * Exposes the deposit and item list for the account currently selected in the shared DepositModel,
 * along with a selected item index and two display strings derived from them, and routes add and
 * delete actions to the model or the network queue. getDeposit and getDepositItems lazily build
 * switchMap streams that re-query the model each time selectedAccount changes.
 * getSelectedItemHeader, getDepositTotals, addItem and the delete methods read the deposit and
 * selectedItemIndex fields directly, so getDeposit and getSelectedItemIndex must run before them.
 * For a valid account, deletes go through NetworkQueue and change the local model only in the
 * success callback.
 */
package com.alvetec.rdcframework.viewmodel;

import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.alvetec.rdcframework.dialogs.Tooltip;
import com.alvetec.rdcframework.model.Deposit;
import com.alvetec.rdcframework.model.DepositAccount;
import com.alvetec.rdcframework.model.DepositItem;
import com.alvetec.rdcframework.model.DepositModel;
import com.alvetec.rdcframework.network.NetworkQueue;
import com.alvetec.rdcframework.utility.EventManager;
import com.alvetec.rdcframework.views.UISchema;

import java.util.List;
import java.util.Locale;

public class DepositViewModel extends ViewModel {

    private static final String LOG_TAG = "RDCFramework";

    /**
     * Built once by getDeposit; the other members read this field directly instead of calling the
     * getter.
     */
    LiveData<Deposit> deposit;
    public LiveData<Deposit> getDeposit() {
        if (deposit == null) {
            final DepositModel model = DepositModel.sharedInstance();

            // Each emission of selectedAccount, including null, swaps in the LiveData returned by
            // getDepositByMember for that account, so observers always follow the selected
            // account's deposit.
            deposit = Transformations.switchMap(model.selectedAccount, new Function<DepositAccount, LiveData<Deposit>>() {
                @Override
                public LiveData<Deposit> apply(DepositAccount depositAccount) {
                    if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deposit switchMap apply depositAccount.member=%s", depositAccount == null ? "null" : depositAccount.member));
                    return model.getDepositByMember(depositAccount);
                }
            });
        }
        return deposit;
    }

    private LiveData<List<DepositItem>> depositItems;
    public LiveData<List<DepositItem>> getDepositItems() {
        if (depositItems == null) {
            final DepositModel model = DepositModel.sharedInstance();
            // Mirrors getDeposit: the item list is re-queried from the model whenever the selected
            // account changes.
            depositItems = Transformations.switchMap(model.selectedAccount, new Function<DepositAccount, LiveData<List<DepositItem>>>() {
                @Override
                public LiveData<List<DepositItem>> apply(DepositAccount depositAccount) {
                    if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: depositIItems switchMap apply depositAccount.member=%s", depositAccount == null ? "null" : depositAccount.member));
                    return model.getItemsForDeposit(depositAccount);
                }
            });
        }
        return depositItems;
    }

    private MutableLiveData<Integer> selectedItemIndex;
    @NonNull
    public LiveData<Integer> getSelectedItemIndex() {
        if (selectedItemIndex == null) {
            // Starts at 0, and only int values are written afterwards, so the unboxing casts
            // elsewhere in this class see a non-null value.
            selectedItemIndex = new MutableLiveData<>(0);
        }
        return selectedItemIndex;
    }

    /**
     * postValue may be called from any thread, but the value applies later on the main thread, so
     * the equality check compares against the current value, not a pending one.
     */
    public void setSelectedItemIndex(int index) {
        if (index == (int)getSelectedItemIndex().getValue()) { return; }
        selectedItemIndex.postValue(index);
    }

    /**
     * setValue must be called on the main thread and takes effect immediately, which
     * getCurrentItem relies on when it reads the index back right after clamping it.
     */
    public void setSelectedItemIndexUI(int index) {
        if (index == (int)getSelectedItemIndex().getValue()) { return; }
        selectedItemIndex.setValue(index);
    }

    MediatorLiveData<String> selectedItemHeader;
    public LiveData<String> getSelectedItemHeader() {
        if (selectedItemHeader == null) {
            selectedItemHeader = new MediatorLiveData<>();

            // The header is recomputed when either the index or the deposit changes. For example,
            // index 1 with three items gives "ITEM 2 OF 3", and a missing deposit or index gives
            // an empty string.
            selectedItemHeader.addSource(selectedItemIndex, new Observer<Integer>() {
                @Override
                public void onChanged(Integer itemIndex) {
                    if (deposit.getValue() != null && itemIndex != null) {
                        selectedItemHeader.setValue(String.format(Locale.US, "ITEM %d OF %d", itemIndex+1, deposit.getValue().items.size()));
                    } else {
                        selectedItemHeader.setValue("");
                    }
                }
            });
            selectedItemHeader.addSource(deposit, new Observer<Deposit>() {
                @Override
                public void onChanged(Deposit observedDeposit) {
                    if (getSelectedItemIndex().getValue() != null && observedDeposit != null) {
                        selectedItemHeader.setValue(String.format(Locale.US, "ITEM %d OF %d", getSelectedItemIndex().getValue() + 1 ,observedDeposit.items.size()));
                    } else {
                        selectedItemHeader.setValue("");
                    }
                }
            });
        }
        return selectedItemHeader;
    }

    public LiveData<String> getDepositTotals() {
        // Each call returns a new mapped LiveData. A null deposit maps to null. A count of 1 gives
        // "DEPOSIT: 1 ITEM @ " plus the formatted amount, and a count of 2 or more adds the plural
        // "S".
        return Transformations.map(deposit, new Function<Deposit, String>() {
            @Override
            public String apply(Deposit deposit) {
                if (deposit == null) {
                    return null;
                }
                UISchema schema = UISchema.sharedInstance();

                return String.format(Locale.US, "DEPOSIT: %d ITEM%s @ %s", deposit.getDepositCount(),
                        deposit.getDepositCount() > 1 ? "S" : "", schema.currencyFormatter.format(deposit.getDepositAmount()));
            }});
    }

    public void addItem() {
        EventManager.sendUserEventNotification(EventManager.RDCUserEvents.addItem);
        DepositModel model = DepositModel.sharedInstance();
        // Clears the stored add-item tooltip preference before inserting the new item into the
        // deposit currently shown.
        Tooltip.clearTooltipPreference(model.getApplicationContext(), "settings.deposit.showAddItemTooltip");
        model.insertItemForDeposit(deposit.getValue());
    }

    public void deleteDeposit() {
        if (deposit.getValue() == null) {
            return;
        }
        final DepositModel model = DepositModel.sharedInstance();
        DepositAccount account = model.selectedAccount.getValue();
        if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deleteDeposit %d", deposit.getValue().getDepositId()));

        // The server is asked to delete only when the account is valid and the deposit has a
        // positive id. Otherwise the deposit is removed from the model at once.
        if (account != null && account.isValid() && deposit.getValue().getDepositId() > 0) {
            NetworkQueue queue = NetworkQueue.getInstance();
            // The deposit sent is the one removed, even if another account is selected meanwhile.
            final Deposit deleted = deposit.getValue();
            queue.sendDepositDelete(deleted, new NetworkQueue.NetworkQueueCallback() {
                @Override public void onError(Exception e) {
                }

                // The local deposit is removed only once the queue reports success. The error
                // callback changes nothing locally.
                @Override public void onSuccess() {
                    if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deleteDeposit success %d", deleted.getDepositId()));
                    model.deleteDeposit(deleted);
                }
            });
        } else {
            model.deleteDeposit(deposit.getValue());
        }
    }

    public void deleteDepositItem(final DepositItem item) {
        final DepositModel model = DepositModel.sharedInstance();
        DepositAccount account = model.getCurrentAccount().getValue();
        if (this.deposit.getValue() == null || account == null) {
            return;
        }

        if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deleteDepositItem %d", item.getItemId()));

        // Removing the only remaining item deletes the whole deposit instead of leaving it empty.
        if (this.deposit.getValue().items.size() == 1) {
            deleteDeposit();
            return;
        }

        // Index and count are captured before the delete so the completion handler can compare
        // against the list as it was.
        final int deletedIndex = (int)getSelectedItemIndex().getValue();
        final int itemCount = this.deposit.getValue().items.size();

        final DepositModel.CompletionHandler completionHandler = new DepositModel.CompletionHandler() {
            @Override public void completion() {
                if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deleteDepositItem completion handler %d deletedIndex=%d #items=%d", item.getItemId(), deletedIndex, deposit.getValue().items.size()));

                // Runs after the item is removed. If the deleted position was at or past the last
                // index of the items before the delete, selection moves back one so it stays in
                // range: deleting index 2 of 3 items leaves 2 items and selects index 1.
                if (deletedIndex >= itemCount-1) {
                    setSelectedItemIndex(deletedIndex - 1);
                }
            }
        };

        // For an invalid account the item is removed locally right away. For a valid one, the
        // server delete must succeed first.
        if (!account.isValid()) {
            model.deleteDepositItem(getDeposit().getValue(), item, completionHandler);
        } else {
            if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: NetworkQueue sendDepositItemDelete %d", item.getItemId()));

            NetworkQueue queue = NetworkQueue.getInstance();

            queue.sendDepositItemDelete(this.deposit.getValue(), item, new NetworkQueue.NetworkQueueCallback() {
                @Override public void onError(Exception ex) {
                }

                @Override public void onSuccess() {
                    if (model.debugMode) Log.d(LOG_TAG, String.format("DepositViewModel: deleteDepositItem calling DepositModel.deleteDepositItem %d", item.getItemId()));
                    // The deposit is read again when the callback runs, so it is whichever deposit
                    // is current at that moment.
                    model.deleteDepositItem(getDeposit().getValue(), item, completionHandler);
                }
            });
        }
    }

    /**
     * Returns the item at the selected index. If the index is past the end, it is clamped to the
     * last item, for example index 3 with three items becomes index 2. It returns null when the
     * list or index is missing, or the list is empty.
     */
    public DepositItem getCurrentItem() {
        List<DepositItem> items = getDepositItems().getValue();
        if (items == null || getSelectedItemIndex().getValue() == null) {
            return null;
        }

        if ((int)getSelectedItemIndex().getValue() >= items.size()) {
            Log.w(LOG_TAG, String.format("DepositViewModel: getCurrentItem INDEX OUT OF RANGE %d/%d", getSelectedItemIndex().getValue(), items.size()));
            if (items.size() <= 0) {
                return null;
            }
            setSelectedItemIndexUI(items.size()-1);
        }
        return items.get((int)getSelectedItemIndex().getValue());
    }
}
