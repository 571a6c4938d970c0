// Stand-in for GPUImage's GPUImageBoxBlurFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Blurs the image.
 */
public class GPUImageBoxBlurFilter extends GPUImageFilter {
}
