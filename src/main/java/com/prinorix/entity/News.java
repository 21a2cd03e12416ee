/*
 * News content item with a link, media and nested content objects; reports type NEWS and passes
 * itself to a visitor's visit.
 */
package com.prinorix.entity;

import com.prinorix.utils.CodesObjectVisitor;

import java.util.List;

public class News extends CODESContentObject {

    public String link;

    public Media media;

    public List<CODESContentObject> packages;

    @Override
    public ObjectType getType() {
        return ObjectType.NEWS;
    }

    @Override
    public void accept(CodesObjectVisitor visitor) {
        visitor.visit(this);
    }
}
