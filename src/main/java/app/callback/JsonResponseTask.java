/*
 * Hands a finished HTTP call's body to callback as a JSONObject, after clearing the activity's
 * requestInFlight flag. A non-success status shows the body's error field as a toast, or "Request
 * failed" if it is missing. A body that does not parse, or a callback that throws, shows a generic
 * message instead.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import okhttp3.Response;

public final class JsonResponseTask implements Runnable {
    public final MainActivity activity;
    public final String body;
    public final Response response;
    public final Function1 callback;

    public JsonResponseTask(MainActivity activity, String body, Response response, Function1 callback) {
        this.activity = activity;
        this.body = body;
        this.response = response;
        this.callback = callback;
    }

    @Override public final void run() {
        String body = this.body;
        Response response = this.response;
        Function1 callback = this.callback;
        final MainActivity activity = this.activity;
        // Cleared before parsing, so the flag drops on every path, errors included.
        activity.requestInFlight = false;
        try {
            JSONObject json = new JSONObject(body);
            if (!response.isSuccessful()) {
                String error = json.optString("error", "Request failed");
                activity.showToast(error);
                return;
            }
            callback.invoke(json);
        } catch (Exception exception) {
            activity.showToast("The server returned an unexpected response.");
        }
    }
}
