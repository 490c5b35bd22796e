package model;

/**
 * One location report of the vehicle: the session id, position, fix time, flags (bit 1 GPS, 2
 * network, 4 speed, 8 bearing, 0x10 unreliable), speed, bearing and the device state collected.
 */
public class LocationReport {
    public static class Position {
        public double latitude;
        public double longitude;

        public void set(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public int id;
    public final Position position = new Position();
    public long time;
    public int flags;
    private float speed;
    private float bearing;
    private byte[] deviceState = new byte[0];

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }

    public void setDeviceState(byte[] deviceState) {
        this.deviceState = deviceState;
    }

    public byte[] getDeviceState() {
        return deviceState;
    }
}
