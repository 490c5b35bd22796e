package json;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object that keeps its keys in insertion order. get* calls throw JsonException on a missing key
 * or a value of another type; opt* calls return the fallback instead. Nested objects and arrays are
 * JsonObject2 / JsonArray2; JSON null is {@link #NULL}.
 */
public class JsonObject2 {

    public static final Object NULL = JSONObject.NULL;

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public JsonObject2() {
    }

    public JsonObject2(String json) {
        Object value = JsonValues.parse(json);
        if (!(value instanceof JsonObject2)) {
            throw new JsonException("Value " + value + " of type " + value.getClass().getName() + " cannot be converted to JsonObject2");
        }
        values.putAll(((JsonObject2) value).values);
    }

    public JsonObject2(Map<?, ?> map) {
        values.putAll(((JsonObject2) JsonValues.wrap(map)).values);
    }

    /** Copies only the given keys that the source has. */
    public JsonObject2(JsonObject2 source, String[] names) {
        for (String name : names) {
            Object value = source.opt(name);
            if (value != null) {
                values.put(name, value);
            }
        }
    }

    /** Drops the keys whose value is JSON null, so readers see them as absent. */
    public JsonObject2 normalize() {
        values.values().removeIf(value -> value == NULL);
        return this;
    }

    public int length() {
        return values.size();
    }

    /** Copies every key of other into this object (other's values win). */
    public JsonObject2 merge(JsonObject2 other) {
        Iterator<String> it = other.keys();
        while (it.hasNext()) {
            String key = it.next();
            put(key, other.opt(key));
        }
        return this;
    }

    public Iterator<String> keys() {
        return values.keySet().iterator();
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** True when the key is missing or holds JSON null. */
    public boolean isNull(String key) {
        Object value = values.get(key);
        return value == null || value == NULL;
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public JsonObject2 put(String key, Object value) {
        if (key == null) {
            throw new JsonException("Null key");
        }
        Object wrapped = JsonValues.wrap(value);
        if (wrapped instanceof Double) {
            JsonValues.checkDouble((Double) wrapped);
        }
        values.put(key, wrapped);
        return this;
    }

    public JsonObject2 put(String key, boolean value) {
        return put(key, (Object) value);
    }

    public JsonObject2 put(String key, int value) {
        return put(key, (Object) value);
    }

    public JsonObject2 put(String key, long value) {
        return put(key, (Object) value);
    }

    public JsonObject2 put(String key, double value) {
        return put(key, (Object) value);
    }

    public JsonObject2 putInt(String key, int value) {
        return put(key, value);
    }

    public JsonObject2 putLong(String key, long value) {
        return put(key, value);
    }

    public JsonObject2 putDouble(String key, double value) {
        return put(key, value);
    }

    public JsonObject2 putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonObject2 putString(String key, String value) {
        return put(key, value);
    }

    public JsonObject2 putObject(String key, JsonObject2 value) {
        return put(key, value);
    }

    public JsonObject2 putArray(String key, JsonArray2 value) {
        return put(key, value);
    }

    /** Puts only when both key and value are non-null. */
    public JsonObject2 putOpt(String key, Object value) {
        return key == null || value == null ? this : put(key, value);
    }

    public Object opt(String key) {
        return key == null ? null : values.get(key);
    }

    public Object get(String key) {
        Object value = opt(key);
        if (value == null) {
            throw new JsonException("No value for " + key);
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == NULL) {
            throw new JsonException(JsonValues.typeError(key, value, "String"));
        }
        return JsonValues.toStringValue(value);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String fallback) {
        String value = JsonValues.toStringValue(opt(key));
        return value != null ? value : fallback;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        Boolean result = JsonValues.toBoolean(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(key, value, "boolean"));
        }
        return result;
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean fallback) {
        Boolean result = JsonValues.toBoolean(opt(key));
        return result != null ? result : fallback;
    }

    public double getDouble(String key) {
        Object value = get(key);
        Double result = JsonValues.toDouble(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(key, value, "double"));
        }
        return result;
    }

    public double optDouble(String key) {
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double fallback) {
        Double result = JsonValues.toDouble(opt(key));
        return result != null ? result : fallback;
    }

    public int getInt(String key) {
        Object value = get(key);
        Long result = JsonValues.toLong(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(key, value, "int"));
        }
        return result.intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int fallback) {
        Long result = JsonValues.toLong(opt(key));
        return result != null ? result.intValue() : fallback;
    }

    public long getLong(String key) {
        Object value = get(key);
        Long result = JsonValues.toLong(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(key, value, "long"));
        }
        return result;
    }

    public long optLong(String key) {
        return optLong(key, 0L);
    }

    public long optLong(String key, long fallback) {
        Long result = JsonValues.toLong(opt(key));
        return result != null ? result : fallback;
    }

    public JsonObject2 getObject(String key) {
        Object value = get(key);
        if (!(value instanceof JsonObject2)) {
            throw new JsonException(JsonValues.typeError(key, value, "JsonObject2"));
        }
        return (JsonObject2) value;
    }

    public JsonObject2 getJsonObject(String key) {
        return getObject(key);
    }

    public JsonObject2 getJSONObject(String key) {
        return getObject(key);
    }

    public JsonObject2 optObject(String key) {
        Object value = opt(key);
        return value instanceof JsonObject2 ? (JsonObject2) value : null;
    }

    public JsonObject2 optJsonObject(String key) {
        return optObject(key);
    }

    public JsonObject2 optJSONObject(String key) {
        return optObject(key);
    }

    public JsonArray2 getArray(String key) {
        Object value = get(key);
        if (!(value instanceof JsonArray2)) {
            throw new JsonException(JsonValues.typeError(key, value, "JsonArray2"));
        }
        return (JsonArray2) value;
    }

    public JsonArray2 getJsonArray(String key) {
        return getArray(key);
    }

    public JsonArray2 getJSONArray(String key) {
        return getArray(key);
    }

    public JsonArray2 optArray(String key) {
        Object value = opt(key);
        return value instanceof JsonArray2 ? (JsonArray2) value : null;
    }

    public JsonArray2 optJsonArray(String key) {
        return optArray(key);
    }

    public JsonArray2 optJSONArray(String key) {
        return optArray(key);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int indent) {
        StringBuilder out = new StringBuilder();
        write(out, indent, 0);
        return out.toString();
    }

    void write(StringBuilder out, int indent, int depth) {
        out.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!first) {
                out.append(',');
            }
            first = false;
            JsonValues.newLine(out, indent, depth + 1);
            out.append(JSONObject.quote(entry.getKey())).append(indent > 0 ? ": " : ":");
            JsonValues.write(out, entry.getValue(), indent, depth + 1);
        }
        if (!first) {
            JsonValues.newLine(out, indent, depth);
        }
        out.append('}');
    }
}
