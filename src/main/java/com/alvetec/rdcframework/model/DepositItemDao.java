package com.alvetec.rdcframework.model;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

/**
 * Data access object for deposit items and their images
 */
@Dao
public abstract class DepositItemDao {

    /**
     * Reset's the given user deposit item
     */
    @Transaction
    public void resetDepositItem(String member, long itemId) {
        // Both deletes run in one transaction, so the image row and the item row are removed
        // together or not at all.
        clearImagesForItem(member, itemId);
        clearItem(member, itemId);
    }

    /**
     * Updates the front image data for a deposit item
     *
     * @param itemId     the itemId to update
     * @param frontImageBW    the front image bw
     * @param frontImageColor    the front image color
     * @param frontHash  the front image hash
     * @param frontWidth the front image width
     * @param frontHeight the front image height
     */
    @Transaction
    public void updateFrontImageDataForItem(String member, long itemId, byte[] frontImageBW, byte[] frontImageColor, String frontHash,
                                            int frontWidth, int frontHeight, String resultData) {
        // Image bytes go to DepositImage, and hash, size and results go to DepositItem, in one
        // transaction. If no row matches member and itemId, both updates change nothing.
        updateFrontImagesForItem(member, itemId, frontImageBW, frontImageColor);
        updateFrontImageInfoForItem(member, itemId, frontHash, frontWidth, frontHeight, resultData);
    }

     /**
     * Updates the back image data for a deposit item
     *
     * @param itemId     the itemId to update
     * @param backImageBW    the back image bw
     * @param backImageColor    the back image color
     * @param backHash  the back image hash
     * @param backWidth the back image width
     * @param backHeight the back image height
     */
    @Transaction
    public void updateBackImageDataForItem(String member, long itemId, byte[] backImageBW, byte[] backImageColor, String backHash,
                                           int backWidth, int backHeight) {
        // Back results are not written here; updateBackResults sets them.
        updateBackImagesForItem(member, itemId, backImageBW, backImageColor);
        updateBackImageInfoForItem(member, itemId, backHash, backWidth, backHeight);
    }

    /**
     * Insert a depositItem image into the database.
     * @param member the member making the deposit
     * @param itemId the ID for this item
     */
    @Transaction
    public void insertDepositItemImage(String member, long itemId) {
        // The new item starts with zero amounts, empty hashes and zero sizes. The default insert
        // strategy aborts on a duplicate member and itemId, and the transaction then leaves
        // neither row.
        final DepositItem depositItem = new DepositItem(member, itemId, 0.0, 0.0);
        final DepositImage image = new DepositImage(member, itemId);
        insert(depositItem);
        insertImage(image);
    }

    @Insert
    abstract void insert(DepositItem mModel);

    @Insert
    abstract void insertImage(DepositImage mImages);

    @Delete
    @Transaction
    public abstract void delete(DepositItem... mModel);

    @Update
    public abstract void update(DepositItem... mModel);

    /**
     * errors is stored as given, so it must already be in the text form that the type converters
     * read back into a result list.
     */
    @Query("UPDATE DepositItem SET resultsBack = :errors WHERE member = :member AND itemId = :itemId")
    public abstract void updateBackResults(String member, long itemId, String errors);

    @Query("UPDATE DepositItem SET resultsFront = :errors, amount = :amount, amountCAR = :amountCAR WHERE member = :member AND itemId = :itemId")
    public abstract void updateFrontAmountResults(String member, long itemId, double amount, double amountCAR, String errors);

    @Query("UPDATE DepositImage SET frontImage = :image, frontImageColor = :color WHERE member = :member AND itemId = :itemId")
    abstract void updateFrontImagesForItem(String member, long itemId, byte[] image, byte[] color);

    @Query("UPDATE DepositItem SET frontHash = :hash, widthFront = :width, heightFront = :height, resultsFront = :errors WHERE member = :member AND itemId = :itemId")
    abstract void updateFrontImageInfoForItem(String member, long itemId, String hash, int width, int height, String errors);

    @Query("UPDATE DepositImage SET backImage = :image, backImageColor = :color WHERE member = :member AND itemId = :itemId")
    abstract void updateBackImagesForItem(String member, long itemId, byte[] image, byte[] color);

    @Query("UPDATE DepositItem SET backHash = :hash, widthBack = :width, heightBack = :height WHERE member = :member AND itemId = :itemId")
    abstract void updateBackImageInfoForItem(String member, long itemId, String hash, int width, int height);

    @Query("SELECT frontImage from DepositImage WHERE member = :member and itemId = :itemId")
    abstract byte[] selectFrontImageForItem(String member, long itemId);

    @Query("SELECT backImage from DepositImage WHERE member = :member and itemId = :itemId")
    abstract byte[] selectBackImageForItem(String member, long itemId);

    @Query("SELECT frontImageColor from DepositImage WHERE member = :member and itemId = :itemId")
    abstract byte[] selectFrontImageColorForItem(String member, long itemId);

    @Query("SELECT backImageColor from DepositImage WHERE member = :member and itemId = :itemId")
    abstract byte[] selectBackImageColorForItem(String member, long itemId);

    /**
     * Room runs this query again and emits a new value whenever DepositItem changes.
     */
    @Query("SELECT count(*) from DepositItem WHERE member = :member")
    public abstract LiveData<Integer> countItemsForDeposit(String member);

    @Query("DELETE FROM DepositItem WHERE member = :member and itemId = :itemId")
    abstract void clearItem(String member, long itemId);

    @Query("DELETE FROM DepositImage WHERE member = :member and itemId = :itemId")
    abstract void clearImagesForItem(String member, long itemId);

    /**
     * Ordered by itemId so each emitted list keeps a stable order for calculateDiffs.
     */
    @Query("SELECT * from DepositItem WHERE member = :member ORDER BY itemId")
    public abstract LiveData<List<DepositItem>> selectItemsForDeposit(String member);
}
