// Stand-in for GPUImage's GPUImageHazeFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Adds or removes haze.
 */
public class GPUImageHazeFilter extends GPUImageFilter {
}
