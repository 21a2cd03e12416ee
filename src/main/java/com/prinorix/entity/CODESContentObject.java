package com.prinorix.entity;

import android.text.TextUtils;

import com.prinorix.app.App;
import com.google.gson.annotations.SerializedName;

/**
 * CODES Content Object Entity
 * <p/>
 * Contains data about content object in CODES
 */
public abstract class CODESContentObject implements CODESObject {

    public static final String KEY_ID = "id";
    public static final String KEY_CATEGORY = "category";
    /**
     * Must match the serialized name on lastAccessed below.
     */
    public static final String KEY_LAST_ACCESSED = "last_watched";
    /**
     * Id
     */
    @SerializedName(KEY_ID)
    protected String id;
    @SerializedName("primary_id")
    public String primaryId;
    /**
     * Name
     */
    protected String name;
    /**
     * Thumbnail Url
     */
    @SerializedName("thumbnail_url")
    protected String thumbnailUrl;
    /**
     * Widescreen Thumbnail Url
     */
    @SerializedName("widescreen_thumbnail_url")
    protected String widescreenThumbnailUrl;
    @SerializedName("premium_thumbnail")
    protected String premiumThumbnailUrl;
    /**
     * Description
     */
    @SerializedName("long_description")
    protected String description;
    /**
     * Short description
     */
    @SerializedName("short_description")
    protected String brief;
    /**
     * Category Id
     */
    @SerializedName("category")
    protected String category;
    /**
     * Thumbnail Format
     */
    protected String thumbnailFormat;
    /**
     * Total Results
     */
    @SerializedName("total_results")
    public int totalResults;

    /**
     * Value is in seconds; getLastAccessedMs converts it to milliseconds.
     */
    @SerializedName("last_watched")
    protected double lastAccessed;

    @SerializedName("age_restricted")
    protected Boolean ageRestricted;
    /**
     * Approved
     */
    protected String approved;

    /**
     * Parent name
     */
    @SerializedName("parent_name")
    public String parentName;
    /**
     * Parent id
     */
    @SerializedName("parent_id")
    public String parentId;
    /**
     * Parent's type
     */
    @SerializedName("parent_type")
    public String parentType;

    @SerializedName("premium_content")
    public String premium;

    @SerializedName("has_ads")
    public String hasAds;

    private boolean isAddedToPlaylist = false;

    protected int contentIndex;

    CODESContentObject parent;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get the display name for card item
     *
     * @return name for view
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the display name for card item
     *
     * @param name for the card model
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getParentName() {
        return parentName;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentType() {
        return parentType;
    }

    /**
     * Get the thumbnail url for card item
     *
     * @return thumbnail url for view
     */
    public String getThumbnailUrl() {
        // Empty strings are normalized to null in the field itself, not only in the returned
        // value.
        if (TextUtils.isEmpty(thumbnailUrl)) {
            thumbnailUrl = null;
        }
        // When premium is "true" in any letter case and a premium URL exists, that URL is written
        // into thumbnailUrl. Later calls return it even if premium changes afterwards.
        if (!TextUtils.isEmpty(premiumThumbnailUrl) && !TextUtils.isEmpty(premium) && Boolean.parseBoolean(premium)) {
            thumbnailUrl = premiumThumbnailUrl;
        }
        return thumbnailUrl;
    }

    /**
     * Sets the thumbnail url for card
     *
     * @param thumbnailUrl url of the thumbnail
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Get the widescreen thumbnail url from card item
     *
     * @return widescreen thumbnail url for view
     */
    public String getWidescreenThumbnailUrl() {
        if (TextUtils.isEmpty(widescreenThumbnailUrl)) {
            widescreenThumbnailUrl = null;
        }
        return widescreenThumbnailUrl;
    }

    /**
     * Sets the widescreen thumbnail url for card
     *
     * @param widescreenThumbnail widescreen url of the thumbnail
     */
    public void setWidescreenThumbnailUrl(String widescreenThumbnail) {
        this.widescreenThumbnailUrl = widescreenThumbnail;
    }

    /**
     * Get the premium thumbnail url from card item
     *
     * @return thumbnail url for  premium user
     */
    public String getPremiumThumbnailUrl() {
        if (TextUtils.isEmpty(premiumThumbnailUrl)) {
            premiumThumbnailUrl = null;
        }
        return premiumThumbnailUrl;
    }

    /**
     * Sets the premium thumbnail url for card
     *
     * @param premiumThumbnailUrl thumbnail url for premium users
     */
    public void setPremiumThumbnailUrl(String premiumThumbnailUrl) {
        this.premiumThumbnailUrl = premiumThumbnailUrl;
    }

    /**
     * Gets the description for the View
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for the card
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the brief description for the card
     *
     * @return brief description
     */
    public String getBrief() {
        return brief;
    }

    /**
     * Sets the brief description for the card
     *
     * @param brief description
     */
    public void setBrief(String brief) {
        this.brief = brief;
    }

    /**
     * Gets the category that object belongs to
     *
     * @return category id
     */
    public String getCategory() {
        // A null or empty category is stored back as "0".
        if (category == null || category.equals("")) {
            category = "0";
        }
        return category;
    }

    /**
     * Sets the category of the CODESContentObject
     *
     * @param category id of the category the obj belongs to
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public String getThumbnailFormat() {
        return thumbnailFormat;
    }

    public void setThumbnailFormat(String format) {
        thumbnailFormat = format;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public long getLastAccessedMs() {
        long lastAccessedMs = 0L;
        try {
            // The cast applies before the multiplication, so fractional seconds are dropped. For
            // example, 12.7 becomes 12, then 12000 ms.
            lastAccessedMs = (long) lastAccessed * 1000L;
        } catch (NumberFormatException ignored) {
        }
        return lastAccessedMs;
    }

    public double getLastAccessed() {
        return lastAccessed;
    }

    public boolean isPremium() {
        // Only the text "true", in any letter case, counts as premium. Null and any other value
        // are false.
        return "true".equalsIgnoreCase(this.premium);
    }

    public boolean isApproved() {
        // A missing value counts as not approved.
        return approved != null && approved.equalsIgnoreCase("true");
    }

    public boolean isFavorite() {
        // Keyed by primaryId, not id. Returns false when the graph, its content manager or
        // primaryId is unavailable.
        if (App.graph() != null && App.graph().localContentManager() != null && primaryId != null) {
            return App.graph().localContentManager().isFavorite(primaryId);
        }
        return false;
    }

    public boolean isAddedToPlaylist() {
        return isAddedToPlaylist;
    }

    public void setAddedToPlaylist(boolean addedToPlaylist) {
        isAddedToPlaylist = addedToPlaylist;
    }

    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public boolean getAgeRestricted() {
        // A missing JSON field counts as not restricted.
        return ageRestricted == null ? false : ageRestricted;
    }
}
