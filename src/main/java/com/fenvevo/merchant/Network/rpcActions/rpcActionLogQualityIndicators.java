/*
 * Builds a "log" request to the "common" API that reports reader link quality for one transaction.
 * The constructor serializes each ReaderQualityIndicator into an "events" array and sums all their
 * counters in an inner summary, serialized as "total". It also derives a connection type from the
 * global connection mode and reader type, then sends all three inside "message" with log level
 * info and the transaction id as identifier.
 */
package com.fenvevo.merchant.Network.rpcActions;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;

import java.util.List;

public class rpcActionLogQualityIndicators extends rpcAction {
    private static final String COMMAND = "log";

    /**
     * Running totals over all indicators. It is serialized with Gson, which reads fields rather
     * than getters, so mNackSent and mNackRecv appear in total even though they have no getters.
     * The int sums wrap silently on overflow.
     */
    private class ReaderQualityIndicatorSummary {
        private int mAckRecv, mCmdLength, mResend, mRspLength, mSendTimeouts, mNackSent, mNackRecv;
        private long mDurationMs;

        public void add(ReaderQualityIndicator qi) {
            mAckRecv += qi.getAckRecv();
            mCmdLength += qi.getCmdLength();
            mDurationMs += qi.getDurationMs();
            mResend += qi.getResend();
            mNackSent += qi.getNackSent();
            mNackRecv += qi.getNackRecv();
            mRspLength += qi.getRspLength();
            // getAckTimeouts is accumulated under the send-timeouts name.
            mSendTimeouts += qi.getAckTimeouts();
        }

        public int getAckRecv() {
            return mAckRecv;
        }

        public int getCmdLength() {
            return mCmdLength;
        }

        public long getDurationMs() {
            return mDurationMs;
        }

        public int getResend() {
            return mResend;
        }

        public int getRspLength() {
            return mRspLength;
        }

        public int getSendTimeouts() {
            return mSendTimeouts;
        }
    }

    public rpcActionLogQualityIndicators(List<ReaderQualityIndicator> list, final String transactionId) throws JsonParsingException {
        super(COMMAND, "common");

        JsonObject2 message = new JsonObject2();

        JsonArray2 jsonList = new JsonArray2();
        String json;
        // A null list throws NullPointerException here. An empty list gives an empty events array
        // and an all-zero total.
        for (ReaderQualityIndicator qi : list) {
            // toJsonString can throw JsonParsingException, which is why the constructor declares
            // it.
            json = JsonHelperFactory.getParser().toJsonString(qi);
            jsonList.put(new JsonObject2(json));
        }

        addKV(message, "events", jsonList);

        ReaderQualityIndicatorSummary summary = new ReaderQualityIndicatorSummary();
        // A second pass over the same list builds the totals.
        for (ReaderQualityIndicator rqi : list) {
            summary.add(rqi);
        }

        JsonObject2 summaryObject = new JsonObject2(JsonHelperFactory.getParser().toJsonString(summary));
        addKV(message, "total", summaryObject);

        ConnectionMode connectionMode = CoreState.getConnectionMode();
        final String connectionType;
        if (connectionMode != null) {
            // Unlike createReaderInfo, cable readers other than PINPLUS_AIR are reported as
            // "audio_pp" here. NOT_SET is logged and sent as "not_set" rather than rejected.
            switch (connectionMode) {
                case CABLE:
                    // PINPLUS_AIR is connected over usb, other cable readers over audio
                    ReaderType type = CoreState.getReaderType();
                    connectionType = type == ReaderType.PINPLUS_AIR ? "usb" : "audio_pp";
                    break;
                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;
                case NOT_SET:
                    Log.w("Connection mode should not be NOT_SET at that point");
                    connectionType = "not_set";
                    break;
                default:
                    throw new IllegalStateException("Unknown connection mode" + CoreState.getConnectionMode());
            }
        } else {
            // A null connection mode does not throw: a warning is logged and connection_type is
            // given null.
            connectionType = null;
            Log.w("No connectionMode available, possibly because user already logged out.");
        }
        jsonUtil.setString(message, "connection_type", connectionType);
        addKV("log_level", "info");
        addKV("identifier", transactionId);
        addKV("message", message);
    }

    @Override
    public Class getEventClass() {
        // The response is handled as a plain rpcEvent.
        return rpcEvent.class;
    }
}
