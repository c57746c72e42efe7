package app.callback;

import functions.Function;
import http.HttpResponse;

/**
 * Mode 0 expects an HttpResponse and passes its success as a Boolean. Other modes pass the result
 * as a JSONObject, which may be null. A result of the wrong type throws ClassCastException.
 */
public final class ResultTask implements Runnable {

    public final Function callback;
    public final Object result;

    public final int mode;

    public ResultTask(Function callback, Object result, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Function function = this.callback;
                Object object = this.result;
                final Boolean successful = ((HttpResponse) object).isSuccessful();
                function.apply(successful);
                break;
            default:
                function = this.callback;
                object = this.result;
                final org.json.JSONObject json = (org.json.JSONObject) object;
                function.apply(json);
                break;
        }
    }
}
