/*
 * Reads and writes values in nested JsonObject2 trees by dotted key paths, converts between
 * JsonArray2 and ArrayList, parses JSON text and hex-encodes SHA-256 digests. The getters and
 * setters funnel into shared walkers (getObject, getArrayObjectOrNull, getJSONObject, setValue).
 * Each walker splits the key on literal dots, steps through the leading segments with
 * optJsonObject and stops as soon as a segment is missing. Getters fall back to a caller-supplied
 * default instead of throwing, and setters write nothing when the parent path does not exist. The
 * class holds no state besides the delimiter constant.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import java.security.MessageDigest;
import java.util.ArrayList;

public class jsonUtil {

    /**
     * Regex for String.split, so a key such as "order.items" splits on the literal dot into
     * ["order", "items"]; an unescaped dot would match any character.
     */
    private static final String PATH_DELIMITER = "\\.";

    /**
     * Copies the list's elements in iteration order into a new array via put.
     */
    public static <T> JsonArray2 arrayList2jsonArray(ArrayList<T> list) {

        JsonArray2 jsonArray = new JsonArray2();
        for (T item : list) {
            jsonArray.put(item);
        }

        return jsonArray;
    }

    /**
     * Same lookup as getArrayObjectOrNull, but a missing array becomes a fresh empty one so
     * callers can iterate without a null check.
     */
    public static JsonArray2 getArrayObject(JsonObject2 json, String key) {

        JsonArray2 returnValue = getArrayObjectOrNull(json, key);

        return (returnValue != null) ? returnValue : new JsonArray2();
    }

    public static JsonArray2 getArrayObjectOrNull(JsonObject2 json, String key) {
        JsonObject2 object = json;
        if (object == null) {
            return null;
        }

        // For key "a.b.list", segments a and b are resolved as objects, then list is read as an
        // array from b. Java's split drops trailing empty strings, so a key of just "." yields a
        // zero-length array, which the length check below turns into null.
        String[] path = key.split(PATH_DELIMITER);

        // Walks all but the last segment; if any intermediate object is missing, object becomes
        // null and the walk stops.
        for (int i = 0; i < path.length - 1; i++) {
            if (object == null) {
                break;
            }

            object = object.optJsonObject(path[i]);
        }

        if ((path.length > 0) && (object != null)) {
            return object.optJsonArray(path[path.length - 1]);
        } else {
            return null;
        }
    }

    public static Boolean getBool(JsonObject2 json, String key, Boolean defaultBool) {
        return (Boolean) getObject(json, key, defaultBool);
    }

    public static Double getDouble(JsonObject2 json, String key, Double defaultDouble) {
        return (Double) getObject(json, key, defaultDouble);
    }

    public static Integer getInt(JsonObject2 json, String key, Integer defaultInt) {
        return (Integer) getObject(json, key, defaultInt);
    }

    public static JsonObject2 getJSONObject(JsonObject2 json, String key) {
        return getJSONObject(json, key, null);
    }

    public static Long getLong(JsonObject2 json, String key, Long defaultLong) {
        return (Long) getObject(json, key, defaultLong);
    }

    /**
     * Returns null rather than throwing when the text does not parse as a JSON object.
     */
    public static JsonObject2 getObjectFrom(String jsonString) {
        try {
            return new JsonObject2(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    public static Object getObject(JsonObject2 json, String key) {
        return getObject(json, key, null);
    }

    /**
     * Behaves exactly like getObject(json, key): a null default selects the untyped opt, and a
     * missing value yields null.
     */
    public static Object getRawObject(JsonObject2 json, String key) {
        return getObject(json, key, null);
    }

    public static String getString(JsonObject2 json, String key, String defaultString) {
        Object string = getObject(json, key, defaultString);
        // The identity check against JsonObject2.NULL keeps a stored JSON null from coming back as
        // that sentinel's text, so the default is returned instead. With a null default the raw
        // value is converted with toString, so a stored 5 comes back as "5".
        return (string != null) && (string != JsonObject2.NULL) ? string.toString() : defaultString;
    }

    public static String getString(JsonObject2 json, String key) {
        return getString(json, key, null);
    }

    /**
     * Appends every element as returned by opt(i) onto the caller's list and returns that same
     * list. Existing entries are kept, and the raw ArrayList bound lets any element type in.
     */
    public static <T extends ArrayList> T jsonAnyArray2arrayList(JsonArray2 jsonArray, T list) {

        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.opt(i));
        }
        return list;
    }

    /**
     * Gives the same result as jsonAnyArray2arrayList, but each element passes through the
     * bounds-checked getObjectFrom; inside this loop the index is always in range.
     */
    public static <T extends ArrayList> T jsonArray2arrayList(JsonArray2 jsonArray, T list) {

        for (int i = 0; i < jsonArray.length(); i++) {
            Object item = getObjectFrom(jsonArray, i);
            list.add(item);
        }
        return list;
    }

    public static void setArrayObject(JsonObject2 json, String key, JsonArray2 object) {
        setValue(json, key, object);
    }

    public static void setBool(JsonObject2 json, String key, Boolean bool) {
        setValue(json, key, bool);
    }

    public static void setDouble(JsonObject2 json, String key, Double dbl) {
        setValue(json, key, dbl);
    }

    public static void setInt(JsonObject2 json, String key, Integer integer) {
        setValue(json, key, integer);
    }

    public static void setLong(JsonObject2 json, String key, Long lng) {
        setValue(json, key, lng);
    }

    public static void setObject(JsonObject2 json, String key, Object object) {
        setValue(json, key, object);
    }

    public static void setObject(JsonObject2 json, String key, JsonArray2 object) {
        setValue(json, key, object);
    }

    public static void setObject(JsonObject2 json, String key, JsonObject2 object) {
        setValue(json, key, object);
    }

    public static void setString(JsonObject2 json, String key, String string) {
        setValue(json, key, string);
    }

    /**
     * Shared writer behind every setter. Intermediate objects are not created: for "a.b.c" on
     * {"a":{}} the walk finds no b, so nothing is written. Any existing value under the last
     * segment is removed before the new one is stored. A JsonException is swallowed and the call
     * returns silently.
     */
    private static void setValue(JsonObject2 json, String key, Object object) {

        JsonObject2 jsonObject = json;
        try {
            String[] path = key.split(PATH_DELIMITER);

            if (path.length > 0) {
                for (int i = 0; i < path.length - 1; i++) {
                    if (jsonObject == null) {
                        break;
                    }

                    jsonObject = jsonObject.optJsonObject(path[i]);
                }

                if (jsonObject != null) {
                    String lastPathPart = path[path.length - 1];

                    jsonObject.remove(lastPathPart);
                    jsonObject.put(lastPathPart, object);
                }
            }
        } catch (JsonException ignored) {
        }
    }

    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 bytes as two lowercase digits per byte, giving
     * 64 characters. Any exception is caught, and whatever was built so far is returned.
     */
    public static String sha256(String base) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(base.getBytes("UTF-8"));
            for (byte b : hashBytes) {
                hash += String.format("%02x", b);
            }
        } catch (Exception ex) {
        }
        return hash;
    }

    public static Boolean getBool(JsonObject2 json, String key) {
        // Missing or null keys yield false, and the Boolean default also makes getObject read the
        // value through optBoolean.
        return getBool(json, key, false);
    }

    public static Integer getInt(JsonObject2 json, String key) {
        // Missing or null keys yield 0, and the Integer default also makes getObject read the
        // value through optInt.
        return getInt(json, key, 0);
    }

    /**
     * Unlike the other walkers, every segment including the last must resolve to an object, so
     * "a.b" returns the object stored at b. A key of "." splits into no segments, the loop never
     * runs, and json itself is returned.
     */
    public static JsonObject2 getJSONObject(JsonObject2 json, String key, JsonObject2 defaultJson) {

        JsonObject2 object = json;
        String[] path;

        if (object == null) {
            return defaultJson;
        }

        path = key.split(PATH_DELIMITER);

        for (int i = 0; i < path.length; i++) {
            if (object == null) {
                break;
            }

            object = object.optJsonObject(path[i]);
        }

        return (object != null) ? object : defaultJson;
    }

    /**
     * Resolves the parent of the last segment like the other walkers, then picks the typed opt
     * accessor from the runtime class of defaultValue, so the default doubles as a type hint. For
     * example, getInt(json, "x.count", 7) reads count with optInt, and a null default falls
     * through to the untyped opt.
     */
    private static Object getObject(JsonObject2 json, String key, Object defaultValue) {

        Object returnValue = null;
        JsonObject2 object = json;
        if (object != null) {
            String[] path = key.split(PATH_DELIMITER);

            for (int i = 0; i < path.length - 1; i++) {
                if (object == null) {
                    break;
                }

                object = object.optJsonObject(path[i]);
            }

            if ((path.length > 0) && (object != null)) {
                String lastPathPart = path[path.length - 1];

                // When isNull reports true, returnValue stays null, so the default is returned
                // below.
                if (!object.isNull(lastPathPart)) {
                    if (defaultValue instanceof String) {
                        returnValue = object.optString(lastPathPart);
                    } else if (defaultValue instanceof Double) {
                        returnValue = object.optDouble(lastPathPart);
                    } else if (defaultValue instanceof Long) {
                        returnValue = object.optLong(lastPathPart);
                    } else if (defaultValue instanceof Integer) {
                        returnValue = object.optInt(lastPathPart);
                    } else if (defaultValue instanceof Boolean) {
                        returnValue = object.optBoolean(lastPathPart);
                    } else {
                        returnValue = object.opt(lastPathPart);
                    }
                }
            }
        }

        // Any lookup that produced nothing, including a null json or a missing parent, yields
        // defaultValue.
        return (returnValue != null) ? returnValue : defaultValue;
    }

    public static Object getObjectFrom(JsonArray2 array, int index) {

        // Out-of-range indexes return null, for example index 3 on a three-element array or any
        // negative index.
        if ((index < 0) || !(array.length() > index)) {
            return null;
        }

        return array.opt(index);
    }
}
