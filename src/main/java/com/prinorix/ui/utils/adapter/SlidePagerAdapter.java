/*
 * Builds one SlideFragment per object in the list and takes the page count from the list's size.
 * It keeps the caller's list by reference, so anything that edits that list changes the pages.
 */
package com.prinorix.ui.utils.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.ui.view.featured.SlideFragment;

import java.util.List;

public class SlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference, not copied; subclasses may rewrite it in place.
     */
    protected List<CODESContentObject> mObjects;

    public SlidePagerAdapter(FragmentManager fm, List<CODESContentObject> objects){
        super(fm);
        mObjects = objects;
    }

    @Override
    public Fragment getItem(int position) {
        return SlideFragment.newInstance(mObjects.get(position));
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    public CODESObject getObject(int pos){
        return mObjects.get(pos);
    }


}
