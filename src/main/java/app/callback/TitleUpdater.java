/*
 * Stores a connection string on the activity and refreshes the connection badge: kind 0 sets
 * connectionState and any other kind sets connectionQuality. Because it is a Runnable, the update
 * can be posted to run later. The badge refresh comes after the field changes, so it shows the new
 * value.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

public final class TitleUpdater implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public TitleUpdater(int kind, MainActivity activity, String text) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String state = this.text;
                MainActivity activity = this.activity;
                activity.connectionState = state;
                activity.updateConnectionBadge();
                break;
            }

            default: {
                String quality = this.text;
                MainActivity activity = this.activity;
                activity.connectionQuality = quality;
                activity.updateConnectionBadge();
                break;
            }
        }
    }
}
