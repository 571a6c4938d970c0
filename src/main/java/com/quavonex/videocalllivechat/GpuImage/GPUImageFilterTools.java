package com.quavonex.videocalllivechat.GpuImage;

import android.content.Context;

import com.quavonex.videocalllivechat.Others.ItemContentManager;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePinchDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

/**
 * Builds the camera preview filter for each filter type of the filter list.
 */
public class GPUImageFilterTools {

    private GPUImageFilterTools() {
    }

    /**
     * The colour-grading types (ARGO, SOFT_ELEGANCE, LOMO, the two LOOKUP types and the photo
     * looks EARLYBIRD to BRANNAN) grade through lookup images or tone curves that the app does not
     * ship, so they get the plain filter and the preview stays unchanged. NONE and a null type
     * also give the plain filter.
     */
    public static GPUImageFilter createFilterForType(final Context context, final ItemContentManager.FilterType type) {
        if (type == null) {
            return new GPUImageFilter();
        }
        switch (type) {
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SEPIA:
                return new GPUImageSepiaToneFilter();
            case TOON:
                return new GPUImageToonFilter();
            case SKETCH:
                return new GPUImageSketchFilter();
            case BOX_BLUR:
                return new GPUImageBoxBlurFilter();
            case HAZE:
                return new GPUImageHazeFilter();
            case BULGE_DISTORTION:
                return new GPUImageBulgeDistortionFilter();
            case PINCH_DISTORTION:
                return new GPUImagePinchDistortionFilter();
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * Holds the filter whose strength a slider would set.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(final GPUImageFilter filter) {
            this.filter = filter;
        }
    }
}
