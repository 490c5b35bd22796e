package json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A JSON array; get* calls throw JsonException on a bad index or a value of another type, opt* return the fallback. */
public class JsonArray2 {

    private final List<Object> values = new ArrayList<>();

    public JsonArray2() {
    }

    public JsonArray2(String json) {
        Object value = JsonValues.parse(json);
        if (!(value instanceof JsonArray2)) {
            throw new JsonException("Value " + value + " of type " + value.getClass().getName() + " cannot be converted to JsonArray2");
        }
        values.addAll(((JsonArray2) value).values);
    }

    public JsonArray2(Collection<?> collection) {
        if (collection != null) {
            for (Object value : collection) {
                put(value);
            }
        }
    }

    public int length() {
        return values.size();
    }

    public int size() {
        return values.size();
    }

    public JsonArray2 put(Object value) {
        Object wrapped = JsonValues.wrap(value);
        if (wrapped instanceof Double) {
            JsonValues.checkDouble((Double) wrapped);
        }
        values.add(wrapped);
        return this;
    }

    public JsonArray2 put(boolean value) {
        return put((Object) value);
    }

    public JsonArray2 put(int value) {
        return put((Object) value);
    }

    public JsonArray2 put(long value) {
        return put((Object) value);
    }

    public JsonArray2 put(double value) {
        return put((Object) value);
    }

    public JsonArray2 add(Object value) {
        return put(value);
    }

    public Object remove(int index) {
        return index >= 0 && index < values.size() ? values.remove(index) : null;
    }

    public boolean isNull(int index) {
        Object value = opt(index);
        return value == null || value == JsonObject2.NULL;
    }

    public Object opt(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public Object get(int index) {
        if (index < 0 || index >= values.size()) {
            throw new JsonException("Index " + index + " out of range [0.." + values.size() + ")");
        }
        return values.get(index);
    }

    public String getString(int index) {
        Object value = get(index);
        if (value == JsonObject2.NULL) {
            throw new JsonException(JsonValues.typeError(index, value, "String"));
        }
        return JsonValues.toStringValue(value);
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String fallback) {
        String value = JsonValues.toStringValue(opt(index));
        return value != null ? value : fallback;
    }

    public boolean getBoolean(int index) {
        Object value = get(index);
        Boolean result = JsonValues.toBoolean(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(index, value, "boolean"));
        }
        return result;
    }

    public boolean optBoolean(int index) {
        Boolean result = JsonValues.toBoolean(opt(index));
        return result != null && result;
    }

    public double getDouble(int index) {
        Object value = get(index);
        Double result = JsonValues.toDouble(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(index, value, "double"));
        }
        return result;
    }

    public double optDouble(int index) {
        Double result = JsonValues.toDouble(opt(index));
        return result != null ? result : Double.NaN;
    }

    public int getInt(int index) {
        return (int) getLong(index);
    }

    public int optInt(int index) {
        return (int) optLong(index);
    }

    public long getLong(int index) {
        Object value = get(index);
        Long result = JsonValues.toLong(value);
        if (result == null) {
            throw new JsonException(JsonValues.typeError(index, value, "long"));
        }
        return result;
    }

    public long optLong(int index) {
        Long result = JsonValues.toLong(opt(index));
        return result != null ? result : 0L;
    }

    public JsonObject2 getObject(int index) {
        Object value = get(index);
        if (!(value instanceof JsonObject2)) {
            throw new JsonException(JsonValues.typeError(index, value, "JsonObject2"));
        }
        return (JsonObject2) value;
    }

    public JsonObject2 getJsonObject(int index) {
        return getObject(index);
    }

    public JsonObject2 getJSONObject(int index) {
        return getObject(index);
    }

    public JsonObject2 optObject(int index) {
        Object value = opt(index);
        return value instanceof JsonObject2 ? (JsonObject2) value : null;
    }

    public JsonObject2 optJsonObject(int index) {
        return optObject(index);
    }

    public JsonArray2 getArray(int index) {
        Object value = get(index);
        if (!(value instanceof JsonArray2)) {
            throw new JsonException(JsonValues.typeError(index, value, "JsonArray2"));
        }
        return (JsonArray2) value;
    }

    public JsonArray2 optJsonArray(int index) {
        Object value = opt(index);
        return value instanceof JsonArray2 ? (JsonArray2) value : null;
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
        out.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            JsonValues.newLine(out, indent, depth + 1);
            JsonValues.write(out, values.get(i), indent, depth + 1);
        }
        if (!values.isEmpty()) {
            JsonValues.newLine(out, indent, depth);
        }
        out.append(']');
    }
}
