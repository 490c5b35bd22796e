/*
 * Builds a zone from one JSON object. id and name are read with getInt and getString, and
 * everything else with the opt readers: parent id, code, boundary polygon, center, qs integers,
 * from and to rule lists, property names and sort rank. The boundary becomes a Geofence, and
 * getCenterPoint falls back to its vertex centroid when no valid center was given. ZoneComparator
 * orders zones so that a parent precedes its children and siblings stay together.
 */
package app.geofence;

import java.util.ArrayList;
import java.util.Comparator;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import rules.ZoneRule;

import geo.GeoPoint2;

public class ZoneRegion {

    // parents sort before their children, otherwise grouped by parent id
    public static class ZoneComparator implements Comparator<ZoneRegion> {

        /**
         * When the parents differ, a zone whose id is the other's parent sorts first. Otherwise
         * each zone is keyed by its parent id, or by its own id when its parent is 0. For example,
         * zone 5 (parent 0) before zone 7 (parent 5) gives -1, and zone 3 (parent 0) against zone
         * 9 (parent 5) compares keys 3 and 5. With the same parent, ids are compared ascending.
         */
        public int compare(ZoneRegion rg1_, ZoneRegion rg2_) {
            int parenta = rg1_.parentId, parentb = rg2_.parentId;
            if (parenta != parentb) {
                if (rg1_.id == parentb) {
                    return -1;
                }

                if (rg2_.id == parenta) {
                    return 1;
                }

                return (parenta == 0 ? rg1_.id : parenta) - (parentb == 0 ? rg2_.id : parentb);
            } else {
                return rg1_.id - rg2_.id;
            }
        }
    }

    public enum ZoneProperty {
        RANK
    }

    public int id = 0;
    public int parentId = 0;
    public String name = "";
    public String code = "";
    public Geofence boundary;
    public GeoPoint2 center = new GeoPoint2();
    private int[] quadkeys = null;
    private int sortRank = 0;
    ArrayList<ZoneRule> fromRules;
    ArrayList<ZoneRule> toRules;
    ArrayList<ZoneProperty> properties = new ArrayList<ZoneProperty>();

    public ZoneRegion(JsonObject2 json) {
        loadFromJson(json);
    }

    /**
     * Entries that throw or give a null rule are skipped one by one. The result is null, not an
     * empty list, when the array is absent or nothing parsed.
     */
    private ArrayList<ZoneRule> parseRules(JsonArray2 array) {
        if (array != null) {
            ArrayList<ZoneRule> rules = new ArrayList<ZoneRule>();
            ZoneRule rule;

            for (int k = 0; k < array.length(); ++k)
                try {

                    rule = ZoneRule.fromJson(array.getObject(k));
                    if (rule != null)
                        rules.add(rule);
                } catch (JsonException e) {
                    final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ZoneRegion.class);
                    logger.error(null, e);
                }
            if (rules.isEmpty() == false)
                return rules;
        }

        return null;
    }

    void loadFromJson(JsonObject2 json) {
        id = json.getInt("id");
        parentId = json.optInt("parent_id");
        name = json.getString("name");
        this.code = json.optString("code");

        boundary = new Geofence();
        boundary.loadBoundary(json.getArray("boundary"));

        JsonArray2 cc = json.optArray("center");
        if (cc != null) {
            center = new GeoPoint2(cc);
        }

        JsonArray2 qs = json.optArray("qs");
        if (qs != null) {
            // quadkeys stays null when qs is absent.
            this.quadkeys = new int[qs.length()];

            for (int k = 0; k < qs.length(); ++k)
                this.quadkeys[k] = qs.getInt(k);
        }

        JsonObject2 rq = json.optObject("rqs");

        // Without rqs, both rule lists stay null, the same result as lists that parse empty.
        if (rq != null) {
            this.fromRules = parseRules(rq.optArray("f"));
            this.toRules = parseRules(rq.optArray("t"));
        }

        JsonArray2 props = json.optArray("props");
        if ( props != null )
        {
            for ( int k = 0; k < props.length(); ++k )
            {
                try{
                    // valueOf throws for any name that is not a ZoneProperty constant (only RANK
                    // here), and the catch drops that entry.
                    this.properties.add(ZoneProperty.valueOf(props.getString(k)));
                }catch (Exception ex)
                {
                    // unknown property names are skipped
                }
            }
        }

        this.sortRank = json.optInt("sr");
    }

    /**
     * Returns a new GeoPoint2 on each call, built in (lon, lat) order. The boundary centroid is
     * used when center is null or fails isValid.
     */
    public final GeoPoint2 getCenterPoint() {
        if (this.center == null || !this.center.isValid()) {
            Vertex c = this.boundary.getCentroid();
            return new GeoPoint2(c.x, c.y);
        } else {
            return new GeoPoint2(this.center.lon, this.center.lat);
        }
    }
}
