/*
 * Parcelable holder for one video ad's data: creative URL, duration, delivery, service, pingback
 * key, click URL, video size, seek offset, a map of progress events, and one list of tracking URLs
 * per playback event. The public constructor fills defaults so a new instance holds no null lists;
 * the private Parcel constructor and writeToParcel mirror each other field by field, and CREATOR
 * ties them into Android's Parcelable mechanism.
 */
package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class VAST implements Parcelable {

    // the url of the creative
    public String mCreativeURL;

    // Duration kept as text; the no-argument constructor sets it to "0".
    public String mDuration;

    public String mDelivery;

    public String mService;

    public String mPingbackKey;

    public String mClickUrl;

    public String mVideoWidth;

    public String mVideoHeight;

    // Boxed, but writeToParcel writes it with writeInt, so it must be non-null when the object is
    // parcelled.
    public Integer mSeek;

    // Maps event keys to URLs as plain strings; written and read as a whole map.
    public HashMap<String, String> mProgressEvents;
    // used to track an impression
    public ArrayList<String> mImpressionURLs;

    // used to supply the creativeViewURLs
    public ArrayList<String> mCreativeViewURLs;

    // Each list below holds the URLs for one playback or interaction event; all start empty.
    public ArrayList<String> mStartURLs;
    public ArrayList<String> mPauseURLs;
    public ArrayList<String> mResumeURLs;
    public ArrayList<String> mRewindURLs;
    public ArrayList<String> mSkipURLs;
    public ArrayList<String> mMuteURLs;
    public ArrayList<String> mUnmuteURLs;
    public ArrayList<String> mExpandURLs;
    public ArrayList<String> mFullscreenURLs;
    public ArrayList<String> mCollapseURLs;
    public ArrayList<String> mAcceptInvitationURLs;
    public ArrayList<String> mFirstQuartileURLs;
    public ArrayList<String> mMidpointURLs;
    public ArrayList<String> mThirdQuartileURLs;
    public ArrayList<String> mCompleteURLs;
    public ArrayList<String> mCloseURLs;
    public ArrayList<String> mClickThroughURLs;

    // Defaults: null URLs and keys, duration "0", delivery "progressive", 1280 by 720 size, seek
    // 0, and an empty map and lists so callers can add entries without null checks.
    public VAST() {

        mCreativeURL = null;
        mDuration = "0";
        mDelivery = "progressive";

        mService = null;
        mPingbackKey = null;

        mClickUrl = null;

        mVideoWidth = "1280";
        mVideoHeight = "720";
        mSeek = 0;
        // Initialize all the urls to their default
        mProgressEvents = new HashMap<String, String>();
        mImpressionURLs = new ArrayList<String>();
        mCreativeViewURLs = new ArrayList<String>();
        mStartURLs = new ArrayList<String>();
        mPauseURLs = new ArrayList<String>();
        mResumeURLs = new ArrayList<String>();
        mRewindURLs = new ArrayList<String>();
        mSkipURLs = new ArrayList<String>();
        mMuteURLs = new ArrayList<String>();
        mUnmuteURLs = new ArrayList<String>();
        mExpandURLs = new ArrayList<String>();
        mFullscreenURLs = new ArrayList<String>();
        mCollapseURLs = new ArrayList<String>();
        mAcceptInvitationURLs = new ArrayList<String>();
        mFirstQuartileURLs = new ArrayList<String>();
        mMidpointURLs = new ArrayList<String>();
        mThirdQuartileURLs = new ArrayList<String>();
        mCompleteURLs = new ArrayList<String>();
        mCloseURLs = new ArrayList<String>();
        mClickThroughURLs = new ArrayList<String>();

    }

    // to create a VAST from the Parcelable data that is passed in
    private VAST(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
        // one place without the other shifts every later read onto the wrong value.
        mCreativeURL = parcel.readString();
        mDuration = parcel.readString();
        mDelivery = parcel.readString();
        mService = parcel.readString();
        mPingbackKey = parcel.readString();
        mClickUrl = parcel.readString();
        mVideoWidth = parcel.readString();
        mVideoHeight = parcel.readString();
        // Reads back the int written from mSeek and boxes it.
        mSeek = parcel.readInt();
        // Passes this class's loader so Parcel can rebuild the map and list elements it reads.
        mProgressEvents = parcel.readHashMap(VAST.class.getClassLoader());
        mImpressionURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mCreativeViewURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mStartURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mPauseURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mResumeURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mRewindURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mSkipURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mMuteURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mUnmuteURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mExpandURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mFullscreenURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mCollapseURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mAcceptInvitationURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mFirstQuartileURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mMidpointURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mThirdQuartileURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mCompleteURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mCloseURLs = parcel.readArrayList(VAST.class.getClassLoader());
        mClickThroughURLs = parcel.readArrayList(VAST.class.getClassLoader());

    }

    // Used by Parcel to rebuild instances through the private Parcel constructor and to size
    // arrays of VAST.
    public static final Parcelable.Creator<VAST> CREATOR = new Parcelable.Creator<VAST>() {
        @Override
        public VAST createFromParcel(Parcel in) {
            return new VAST(in);
        }

        @Override
        public VAST[] newArray(int size) {
            return new VAST[size];
        }
    };

    // Zero: the parcelled data has no file descriptors.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with the Parcel constructor: eight strings, the seek int,
        // the event map, then the nineteen URL lists.
        dest.writeString(mCreativeURL);
        dest.writeString(mDuration);
        dest.writeString(mDelivery);
        dest.writeString(mService);
        dest.writeString(mPingbackKey);
        dest.writeString(mClickUrl);
        dest.writeString(mVideoWidth);
        dest.writeString(mVideoHeight);
        dest.writeInt(mSeek);
        // writeMap and writeList store a type tag with each value, which lets the reader rebuild
        // the elements using the class loader.
        dest.writeMap(mProgressEvents);
        dest.writeList(mImpressionURLs);
        dest.writeList(mCreativeViewURLs);
        dest.writeList(mStartURLs);
        dest.writeList(mPauseURLs);
        dest.writeList(mResumeURLs);
        dest.writeList(mRewindURLs);
        dest.writeList(mSkipURLs);
        dest.writeList(mMuteURLs);
        dest.writeList(mUnmuteURLs);
        dest.writeList(mExpandURLs);
        dest.writeList(mFullscreenURLs);
        dest.writeList(mCollapseURLs);
        dest.writeList(mAcceptInvitationURLs);
        dest.writeList(mFirstQuartileURLs);
        dest.writeList(mMidpointURLs);
        dest.writeList(mThirdQuartileURLs);
        dest.writeList(mCompleteURLs);
        dest.writeList(mCloseURLs);
        dest.writeList(mClickThroughURLs);

    }
}
