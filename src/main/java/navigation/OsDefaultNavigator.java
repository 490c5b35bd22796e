package navigation;

import android.net.Uri;

import geo.GeoPoint;

/** Whatever app the system opens for a geo: URI. */
public class OsDefaultNavigator extends UriNavigator {
    @Override
    protected String buildUri(GeoPoint location, String text) {
        String point = location.lat + "," + location.lon;
        return "geo:" + point + "?q=" + point + (text != null ? "(" + Uri.encode(text) + ")" : "");
    }
}
