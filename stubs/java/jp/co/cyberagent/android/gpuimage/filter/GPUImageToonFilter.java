// Stand-in for GPUImage's GPUImageToonFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Draws the image as a cartoon.
 */
public class GPUImageToonFilter extends GPUImageFilter {
}
