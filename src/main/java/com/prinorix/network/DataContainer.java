/*
 * Parsed payload of a list response, holding the objects plus paging counts, an error and a server
 * message, and numbering content objects by their list position.
 */
package com.prinorix.network;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class DataContainer<T extends CODESObject> implements Preprocessable
{
    /**
     * Pretty-printing Gson used only by toString, so logged containers show readable JSON.
     */
    private static final Gson LOG_GSON = GsonFactory.getPreconfiguredBuilder().setPrettyPrinting().create();

    private List<? extends CODESObject> objects;
    private int startIndex;
    /**
     * JSON name num_results, as msg below maps to message.
     */
    @SerializedName("num_results")
    private int objectCount;

    private int totalResults;
    private ErrorDetails error;
    @SerializedName("msg")
    private String message;

    public DataContainer()
    {
    }

    /**
     * Builds a container from local data: the copy is numbered by preprocess, both counts equal
     * the collection size, and startIndex stays 0.
     */
    public DataContainer(Collection<T> data)
    {
        objects = new ArrayList<>(data);

        preprocess();

        objectCount = data.size();
        totalResults = data.size();
    }

    /**
     * A missing objects list yields an empty list, never null; the cast is unchecked, so a wrong
     * element type surfaces only where items are used.
     */
    public List<T> getObjects()
    {
        return (List<T>) Optional.ofNullable(objects).orElse(Collections.emptyList());
    }

    public Optional<T> getFirstItem()
    {
        // Empty when objects is null or has no elements.
        return Optional.ofNullable(objects == null || objects.isEmpty() ? null : (T) objects.get(0));
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getObjectCount()
    {
        return objectCount;
    }

    public int getTotalResults()
    {
        return totalResults;
    }

    @Override
    public String toString()
    {
        return LOG_GSON.toJson(this);
    }

    public ErrorDetails getErrorDetails()
    {
        return error;
    }

    public boolean hasError()
    {
        return error != null;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public void preprocess()
    {
        if (objects != null)
        {
            // Each content object gets its position in this list, e.g. the third element gets
            // index 3. Other object types are skipped.
            for (int i = 0; i < objects.size(); i++)
            {
                CODESObject object = objects.get(i);
                if (object instanceof CODESContentObject)
                {
                    ((CODESContentObject) object).setContentIndex(i + 1);
                }
            }
        }
    }
}
