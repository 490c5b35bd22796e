package com.fenvevo.merchant.Network.json;

/** Thrown when there is no JSON (or no object) to convert. */
class GsonParsingNullException extends Exception {
    GsonParsingNullException() {
        super("Nothing to convert");
    }
}
