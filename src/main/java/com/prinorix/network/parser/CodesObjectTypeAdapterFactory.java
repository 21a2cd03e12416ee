/*
 * Gson factory that hands out adapters for the CODESObject hierarchy. Video, Book and Game get a
 * GenericDelegatingTypeAdapter wrapping Gson's next adapter for that class. Any other CODESObject
 * type, the base type included, gets a CodesObjectTypeAdapter that dispatches on the "type"
 * member. Every other type gets null, so Gson moves on to its next factory.
 */
package com.prinorix.network.parser;

import com.prinorix.entity.Book;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Game;
import com.prinorix.entity.Video;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class CodesObjectTypeAdapterFactory implements TypeAdapterFactory {

    private static final Set<Class<?>> DELEGATING_ADAPTER_CLASSES = new HashSet<>();
    static {
        DELEGATING_ADAPTER_CLASSES.addAll(Arrays.asList(Video.class, Book.class, Game.class));
    }

    private Gson gson;

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // getDelegateAdapter relies on this field, so it only works after Gson has called create
        // at least once.
        this.gson = gson;

        if (DELEGATING_ADAPTER_CLASSES.contains(type.getRawType())) {
            return new GenericDelegatingTypeAdapter<>(getDelegateAdapter(type));
        } else if (CODESObject.class.isAssignableFrom(type.getRawType())) {
            //noinspection unchecked
            return (TypeAdapter<T>) new CodesObjectTypeAdapter(this);
        }

        return null;
    }

    <T> TypeAdapter<T> getDelegateAdapter(TypeToken<T> type) {
        return gson.getDelegateAdapter(this, type);
    }
}
