/*
 * Kotlin no-argument callback that clears the static ConnectionManager.connectionBusy flag and
 * returns Unit.INSTANCE, as a Unit-returning Kotlin function must.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResetConnectionFlagAction implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        ConnectionManager.connectionBusy = false;

        return Unit.INSTANCE;
    }
}
