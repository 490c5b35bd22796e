package protocol;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService;

import app.command.Command;
import app.ralnenia.TripStatsConnection;
import app.strings.RegisterName;

/**
 * Autometrics AM32 protocol: text lines over the meter service's link, run by a
 * TripStatsConnection. Reading starts by asking for the service state (register K); the meter's
 * events then come back as "am32.service.meta.tripstats" broadcasts, and requestUpdate asks for
 * one at once.
 */
public class Am32Protocol implements MeterProtocol {
    private final Context context;
    private volatile TripStatsConnection connection;

    public Am32Protocol(Context context) {
        this.context = context;
    }

    public void connect(String address) {
        MeterBluetoothService service = MeterBluetoothService.getInstance();
        if (service == null) return;
        service.connectLines(address, (in, out) -> {
            stopReading();
            connection = new TripStatsConnection(context, in, out);
        });
    }

    public void startReading() {
        TripStatsConnection c = connection;
        if (c == null) return;
        c.start();
        c.send(new Command.MetaCommand.MetaRegisterGet(RegisterName.K).toString().getBytes());
    }

    public void stopReading() {
        TripStatsConnection c = connection;
        if (c == null) return;
        c.stop();
        c.unregister(context);
        connection = null;
    }

    public void requestUpdate() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("am32.service.meta.tripstats.req"));
    }

    @Override
    public void stop() {
        stopReading();
        MeterBluetoothService service = MeterBluetoothService.getInstance();
        if (service != null) service.closeConnection();
    }
}
