/*
 * Room table row for a deposit, keyed by member, so each member has at most one row; depositId and
 * memo can change after construction, while member and notes stay fixed.
 */
package com.alvetec.rdcframework.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class DepositBase {

    /**
     * Must be non-null because it is the primary key, and Deposit joins its items on this column.
     */
    @NonNull
    @PrimaryKey
    public final String member;
    private long depositId;
    private String memo;
    private final String notes;

    public DepositBase(@NonNull String member, long depositId, String memo, String notes) {
        this.member = member;
        this.depositId = depositId;
        this.memo = memo;
        this.notes = notes;
    }

    public long getDepositId() {
        return depositId;
    }

    @NonNull
    public String getMember() {
        return member;
    }

    public String getMemo() {
        return memo;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Deposit.setDepositId forwards here only when its embedded row is non-null.
     */
    public void setDepositId(long depositId) {
        this.depositId = depositId;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
