// Stand-in for GPUImage's GPUImageBulgeDistortionFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Bulges the image out from its centre.
 */
public class GPUImageBulgeDistortionFilter extends GPUImageFilter {
}
