/*
 * Identifies a meter, its driver, plate and vehicle, with a timestamp and free-form string extras.
 * Every field is filled by the constructor or a setter.
 */
package app.meter;

import java.util.HashMap;
import java.util.Map;

public final class MeterInfo {
    private String meterId;
    private String driverId;
    private String plate;
    private String vehicleId;
    private long timestamp;
    final Map<String, String> extras = new HashMap<>();

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setVehicleId(String id) {
        this.vehicleId = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setMeterId(String meterId) {
        this.meterId = meterId;
    }

    public MeterInfo(String meterId, String driverId, String plate, String vehicleId) {
        this.meterId = meterId;
        this.driverId = driverId;
        this.plate = plate;
        this.vehicleId = vehicleId;
    }

    /**
     * The four identifiers start as empty strings rather than null; the timestamp stays 0 and the
     * extras map starts empty.
     */
    public MeterInfo() {
        this("", "", "", "");
    }
}
