package com.fenvevo.merchant.serverdriven.model;

/** A screen the backend asks the app to show during a checkout. */
public class Screen {
    public enum Type {
        SIGNATURE,
        TRANSACTION_PROGRESS
    }

    private Type type;

    public Type getType() {
        return type;
    }
}
