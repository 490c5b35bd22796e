/*
 * One service that holds exactly one characteristic, created for the service's own UUID. setMtu
 * and close are passed on to that characteristic.
 */
package bluetooth2;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import bluetooth.CharacteristicSnapshot;

public final class ServiceImpl implements Service2 {
    private final UUID uuid;
    private final List<Characteristic> characteristics;

    public ServiceImpl(UUID uuid, CharacteristicFactory characteristicFactory) {
        this.uuid = uuid;
        // getUuid works here because uuid is assigned on the line before. The result is a
        // one-element list.
        characteristics = kotlin.collections.CollectionsKt.listOf(characteristicFactory.createCharacteristic(getUuid()));
    }

    @Override
    public void setMtu(int mtu) {
        for (Characteristic characteristic : characteristics) {
            characteristic.setMtu(mtu);
        }
    }

    @Override
    public void close() throws IOException {
        for (Characteristic characteristic : characteristics) {
            // If close throws, the IOException reaches the caller and ends the loop.
            characteristic.close();
        }
    }

    @Override
    public List<CharacteristicSnapshot> getCharacteristics() {
        // Raw cast view of the same list; no copy is made.
        return (List<CharacteristicSnapshot>)(List)characteristics;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }
}
