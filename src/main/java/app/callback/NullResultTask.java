/*
 * Reports a failed request to callback: mode 0 passes Boolean.FALSE, and any other mode passes
 * null.
 */
package app.callback;

import kotlin.jvm.functions.Function1;

public final class NullResultTask implements Runnable {
    public final Function1 callback;

    public final int mode;

    public NullResultTask(Function1 callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.callback.invoke(Boolean.FALSE);
                break;
            default:
                this.callback.invoke(null);
                break;
        }
    }
}
