package com.prinorix.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.Predicate;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.utils.CodesObjectVisitor;
import com.google.gson.annotations.SerializedName;

import java8.util.stream.RefStreams;

import java.util.Locale;

import timber.log.Timber;

/***
 * The main component of a Message configuration are the Packages that are to be executed.
 */
public class Message extends CODESContentObject implements Parcelable, CODESObject {

    /**
     * The JSON key "packages" fills this array, and getAds exposes only its first element.
     */
    @SerializedName("packages")
    private AdSet.AdRolls[] ads;

    public String context;

    public String frequency;

    public String link;

    private String objectRotation;

    public Media media = new Media();

    public boolean canBeDismissed;

    public String duration;

    public String width;

    public String height;

    public Message() {
    }

    /**
     * Parcel fields are read by position, so this write order must match Message(Parcel) step for
     * step. A field added in one place must be added at the same spot in the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.context);
        dest.writeString(this.frequency);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.link);
        dest.writeString(this.objectRotation);

        dest.writeString(this.media.videoUrl);
        dest.writeString(this.media.audioUrl);
        dest.writeString(this.media.imageUrl);
        // Booleans travel as one byte, 1 or 0, and are read back with == 1.
        dest.writeByte((byte) (this.media.autoplay ? 1 : 0));

        dest.writeByte((byte) (this.canBeDismissed ? 1 : 0));

        dest.writeString(duration);
        dest.writeString(width);
        dest.writeString(height);

        // contentIndex goes out as text and comes back through Integer.valueOf. For example, 3 is
        // written as "3" and read as 3.
        dest.writeString(String.valueOf(contentIndex));

        // A null array is written as null and comes back from createTypedArray as null, not as an
        // empty array.
        dest.writeTypedArray(ads, flags);
    }

    public Message(Parcel in) {
        this();

        this.id = in.readString();
        this.context = in.readString();
        this.frequency = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.thumbnailUrl = in.readString();
        this.link = in.readString();
        this.objectRotation = in.readString();

        // media already exists from its field initializer, so these assignments fill an existing
        // object.
        media.videoUrl = in.readString();
        media.audioUrl = in.readString();
        media.imageUrl = in.readString();
        media.autoplay = in.readByte() == 1;

        canBeDismissed = in.readByte() == 1;

        duration = in.readString();
        width = in.readString();
        height = in.readString();

        contentIndex = Integer.valueOf(in.readString());

        ads = in.createTypedArray(AdSet.AdRolls.CREATOR);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {return new Message(source);}

        @Override
        public Message[] newArray(int size) {return new Message[size];}
    };

    /**
     * Only the first ad roll is returned, and null when no array was deserialized.
     */
    public AdSet.AdRolls getAds() {
        return ads != null && ads.length > 0 ? ads[0] : null;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.MESSAGE;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Media {
        @SerializedName("video_url")
        public String videoUrl;

        @SerializedName("audio_url")
        public String audioUrl;

        @SerializedName("image_url")
        public String imageUrl;

        public boolean autoplay;
    }

    /***
     * All types of available frequency to for Message pacakage to be executed.
     * Each object contains a predicate to determine if the value has satisfied the condition of that frequency type.
     */
    public enum Frequency {
        /**
         * UNKNOWN also marks any text that is not an enum name, which shouldFire then tries to
         * parse as a number.
         */
        UNKNOWN(t -> false),
        NONE(t -> false),
        ONCE(t -> t == MessageConfiguration.NEVER_EXECUTED),
        ALL(t -> true),
        /**
         * Fires when the last run came before the current session began. NEVER_EXECUTED (-1) is
         * below any non-negative session start.
         */
        SESSION(t -> t < MessageManager.getInstance().getSessionStartTimestamp()),
        DAILY(t -> (System.currentTimeMillis() - t) > (60 * 60 * 24 * 1000L)),
        WEEKLY(t -> (System.currentTimeMillis() - t) > (60 * 60 * 24 * 7 * 1000L)),
        MONTHLY(t -> (System.currentTimeMillis() - t) > (60 * 60 * 24 * 30 * 1000L));


        private final Predicate<Long> shouldFireFunc;

        Frequency(Predicate<Long> shouldFireFunc) {this.shouldFireFunc = shouldFireFunc;}

        private boolean shouldFire(long lastExecuted) {
            return shouldFireFunc.apply(lastExecuted);
        }

        /***
         * Given the related values of a frequency configuration, check if the given message package
         * should be fired or not based on the configuration's predicates.
         *
         * @param config The configuration values of the frequency to check;
         * @return true if should fire, false otherwise.
         */
        public static boolean shouldFire(MessageConfiguration config) {
            // Stays false when the frequency is neither a known name nor a number, so such
            // messages never fire.
            boolean shouldFire = false;

            String frequency = config.getFrequency();
            long lastExecuted = config.getLastExecuted();

            // Names match only in lowercase: "daily" maps to DAILY, but "Daily" falls through to
            // the numeric branch.
            Frequency parsedFrequency = fromName(frequency);
            if (parsedFrequency != UNKNOWN) {
                shouldFire = parsedFrequency.shouldFire(lastExecuted);
            } else {

                try {
                    // A numeric frequency is a custom interval in milliseconds. For example,
                    // "60000" fires once more than 60000 ms have passed since lastExecuted.
                    long freq = Long.parseLong(frequency);
                    shouldFire = (System.currentTimeMillis() - lastExecuted) > freq;
                } catch (NumberFormatException e) {
                    Timber.e("encountered unknown message frequency: " + frequency);
                }
            }

            return shouldFire;
        }

        /**
         * The match is case-sensitive against the lowercased enum name. A null frequency equals no
         * name and yields UNKNOWN.
         */
        public static Frequency fromName(String frequency) {
            return RefStreams.of(Frequency.values())
                    .filter(f -> f.name().toLowerCase(Locale.ROOT).equals(frequency))
                    .findAny()
                    .orElse(UNKNOWN);
        }

    }

    /***
     * The configuration instance to be used for frequency execution by contexts;
     */
    public static class MessageConfiguration {

        /***
         * A special value of the lastExecuted property to indicate that the instance was not yet executed.
         */
        public static long NEVER_EXECUTED = -1;
        /***
         * The value of the frequency to be matched. Can be a String representation of the {@link Frequency} enumeration,
         * or can be an integer to indicate a custom duration of time to elapse for the
         * correspondent message package to be executed.
         */
        private String frequency;

        /***
         * When the last execution for this configuration took place.
         */
        private long lastExecuted;

        /**
         * lastExecuted is compared with System.currentTimeMillis(), or holds NEVER_EXECUTED when
         * there has been no run yet.
         */
        public MessageConfiguration(String frequency, long lastExecuted) {
            this.frequency = frequency;
            this.lastExecuted = lastExecuted;
        }

        /**
         * Starts as never executed.
         */
        public MessageConfiguration(String frequency) {
            this(frequency, NEVER_EXECUTED);
        }

        public String getFrequency() {
            return frequency;
        }

        public long getLastExecuted() {
            return lastExecuted;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public void setLastExecuted(long lastExecuted) {
            this.lastExecuted = lastExecuted;
        }
    }
}
