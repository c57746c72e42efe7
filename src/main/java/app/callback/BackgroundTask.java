/*
 * Posted to a Handler by ImageCallback once a bitmap is cached, so listeners run on that handler's
 * thread; any action other than 0 does nothing.
 */
package app.callback;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;

/**
 * Action 0 notifies every asset listener.
 */
public final class BackgroundTask implements Runnable {
    public final int action;
    public BackgroundTask(int action) {
        this.action = action;
    }
    @Override public void run() {
        switch (action) {
            case 0: {
                Iterator it = AssetCache.listeners.iterator();
                while (it.hasNext()) ((Function0) it.next()).invoke();
                break;
            }
        }
    }
}
