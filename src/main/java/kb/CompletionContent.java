package kb;

import com.cyridor.dongle.service.DeviceConnection;

public interface CompletionContent extends ListenerList.Listener<DeviceConnection> {
    void onDisconnected(DeviceConnection connection);

    @Override
    default void onEvent(DeviceConnection connection) {
        onDisconnected(connection);
    }
}
