/*
 * Runnable that performs one connection step on the activity, chosen by action: 0 reconnects the
 * socket, 1 fetches the companion, and any other value reports a failed request.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

public final class ConnectionTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public ConnectionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override public void run() {
        switch (action) {
            case 0: {
                // The flags are read when run executes, not when the task is built, so nothing
                // happens if the activity has left the classroom or is not started by then.
                if (activity.inClassroom && activity.started) activity.connectSocket();
                return;
            }
            case 1: {
                if (activity.inClassroom && !activity.companionOnline) activity.fetchCompanion();
                return;
            }
            default: {
                // Clears requestInFlight and then tells the user the connection failed.
                activity.requestInFlight = false;
                activity.showToast("Connection failed. Please retry.");
                return;
            }
        }
    }
}
