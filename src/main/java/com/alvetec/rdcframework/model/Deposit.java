package com.alvetec.rdcframework.model;

import androidx.lifecycle.LiveData;
import androidx.room.Embedded;
import androidx.room.Ignore;
import androidx.room.Relation;

import java.util.List;

/**
 * This is a composite model, not to be confused with an embedded one, that maps to the
 * given model's table using the reference model's primary key as a reference for creating
 * the "join" in this class
 */
public class Deposit {

    @Embedded
    public DepositBase deposit;

    @Relation(parentColumn = "member", entityColumn = "deposit_member_key")
    public List<DepositItem> items;

    public Deposit() {
        super();
    }

    /**
     * A deposit can be submitted only when it has at least one item, registration is REGISTERED,
     * an account is selected (index not null and not negative), and every item has a nonzero
     * amount, both images and no errors.
     */
    public boolean canSubmit() {
        // Throws if items is null, for example before Room has filled the relation.
        boolean isCountValid = items.size() > 0;
        if (!isCountValid) {
            return false;
        }

        // other logic for deciding whether a deposit can be submitted goes here
        DepositModel dm = DepositModel.sharedInstance();
        if (dm.registrationStatus != DepositModel.RDCRegistrationStatus.REGISTERED)
            return false;
        LiveData<Integer> selectedIndex = dm.getSelectedAccountIndex();
        if( (selectedIndex.getValue() == null) || (selectedIndex.getValue() < 0) ) {
            return false;
        }

        boolean itemsValid = true;
        for (DepositItem item: items) {
            if (!itemsValid)
                break;
            // every item needs a non-zero amount, both images and no errors
            itemsValid = ((item.getAmount() != 0) && item.isFrontImagePresent() &&
                    item.isBackImagePresent() && !item.hasErrors());
        }
        if (!itemsValid) {
            return false;
        }

        return true;
    }

    public double getDepositAmount() {
        double ret = 0.;
        for (DepositItem item: items) {
            ret += item.getAmount();
        }
        return ret;
    }

    public int getDepositCount() {
        return items.size();
    }

    /**
     * Returns 0 when no base row is embedded. The setter below does nothing in that case.
     */
    public long getDepositId() {
        if (deposit == null) {
            return 0;
        }
        return deposit.getDepositId();
    }

    public DepositItem getItemWithItemId(long itemId) {
        for (DepositItem item: items) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setDepositId(long depositId) {
        if (deposit == null) {
            return;
        }
        deposit.setDepositId(depositId);
    }

    public void setInitialized(boolean init) {
        initialized = init;
    }

    /**
     * Static, so the flag is shared across every Deposit instance, not stored per object.
     */
    @Ignore
    private static boolean initialized = false;
}
