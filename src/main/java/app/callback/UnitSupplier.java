package app.callback;

/**
 * Callback that does nothing and returns kotlin.Unit.INSTANCE.
 */
public final class UnitSupplier implements kotlin.jvm.functions.Function0 {
    @Override
    public final Object invoke() {
        return kotlin.Unit.INSTANCE;
    }
}
