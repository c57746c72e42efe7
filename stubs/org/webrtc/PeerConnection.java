// Stand-in for the WebRTC engine, whose native code cannot load on this JVM: only the members
// that the app calls, doing the bookkeeping of the real ones without media or network.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Keeps the descriptions and candidates, answers an offer with an answer derived from it, reports
 * the connection state (connecting once both descriptions are set, connected once a remote
 * candidate is applied) and reports stats of what it holds.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onConnectionChange(PeerConnectionState state);

        void onTrack(RtpTransceiver transceiver);
    }

    public final RTCConfiguration configuration;
    public final List<IceCandidate> remoteCandidates = Collections.synchronizedList(new ArrayList<>());
    public final List<VideoTrack> receivedTracks = Collections.synchronizedList(new ArrayList<>());
    private final Observer observer;
    private final Executor signaling;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signaling) {
        this.configuration = configuration;
        this.observer = observer;
        this.signaling = signaling;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    /**
     * Here the remote SDP is only scanned as text. Each m=video section whose a=mid line comes
     * before a=sendonly or a=sendrecv yields a VideoTrack named video-<mid> and an onTrack call,
     * and these come before onSetSuccess. The real engine parses the SDP natively and reports
     * audio tracks too.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            remoteDescription = description;
            String mid = null;
            for (String line : description.description.split("\r?\n")) {
                if (line.startsWith("m=")) mid = line.startsWith("m=video") ? "" : null;
                else if (mid != null && line.startsWith("a=mid:")) mid = line.substring(6);
                else if (mid != null && (line.equals("a=sendonly") || line.equals("a=sendrecv"))) {
                    VideoTrack track = new VideoTrack("video-" + mid);
                    receivedTracks.add(track);
                    observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
                    mid = null;
                }
            }
            sdpObserver.onSetSuccess();
            updateState();
        });
    }

    /**
     * Instead of gathering candidates, this fires one fixed loopback host candidate per a=mid
     * line, indexed from 0, after onSetSuccess.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            int index = 0;
            for (String line : description.description.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    observer.onIceCandidate(new IceCandidate(line.substring(6), index++, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
                }
            }
            updateState();
        });
    }

    /**
     * The answer here is a text rewrite of the offer, not one built by the engine. Lines starting
     * a=ssrc or a=msid are dropped, actpass setup becomes active, sendonly and sendrecv become
     * recvonly, and the origin and ICE credentials are replaced with hashes.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            SessionDescription offer = remoteDescription;
            if (offer == null) {
                sdpObserver.onCreateFailure("no remote description");
                return;
            }
            StringBuilder answer = new StringBuilder();
            for (String line : offer.description.split("\r?\n")) {
                if (line.startsWith("a=ssrc") || line.startsWith("a=msid")) continue;
                if (line.startsWith("o=")) line = "o=- " + Integer.toUnsignedString(offer.description.hashCode()) + " 2 IN IP4 127.0.0.1";
                else if (line.equals("a=setup:actpass")) line = "a=setup:active";
                else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) line = "a=recvonly";
                else if (line.startsWith("a=ice-ufrag:") || line.startsWith("a=ice-pwd:")) {
                    int colon = line.indexOf(':') + 1;
                    line = line.substring(0, colon) + Integer.toHexString(line.substring(colon).hashCode());
                }
                answer.append(line).append("\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
        });
    }

    /**
     * Here a candidate is only stored, and the next state update marks the connection CONNECTED
     * without any connectivity check.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || state == PeerConnectionState.CLOSED) return false;
        remoteCandidates.add(candidate);
        signaling.execute(this::updateState);
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            synchronized (remoteCandidates) {
                for (IceCandidate candidate : remoteCandidates) {
                    Map<String, Object> members = new LinkedHashMap<>();
                    members.put("state", state == PeerConnectionState.CONNECTED ? "succeeded" : "in-progress");
                    members.put("nominated", state == PeerConnectionState.CONNECTED);
                    members.put("remoteCandidate", candidate.sdp);
                    stats.put("CP" + stats.size(), new RTCStats("candidate-pair", "CP" + stats.size(), members));
                }
            }
            synchronized (receivedTracks) {
                for (VideoTrack track : receivedTracks) {
                    // No media flows through this stand-in, so no packet has been received or lost.
                    Map<String, Object> members = new LinkedHashMap<>();
                    members.put("trackIdentifier", track.id);
                    members.put("packetsReceived", 0L);
                    members.put("packetsLost", 0L);
                    stats.put("IT" + stats.size(), new RTCStats("inbound-rtp", "IT" + stats.size(), members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        state = PeerConnectionState.CLOSED;
    }

    /**
     * Only closes here; the real dispose also frees the native connection.
     */
    public void dispose() {
        close();
    }

    private void updateState() {
        if (state == PeerConnectionState.CLOSED) return;
        PeerConnectionState next = localDescription == null || remoteDescription == null ? PeerConnectionState.NEW
                : remoteCandidates.isEmpty() ? PeerConnectionState.CONNECTING : PeerConnectionState.CONNECTED;
        if (next != state) {
            state = next;
            observer.onConnectionChange(next);
        }
    }
}
