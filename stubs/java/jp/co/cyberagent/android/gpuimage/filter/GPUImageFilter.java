// Stand-in for GPUImage's filter base class (jp.co.cyberagent.android.gpuimage.filter): the shader
// programs are not rebuilt, as nothing renders them. The base filter leaves the image unchanged.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageFilter {
}
