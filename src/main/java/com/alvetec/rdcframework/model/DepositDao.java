/*
 * Room generates the implementation of these abstract deposit queries.
 */
package com.alvetec.rdcframework.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

@Dao
public abstract class DepositDao {

    /**
     * The LiveData re-emits as the table changes; the transaction makes the base row and its
     * related items load together.
     */
    @Transaction
    @Query("SELECT * FROM DepositBase WHERE member = :id")
    public abstract LiveData<Deposit> getDepositByMember(String id);

    @Transaction
    @Query("DELETE FROM DepositBase WHERE member = :id")
    public abstract void deleteDepositByMember(String id);

    @Insert
    public abstract void insert(DepositBase deposit);

    @Update
    public abstract void update(DepositBase deposit);

    /**
     * Package-private, so only code in the model package can delete every deposit row.
     */
    @Transaction
    @Query("DELETE FROM DepositBase")
    abstract void deleteAll();
}
