/*
 * Click listener that opens the item named by key, with its JSON payload, through
 * MainActivity.openItem; every mode value, 0 included, leads to the same call, so mode does not
 * change what a click does.
 */
package app.callback;

import android.view.View;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String key;
    public final JSONObject payload;

    public ClickDispatcher(int mode, MainActivity activity, String key, JSONObject payload) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                activity.openItem(key, payload);
                break;
            default:
                activity.openItem(key, payload);
                break;
        }
    }
}
