/*
 * Keeps an ordered list of named filter types, either the video set or the image set as picked
 * once by the constructor flag, and moves one shared index through it. Each step builds a new
 * GPUImage filter for the new entry and passes it to the listener. At either end the index stays
 * where it is and the listener gets null instead. Image entries are lookup filters fed a drawable
 * bitmap, while video entries are tone curves read from raw resources or a grayscale filter. A
 * listener must be in place before the first step, because stepping calls it without a null check.
 */
package com.talronix.pepoandroid.helpers.gpuimage.util;

import android.content.Context;
import android.graphics.BitmapFactory;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import com.talronix.production.R;

import java.util.LinkedList;
import java.util.List;

public class GPUImageFilterTools {

    private enum FilterTypesForImage {
        NONE, LOOKUP_BLUE_1, LOOKUP_BW, LOOKUP_RETRO, LOOKUP_CRAZY_BLUE
    }

    /**
     * Stepping can reach only the constants that the constructor registers, in registration order.
     */
    public enum FilterTypesForVideo {
        NONE, TONE_CURVE_RETRO_BLUE, GRAYSCALE, TONE_CURVE_RETRO, TONE_CURVE_CRAZY_BLUE, NORMAL_BLEND
    }

    /**
     * Both registries always exist, but only the one chosen by isVideo is filled, so the other
     * stays empty for the object's lifetime.
     */
    private ImageFilterRegistry imageFilters;
    private VideoFilterRegistry videoFilters;

    private Context context;
    private FilterChangeListener listener;
    private boolean isVideo = false;
    /**
     * Index into the active registry, starting at entry 0 ("None"); only nextFilter and
     * previousFilter change it, and they keep it within 0..size-1.
     */
    private int currentIndex = 0;

    public interface FilterChangeListener {
        void onFilterChanged(final GPUImageFilter filter);
    }

    /**
     * Registration order fixes stepping order, and entry 0 is "None", whose filter is a plain
     * GPUImageFilter with no effect.
     */
    public GPUImageFilterTools(Context context, FilterChangeListener listener, boolean isVideo) {
        imageFilters = new ImageFilterRegistry();
        videoFilters = new VideoFilterRegistry();

        this.context = context;
        this.listener = listener;
        this.isVideo = isVideo;

        if (isVideo) {
            videoFilters.addFilter("None", FilterTypesForVideo.NONE);
            videoFilters.addFilter("Tone Curve (Retro Blue)", FilterTypesForVideo.TONE_CURVE_RETRO_BLUE);
            videoFilters.addFilter("GrayScale", FilterTypesForVideo.GRAYSCALE);
            videoFilters.addFilter("Tone Curve (Retro)", FilterTypesForVideo.TONE_CURVE_RETRO);
            videoFilters.addFilter("Tone Curve (Crazy Blue)", FilterTypesForVideo.TONE_CURVE_CRAZY_BLUE);

        } else {
            imageFilters.addFilter("None", FilterTypesForImage.NONE);
            imageFilters.addFilter("Lookup (Blue)", FilterTypesForImage.LOOKUP_BLUE_1);
            imageFilters.addFilter("Lookup (B/W)", FilterTypesForImage.LOOKUP_BW);
            imageFilters.addFilter("Lookup (Retro)", FilterTypesForImage.LOOKUP_RETRO);
            imageFilters.addFilter("Lookup (Crazy Blue)", FilterTypesForImage.LOOKUP_CRAZY_BLUE);
        }
    }

    /**
     * Parallel lists: names.get(i) labels filterTypes.get(i), and addFilter appends to both so
     * they keep the same length.
     */
    private class ImageFilterRegistry {
        public List<String> names = new LinkedList<>();
        public List<FilterTypesForImage> filterTypes = new LinkedList<>();

        public void addFilter(final String name, final FilterTypesForImage filter) {
            names.add(name);
            filterTypes.add(filter);
        }
    }

    private class VideoFilterRegistry {
        public List<String> names = new LinkedList<>();
        public List<FilterTypesForVideo> filterTypes = new LinkedList<>();

        public void addFilter(final String name, final FilterTypesForVideo filter) {
            names.add(name);
            filterTypes.add(filter);
        }
    }


    /**
     * Pre-increment moves the index before the lookup. For example, with five entries and the
     * index at 3, it becomes 4 and a LOOKUP_CRAZY_BLUE filter is sent; called again at 4, only
     * null is sent and the index stays 4.
     */
    public void nextFilter() {
        if (isVideo) {
            if (currentIndex < videoFilters.filterTypes.size() - 1) {
                listener.onFilterChanged(createVideoFilter(context, videoFilters.filterTypes.get(++currentIndex)));
            } else {
                // Null marks the end of the list; the index is left unchanged.
                listener.onFilterChanged(null);
            }
        } else {
            if (currentIndex < imageFilters.filterTypes.size() - 1) {
                listener.onFilterChanged(createImageFilter(context, imageFilters.filterTypes.get(++currentIndex)));
            } else {
                listener.onFilterChanged(null);
            }
        }
    }

    /**
     * Mirror of nextFilter: pre-decrement, then build. At index 0 the listener gets null and the
     * index stays 0.
     */
    public void previousFilter() {
        if (isVideo) {
            if (currentIndex > 0) {
                listener.onFilterChanged(createVideoFilter(context, videoFilters.filterTypes.get(--currentIndex)));
            } else {
                listener.onFilterChanged(null);
            }

        } else {

            if (this.currentIndex > 0) {
                listener.onFilterChanged(createImageFilter(context, this.imageFilters.filterTypes.get(--this.currentIndex)));
            } else {
                listener.onFilterChanged(null);
            }
        }
    }

    /**
     * Replaces the listener used by later steps; the current index is kept.
     */
    public void setListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Every call decodes its lookup bitmap from resources again and returns a new filter object,
     * so no filter is reused between steps. The local f is declared in the first lookup case and
     * reused by the later ones.
     */
    private GPUImageFilter createImageFilter(Context context, FilterTypesForImage type) {
        switch (type) {
            case NONE:
                return new GPUImageFilter();
            case LOOKUP_BLUE_1:
                GPUImageLookupFilter f = new GPUImageLookupFilter();
                f.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_blue_1));
                return f;
            case LOOKUP_BW:
                f = new GPUImageLookupFilter();
                f.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_bw));
                return f;
            case LOOKUP_RETRO:
                f = new GPUImageLookupFilter();
                f.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_retro));
                return f;
            case LOOKUP_CRAZY_BLUE:
                f = new GPUImageLookupFilter();
                f.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.filter_crazy_blue));
                return f;

            default:
                // Reached only for a constant with no case above.
                throw new IllegalStateException("No filter of that type!");
        }

    }

    /**
     * Tone-curve cases load their curve from a raw-resource stream opened on each call; GRAYSCALE
     * and NONE need no resource.
     */
    private GPUImageFilter createVideoFilter(Context context, FilterTypesForVideo type) {
        switch (type) {
            case NONE:
                return new GPUImageFilter();

            case TONE_CURVE_RETRO_BLUE:
                GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                toneCurveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.retro_blue));
                return toneCurveFilter;

            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();

            case TONE_CURVE_RETRO:
                GPUImageToneCurveFilter toneCurveFilter1 = new GPUImageToneCurveFilter();
                toneCurveFilter1.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.retro_curve_3));
                return toneCurveFilter1;

            case TONE_CURVE_CRAZY_BLUE:
                GPUImageToneCurveFilter toneCurveFilter2 = new GPUImageToneCurveFilter();
                toneCurveFilter2.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.crazyblue_curve_1));
                return toneCurveFilter2;

            default:
                throw new IllegalStateException("No filter of that type!");
        }

    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The registered name of the current entry of the active registry, e.g. "GrayScale".
     */
    public String getFilterName() {
        // Reads the same registry that stepping uses, so the name always matches the filter last
        // built.
        return isVideo ? videoFilters.names.get(currentIndex) : imageFilters.names.get(currentIndex);
    }

}
