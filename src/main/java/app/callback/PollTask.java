/*
 * Runs a job chosen by kind. Kind 0 loops every 2 seconds while the activity is in the classroom.
 * If there is no live connection or it is not CONNECTED, the loop reports "none" to an
 * ActionCallback of kind 11. Otherwise it requests stats through a ConnectionStatsCallback. The
 * loop ends when the user leaves the classroom; other kinds do nothing.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import org.webrtc.PeerConnection;

/**
 * Kind 0 polls connection stats for the classroom view.
 */
public final class PollTask implements Runnable {

    public final Object target;
    public final int kind;

    public PollTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                if (activity.inClassroom) {
                    PeerSession peerSession = activity.liveClient;
                    if (peerSession != null) {
                        ActionCallback statsSink = new ActionCallback(activity, 11);
                        PeerConnection pc = peerSession.peerConnection;
                        if (pc != null) {
                            if (pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                                statsSink.invoke("none");
                            } else {
                                pc.getStats(new ConnectionStatsCallback(peerSession, statsSink, 0));
                            }
                        } else {
                            statsSink.invoke("none");
                        }
                    }
                    // Reposts even when liveClient is null, so polling resumes once a client
                    // exists.
                    activity.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                return;
        }
    }
}
