// Stand-in for GPUImage's GPUImageSepiaToneFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Tints the image brown.
 */
public class GPUImageSepiaToneFilter extends GPUImageFilter {
}
