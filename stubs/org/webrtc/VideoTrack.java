// Stand-in for the WebRTC engine, whose native code cannot load on this JVM: only the members
// that the app calls, doing the bookkeeping of the real ones without media or network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    public final List<SurfaceViewRenderer> sinks = new ArrayList<>();

    public VideoTrack(String id) {
        super(id);
    }

    /**
     * Only records the renderer here; the real track sends frames to its sinks.
     */
    public void addSink(SurfaceViewRenderer sink) {
        sinks.add(sink);
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }
}
