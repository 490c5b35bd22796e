package kb;

import com.cyridor.dongle.service.DeviceConnection;

/**
 * Receives a dongle connection, or null when none could be made.
 */
public interface ConnectionCallback {
    void onConnection(DeviceConnection connection);
}
