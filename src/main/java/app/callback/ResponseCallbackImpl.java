/*
 * OkHttp callback that turns a finished call into a result posted to the activity's mainHandler.
 * Mode 0 reads the body as text and posts JsonResponseTask. Mode 1 posts the Response itself, so
 * ResultTask can report its success. Other modes post a parsed JSONObject or null. Network
 * failures post the matching failure task. Each onResponse path closes the response after posting.
 */
package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResponseCallbackImpl implements Callback {
    public final MainActivity activity;
    public final Function1 callback;
    /**
     * Must match what callback expects: mode 0 a JSONObject, mode 1 a Boolean, other modes a
     * JSONObject that may be null.
     */
    public final int mode;

    public ResponseCallbackImpl(MainActivity activity, Function1 callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException exception) {
        // Network failures mirror each mode: mode 0 posts ConnectionTask(activity, 2), mode 1
        // delivers FALSE, and other modes deliver null.
        switch (mode) {
            case 0:
                final MainActivity activity = this.activity;
                activity.mainHandler.post(new ConnectionTask(activity, 2));
                break;
            case 1:
                this.activity.mainHandler.post(new NullResultTask(callback, 0));
                break;
            default:
                this.activity.mainHandler.post(new NullResultTask(callback, 1));
                break;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        switch (mode) {
            case 0:
                {
                    final MainActivity activity = this.activity;
                    final Function1 callback = this.callback;
                    try {
                        ResponseBody body = response.body();
                        // The whole body is read on the callback thread. A missing body becomes an
                        // empty JSON object, so a failing status with no body still toasts
                        // "Request failed".
                        String text = body != null ? body.string() : "{}";
                        // The response goes along only for its status code; its body has already
                        // been read into text.
                        activity.mainHandler.post(new JsonResponseTask(activity, text, response, callback));
                    } catch (Throwable failure) {
                        // The failure is rethrown unchanged; the finally passes the response to
                        // closeFinally before it propagates.
                        try {
                            throw failure;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(response, failure);
                        }
                    }
                    // Reached only when posting succeeded; on the exception path the finally has
                    // already closed the response and the rethrow skips this line.
                    response.close();
                    return;
                }
            case 1:
                {
                    final MainActivity activity = this.activity;
                    final Function1 callback = this.callback;
                    try {
                        // ResultTask reads only isSuccessful from the response, which is closed
                        // right after posting, so its body must not be read later.
                        activity.mainHandler.post(new ResultTask(callback, response, 0));
                    } catch (Throwable failure) {
                        try {
                            throw failure;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(response, failure);
                        }
                    }
                    response.close();
                    return;
                }
            default:
                {
                    final MainActivity activity = this.activity;
                    final Function1 callback = this.callback;
                    try {
                        String text;
                        ResponseBody body;
                        // The body is read only for successful responses; any other status gives
                        // null.
                        if (response.isSuccessful() && (body = response.body()) != null) {
                            text = body.string();
                        } else {
                            text = null;
                        }
                        // For example, a 500 status or a plain-text body both deliver null to
                        // callback.
                        JSONObject json = null;
                        if (text != null) {
                            try {
                                json = new JSONObject(text);
                            } catch (Exception exception) {
                                // A body that is not valid JSON leaves json null.
                            }
                        }
                        activity.mainHandler.post(new ResultTask(callback, json, 1));
                    } catch (Throwable failure) {
                        try {
                            throw failure;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(response, failure);
                        }
                    }
                    response.close();
                    return;
                }
        }
    }
}
