package geo;

/** An address the driver chose as a destination: its name and coordinates. */
public class AddressInfo {
    public String name;
    public GeoPoint2 coords;
}
