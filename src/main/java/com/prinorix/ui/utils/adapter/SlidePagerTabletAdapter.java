/*
 * Turns the slide list into a wrap-around strip for tablets. When there are two or more objects,
 * the constructor drops the first and last, adds one copy on each end, and records the first and
 * last real pages. The getters derive start, trigger and ghost positions from those bounds.
 * getPageWidth sizes each page as a fraction of the screen width, so several pages show at once.
 */
package com.prinorix.ui.utils.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.featured.SlideTabletFragment;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SlidePagerTabletAdapter extends SlidePagerAdapter {
    /**
     * firstPosition and lastPosition are -1 for an empty list and 0 for a single object; otherwise
     * they are the indices of the first and last pages that are not end copies.
     */
    private int firstPosition;
    private int lastPosition;
    /**
     * The default width is converted to pixels once, when the class loads.
     */
    public static final int DEFAULT_SLIDER_TABLET_WIDTH = Utils.convertDpToPixels(120.0F);

    /**
     * mObjects is the same list the caller passed in, so this constructor trims and pads the
     * caller's list as well.
     */
    public SlidePagerTabletAdapter(FragmentManager fm, List<CODESContentObject> objects) {
        super(fm, objects);


        if (mObjects.size() == 0){
            firstPosition = -1;
            lastPosition = -1;
        } else if(mObjects.size() == 1){
            firstPosition = 0;
            lastPosition = 0;
        } else {

            // With exactly two objects, both are removed and the list becomes empty.
            mObjects.remove(0);
            mObjects.remove(mObjects.size() - 1);

            // This evaluates to 1, the number of copies added on each end.
            int pageOffset = (int) Math.ceil((double) 1);

            // Only an empty trimmed list reaches this block; the first loop's indices (-2 and -1)
            // fail i>0 and the second fails the size check, so the list stays empty.
            if (pageOffset > mObjects.size()){
                int diff = pageOffset - mObjects.size();
                List<CODESContentObject> fillList = new ArrayList<>();
                for (int i = (mObjects.size() - diff) - 1; i < mObjects.size(); i++){
                    if (i>0){
                        fillList.add(mObjects.get(i));
                    }
                }
                fillList.addAll(mObjects);
                for (int i = 0; i< diff; i++){
                    if (mObjects.size() > i ) {
                        fillList.add(mObjects.get(i));
                    }
                }
                mObjects.clear();
                mObjects.addAll(fillList);

            }

            List<CODESContentObject> fullObjectList = new ArrayList<>();
            // Wraps the list with copies on both ends; front indices wrap around the list. For
            // example, 7 objects A to G trim to B to F and become E F B C D E F B, giving
            // firstPosition 2 (B) and lastPosition 6 (F).
            for (int i = (mObjects.size() - pageOffset) - 1; i < mObjects.size(); i++){
                if (mObjects.size() > 0){
                    fullObjectList.add(mObjects.get((i + mObjects.size()) % mObjects.size()));
                }
            }
            fullObjectList.addAll(mObjects);
            for (int i = 0; i< pageOffset; i++){
                if (mObjects.size() > i ) {
                    fullObjectList.add(mObjects.get(i));
                }
            }

            // In the two-object case the list ends up empty, which gives firstPosition 2 and
            // lastPosition -2.
            firstPosition = pageOffset + 1;
            lastPosition = fullObjectList.size() - pageOffset - 1;



            mObjects.clear();
            mObjects.addAll(fullObjectList);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return SlideTabletFragment.newInstance(mObjects.get(position));
    }

    public int getFirstPosition() {
        return firstPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }
    /**
     * For example, firstPosition 2 gives 1; for empty or single lists the result is clamped to 0.
     */
    public int getLastPositionOnStart(){
        int last = firstPosition - 1;
        if (last < 0){
            last = 0;
        }
        return last;
    }

    /**
     * For example, firstPosition 2 gives 0.
     */
    public int getTriggerPositionOnStart(){
        int last = firstPosition - 2;
        if (last < 0){
            last = 0;
        }
        return last;
    }

    /**
     * This is one less than getLastPositionOnStart, clamped at 0; with firstPosition 2 it is 0.
     */
    public int getFirstGhostPosition(){
        int ghostPosition = getLastPositionOnStart() - 1;
        if (ghostPosition < 0){
            ghostPosition = 0;
        }
        return ghostPosition;
    }

    /**
     * This is lastPosition minus one, capped at the last index; lastPosition 6 with 8 pages gives
     * 5.
     */
    public int getLastGhostPosition(){
        int ghostPosition = lastPosition - 1;
        if (ghostPosition >= getCount()){
            ghostPosition = getCount() - 1;
        }
        return ghostPosition;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    /**
     * The width comes from the theme value in dp when set, otherwise 120 dp, divided by the full
     * screen width in pixels; for example, 300 px on a 1200 px screen gives 0.25, so four pages
     * fit.
     */
    @Override
    public float getPageWidth(int position) {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int newWidth = DEFAULT_SLIDER_TABLET_WIDTH;
        Theme theme = ConfigurationManager.getTheme();
        if (theme != null && theme.getSliderWidthTablet() != null){
            newWidth = Utils.convertDpToPixels(theme.getSliderWidthTablet().intValue());
        }
        return ((float) newWidth) / screenWidth;

    }
}
