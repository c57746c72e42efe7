/*
 * Runs one deferred main-thread action chosen by kind, guarded by a token. Kind 0 handles a
 * dropped classroom connection and schedules a reconnect. Kind 1 focuses a subject view by index.
 * Any other kind marks the session expired. For kind 0 and the default kind, the token must equal
 * the activity's current sessionId, so tasks queued during an earlier session do nothing.
 */
package app.callback;

import android.os.Handler;
import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class DelayedTask implements Runnable {

    public final MainActivity activity;

    /**
     * Holds a session id for kind 0 and the default kind, and a subject index for kind 1.
     */
    public final int token;
    public final int kind;

    public DelayedTask(MainActivity mainActivity, int token, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Acts only while the same session is still open and started in the classroom.
                if (mainActivity.inClassroom && mainActivity.started && mainActivity.sessionId == this.token) {
                    mainActivity.connected = false;
                    JSONObject jSONObject = mainActivity.lastState;
                    if (jSONObject != null) {
                        // Redraws the last known state after connected is cleared.
                        mainActivity.renderState(jSONObject);
                    }
                    Handler handler = mainActivity.mainHandler;
                    ConnectionTask reconnectTask = mainActivity.reconnectTask;
                    // Removing before posting leaves a single reconnect attempt pending, due 2
                    // seconds later.
                    handler.removeCallbacks(reconnectTask);
                    handler.postDelayed(reconnectTask, 2000L);
                    return;
                }
                return;
            case 1:
                View column = mainActivity.column;
                // ItemClickListener posts this kind right after rebuilding the library, so the
                // lookup runs once the new views exist; a missing tag is ignored.
                View viewFindViewWithTag = column.findViewWithTag("subject-" + this.token);
                if (viewFindViewWithTag != null) {
                    viewFindViewWithTag.requestFocus();
                    return;
                }
                return;
            default:
                if (mainActivity.sessionId == this.token) {
                    mainActivity.inClassroom = false;
                    mainActivity.connected = false;
                    mainActivity.showToast("Session expired. Leave and rejoin the class.");
                    return;
                }
                return;
        }
    }
}
