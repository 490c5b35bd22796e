package app.maps.client;

import android.net.Uri;

import com.cyridor.geo.data.MapsProxyMeta;

import org.apache.http.client.methods.HttpGet;

import app.maps2.MapsMetaSerializer;
import app.maps2.MapsResponseHandler;
import app.maps2.MapsService;
import http.HttpExecutor;
import maps.MapsCallback;

/**
 * The company's maps proxy (its address comes with the session, "maps_proxy_server"): GET
 * /geocode?address=.. for a text query and /reverse?lat=..&lon=.. for the places near a point,
 * each with the caller's meta (JSON), language/region and the session's maps token.
 */
public class MapsServiceImpl implements MapsService {
    private final String serverUri;

    public MapsServiceImpl(String serverUri) {
        this.serverUri = serverUri;
    }

    @Override
    public void query(String address, MapsProxyMeta meta, String language, String token, MapsCallback callback) {
        send(Uri.parse(serverUri + "/geocode").buildUpon().appendQueryParameter("address", address), meta, language, token, callback);
    }

    @Override
    public void queryNear(double latitude, double longitude, MapsProxyMeta meta, String language, String token, MapsCallback callback) {
        send(Uri.parse(serverUri + "/reverse").buildUpon()
                .appendQueryParameter("lat", Double.toString(latitude))
                .appendQueryParameter("lon", Double.toString(longitude)), meta, language, token, callback);
    }

    private void send(Uri.Builder uri, MapsProxyMeta meta, String language, String token, MapsCallback callback) {
        uri.appendQueryParameter("meta", MapsMetaSerializer.toJson(meta)).appendQueryParameter("language", language);
        HttpGet request = new HttpGet(uri.build().toString());
        request.setHeader("Authorization", "Bearer " + token);
        HttpExecutor.getInstance().execute(request, new MapsResponseHandler(callback));
    }
}
