/*
 * Requests zone history from the v2 zones endpoint of the current server. The URL is a static
 * field that refreshUrl sets from ServerRegistry, and it is null until then.
 */
package server.api;

import com.cyridor.common.data.api.v2.BaseTypes;

import json.JsonException;
import util.JsonMapper;

import net.ApiContext;
import http.RequestClient;
import net.ResponseCallback;

public class ZoneApi extends RequestClient {

    static String zonesUrl;

    public ZoneApi(ApiContext listener) {
        super(listener);
    }

    public static void refreshUrl() {
        zonesUrl = ServerRegistry.getCurrentUrl() + "/DispatchApp/v2/zones";
    }

    @Override
    public String getUrl() {
        return zonesUrl;
    }

    public void getZoneHistory(long since, ResponseCallback callback) {
        try {
            BaseTypes.SinceRequest request = new BaseTypes.SinceRequest();
            // since is the only field. It is sent with a null tag, and a JsonException skips the
            // request without calling the callback.
            request.since = since;
            get("zone-history", JsonMapper.toJson(request), callback, null);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }
}
