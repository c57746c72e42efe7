package app.callback;

import functions.Function;

/**
 * Failure counterpart of ResultTask: mode 0 passes FALSE, and any other mode passes null.
 */
public final class NullResultTask implements Runnable {
    public final Function callback;

    public final int mode;

    public NullResultTask(Function callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.callback.apply(Boolean.FALSE);
                break;
            default:
                this.callback.apply(null);
                break;
        }
    }
}
