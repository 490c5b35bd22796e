/*
 * Static helpers that fill a JsonObject2 request body with fixed-key entries for location, device,
 * app identity and binary data encoded as text by ByteCodec.
 */
package app.http2;

import java.util.List;

import json.JsonArray2;
import json.JsonObject2;
import log.location.Location2;
import codec.ByteCodec;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;

public final class RequestParams {
    public static final void putLocation(JsonObject2 params, Location2 location) {
        // A null location still writes the key, with a null value.
        params.put("gpsCoordinates", location != null ? toLocationParams(location) : null);
    }

    public static final void putDeviceInfo(JsonObject2 params, ConnectionInfo deviceInfo) {
        params.put("DEVICE_PLATFORM", "ANDROID");
        params.put("DEVICE_NAME", deviceInfo.device());
        params.put("DEVICE_MODEL", deviceInfo.model());
        params.put("DEVICE_LOCALE", deviceInfo.deviceLocale());
        // The app language is sent as the same device locale value.
        params.put("APP_LANGUAGE", deviceInfo.deviceLocale());
    }

    public static final void putAppInfo(JsonObject2 params, AppInfo appInfo) {
        params.put("APP_ID", appInfo.getAppId());
        params.put("SDK_VERSION_V2", appInfo.sdkVersion());
        params.put("UNIQUE_DEVICE_ID", appInfo.getUniqueDeviceId());
    }

    private static final JsonObject2 toLocationParams(Location2 location) {
        JsonObject2 params = new JsonObject2();
        params.put("longitude", location.getLongitude());
        params.put("latitude", location.getLatitude());
        params.put("accuracyMeters", location.getAccuracyMeters());
        return params;
    }

    /**
     * Each chunk is encoded on its own and becomes one array element, in list order.
     */
    public static final void putByteChunks(JsonObject2 params, String name, List<byte[]> value) {
        JsonArray2 array = new JsonArray2();
        for (byte[] chunk : value) {
            // The array is reassigned from add's return value, so the next element is added to
            // that returned array.
            array = array.add(ByteCodec.encode(chunk));
        }
        params.put(name, array);
    }

    public static final void putBytes(JsonObject2 params, String name, byte[] value) {
        params.put(name, ByteCodec.encode(value));
    }
}
