/*
 * Holds one receive-side WebRTC connection driven by signals from the teacher. The constructor
 * builds a shared EGL context, a peer connection factory and a renderer. handleSignal resets and
 * builds a new PeerConnection for each offer, queues candidates that arrive early, and tears
 * everything down on "bye". Status changes go to statusCallback as the strings "idle" and
 * "connecting". PeerObserver and SdpObserver receive this session to carry the connection forward.
 */
package app.callback;

import android.media.AudioAttributes;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class PeerSession {

    /**
     * Null until an offer is handled and again after each reset.
     */
    public PeerConnection peerConnection;

    public final PeerConnectionFactory connectionFactory;

    /**
     * Read when each offer builds its configuration, so replacing this list affects only later
     * connections; it starts with a single public STUN server.
     */
    public List iceServers;

    public VideoTrack videoTrack;

    public final EglBase eglBase;

    /**
     * IceCandidates received before the remote offer is applied; cleared by reset.
     */
    public final ArrayList pendingCandidates;

    public final SurfaceViewRenderer renderer;

    /**
     * Zeroed together with lastPacketsReceived on every reset.
     */
    public long lastPacketsLost;

    public long lastPacketsReceived;

    public final ActionCallback sessionCallback;

    public final ActionCallback statusCallback;

    public PeerSession(MainActivity activity, ActionCallback sessionCallback, ActionCallback statusCallback) {
        this.sessionCallback = sessionCallback;
        this.statusCallback = statusCallback;
        // One EGL context is shared by the decoder factory, the encoder factory and the renderer.
        EglBase base = EglBase.create();
        this.eglBase = base;
        this.pendingCandidates = new ArrayList();
        this.iceServers = kotlin.collections.CollectionsKt.listOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(activity);
        this.renderer = surfaceViewRenderer;
        // The library requires initialize before a PeerConnectionFactory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext()).createInitializationOptions());
        // Playback is tagged as media usage with speech content.
        JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(activity.getApplicationContext()).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).createAudioDeviceModule();
        PeerConnectionFactory factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).setVideoDecoderFactory(new DefaultVideoDecoderFactory(base.getEglBaseContext())).setVideoEncoderFactory(new DefaultVideoEncoderFactory(base.getEglBaseContext(), true, true)).createPeerConnectionFactory();
        this.connectionFactory = factory;
        audioDeviceModule.release();
        surfaceViewRenderer.init(base.getEglBaseContext(), null);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        surfaceViewRenderer.setEnableHardwareScaler(true);
        surfaceViewRenderer.setZOrderMediaOverlay(true);
    }

    /**
     * Detaches the video sink before closing and disposing the connection, then clears queued
     * candidates and the rendered frame.
     */
    public final void reset() {
        VideoTrack videoTrack = this.videoTrack;
        SurfaceViewRenderer surfaceViewRenderer = this.renderer;
        if (videoTrack != null) {
            videoTrack.removeSink(surfaceViewRenderer);
        }
        this.videoTrack = null;
        this.lastPacketsLost = 0L;
        this.lastPacketsReceived = 0L;
        PeerConnection peerConnection = this.peerConnection;
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
        }
        this.peerConnection = null;
        this.pendingCandidates.clear();
        surfaceViewRenderer.clearImage();
        // Also fires at the start of each offer, since handleSignal resets before connecting.
        this.statusCallback.invoke("idle");
    }

    public final void handleSignal(JSONObject signal) {
        String kind = signal.optString("kind");
        if (kind == null) {
            return;
        }
        // The switch is on the string's hash code, and each branch confirms the match with equals
        // against its literal, so a different string with the same hash falls through.
        int kindHash = kind.hashCode();
        if (kindHash != 98030) {
            if (kindHash != 105650780) {
                if (kindHash == 508663171 && kind.equals("candidate")) {
                    JSONObject candidateJson = signal.optJSONObject("candidate");
                    if (candidateJson != null) {
                        // Missing fields become an empty string or index 0 through optString and
                        // optInt.
                        IceCandidate iceCandidate = new IceCandidate(candidateJson.optString("sdpMid"), candidateJson.optInt("sdpMLineIndex"), candidateJson.optString("candidate"));
                        PeerConnection peerConnection = this.peerConnection;
                        // Candidates that arrive before the remote offer is applied are queued.
                        if (peerConnection != null && peerConnection.getRemoteDescription() != null) {
                            peerConnection.addIceCandidate(iceCandidate);
                            return;
                        }
                        this.pendingCandidates.add(iceCandidate);
                        return;
                    }
                    return;
                }
                return;
            }
            if (!kind.equals("offer")) {
                return;
            }
            String sdp = signal.optString("sdp");
            // Each offer discards any previous connection and its queued candidates.
            reset();
            PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(this.iceServers);
            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            PeerObserver peerObserver = new PeerObserver(this);
            PeerConnection connection = this.connectionFactory.createPeerConnection(configuration, peerObserver);
            // If the factory returns null, peerConnection stays null and the status remains "idle"
            // from the reset.
            if (connection != null) {
                this.peerConnection = connection;
                // The observer is given the connection it belongs to, as well as this session.
                connection.setRemoteDescription(new SdpObserver(this, connection), new SessionDescription(SessionDescription.Type.OFFER, sdp));
                this.statusCallback.invoke("connecting");
                return;
            }
            return;
        }
        if (kind.equals("bye")) {
            reset();
        }
    }
}
