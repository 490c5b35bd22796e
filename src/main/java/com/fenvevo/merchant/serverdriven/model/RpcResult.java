package com.fenvevo.merchant.serverdriven.model;

/** A JSON-RPC response as a model: its id and, when it failed, its error. */
public class RpcResult {
    private String id;
    private Error error;

    public String getId() {
        return id;
    }

    public Error getError() {
        return error;
    }
}
