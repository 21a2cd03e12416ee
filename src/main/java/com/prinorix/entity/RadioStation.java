package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

/**
 * Radio station; its tracks come one at a time from radio play and advance.
 */
public class RadioStation extends CODESContentObject {

    private final String type = getType().getTypename();

    @Override
    public ObjectType getType() {
        return ObjectType.RADIO_STATION;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
