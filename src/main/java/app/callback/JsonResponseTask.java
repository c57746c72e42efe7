package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import org.json.JSONObject;

import functions.Function;
import http.HttpResponse;

/**
 * Delivers an already-read response body. requestInFlight is cleared first, so it is reset on
 * every path, including parse failure.
 */
public final class JsonResponseTask implements Runnable {
    public final MainActivity activity;
    public final String body;
    public final HttpResponse response;
    public final Function callback;

    public JsonResponseTask(MainActivity activity, String body, HttpResponse response, Function callback) {
        this.activity = activity;
        this.body = body;
        this.response = response;
        this.callback = callback;
    }

    @Override public final void run() {
        String body = this.body;
        HttpResponse response = this.response;
        Function callback = this.callback;
        final MainActivity activity = this.activity;
        activity.requestInFlight = false;
        try {
            JSONObject json = new JSONObject(body);
            // On a non-success status, the server's "error" text (or a default) is shown and
            // callback is not called.
            if (!response.isSuccessful()) {
                String error = json.optString("error", "Request failed");
                activity.showToast(error);
                return;
            }
            callback.apply(json);
        } catch (Exception exception) {
            activity.showToast("The server returned an unexpected response.");
        }
    }
}
