package app.dispatch.ui;

import geo.GeoPoint;
import navigation.UriNavigator;

public class SygicNavigator extends UriNavigator {
    @Override
    protected String buildUri(GeoPoint location, String text) {
        return "com.sygic.aura://coordinate|" + location.lon + "|" + location.lat + "|drive";
    }
}
