package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

/**
 * Callback that does nothing and returns kotlin.Unit.INSTANCE.
 */
public final class UnitSupplier implements kotlin.jvm.functions.Function0 {
    @Override
    public final Object invoke() {
        int i = MainActivity.ZERO;
        return kotlin.Unit.INSTANCE;
    }
}
