package json;

/**
 * Reads optional fields: a missing key or a JSON null gives null, a present value its typed form.
 */
public final class JsonFieldReader {
    private JsonFieldReader() {
    }

    private static boolean present(JsonObject2 json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    public static String getString(JsonObject2 json, String key) {
        return present(json, key) ? json.getString(key) : null;
    }

    public static Long getLong(JsonObject2 json, String key) {
        return present(json, key) ? json.getLong(key) : null;
    }

    public static Double getDouble(JsonObject2 json, String key) {
        return present(json, key) ? json.getDouble(key) : null;
    }
}
