/*
 * Holds the title, drawable resource id and optional tag of one header item. The title and image
 * can change after construction, while the tag stays fixed.
 */
package com.prinorix.entity;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

public class HeadAdapterItem {
    @DrawableRes
    private int mImageRes;
    private String mTitle;
    private String mTag;

    public HeadAdapterItem(String title, @DrawableRes int imageRes, @Nullable String tag) {
        this.mTitle = title;
        this.mImageRes = imageRes;
        this.mTag = tag;
    }

    /**
     * Null when the item was created without a tag.
     */
    @Nullable
    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @DrawableRes
    public int getImageRes() {
        return mImageRes;
    }

    public void setImageRes(@DrawableRes int imageRes) {
        this.mImageRes = imageRes;
    }
}
