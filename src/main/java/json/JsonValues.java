package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/** Parsing, coercion and writing shared by JsonObject2 and JsonArray2 (org.json does the tokenizing). */
final class JsonValues {

    private JsonValues() {
    }

    static Object parse(String text) {
        if (text == null) {
            throw new JsonException("Null JSON text");
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object result = tokener.nextValue();
            if (tokener.nextClean() != 0) {
                throw new JsonException("Unexpected trailing content in JSON text");
            }
            return wrap(result);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    /** Turns org.json values, maps and collections into JsonObject2 / JsonArray2; null into NULL. */
    static Object wrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return JsonObject2.NULL;
        }
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JsonObject2 result = new JsonObject2();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, wrap(source.opt(key)));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JsonArray2 result = new JsonArray2();
            for (int i = 0; i < source.length(); i++) {
                result.put(wrap(source.opt(i)));
            }
            return result;
        }
        if (value instanceof Map) {
            JsonObject2 result = new JsonObject2();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            return new JsonArray2((Collection<?>) value);
        }
        if (value.getClass().isArray() && !(value instanceof char[])) {
            JsonArray2 result = new JsonArray2();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                result.put(wrap(java.lang.reflect.Array.get(value, i)));
            }
            return result;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).intValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    static Object checkDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new JsonException("Forbidden numeric value: " + value);
        }
        return value;
    }

    static String typeError(Object where, Object value, String type) {
        return "Value " + value + " at " + where + " of type " + (value == null ? "null" : value.getClass().getName())
                + " cannot be converted to " + type;
    }

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = (String) value;
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return null;
    }

    static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException ignored) {
            }
            try {
                return (long) Double.parseDouble((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    static String toStringValue(Object value) {
        if (value == null || value == JsonObject2.NULL) {
            return null;
        }
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    static void write(StringBuilder out, Object value, int indent, int depth) {
        if (value == null || value == JsonObject2.NULL) {
            out.append("null");
        } else if (value instanceof JsonObject2) {
            ((JsonObject2) value).write(out, indent, depth);
        } else if (value instanceof JsonArray2) {
            ((JsonArray2) value).write(out, indent, depth);
        } else if (value instanceof Number) {
            try {
                out.append(JSONObject.numberToString((Number) value));
            } catch (JSONException e) {
                throw new JsonException(e.getMessage(), e);
            }
        } else if (value instanceof Boolean) {
            out.append(value);
        } else {
            out.append(JSONObject.quote(value.toString()));
        }
    }

    static void newLine(StringBuilder out, int indent, int depth) {
        if (indent > 0) {
            out.append('\n');
            for (int i = 0; i < indent * depth; i++) {
                out.append(' ');
            }
        }
    }
}
