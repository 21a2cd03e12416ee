package com.prinorix.network.parser;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Hands reading and writing to the given adapter unchanged, so a concrete model class is parsed
 * directly, without a "type" lookup.
 */
class GenericDelegatingTypeAdapter<T> extends TypeAdapter<T> {

    private final TypeAdapter<T> delegate;

    GenericDelegatingTypeAdapter(TypeAdapter<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        delegate.write(out, value);
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return delegate.read(in);
    }
}
