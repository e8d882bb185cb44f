/*
 * Room entity for one past deposit of a member, keyed by member together with depositId, so a
 * member can have many history rows but each depositId only once.
 */
package com.alvetec.rdcframework.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

@Entity(primaryKeys = {"member", "depositId"})
public class DepositHistory {
    @NonNull
    public final String member;
    public long depositId;
    public String memo;
    public String notes;
    public String adminReleaseTimestamp;
    public String releaseTimestamp;
    public String depositStatus;
    public String accountNumber;
    public double amount;
    public int items;

    public DepositHistory(@NonNull String member) {
        this.member = member;
    }
}
