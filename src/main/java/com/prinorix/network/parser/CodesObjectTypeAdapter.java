/*
 * Serializes and deserializes the CODESObject hierarchy with Gson by choosing a concrete model
 * class for each object. Writing asks the value's own type for its model class. Reading parses the
 * whole element into a tree first, reads its "type" string and maps that to a model class. In both
 * directions the concrete adapter comes from the factory's getDelegateAdapter, which skips the
 * factory itself so the lookup does not return to this adapter.
 */
package com.prinorix.network.parser;

import com.prinorix.entity.CODESObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class CodesObjectTypeAdapter extends TypeAdapter<CODESObject> {

    private final CodesObjectTypeAdapterFactory adapterFactory;

    CodesObjectTypeAdapter(CodesObjectTypeAdapterFactory adapterFactory) {
        this.adapterFactory = adapterFactory;
    }

    @Override
    public void write(final JsonWriter out, CODESObject value) throws IOException {
        if (value != null) {
            final Class<? extends CODESObject> modelClass = value.getType().getModelClass();
            //noinspection unchecked
            final TypeAdapter<CODESObject> delegate = (TypeAdapter<CODESObject>) this.adapterFactory.getDelegateAdapter(TypeToken.get(modelClass));
            delegate.write(out, value);
        } else {
            out.nullValue();
        }
    }

    @Override
    public CODESObject read(final JsonReader in) throws IOException {
        final JsonParser parser = new JsonParser();
        // Parsing to a tree lets the "type" member be inspected before binding, since the type
        // member may come after other fields; fromJsonTree then binds the same tree.
        final JsonElement jsonElement = parser.parse(in);
        if (jsonElement.isJsonNull()) {
            return null;
        }
        // A non-object makes getAsJsonObject throw IllegalStateException.
        final JsonElement typeElement = jsonElement.getAsJsonObject().get("type");
        if (typeElement == null) {
            throw new IllegalArgumentException("tried to parse an object that doesn't have a type");
        }
        // A "type" that is an object or a multi-element array makes getAsString throw instead of
        // yielding a name.
        final String typename = typeElement.getAsString();
        final Class<? extends CODESObject> objectClass = CODESObject.ObjectType.findModelClassByTypename(typename);
        // An unrecognised name is an error rather than a null result, so unknown types never come
        // back silently as null.
        if (objectClass == null) {
            throw new IllegalArgumentException("encountered unknown CodesObject type: " + typename);
        }
        final TypeAdapter<? extends CODESObject> adapter = adapterFactory.getDelegateAdapter(TypeToken.get((objectClass)));
        return adapter.fromJsonTree(jsonElement);
    }
}
