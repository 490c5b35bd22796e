/*
 * Turns an rpcAction into a JSON-RPC 2.0 request and hands it to a subclass's doJSONRequest,
 * together with the action's target API, method and base URL, then returns the response object. A
 * JsonRpcException from the transport becomes an error response carrying the request id, so
 * callers read success and failure from the same JSON shape.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import json.JsonObject2;

import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcProtocol;

public abstract class JsonRpcClient implements rpcProtocol {

    private static void setJsonRpcActionAttributes(rpcAction rpcAction, JsonObject2 requestJson) {
        jsonUtil.setString(requestJson, "id", rpcAction.getRpcId());
        jsonUtil.setString(requestJson, "method", rpcAction.getMethod());
        jsonUtil.setString(requestJson, "jsonrpc", "2.0");
        JsonObject2 paramsObject = rpcAction.jsonObject();
        // params is left out when the action supplies no parameter object.
        if (paramsObject != null) {
            jsonUtil.setObject(requestJson, "params", paramsObject);
        }
    }

    public JsonObject2 callObject(rpcAction rpcAction) {

        JsonObject2 requestJson = new JsonObject2();
        JsonObject2 responseJson;
        setJsonRpcActionAttributes(rpcAction, requestJson);
        try {
            responseJson = doJSONRequest(requestJson, rpcAction.getTargetApi(), rpcAction.getMethod(), rpcAction.getBaseUrl());
        } catch (JsonRpcException ex) {
            // The exception message goes into both error.message and error.data.message, next to
            // the code and the isIOException flag.
            JsonObject2 errorJSON = new JsonObject2();
            JsonObject2 errorData = new JsonObject2();
            jsonUtil.setString(errorData, "message", ex.getMessage());
            jsonUtil.setObject(errorJSON, "data", errorData);
            jsonUtil.setString(errorJSON, "message", ex.getMessage());
            jsonUtil.setInt(errorJSON, "code", ex.getErrorCode());
            jsonUtil.setBool(errorJSON, "isIOException", ex.isIOException());
            responseJson = new JsonObject2();
            jsonUtil.setString(responseJson, "id", rpcAction.getRpcId());
            jsonUtil.setObject(responseJson, "error", errorJSON);
        }
        return responseJson;
    }

    protected abstract JsonObject2 doJSONRequest(JsonObject2 requestObject, String targetApi, String method, String url) throws JsonRpcException;
}
