package kb;

import com.cyridor.dongle.service.DeviceConnection;

public interface RefreshListener extends ListenerList.Listener<DeviceConnection> {
    void onRefreshed(DeviceConnection connection);

    @Override
    default void onEvent(DeviceConnection connection) {
        onRefreshed(connection);
    }
}
