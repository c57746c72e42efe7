package app.callback;

import kotlin.jvm.functions.Function1;
import okhttp3.Response;

/**
 * Mode 0 expects a Response and passes its success as a Boolean. Other modes pass the result
 * as a JSONObject, which may be null. A result of the wrong type throws ClassCastException.
 */
public final class ResultTask implements Runnable {

    public final Function1 callback;
    public final Object result;

    public final int mode;

    public ResultTask(Function1 callback, Object result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Function1 function = this.callback;
                Object object = this.result;
                final Boolean successful = ((Response) object).isSuccessful();
                function.invoke(successful);
                break;
            default:
                function = this.callback;
                object = this.result;
                final org.json.JSONObject json = (org.json.JSONObject) object;
                function.invoke(json);
                break;
        }
    }
}
