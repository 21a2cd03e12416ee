/*
 * Models a character content item that holds a list of related content objects, reports the
 * CHARACTER type and dispatches to the visitor's character overload.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

import java.util.List;

/**
 * Character Entity
 * <p/>
 * Contains data about individual character
 */
public class Character extends CODESContentObject {

    public List<CODESContentObject> packages;

    @Override
    public ObjectType getType() {
        return ObjectType.CHARACTER;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
