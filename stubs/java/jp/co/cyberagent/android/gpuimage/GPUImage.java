// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage): the OpenGL renderer can't load on the
// JVM and is not rebuilt (the served 2.1.0 also lacks the error listener and frame hook the app
// calls). It draws nothing: no frame ever reaches a frame listener and no render error is reported.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImage {

    /**
     * Hears a failure of the renderer.
     */
    public interface OnErrorListener {
        void onError(Throwable e);
    }

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context, OnErrorListener errorListener) {
    }

    /**
     * The view the frames would be drawn into.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * The camera whose preview would be drawn, turned by degrees and mirrored as asked.
     */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
    }

    /**
     * The listener would get the next rendered frame; nothing is rendered here.
     */
    public void addFrameListener(GPUImageRenderer.FrameListener listener) {
    }
}
