package com.alvetec.rdcframework.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to store information about a deposit item
 */
@Entity(primaryKeys = {"member", "itemId"})
public class DepositItem {

    /**
     * The member who made the deposit
     */
    @NonNull
    private final String member;

    /**
     * The id of this item
     */
    private final long itemId;

    /**
     * Amount decoded for the item
     */
    private double amount;

    /**
     * Amount (CAR) decoded for the item
     */
    private double amountCAR;

    /**
     * Stores the hash of the front of the check.
     */
    private String frontHash;

    /**
     * Stores the hash of the back of the check.
     */
    private String backHash;

    /**
     * Width of the front of the check.
     */
    private int widthFront;

    /**
     * Height of the front of the check.
     */
    private int heightFront;

    /**
     * Width of the back of the check.
     */
    private int widthBack;

    /**
     * Height of the back of the check.
     */
    private int heightBack;

    /**
     * Error and warning results from the front of the item.
     */
    public ArrayList<String> resultsFront;

    /**
     * Error and warning results from the back of the item.
     */
    public ArrayList<String> resultsBack;

    /**
     * Creates an item without image information or results.
     *
     * @param member    the member ID for which this deposit is stored
     * @param itemId    the id of this item
     * @param amount    the amount decoded for the item
     * @param amountCAR the amount (CAR) decoded for the item
     */
    public DepositItem(@NonNull String member, long itemId, double amount, double amountCAR) {
        // Both hashes start empty and all four sizes start at zero, so isFrontImagePresent and
        // isBackImagePresent report false until sizes are set.
        this.member = member;
        this.itemId = itemId;
        this.amount = amount;
        this.amountCAR = amountCAR;
        // Hashes start as empty strings rather than null because areContentsTheSame calls equals
        // on them.
        this.frontHash = "";
        this.backHash = "";
        this.widthFront = 0;
        this.heightFront = 0;
        this.widthBack = 0;
        this.heightBack = 0;
        this.resultsFront = new ArrayList<>();
        this.resultsBack = new ArrayList<>();
    }

    /**
     * Full constructor; the result lists are copied.
     *
     * @param member      the member ID for which this deposit is stored
     * @param itemId      the id of this item
     * @param amount      the amount decoded for the item
     * @param amountCAR   the amount (CAR) decoded for the item
     * @param frontHash   the hash of the front image
     * @param widthFront  the width of the front image
     * @param heightFront the height of the front image
     * @param backHash    the hash of the back image
     * @param widthBack   the width of the back image
     * @param heightBack  the height of the back image
     * @param frontResults the results for the front image
     * @param backResults  the results for the back image
     */
    @Ignore
    public DepositItem(@NonNull String member, long itemId, double amount, double amountCAR, String frontHash, int widthFront,
                       int heightFront, String backHash, int widthBack, int heightBack, ArrayList<String> frontResults, ArrayList<String> backResults) {
        // The lists are copied, so later changes by the caller to frontResults or backResults do
        // not reach this item. A null list throws NullPointerException here.
        this.member = member;
        this.itemId = itemId;
        this.amount = amount;
        this.amountCAR = amountCAR;
        this.frontHash = frontHash;
        this.backHash = backHash;
        this.widthFront = widthFront;
        this.heightFront = heightFront;
        this.widthBack = widthBack;
        this.heightBack = heightBack;
        this.resultsFront = new ArrayList<>(frontResults);
        this.resultsBack = new ArrayList<>(backResults);
    }

    /**
     * Calculates the differences between 2 List objects to trigger intelligent view refresh
     *
     * @param oldImageList the old list of images
     * @param newImageList the new list of images
     * @return the result from comparing the updated content
     */
    public static DiffUtil.DiffResult calculateDiffs(final List oldImageList, final List newImageList) {
        // Both lists must hold only DepositItem objects, or the casts below throw
        // ClassCastException. The diff is computed on the calling thread.
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldImageList.size();
            }

            @Override
            public int getNewListSize() {
                return newImageList.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                DepositItem oldItem = (DepositItem) oldImageList.get(oldItemPosition);
                DepositItem newItem = (DepositItem) newImageList.get(newItemPosition);
                // Identity is the item id alone, so two entries with the same id are treated as
                // one item whose content may have changed.
                return oldItem.getItemId() == newItem.getItemId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                DepositItem oldItem = (DepositItem) oldImageList.get(oldItemPosition);
                DepositItem newItem = (DepositItem) newImageList.get(newItemPosition);
                // Amounts are compared with ==, so they must match exactly. Result lists are equal
                // only with the same entries in the same order.
                return newItem.getItemId() == oldItem.getItemId()
                        && newItem.getAmount() == oldItem.getAmount()
                        && newItem.getFrontHash().equals(oldItem.getFrontHash())
                        && newItem.getBackHash().equals(oldItem.getBackHash())
                        && newItem.getHeightFront() == oldItem.getHeightFront()
                        && newItem.getWidthFront() == oldItem.getWidthFront()
                        && newItem.getHeightBack() == oldItem.getHeightBack()
                        && newItem.getWidthBack() == oldItem.getWidthBack()
                        && newItem.getImageResultsFront().equals(oldItem.getImageResultsFront())
                        && newItem.getImageResultsBack().equals(oldItem.getImageResultsBack());
            }
        });
    }

    /**
     * Add a result for the back of the image (if it doesn't already exist)
     *
     * @param result the result string to add
     */
    public void addResultBack(String result) {
        // contains uses equals, so an identical string is stored once. The scan is linear in the
        // list size.
        if (!resultsBack.contains(result)) {
            resultsBack.add(result);
        }
    }

    /**
     * Add a result for the front of the image (if it doesn't already exist)
     *
     * @param result the result string to add
     */
    public void addResultFront(String result) {
        // Same de-duplication as the back list: a repeated string is ignored.
        if (!resultsFront.contains(result)) {
            resultsFront.add(result);
        }
    }

    /**
     * Clears the back result array.
     */
    public void clearResultsBack() {
        resultsBack.clear();
    }

    /**
     * Clears the front result array.
     */
    public void clearResultsFront() {
        resultsFront.clear();
    }

    // Every entry that ResultsConverters.isWarning rejects counts as an error, so countErrors plus
    // countWarnings always equals the combined size of both lists. For example, a front with one
    // warning and one error and a back with one error gives 2 errors and 1 warning.
    public int countErrors() {
        ArrayList<String> resultsFront = getImageResultsFront();
        int errorCount = 0;
        for (String message : resultsFront) {
            if (!ResultsConverters.isWarning(message)) {
                errorCount++;
            }
        }
        ArrayList<String> resultsBack = getImageResultsBack();
        for (String message : resultsBack) {
            if (!ResultsConverters.isWarning(message)) {
                errorCount++;
            }
        }
        return errorCount;
    }

    // Counts entries from both sides that ResultsConverters.isWarning accepts. Empty lists give 0.
    public int countWarnings() {
        ArrayList<String> resultsFront = getImageResultsFront();
        int warnCount = 0;
        for (String message : resultsFront) {
            if (ResultsConverters.isWarning(message)) {
                warnCount++;
            }
        }
        ArrayList<String> resultsBack = getImageResultsBack();
        for (String message : resultsBack) {
            if (ResultsConverters.isWarning(message)) {
                warnCount++;
            }
        }
        return warnCount;
    }

    /**
     * @return the amount decoded for the item
     */
    public double getAmount() {
        return amount;
    }

    /**
     * @return the amount (CAR) decoded for the item
     */
    public double getAmountCAR() {
        return amountCAR;
    }

    /**
     * @return the back image's hash
     */
    public String getBackHash() {
        return backHash;
    }

    /**
     * @return the unique id of the member for which this deposit was created
     */
    @NonNull
    public String getMember() {
        return member;
    }

    /**
     * @return the front image's hash
     */
    public String getFrontHash() {
        return frontHash;
    }

    /**
     * The height of the back of the image.
     */
    public int getHeightBack() {
        return heightBack;
    }

    /**
     * The height of the front of the image.
     */
    public int getHeightFront() {
        return heightFront;
    }

    /**
     * @return the Warnings/Errors for the back image in the form of an array list
     */
    public ArrayList<String> getImageResultsBack() {
        // Returns the live list rather than a copy, so changes made through it alter this item and
        // what areContentsTheSame compares.
        return resultsBack;
    }

    /**
     * @return the Warnings/Errors for the front image in the form of an array list
     */
    public ArrayList<String> getImageResultsFront() {
        return resultsFront;
    }

    /**
     * @return the id of this item
     */
    public long getItemId() {
        return itemId;
    }

    /**
     * @return Returns the width/height structure of the back image.
     */
    public Rect getRectBack() {
        // A new Rect at origin 0,0 is built on every call, so callers may change it. With no back
        // image set it is 0 by 0.
        return new Rect(0, 0, widthBack, heightBack);
    }

    /**
     * @return Returns the width/height structure of the front image.
     */
    public Rect getRectFront() {
        return new Rect(0, 0, widthFront, heightFront);
    }

    /**
     * The width of the back of the image.
     */
    public int getWidthBack() {
        return widthBack;
    }

    /**
     * The width of the front of the image.
     */
    public int getWidthFront() {
        return widthFront;
    }

    // True as soon as any back entry is not a warning. An empty list gives false.
    public boolean hasBackErrors() {
        ArrayList<String> resultsBack = getImageResultsBack();
        boolean hasError = false;
        for (String message : resultsBack) {
            boolean isWarning = ResultsConverters.isWarning(message);
            if (!isWarning) {
                hasError = true;
                break;
            }
        }
        return hasError;
    }

    public boolean hasBackWarnings() {
        ArrayList<String> resultsBack = getImageResultsBack();
        boolean hasWarnings = false;
        for (String message : resultsBack) {
            if (ResultsConverters.isWarning(message)) {
                hasWarnings = true;
                break;
            }
        }
        return hasWarnings;
    }

    // The break leaves only the current loop, so the back list is still scanned after a front
    // error. The result stays true either way.
    public boolean hasErrors() {
        ArrayList<String> resultsFront = getImageResultsFront();
        boolean hasError = false;
        for (String message : resultsFront) {
            boolean isWarning = ResultsConverters.isWarning(message);
            if (!isWarning) {
                hasError = true;
                break;
            }
        }
        ArrayList<String> resultsBack = getImageResultsBack();
        for (String message : resultsBack) {
            boolean isWarning = ResultsConverters.isWarning(message);
            if (!isWarning) {
                hasError = true;
                break;
            }
        }
        return hasError;
    }

    public boolean hasFrontErrors() {
        ArrayList<String> resultsFront = getImageResultsFront();
        boolean hasError = false;
        for (String message : resultsFront) {
            boolean isWarning = ResultsConverters.isWarning(message);
            if (!isWarning) {
                hasError = true;
                break;
            }
        }
        return hasError;
    }

    public boolean hasFrontWarnings() {
        ArrayList<String> resultsFront = getImageResultsFront();
        boolean hasWarnings = false;
        for (String message : resultsFront) {
            if (ResultsConverters.isWarning(message)) {
                hasWarnings = true;
                break;
            }
        }
        return hasWarnings;
    }

    // As in hasErrors, a warning found on the front still lets the back loop run. The result
    // cannot go back to false.
    public boolean hasWarnings() {
        ArrayList<String> resultsFront = getImageResultsFront();
        boolean hasWarnings = false;
        for (String message : resultsFront) {
            if (ResultsConverters.isWarning(message)) {
                hasWarnings = true;
                break;
            }
        }
        ArrayList<String> resultsBack = getImageResultsBack();
        for (String message : resultsBack) {
            if (ResultsConverters.isWarning(message)) {
                hasWarnings = true;
                break;
            }
        }
        return hasWarnings;
    }

    /**
     * @return true if the back image is present, false otherwise
     */
    public boolean isBackImagePresent() {
        // Width and height must both be positive. A width set while the height is still zero
        // counts as no image.
        return widthBack > 0 && heightBack > 0;
    }

    /**
     * @return true if the front image is present, false otherwise
     */
    public boolean isFrontImagePresent() {
        return widthFront > 0 && heightFront > 0;
    }

    /**
     * Sets the amount decoded for the item.
     *
     * @param amount the decoded amoount for the item
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Sets the amount (CAR) decoded for the item.
     *
     * @param amountCAR the decoded amoount (CAR) for the item
     */
    public void setAmountCAR(double amountCAR) {
        this.amountCAR = amountCAR;
    }

    /**
     * Sets the back image's hash.
     */
    public void setBackHash(String backHash) {
        this.backHash = backHash;
    }

    /**
     * Sets the front image's hash.
     */
    public void setFrontHash(String frontHash) {
        this.frontHash = frontHash;
    }

    /**
     * Sets the height of the back of the image
     *
     * @param heightBack the height of the back image
     */
    public void setHeightBack(int heightBack) {
        this.heightBack = heightBack;
    }

    /**
     * Sets the height front of the image.
     *
     * @param heightFront the height of the front image
     */
    public void setHeightFront(int heightFront) {
        this.heightFront = heightFront;
    }

    /**
     * Sets the width back of the image.
     *
     * @param widthBack the width of the back image
     */
    public void setWidthBack(int widthBack) {
        this.widthBack = widthBack;
    }

    /**
     * Sets the width front of the image.
     *
     * @param widthFront the width of the front image
     */
    public void setWidthFront(int widthFront) {
        this.widthFront = widthFront;
    }

    /**
     * This interface is used as a callback to notify the caller that the bitmap is available
     */
    public interface ImageBitmapCallback {
        void callback(Bitmap bitmap);
    }

    /**
     * This enum contains the types of RDC images
     */
    public enum RDCImageType {
        FRONTBW, FRONTCOLOR, BACKBW, BACKCOLOR
    }
}
