package app.http2;

import java.util.List;

import json.JsonArray2;
import json.JsonObject2;
import log.location.Location2;
import codec.ByteCodec;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;

public final class RequestParams {
    public static final void putLocation(JsonObject2 $this$putLocation, Location2 location) {
        // The key is always written. A null location puts null under "gpsCoordinates".
        $this$putLocation.put("gpsCoordinates", location != null ? toLocationParams(location) : null);
    }

    public static final void putDeviceInfo(JsonObject2 $this$putDeviceInfo, ConnectionInfo deviceInfo) {
        $this$putDeviceInfo.put("DEVICE_PLATFORM", "ANDROID");
        $this$putDeviceInfo.put("DEVICE_NAME", deviceInfo.device());
        $this$putDeviceInfo.put("DEVICE_MODEL", deviceInfo.model());
        $this$putDeviceInfo.put("DEVICE_LOCALE", deviceInfo.deviceLocale());
        // The app language is taken from the device locale, the same value as DEVICE_LOCALE.
        $this$putDeviceInfo.put("APP_LANGUAGE", deviceInfo.deviceLocale());
    }

    public static final void putAppInfo(JsonObject2 $this$putAppInfo, AppInfo appInfo) {
        $this$putAppInfo.put("APP_ID", appInfo.getAppId());
        $this$putAppInfo.put("SDK_VERSION_V2", appInfo.sdkVersion());
        $this$putAppInfo.put("UNIQUE_DEVICE_ID", appInfo.getUniqueDeviceId());
    }

    private static final JsonObject2 toLocationParams(Location2 $this$toLocationParams) {
        JsonObject2 params = new JsonObject2();
        params.put("longitude", $this$toLocationParams.getLongitude());
        params.put("latitude", $this$toLocationParams.getLatitude());
        params.put("accuracyMeters", $this$toLocationParams.getAccuracyMeters());
        return params;
    }

    /**
     * Each chunk is encoded on its own and becomes one array element, in list order. An empty list
     * yields an empty array.
     */
    public static final void putByteChunks(JsonObject2 $this$putByteChunks, String name, List<byte[]> value) {
        JsonArray2 array = new JsonArray2();
        for (byte[] chunk : value) {
            // add returns the array to use next, so the result is assigned back.
            array = array.add(ByteCodec.encode(chunk));
        }
        $this$putByteChunks.put(name, array);
    }

    public static final void putBytes(JsonObject2 $this$putBytes, String name, byte[] value) {
        // Uses the same encoding call as putByteChunks.
        $this$putBytes.put(name, ByteCodec.encode(value));
    }
}
