// Stand-in for WebRTC's EglBase (org.webrtc, native renderer not loadable on the JVM): a shared
// rendering context that renderers bind their surfaces to. Nothing is drawn and no media flows
// through this build.
package org.webrtc;

public class EglBase {
    /** The handle renderers are initialised with. */
    public static final class Context {
        final EglBase owner;

        private Context(EglBase owner) {
            this.owner = owner;
        }
    }

    private final Context context = new Context(this);
    private int boundSurfaces;
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** True while some renderer surface is bound to this context. */
    public synchronized boolean hasSurface() {
        return !released && boundSurfaces > 0;
    }

    public synchronized void release() {
        released = true;
        boundSurfaces = 0;
    }

    synchronized void bindSurface() {
        if (!released) boundSurfaces++;
    }

    synchronized void unbindSurface() {
        if (boundSurfaces > 0) boundSurfaces--;
    }
}
