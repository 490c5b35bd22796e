package util;

import com.cyridor.common.data.CommonJSONMapper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import json.JsonException;
import json.JsonObject2;

/**
 * Maps between the dispatch server's JSON objects and the data classes, through the shared Jackson
 * mapper of CommonJSONMapper. json may be a JsonObject2, an org.json object or JSON text.
 */
public class JsonMapper {

    public static ObjectMapper getMapper() {
        return CommonJSONMapper.get();
    }

    public static <T> T fromJson(Object json, Class<T> type) throws JsonException {
        try {
            return getMapper().readValue(json.toString(), type);
        } catch (IOException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public static <T> T parse(Object json, Class<T> type) throws JsonException {
        return fromJson(json, type);
    }

    public static <T> T convert(Object json, Class<T> type) throws JsonException {
        return fromJson(json, type);
    }

    public static String toJsonString(Object value) throws JsonException {
        try {
            return getMapper().writeValueAsString(value);
        } catch (IOException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public static JsonObject2 toJson(Object value) throws JsonException {
        return new JsonObject2(toJsonString(value));
    }

    public static JsonObject2 toJsonObject(Object value) throws JsonException {
        return toJson(value);
    }
}
