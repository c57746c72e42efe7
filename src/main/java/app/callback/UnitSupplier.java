package app.callback;

import com.thinkelution.mugamstudy.MainActivity;

/**
 * Callback that does nothing and returns h.Unit.INSTANCE.
 */
public final class UnitSupplier implements p.Supplier {
    @Override
    public final Object get() {
        int i = MainActivity.ZERO;
        return h.Unit.INSTANCE;
    }
}
