// Stand-in for GPUImage's GPUImageSketchFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Draws the image as a pencil sketch.
 */
public class GPUImageSketchFilter extends GPUImageFilter {
}
