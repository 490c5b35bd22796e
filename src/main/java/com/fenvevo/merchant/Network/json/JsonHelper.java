package com.fenvevo.merchant.Network.json;

import json.JsonObject2;

import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.List;

/**
 * Json parser interface.
 */
public interface JsonHelper {
    /**
     * Parse {@link JsonObject2} into type {@link T}.
     * @param jsonObject {@link JsonObject2}.
     * @param type   type of object.
     * @param <T>       type.
     * @return instance of parsed object of type {@link T}.
     * @throws JsonParsingException in case JSON is incorrect.
     */
    <T> T parse(JsonObject2 jsonObject, Class<T> type) throws JsonParsingException;

    /**
     * Parse JSON string into object of type {@link T}.
     *
     * @param jsonBody String with JSON.
     * @param type Model class to parse JSON into.
     * @param <T> Type of parsed object.
     * @return Parsed object.
     * @throws JsonParsingException If any mapping error occurs.
     */
    <T> T parseModel(String jsonBody, Class<T> type) throws JsonParsingException;

    /**
     * Parse JSON string into list of objects of a type {@link T}.
     *
     * @param jsonBody String with JSON.
     * @param arrayType Array of objects class to parse JSON into.
     * @param <T> Type of parsed objects.
     * @return List of parsed objects.
     * @throws JsonParsingException If any mapping error occurs.
     */
    <T> List<T> parseModelList(String jsonBody, Class<T[]> arrayType)
            throws JsonParsingException;

    /**
     * Parse JSON string into a {@link RpcResult} object.
     *
     * @param jsonBody String with JSON.
     * @return Parsed object.
     * @throws JsonParsingException If any mapping error occurs.
     */
    RpcResult parseResult(String jsonBody) throws JsonParsingException;

    /**
     * Serialize object into JSON representation.
     * @param entityToSerialize any object instance.
     * @return JSON representation as string.
     */
    String toJsonString(Object entityToSerialize);
}
