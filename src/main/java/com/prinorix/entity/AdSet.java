/*
 * Holds the deserialized ad roll groups, of which only the first is exposed. Each AdRolls keeps
 * its ad zones in pre-, mid- and post-roll arrays and can be passed as a Parcelable, and its
 * getters hand out list copies of those arrays.
 */
package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdSet {

    private AdRolls[] objects;

    public boolean isEmpty() {
        return objects == null || objects.length == 0;
    }

    public AdRolls getAdRolls() {
        // Returns null when objects is null or empty, so callers must check before using the
        // rolls.
        return !isEmpty() ? objects[0] : null;
    }

    public static class AdRolls implements Parcelable {

        private AdZone[] preRoll;

        private AdZone[] midRoll;

        private AdZone[] postRoll;

        /**
         * Reads the three arrays in the same order that writeToParcel writes them; if either order
         * changed, zones would land in the wrong roll.
         */
        protected AdRolls(Parcel in) {
            this.preRoll = in.createTypedArray(AdZone.CREATOR);
            this.midRoll = in.createTypedArray(AdZone.CREATOR);
            this.postRoll = in.createTypedArray(AdZone.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedArray(this.preRoll, flags);
            dest.writeTypedArray(this.midRoll, flags);
            dest.writeTypedArray(this.postRoll, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean hasPreRoll() {
            return this.preRoll.length > 0;
        }

        public boolean hasMidRoll() {
            return this.midRoll.length > 0;
        }

        public boolean hasPostRoll() {
            return this.postRoll.length > 0;
        }

        /**
         * Each call builds a new ArrayList, so a caller can add or remove entries without touching
         * the stored array.
         */
        public List<AdZone> getPreRoll() {
            return new ArrayList<>(Arrays.asList(preRoll));
        }

        public List<AdZone> getMidRoll() {
            return new ArrayList<>(Arrays.asList(midRoll));
        }

        public List<AdZone> getPostRoll() {
            return new ArrayList<>(Arrays.asList(postRoll));
        }

        public static final Creator<AdRolls> CREATOR = new Creator<AdRolls>() {
            @Override
            public AdRolls createFromParcel(Parcel in) {
                return new AdRolls(in);
            }

            @Override
            public AdRolls[] newArray(int size) {
                return new AdRolls[size];
            }
        };
    }
}
