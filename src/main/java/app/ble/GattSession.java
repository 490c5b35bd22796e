/*
 * Lifecycle contract for a GATT session: start, delayed timeout actions, state checks and
 * shutdown.
 */
package app.ble;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface GattSession {
   void start();

   void scheduleTimeout(long delay, Function0<Unit> action);

   void checkState(Function0<Boolean> condition);

   void shutdown();
}
