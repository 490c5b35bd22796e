package protocol;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.MeterBluetoothService;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600MeterBroadCast;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600Statistics;
import com.cyridor.taximeterconnection.quanetro.meterconnection.bt.centrodyneS600.data.S600Trip;

import java.nio.charset.StandardCharsets;

import bluetooth3.FrameUtils;

/**
 * Centrodyne S600 protocol over the meter service's link, in FrameUtils frames. Requests carry
 * no payload except BROADCAST_OPTIONS (trip, status, statistics flags, one byte each). The
 * meter's reports become local broadcasts with the decoded data under "DATA":
 * METER_BROADCAST (state u8, fare u16, distance u16, waiting u16, trip count u16, big-endian)
 * as "s600.MeterBroadcast", METER_INFO (text) as "s600.ReportMeterInfo", STATISTICS (unit code
 * u8) as "s600.ReportMeterStatistics".
 */
public class CentrodyneProtocol implements MeterProtocol {
    public static final byte ENABLE = 0x01;
    public static final byte DISABLE = 0x02;
    public static final byte BROADCAST_OPTIONS = 0x03;
    public static final byte REQUEST_STATUS = 0x10;
    public static final byte REQUEST_TRIP_INFO = 0x11;
    public static final byte REQUEST_METER_INFO = 0x12;
    public static final byte REQUEST_STATISTICS = 0x13;
    public static final byte GO_VACANT = 0x20;
    public static final byte GO_HIRED = 0x21;
    public static final byte GO_TIME_OFF = 0x22;
    public static final byte METER_BROADCAST = 0x40;
    public static final byte METER_INFO = 0x41;
    public static final byte STATISTICS = 0x42;

    private final Context context;

    public CentrodyneProtocol(Context context) {
        this.context = context;
    }

    public void connect(String address) {
        MeterBluetoothService service = MeterBluetoothService.getInstance();
        if (service != null) service.connect(address, this::onFrame);
    }

    boolean send(byte type, byte[] payload) {
        MeterBluetoothService service = MeterBluetoothService.getInstance();
        return service != null && service.send(FrameUtils.buildFrame(type, payload));
    }

    public void setBroadcastOptions(boolean trip, boolean status, boolean statistics) {
        send(BROADCAST_OPTIONS, new byte[]{(byte) (trip ? 1 : 0), (byte) (status ? 1 : 0), (byte) (statistics ? 1 : 0)});
    }

    public void enable() { send(ENABLE, null); }

    public void disable() { send(DISABLE, null); }

    public void requestStatus() { send(REQUEST_STATUS, null); }

    public void requestTripInfo() { send(REQUEST_TRIP_INFO, null); }

    public void requestMeterInfo() { send(REQUEST_METER_INFO, null); }

    public void requestStatistics() { send(REQUEST_STATISTICS, null); }

    public void goVacant() { send(GO_VACANT, null); }

    public void goHired() { send(GO_HIRED, null); }

    public void goTimeOff() { send(GO_TIME_OFF, null); }

    @Override
    public void stop() {
        MeterBluetoothService service = MeterBluetoothService.getInstance();
        if (service != null) service.closeConnection();
    }

    static int u16(byte[] p, int at) {
        return ((p[at] & 0xFF) << 8) | (p[at + 1] & 0xFF);
    }

    void onFrame(byte type, byte[] payload) {
        Intent intent;
        if (type == METER_BROADCAST && payload.length >= 9) {
            S600Trip trip = new S600Trip(u16(payload, 1), u16(payload, 3), u16(payload, 5), u16(payload, 7));
            intent = new Intent("s600.MeterBroadcast").putExtra("DATA", new S600MeterBroadCast(payload[0] & 0xFF, trip));
        } else if (type == STATISTICS && payload.length >= 1) {
            intent = new Intent("s600.ReportMeterStatistics").putExtra("DATA", new S600Statistics(payload[0] & 0xFF));
        } else if (type == METER_INFO) {
            intent = new Intent("s600.ReportMeterInfo").putExtra("DATA", new String(payload, StandardCharsets.US_ASCII));
        } else {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
