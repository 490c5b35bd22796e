package maps;

import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;

/**
 * Answer of a maps proxy request: the parsed response, or the error code, HTTP status and body.
 */
public interface MapsCallback {
    void onResult(MapsServiceResponse response);

    void onError(int errorCode, int statusCode, String body);
}
