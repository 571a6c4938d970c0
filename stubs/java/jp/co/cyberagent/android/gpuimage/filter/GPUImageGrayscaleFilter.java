// Stand-in for GPUImage's GPUImageGrayscaleFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Shows the image in shades of grey.
 */
public class GPUImageGrayscaleFilter extends GPUImageFilter {
}
