/*
 * Visitor base with one overload per CODESObject subtype; each default does nothing, so a subclass
 * overrides only the types it handles and any other type passes through silently.
 */
package com.prinorix.utils;

import com.prinorix.entity.Avatar;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Game;
import com.prinorix.entity.Message;
import com.prinorix.entity.News;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;

/**
 * A visitor pattern access to the various CODESObject derivatives.
 */
public abstract class CodesObjectVisitor {
    public void visit (final Video episode) {};
    public void visit(final Show show) {};
    public void visit(final Game game) {};
    public void visit(final News news) {};
    public void visit(final Collection collection) {};
    public void visit(final Book book) {};
    public void visit(final CODESPlaylist playlist) {};
    public void visit(final RadioStation radioStation) {};
    public void visit(final RadioTrack radioTrack) {};
    /**
     * Fully qualified so it is not read as java.lang.Character, which every Java file imports
     * implicitly.
     */
    public void visit(final com.prinorix.entity.Character character) {};
    public void visit(final Avatar avatar) {};
    public void visit(final Message message) {};
}
