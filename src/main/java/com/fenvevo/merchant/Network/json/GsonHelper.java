/*
 * Wraps a single configured Gson instance behind JsonHelper, turning JSON text or JsonObject2 into
 * model objects and objects back into JSON. Every method rejects null input up front and turns any
 * failure, including that null check, into JsonParsingException, so callers handle a single
 * exception type.
 */
package com.fenvevo.merchant.Network.json;

import json.JsonObject2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenvevo.merchant.serverdriven.model.RpcResult;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

public class GsonHelper implements JsonHelper {
    private final Gson mGson;

    /**
     * Package-private, so instances are created by code in this package. Gson gets a custom field
     * naming strategy and a lowercase-enum type adapter factory, which all methods share.
     */
    GsonHelper() {
        mGson = new GsonBuilder()
            .setFieldNamingStrategy(new SumUpFieldNamingStrategy())
            .registerTypeAdapterFactory(new LowercaseEnumTypeAdapterFactory())
            .create();
    }

    @Override
    public <T> T parse(JsonObject2 json, Class<T> type) throws JsonParsingException {
        try {
            // The JsonObject2 is passed to Gson as its string form.
            if (json == null) {
                // Thrown inside the try so the catch below wraps it: a null argument ends up as a
                // JsonParsingException with this as its cause.
                throw new GsonParsingNullException();
            }
            return mGson.fromJson(json.toString(), type);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public String toJsonString(Object entityToSerialize) {
        try {
            if (entityToSerialize == null) {
                throw new GsonParsingNullException();
            }
            return mGson.toJson(entityToSerialize);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> T parseModel(String jsonBody, Class<T> type) throws JsonParsingException {
        try {
            if (jsonBody == null) {
                throw new GsonParsingNullException();
            }
            return mGson.fromJson(jsonBody, type);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public <T> List<T> parseModelList(String jsonBody, Class<T[]> type) throws JsonParsingException {
        try {
            if (jsonBody == null) {
                throw new GsonParsingNullException();
            }
            // Arrays.asList returns a fixed-size view of the parsed array, so adding or removing
            // items throws UnsupportedOperationException. An empty body makes Gson return null,
            // and asList then throws; that is wrapped like any other failure.
            return Arrays.asList(mGson.fromJson(jsonBody, type));
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }

    @Override
    public RpcResult parseResult(String jsonBody) throws JsonParsingException {
        try {
            if (jsonBody == null) {
                throw new GsonParsingNullException();
            }
            return mGson.fromJson(jsonBody, RpcResult.class);
        } catch (Exception e) {
            throw new JsonParsingException(e.getMessage(), e);
        }
    }
}
