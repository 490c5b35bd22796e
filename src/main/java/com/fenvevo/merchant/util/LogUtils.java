package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

/** Sends a log line to the merchant backend (common.log). */
public class LogUtils {
    public void logToBackend(String message) {
        rpcManager.Instance().postAction(new rpcActionLog(message));
    }
}
