/*
 * Loads map tiles and tile indexes through the shared MapsService. Each request first fetches a
 * JWT tagged "maps_cache" from the app session manager. Only then does it forward the query, with
 * the token and device language, to the service. If no token can be had, the caller's callback
 * gets an error instead, so it always hears back from either the service or this class.
 */
package app.maps;

import app.jobs.SessionManager;
import app.maps2.MapsService;
import maps.MapsCallback;
import app.mapsapi.MapsLoader;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.geo.data.MapsProxyMeta;

import java.util.Locale;

public class MapsCacheLoader implements MapsLoader {

    /**
     * Read once per instance from the default locale, so a later locale change is not seen.
     */
    String language = Locale.getDefault().getLanguage();

    final MapsService cache;


    public MapsCacheLoader(MapsService cache) {
        this.cache = cache;
    }

    @Override
    public void requestTiles(final double lat, final double lon, final MapsProxyMeta meta, final MapsCallback callback) {
        DriverApp.getInstance().getSessionManager().fetchJwt("maps_cache", new SessionManager.TokenCallback() {

            @Override
            public void onToken(String token) {
                cache.queryNear(lat, lon, meta, language, token, callback);
            }

            @Override
            public void onTokenError() {
                callback.onError(1, 200, "Failed to get JWT token");
            }
        });
    }

    @Override
    public void requestTileIndex(final String query, final MapsProxyMeta meta, final MapsCallback callback) {
        DriverApp.getInstance().getSessionManager().fetchJwt("maps_cache", new SessionManager.TokenCallback() {

            @Override
            public void onToken(String token) {
                cache.query(query, meta, language, token, callback);
            }

            @Override
            public void onTokenError() {
                callback.onError(1, 200, "Failed to get JWT token");
            }
        });
    }
}
