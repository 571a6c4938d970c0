// Stand-in for GPUImage's renderer (jp.co.cyberagent.android.gpuimage): the OpenGL renderer can't
// load on the JVM and is not rebuilt; only the frame hook the app uses is declared.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageRenderer {

    private GPUImageRenderer() {
    }

    /**
     * Hears the next rendered frame.
     */
    public interface FrameListener {
        void onFrame(Bitmap bitmap);
    }
}
