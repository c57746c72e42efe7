/*
 * Forwards WebRTC peer connection events to its PeerSession. Connection state changes go to
 * statusCallback as lowercase names. Each local ICE candidate goes to sessionCallback as a JSON
 * message. An incoming video track replaces the session's videoTrack as the source for renderer.
 * Every other event is ignored.
 */
package app.callback;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

public final class PeerObserver implements PeerConnection.Observer {
    public final PeerSession owner;

    public PeerObserver(PeerSession owner) {
        this.owner = owner;
    }

    @Override public void onAddStream(MediaStream stream) {
    }

    @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        PeerSession session = owner;
        // For example, CONNECTED becomes connected; Locale.ROOT keeps the lowercasing independent
        // of the device language.
        String status = state.name();
        Locale locale = Locale.ROOT;
        String lowerCase = status.toLowerCase(locale);
        session.statusCallback.invoke(lowerCase);
    }

    @Override public void onDataChannel(DataChannel channel) {
    }

    @Override public void onIceCandidate(IceCandidate candidate) {
        JSONObject message;
        try {
            // Message shape is {kind: candidate, candidate: {candidate, sdpMid, sdpMLineIndex}},
            // matching the fields of IceCandidate.
            message = new JSONObject().put("kind", "candidate").put("candidate", new JSONObject()
                    .put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex));
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to fit the observer signature.
            throw new IllegalStateException(e);
        }
        owner.sessionCallback.invoke(message);
    }

    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
    }

    @Override public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override public void onRemoveStream(MediaStream stream) {
    }

    @Override public void onRenegotiationNeeded() {
    }

    @Override public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override public void onTrack(RtpTransceiver transceiver) {
        final MediaStreamTrack track = transceiver.getReceiver().track();
        // Audio and other non-video tracks are ignored.
        if (track instanceof VideoTrack) {
            final PeerSession session = this.owner;
            final VideoTrack videoTrack = session.videoTrack;
            // Detaches renderer from the previous video track first, so only the newest track
            // feeds it.
            if (videoTrack != null) videoTrack.removeSink(session.renderer);
            session.videoTrack = (VideoTrack)track;
            ((VideoTrack)track).addSink(session.renderer);
        }
    }
}
