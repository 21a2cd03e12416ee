package com.prinorix.entity;

import com.prinorix.network.DataContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShowAssets extends DataContainer<CODESContentObject> {

    private ObjectContainer<CODESContentObject> suggested;

    public List<CODESContentObject> getSuggested() {
        return suggested != null ? Arrays.asList(suggested.getObjects()) : Collections.emptyList();
    }

    /**
     * After base preprocessing, suggested items are numbered by position: the first gets
     * contentIndex 1, the next 2, and so on. Without suggestions the loop does nothing.
     */
    @Override
    public void preprocess() {
        super.preprocess();

        List<CODESContentObject> suggestedObjects = getSuggested();
        for (int i = 0; i < suggestedObjects.size(); i++) {
            suggestedObjects.get(i).setContentIndex(i + 1);
        }
    }
}
