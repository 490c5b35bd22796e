package navigation;

import geo.GeoPoint;

public class GoogleNavigator extends UriNavigator {
    @Override
    protected String buildUri(GeoPoint location, String text) {
        return "google.navigation:q=" + location.lat + "," + location.lon;
    }
}
