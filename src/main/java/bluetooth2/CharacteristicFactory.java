/*
 * Makes one characteristic for a given UUID, as ServiceImpl does.
 */
package bluetooth2;

import java.util.UUID;

public interface CharacteristicFactory {
    Characteristic createCharacteristic(UUID uuid);
}
