package com.fenvevo.merchant.Network.rpcActions;

import json.JsonObject2;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLog;

/**
 * A rpc action for sending messages to the backend for logging purposes.
 * In this version the log level is fixed.
 */
public class rpcActionLog extends rpcAction {
    private final static String COMMAND = "log";

    public rpcActionLog(JsonObject2 message) {
        super(COMMAND, "common");
        // The level is always "info". The message is sent as a nested object here and as a plain
        // string in the other constructor.
        addKV("log_level", "info");
        addKV("message", message);
    }

    /**
     * Use this constructor if you have a string message to send with the rpc_log.
     * @param message the message to log.
     */
    public rpcActionLog(String message) {
        super(COMMAND, "common");
        addKV("log_level", "info");
        addKV("message", message);
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventLog.class;
    }
}
