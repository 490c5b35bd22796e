/*
 * Builds a ServiceImpl for each UUID. Every service gets the same CharacteristicFactory, so all
 * their characteristics come from one source.
 */
package bluetooth2;

import java.util.UUID;

public final class ServiceFactoryImpl implements ServiceFactory {
    private final CharacteristicFactory characteristicFactory;

    public ServiceFactoryImpl(CharacteristicFactory characteristicFactory) {
        this.characteristicFactory = characteristicFactory;
    }

    @Override
    public Service2 createService(UUID uuid) {
        return new ServiceImpl(uuid, characteristicFactory);
    }
}
