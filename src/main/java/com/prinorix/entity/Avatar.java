/*
 * Models an avatar content item built directly from its id, name, thumbnail URL and category. It
 * reports the AVATAR type and dispatches to the visitor's avatar overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

/**
 * Avatar Entity
 * <p/>
 * Contains data about individual avatar
 */
public class Avatar extends CODESContentObject {
    private String avatarName;
    private String avatarId;

    public Avatar(String avatarId, String avatarName, String thumbnailUrl, String category) {
        this.avatarId = avatarId;
        this.avatarName = avatarName;
        this.thumbnailUrl = thumbnailUrl;
        this.category = category;
    }

    /**
     * The id is kept in avatarId, not in the inherited id field, so getId and setId here never
     * read or change the base class value.
     */
    @Override
    public String getId() {
        return avatarId;
    }

    @Override
    public void setId(String id) {
        avatarId = id;
    }

    @Override
    public ObjectType getType() {
        return ObjectType.AVATAR;
    }

    public String getAvatarName() {
        return avatarName;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
