/*
 * Shows one small SurfaceView per GPU filter in a RecyclerView and lets a tap apply that filter to
 * the main frame through a shared FilterProcessor. Each preview surface is registered with the
 * processor under its SurfaceHolder's hashCode. surfaceCreated adds the surface, onBindViewHolder
 * assigns that cell's filter under the same key, and surfaceDestroyed removes it. A click reads
 * the position stored in the view's tag, sends the matching filter to the full frame, and tells
 * the listener the filter's label string resource. Previews and the full frame draw from two
 * separately built arrays of filter objects.
 */
package com.prinorix.ui.utils.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.videorecording.FilterProcessor;
import com.prinorix.videorecording.GPUHalftoneFilter;
import com.prinorix.videorecording.GPUPixelFilter;
import com.prinorix.videorecording.GPUPolkaDotFilter;
import com.prinorix.videorecording.GPUStretchFilter;
import com.prinorix.videorecording.effect.GPUKaleidoscopeFilter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

public class FilterRecyclerAdapter extends RecyclerView.Adapter<FilterRecyclerAdapter.ViewHolder> implements SurfaceHolder.Callback, View.OnClickListener
{
    /**
     * Calling getFilters twice gives distinct filter objects in the same order, so the previews
     * and the full frame never share an instance; because both arrays are static, they are built
     * once when the class loads, using DeviceInfo values read at that moment.
     */
    private static final FilterWrapper[] filters = getFilters();
    private static final FilterWrapper[] fullFilters = getFilters();
    /**
     * The position indexes the array directly, so positions follow the add order in getFilters.
     */
    private GPUImageFilter getItem(int position)
    {
        return filters[position].filter;
    }

    /**
     * The order of the add calls below fixes each filter's position, and onClick relies on that
     * position as well.
     */
    private static FilterWrapper[] getFilters()
    {
        ArrayList<FilterWrapper> filterList = new ArrayList<>();
        GPUImageFilter normalFilter = new GPUImageFilter();
        GPUImageFilter toonFilter = new GPUImageSmoothToonFilter();
        GPUImageFilter stretchFilter = new GPUStretchFilter();
        GPUImageFilter sketchFilter = new GPUImageSketchFilter();
        GPUImageFilter colorInvertFilter = new GPUImageColorInvertFilter();
        GPUImageFilter greyScaleFilter = new GPUImageGrayscaleFilter();
        GPUImageFilter sepiaFilter = new GPUImageSepiaFilter();
        GPUPixelFilter pixellateFilter = new GPUPixelFilter();
        GPUPolkaDotFilter polkaDotFilter = new GPUPolkaDotFilter();
        GPUHalftoneFilter halftoneFilter = new GPUHalftoneFilter();
        GPUImageFilter sobelEdgeFilter = new GPUImageSobelEdgeDetection();
        GPUImageFilter kaleidoscopeFilter = new GPUKaleidoscopeFilter();

        // Pixel size and dot width come from the device; halftone and polka dot both use 0.75 of
        // the reported fractional width.
        DeviceInfo deviceInfo = new DeviceInfo(App.getInstance());

        pixellateFilter.setPixel(deviceInfo.getFilterPixelSize());
        halftoneFilter.setFractionalWidthOfPixel(deviceInfo.getFilterFractionalWidthOfPixel() * 0.75f);
        polkaDotFilter.setFractionalWidthOfPixel(deviceInfo.getFilterFractionalWidthOfPixel() * 0.75f);

        filterList.add(new FilterWrapper(normalFilter, R.string.filter_normal));
        filterList.add(new FilterWrapper(toonFilter, R.string.filter_toon));
        filterList.add(new FilterWrapper(stretchFilter, R.string.filter_stretch));
        filterList.add(new FilterWrapper(sketchFilter, R.string.filter_sketch));
        filterList.add(new FilterWrapper(colorInvertFilter, R.string.filter_color_invert));
        filterList.add(new FilterWrapper(greyScaleFilter, R.string.filter_greyscale));
        filterList.add(new FilterWrapper(sepiaFilter, R.string.filter_sepia));
        filterList.add(new FilterWrapper(pixellateFilter, R.string.filter_pixellate));
        filterList.add(new FilterWrapper(polkaDotFilter, R.string.filter_polka_dot));
        filterList.add(new FilterWrapper(halftoneFilter, R.string.filter_halftone));
        filterList.add(new FilterWrapper(sobelEdgeFilter, R.string.filter_sobel_edge));
        filterList.add(new FilterWrapper(kaleidoscopeFilter, R.string.filter_kaleidoscope));

        return filterList.toArray(new FilterWrapper[filterList.size()]);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    final static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * setZOrderMediaOverlay draws this surface above ordinary SurfaceViews in the same window.
         */
        private final SurfaceView surfaceView;
        ViewHolder(final View itemView)
        {
            super(itemView);
            surfaceView = (SurfaceView) itemView.findViewById(R.id.surface_view);
            surfaceView.setZOrderMediaOverlay(true);
        }
    }

    /**
     * The processor is shared by all cells and tells their surfaces apart only by holder hashCode.
     */
    private final FilterProcessor processor;

    public FilterRecyclerAdapter(FilterProcessor processor, OnFilterApplied listener)
    {
        this.processor = processor;
        mOnFilterAppliedListener = listener;
    }
    /**
     * The listener may be null; onClick checks it before calling.
     */
    private OnFilterApplied mOnFilterAppliedListener;


    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public FilterRecyclerAdapter.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType)
    {
        // Inflating with attachToRoot false lets RecyclerView attach the cell itself.
        final FilterRecyclerAdapter.ViewHolder vh = new FilterRecyclerAdapter.ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.filter_cell, viewGroup, false));
        // The adapter is the callback for every holder, so surface events for all cells reach the
        // same three methods, keyed by holder hashCode.
        vh.surfaceView.getHolder().addCallback(this);
        // The click handler reads the position from the tag that onBindViewHolder sets, so a
        // recycled cell reports its current position.
        vh.surfaceView.setOnClickListener(this);

        return vh;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(FilterRecyclerAdapter.ViewHolder viewHolder, final int position)
    {
        // A recycled holder keeps its key, so rebinding replaces the filter already registered for
        // that surface.
        processor.setFilterForMiniFrameSurface(viewHolder.surfaceView.getHolder().hashCode(), getItem(position));
        // The position is stored boxed as an Integer, which onClick casts back to int.
        viewHolder.surfaceView.setTag(position);
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return filters.length;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try{
            // An IllegalArgumentException from the processor is printed and swallowed, so one
            // rejected surface does not crash the list; that surface stays unregistered.
            processor.addMiniFrameSurface(holder.hashCode(), holder.getSurface());
        }
        catch(IllegalArgumentException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // This uses the same hashCode key as surfaceCreated, so the processor drops exactly the
        // surface added for this holder.
        processor.removeMiniFrameSurface(holder.hashCode());
    }

    @Override
    public void onClick(View v)
    {
        // For example, tapping the cell bound at position 5 applies fullFilters[5], the greyscale
        // filter, and reports R.string.filter_greyscale.
        processor.setFilterForFullFrame(fullFilters[(int)v.getTag()].filter);
        if (mOnFilterAppliedListener != null)
            mOnFilterAppliedListener.onFilterApplied(fullFilters[(int)v.getTag()].resId);
    }

    /**
     * Each wrapper pairs a filter with the string resource that names it.
     */
    private static class FilterWrapper
    {
        GPUImageFilter filter;
        int resId;

        FilterWrapper(GPUImageFilter filter, int resId)
        {
            this.filter = filter;
            this.resId = resId;
        }
    }

    /**
     * The listener receives the string resource id of the filter just applied.
     */
    public interface OnFilterApplied
    {
        void onFilterApplied(int actionResId);
    }
}
