// Stand-in for GPUImage's GPUImagePinchDistortionFilter (jp.co.cyberagent.android.gpuimage.filter): the shader
// program is not rebuilt, as nothing renders it.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Pinches the image in towards its centre.
 */
public class GPUImagePinchDistortionFilter extends GPUImageFilter {
}
