package com.fenvevo.merchant.helpers;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/** Hands a finished request's event to whoever asked for it and to the library's event bus. */
public final class RpcEventProgressHelper {

    /** Told, on the main thread, when the request it was posted with has its answer. */
    public interface Listener<E extends rpcEvent> {
        void onRpcEvent(E event);
    }

    private RpcEventProgressHelper() {
    }

    @SuppressWarnings("unchecked")
    public static void finish(Object listener, rpcEvent event) {
        if (listener instanceof Listener) {
            ((Listener<rpcEvent>) listener).onRpcEvent(event);
        }
        CoreState.getBus().post(event);
    }
}
