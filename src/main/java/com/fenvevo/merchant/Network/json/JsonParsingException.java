package com.fenvevo.merchant.Network.json;

/** A JSON body that could not be read into (or written from) a model. */
public class JsonParsingException extends Exception {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
