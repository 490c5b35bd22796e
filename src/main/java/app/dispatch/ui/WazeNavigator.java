package app.dispatch.ui;

import geo.GeoPoint;
import navigation.UriNavigator;

public class WazeNavigator extends UriNavigator {
    @Override
    protected String buildUri(GeoPoint location, String text) {
        return "waze://?ll=" + location.lat + "," + location.lon + "&navigate=yes";
    }
}
