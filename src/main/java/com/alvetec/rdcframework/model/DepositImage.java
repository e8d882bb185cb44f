/*
 * Room entity holding up to four scanned images for one deposit item, identified by a member plus
 * an item id that are fixed at construction. The four images start null and are set and read
 * separately through accessors.
 */
package com.alvetec.rdcframework.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * The composite key allows one row per item per member; a second row with the same pair conflicts.
 */
@Entity(primaryKeys = {"member", "itemId"})
public class DepositImage {
    @NonNull
    private final String member;
    private final long itemId;

    // The arrays are stored and returned by reference, so a caller that changes a returned array
    // also changes this object.
    private byte[] imageFront;
    private byte[] imageFrontColor;
    private byte[] imageBack;
    private byte[] imageBackColor;

    public DepositImage(@NonNull final String member, final long itemId) {
        this.member = member;
        this.itemId = itemId;

        imageFront = null;
        imageFrontColor = null;
        imageBack = null;
        imageBackColor = null;
    }

    public byte[] getImageBack() {
        return imageBack;
    }

    public byte[] getImageBackColor() {
        return imageBackColor;
    }

    public byte[] getImageFront() {
        return imageFront;
    }

    public byte[] getImageFrontColor() {
        return imageFrontColor;
    }

    public long getItemId() {
        return itemId;
    }

    @NonNull
    public String getMember() {
        return member;
    }

    public void setImageBack(byte[] imageBack) {
        this.imageBack = imageBack;
    }

    public void setImageBackColor(byte[] imageBackColor) {
        this.imageBackColor = imageBackColor;
    }

    public void setImageFront(byte[] imageFront) {
        this.imageFront = imageFront;
    }

    public void setImageFrontColor(byte[] imageFrontColor) {
        this.imageFrontColor = imageFrontColor;
    }
}
