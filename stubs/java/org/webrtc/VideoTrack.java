// Stand-in for WebRTC's VideoTrack (org.webrtc, native engine not loadable on the JVM): keeps the
// sinks attached to it and passes them the blank frames its PeerConnection gives once connected.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public synchronized void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) sinks.add(sink);
    }

    void deliver(VideoFrame frame) {
        List<VideoSink> to;
        synchronized (this) {
            to = new ArrayList<>(sinks);
        }
        for (VideoSink sink : to) sink.onFrame(frame);
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
        super.dispose();
    }
}
