package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import org.webrtc.PeerConnection;

/**
 * Kind 0 polls connection stats for the classroom view. Any other kind drains the runner given as
 * target.
 */
public final class PollTask implements Runnable {

    public final Object target;
    public final int kind;

    public PollTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // Polling stops for good once the classroom is left, because the task is no longer
                // reposted.
                if (activity.inClassroom) {
                    PeerSession peerSession = activity.liveClient;
                    if (peerSession != null) {
                        ActionCallback statsSink = new ActionCallback(activity, 11);
                        PeerConnection pc = peerSession.peerConnection;
                        if (pc != null) {
                            // Stats are requested only from a connected peer. Every other state
                            // reports "none".
                            if (pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                                statsSink.a("none");
                            } else {
                                pc.getStats(new ConnectionStatsCallback(peerSession, statsSink, 0));
                            }
                        } else {
                            statsSink.a("none");
                        }
                    }
                    // Reposts itself every 2000 ms while in the classroom, even when no session
                    // exists.
                    activity.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                return;
            default:
                // Runs tasks until the runner has none left. The next task is taken while holding
                // the runner's lock.
                while (true) {
                    y.c_2 runner = (y.c_2) this.target;
                    y.a_2 taskRunnable;
                    synchronized (runner) {
                        taskRunnable = runner.c();
                    }
                    if (taskRunnable == null) {
                        return;
                    }
                    y.b_2 queue = taskRunnable.c;
                    Objects.requireNonNull(queue);
                    y.c_2 owner = (y.c_2) this.target;
                    boolean zIsLoggable = y.c_2.i.isLoggable(Level.FINE);
                    long jNanoTime;
                    if (zIsLoggable) {
                        jNanoTime = System.nanoTime();
                        D.n.a(taskRunnable, queue, "starting");
                    } else {
                        // -1 marks "not timed", and is only ever read when FINE logging is
                        // enabled.
                        jNanoTime = -1L;
                    }
                    try {
                        y.c_2.a(owner, taskRunnable);
                    } catch (Throwable th) {
                        // Hand the loop to a fresh thread before the failure propagates.
                        try {
                            ((ThreadPoolExecutor) owner.a.a).execute(this);
                            // The failure is rethrown after the loop has been handed off, so it
                            // still reaches this thread.
                            throw th;
                        } finally {
                            if (zIsLoggable) {
                                D.n.a(taskRunnable, queue, "failed a run in ".concat(D.n.h(System.nanoTime() - jNanoTime)));
                            }
                        }
                    }
                    if (zIsLoggable) {
                        D.n.a(taskRunnable, queue, "finished run in ".concat(D.n.h(System.nanoTime() - jNanoTime)));
                    }
                }
        }
    }
}
