package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

import java.io.Serializable;

/**
 * CODES Object Entity
 * <p/>
 * Common interface for CODES objects in CODES
 */
public interface CODESObject extends Serializable {
    /**
     * Gets the id of the card
     *
     * @return id of the card
     */
    String getId();

    /**
     * Gets the type of the CODESObject eg. video
     *
     * @return type of the card
     */
    ObjectType getType();

    /**
     * Method to implement by a each content object.
     *
     * @param visitor Call back visitor.
     */
    void accept(CodesObjectVisitor visitor);

    /**
     * Each typename must be unique, because lookup returns the first match in declaration order.
     */
    enum ObjectType {
        GENERIC("all", CODESContentObject.class),
        SHOW("show", Show.class),
        VIDEO("video", Video.class),
        GAME("game", Game.class),
        COLLECTION("collection", Collection.class),
        CHARACTER("character", Character.class),
        NEWS("news", News.class),
        RADIO_STATION("station", RadioStation.class),
        RADIO_TRACK("track", RadioTrack.class),
        PLAYLIST("playlist", CODESPlaylist.class),
        BOOK("book", Book.class),
        AVATAR("avatar", Avatar.class),
        MESSAGE("message", Message.class);
        private final String type;
        private final Class<? extends CODESObject> modelClass;

        ObjectType(String type, Class<? extends CODESObject> modelClass) {
            this.type = type;
            this.modelClass = modelClass;
        }

        /**
         * Matching is exact and case-sensitive. A null or unknown typename falls back to the
         * GENERIC entry, which maps to CODESContentObject itself.
         */
        public static Class<? extends CODESObject> findModelClassByTypename(String typename) {
            for (ObjectType objectType : ObjectType.values()) {
                if (objectType.type.equals(typename)) {
                    return objectType.modelClass;
                }
            }
            // Callers get the abstract base class here, not a concrete model.
            return GENERIC.modelClass;
        }

        public Class<? extends CODESObject> getModelClass() {
            return modelClass;
        }

        public String getTypename() {
            return type;
        }
    }
}
