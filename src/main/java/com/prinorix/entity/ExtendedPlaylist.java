/*
 * Holds a playlist response: the playlist, its videos, the start index, the result counts and the
 * user's permission, all read through getters.
 */
package com.prinorix.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import java8.util.Optional;

public class ExtendedPlaylist {
    private List<Video> objects;

    private CODESPlaylist playlist;

    @SerializedName("num_results")
    private int resultsNumber;

    private int startIndex;

    private int totalResults;

    private String userPermission;

    /**
     * A missing list yields an immutable empty list, so callers can iterate without a null check
     * but cannot add to the result.
     */
    public List<Video> getObjects() {
        return Optional.ofNullable(objects).orElse(Collections.emptyList());
    }

    public CODESPlaylist getPlaylist() {
        return playlist;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getResultsNumber() {
        return resultsNumber;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public String getUserPermission() {
        return userPermission;
    }
}
