package com.prinorix.network.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson set up for the server's JSON: keys are the field names unless a field carries
 * SerializedName, and CODESObject values are resolved to their model class by their "type".
 */
public final class GsonFactory {

    private GsonFactory() {
    }

    public static GsonBuilder getPreconfiguredBuilder() {
        return new GsonBuilder().registerTypeAdapterFactory(new CodesObjectTypeAdapterFactory());
    }

    public static Gson createGson() {
        return getPreconfiguredBuilder().create();
    }
}
