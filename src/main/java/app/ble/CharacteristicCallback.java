/*
 * Receives a characteristic's data, errors and completion as a CharacteristicSnapshot.
 */
package app.ble;

import bluetooth.CharacteristicSnapshot;

public interface CharacteristicCallback extends CharacteristicSnapshot {
   void onData(byte[] bytes);

   void onError(Throwable throwable);

   void onComplete();
}
