/*
 * Runs the answering side of an SDP exchange for a PeerSession. The mode-1 observer, built with
 * (owner, peerConnection), flushes queued ICE candidates once its description is set, then asks
 * for an answer with a mode-0 observer. The mode-0 observer, built with (peerConnection, owner),
 * applies the created answer as the local description and sends it through sessionCallback. Other
 * outcomes go to SdpObserverBase.
 */
package app.callback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import util.SdpObserverBase;

public final class SdpObserver extends SdpObserverBase {

    public final PeerConnection peerConnection;
    public final PeerSession owner;

    /**
     * Fixed by the constructor chosen: the argument order (peerConnection, owner) gives 0, and
     * (owner, peerConnection) gives 1.
     */
    public final int mode;

    public SdpObserver(PeerConnection peerConnection, PeerSession owner) {
        super();
        this.mode = 0;
        this.peerConnection = peerConnection;
        this.owner = owner;
    }

    public SdpObserver(PeerSession owner, PeerConnection peerConnection) {
        super();
        this.mode = 1;
        this.owner = owner;
        this.peerConnection = peerConnection;
    }

    @Override public void onCreateSuccess(SessionDescription description) {
        switch (mode) {
            case 0: {
                final PeerConnection connection = peerConnection;
                PeerSession session = owner;
                // Sets the local description with a plain SdpObserverBase, and the answer is sent
                // without waiting for that result.
                connection.setLocalDescription(new SdpObserverBase(), description);
                ActionCallback callback = session.sessionCallback;
                JSONObject message;
                try {
                    // Message shape is {kind: answer, sdp: the answer text}.
                    message = new JSONObject().put("kind", "answer").put("sdp", description.description);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.invoke(message);
                break;
            }
            default:
                super.onCreateSuccess(description);
                break;
        }
    }

    @Override public void onSetSuccess() {
        switch (mode) {
            case 1: {
                // Apply the candidates that arrived early, then answer the remote offer.
                final PeerSession session = this.owner;
                final PeerConnection connection = this.peerConnection;
                final ArrayList<IceCandidate> pendingCandidates = session.pendingCandidates;
                for (final IceCandidate candidate : pendingCandidates) {
                    connection.addIceCandidate(candidate);
                }
                // Cleared after applying, so the same candidates are not added twice.
                pendingCandidates.clear();
                // A mode-0 observer, so its onCreateSuccess sets and sends the answer.
                connection.createAnswer(new SdpObserver(connection, session), new MediaConstraints());
                break;
            }
            default:
                break;
        }
    }
}
