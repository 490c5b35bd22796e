package kb;

import com.cyridor.dongle.service.DeviceConnection;

public interface ConnectListener extends ListenerList.Listener<DeviceConnection> {
    void onConnected(DeviceConnection connection);

    @Override
    default void onEvent(DeviceConnection connection) {
        onConnected(connection);
    }
}
