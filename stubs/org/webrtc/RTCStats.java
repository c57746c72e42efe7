// Stand-in for the WebRTC engine, whose native code cannot load on this JVM: only the members
// that the app calls, doing the bookkeeping of the real ones without media or network.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    /**
     * No timestamp here, unlike the real constructor, which also takes timestampUs.
     */
    public RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
