package com.cyridor.common.obnedex.executor;

/**
 * Told how a triggered action ended.
 */
public interface ActionResultHandler {
    ActionResultHandler NO_OP = new ActionResultHandler() {
        @Override
        public void onDone(String event, String data, boolean success, Object result) {
        }

        @Override
        public void onFailure(Throwable e) {
        }
    };

    void onDone(String event, String data, boolean success, Object result);

    void onFailure(Throwable e);
}
