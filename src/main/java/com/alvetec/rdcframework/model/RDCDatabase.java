package com.alvetec.rdcframework.model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * This class is used as the entry point for access to the RDC database
 */
@Database(
        entities = {DepositImage.class, DepositHistory.class, DepositItem.class}, exportSchema = false, version = 5)
@TypeConverters({ResultsConverters.class})
public abstract class RDCDatabase extends RoomDatabase {

    /**
     * Reference to the single shared database instance.
     */
    private static volatile RDCDatabase sInstance;

    /**
     * This is the access point to creating/opening the db.
     *
     * @param context The application context
     * @return the shared database instance
     */
    public static RDCDatabase getInstance(final Context context) {
        // This is double-checked locking. The volatile field makes a fully built instance visible
        // to other threads. The second check stops two threads that both saw null from building
        // two databases.
        if (sInstance == null) {
            synchronized (RDCDatabase.class) {
                if (sInstance == null) {
                    // The database keeps the application context rather than the caller's. A
                    // version change without a migration drops and recreates the tables, which
                    // loses stored deposits.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            RDCDatabase.class, "RDC")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }

    /**
     * Releases the db instance so that the next call to getInstance creates it again
     */
    public static void release() {
        // Callers still holding the old instance keep using it. Only the next getInstance builds a
        // new one.
        synchronized (RDCDatabase.class) {
            sInstance = null;
        }
    }

    public abstract DepositDao depositDao();

    public abstract DepositHistoryDao depositHistoryDao();

    public abstract DepositItemDao depositItemDao();
}
