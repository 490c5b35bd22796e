package com.fenvevo.merchant.serverdriven.model;

/** The error object of a JSON-RPC response. */
public class Error {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
