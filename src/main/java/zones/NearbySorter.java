package zones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.adapters.ZoneQueueSummaryAdapter;
import app.geofence.Vertex;
import app.geofence.ZoneRegion;
import app.jobs.ZoneCheckInManager;
import geo.GeoPoint;

/**
 * Orders the zone queue by distance from the vehicle (nearest first) and names the zones within
 * the nearby distance (m); each row's label is its distance.
 */
public class NearbySorter implements ZoneQueueSummaryAdapter.ZoneComparator {
    private final ZoneCheckInManager zones;
    private final double nearbyDistance;
    private final HashMap<Integer, Double> distances = new HashMap<>();
    private Vertex location;

    public NearbySorter(ZoneCheckInManager zones, double nearbyDistance) {
        this.zones = zones;
        this.nearbyDistance = nearbyDistance;
    }

    public void setLocation(GeoPoint point) {
        location = new Vertex(point.lon, point.lat);
        distances.clear();
    }

    private double distanceTo(ZoneRegion zone) {
        if (location == null || zone == null) {
            return Double.MAX_VALUE;
        }
        Double d = distances.get(zone.id);
        if (d == null) {
            d = zones.distanceToZone(zone, location);
            distances.put(zone.id, d);
        }
        return d;
    }

    /** The ids of the zones within the nearby distance. */
    public Set<Integer> nearbyZoneIds() {
        Set<Integer> ids = new HashSet<>();
        List<ZoneRegion> all = new ArrayList<>();
        zones.collectZonesSorted(all);
        for (ZoneRegion zone : all) {
            if (distanceTo(zone) <= nearbyDistance) {
                ids.add(zone.id);
            }
        }
        return ids;
    }

    @Override
    public int compare(ZoneQueueSummaryAdapter.ZoneEntry lhs, ZoneQueueSummaryAdapter.ZoneEntry rhs) {
        return Double.compare(distanceTo(lhs.zone), distanceTo(rhs.zone));
    }

    @Override
    public String slotLabel(int zoneId) {
        Double d = distances.get(zoneId);
        return d == null || d == Double.MAX_VALUE ? "-" : String.format(Locale.getDefault(), "%.1f km", d / 1000.0);
    }
}
