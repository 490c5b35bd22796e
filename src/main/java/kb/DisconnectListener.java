package kb;

import com.cyridor.dongle.service.DeviceConnection;

public interface DisconnectListener extends ListenerList.Listener<DeviceConnection> {
    void onDisconnected(DeviceConnection connection);

    @Override
    default void onEvent(DeviceConnection connection) {
        onDisconnected(connection);
    }
}
