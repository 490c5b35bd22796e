package geo;

import app.geofence.Vertex;
import app.geofence.ZoneRegion;

import java.util.ArrayList;

/**
 * The company's zones, found by id or by a point; where zones overlap (a zone inside another) the
 * smallest one holding the point is the one it is in.
 */
public class ZoneIndex {
    private final ArrayList<ZoneRegion> zones = new ArrayList<>();

    public synchronized void clear() {
        zones.clear();
    }

    public synchronized void add(ZoneRegion zone) {
        zones.add(zone);
    }

    public synchronized ZoneRegion getById(int id) {
        for (ZoneRegion zone : zones) {
            if (zone.id == id) {
                return zone;
            }
        }
        return null;
    }

    public synchronized ZoneRegion findAt(GeoPoint2 point) {
        Vertex v = new Vertex(point.lon, point.lat);
        ZoneRegion found = null;
        for (ZoneRegion zone : zones) {
            if (zone.boundary != null && zone.boundary.containsPoint(v)
                    && (found == null || zone.boundary.getArea() < found.boundary.getArea())) {
                found = zone;
            }
        }
        return found;
    }
}
