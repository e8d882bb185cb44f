/*
 * Room DAO for deposit history. It gives a live, newest-first list per member, deletes by table,
 * member or single deposit, and offers plain insert, delete and update.
 */
package com.alvetec.rdcframework.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

@Dao
public interface DepositHistoryDao {
    @Query("SELECT * FROM DepositHistory WHERE member = :member ORDER BY depositId DESC")
    LiveData<List<DepositHistory>> selectHistoryForMember(String member);

    @Query("DELETE FROM DepositHistory")
    @Transaction
    void deleteAll();

    @Query("DELETE FROM DepositHistory WHERE member = :member")
    void deleteAll(String member);

    /**
     * Returns the number of rows deleted, which is 0 or 1 because member and depositId form the
     * primary key.
     */
    @Query("DELETE FROM DepositHistory WHERE member = :member AND depositId = :depositId")
    int deleteDepositForMember(String member, long depositId);

    @Insert
    void bulkInsert(List<DepositHistory> histories);

    @Insert
    void insert(DepositHistory deposit);

    @Delete
    void delete(DepositHistory... deposits);

    @Update
    void update(DepositHistory... deposits);
}
