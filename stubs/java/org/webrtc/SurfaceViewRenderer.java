// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc, native renderer not loadable on the JVM):
// a SurfaceView that takes frames and tells its RendererEvents about the first one and about size
// changes. It draws nothing; the only frames that reach it are the blank ones a connected
// PeerConnection passes its tracks. A frame listener gets the frame as a black bitmap once: as no
// media streams, the blank frame shown stands for the next one (or the first, when none came yet).
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean hardwareScaler;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new HashMap<>();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds to the shared context; a second init before release() is an error. */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (eglContext != null) throw new IllegalStateException("Already initialized");
        eglContext = sharedContext;
        rendererEvents = events;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
        if (sharedContext != null) sharedContext.owner.bindSurface();
    }

    public synchronized void release() {
        if (eglContext != null) eglContext.owner.unbindSurface();
        eglContext = null;
        rendererEvents = null;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /** Frames before init() or after release() are dropped. */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean sizeChanged;
        boolean first;
        Map<EglRenderer.FrameListener, Float> listeners;
        int width = frame == null ? 0 : frame.getRotatedWidth();
        int height = frame == null ? 0 : frame.getRotatedHeight();
        int rotation = frame == null ? 0 : frame.getRotation();
        synchronized (this) {
            if (eglContext == null || frame == null) return;
            events = rendererEvents;
            sizeChanged = width != frameWidth || height != frameHeight || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            listeners = new HashMap<>(frameListeners);
            frameListeners.clear();
        }
        for (Map.Entry<EglRenderer.FrameListener, Float> l : listeners.entrySet()) l.getKey().onFrame(bitmap(l.getValue()));
        if (events == null) return;
        if (sizeChanged) events.onFrameResolutionChanged(width, height, rotation);
        if (first) events.onFirstFrameRendered();
    }

    /** The next frame goes to the listener once, scaled; after release() none does. */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        synchronized (this) {
            if (eglContext == null) return;
            if (!firstFrameRendered) {
                frameListeners.put(listener, scale);
                return;
            }
        }
        listener.onFrame(bitmap(scale));
    }

    public synchronized void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    private synchronized Bitmap bitmap(float scale) {
        Bitmap frame = Bitmap.createBitmap(Math.max(1, (int) (frameWidth * scale)), Math.max(1, (int) (frameHeight * scale)), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }
}
