package app.mapsapi;

import com.cyridor.geo.data.MapsProxyMeta;

import maps.MapsCallback;

/**
 * Asks the maps proxy for the places near a point (reverse geocoding) or for a text query.
 */
public interface MapsLoader {
    void requestTiles(double lat, double lon, MapsProxyMeta meta, MapsCallback callback);

    void requestTileIndex(String query, MapsProxyMeta meta, MapsCallback callback);
}
