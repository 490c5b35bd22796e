/*
 * Declares maps lookups by address text or by coordinates; each takes proxy meta and delivers its
 * outcome to the given callback.
 */
package app.maps2;

import com.cyridor.geo.data.MapsProxyMeta;
import maps.MapsCallback;

public interface MapsService {
    void query(String address, final MapsProxyMeta meta, String apiKey, String region, final MapsCallback callback);
    void queryNear(double latitude, double longitude, final MapsProxyMeta meta, String language, String region, final MapsCallback callback);
}
