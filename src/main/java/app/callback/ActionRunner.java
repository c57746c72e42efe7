/*
 * Runs an ActionTask as a Kotlin no-argument function and returns Unit. Both kind branches call
 * the task in the same way, so kind never changes what happens.
 */
package app.callback;

public final class ActionRunner implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final ActionTask action;

    public ActionRunner(ActionTask action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                break;

            default:
                this.action.invoke();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
