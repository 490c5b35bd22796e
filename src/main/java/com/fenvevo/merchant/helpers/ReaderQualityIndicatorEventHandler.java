/*
 * Records reader quality indicators between a start and a finish and posts them to the backend as
 * one batch. start registers the handler on the core event bus, and each
 * ReaderQualityIndicatorEvent delivered on the main thread is then appended to a list.
 * finishAndSend unregisters and, when the list is not empty, posts it through the RPC manager
 * under a prefixed identifier. Calls are meant to alternate, start then finishAndSend; calls out
 * of that order only log a warning.
 */
package com.fenvevo.merchant.helpers;

import json.JsonException;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderQualityIndicatorEventHandler {

    public static final String IDENTIFIER_SUCCESS = "success";
    public static final String IDENTIFIER_FAILURE = "failure";

    public static final String IDENTIFIER_PIN_PLUS_CHECKOUT = "pinplus#checkout#";
    public static final String IDENTIFIER_PIN_PLUS_FWUPDATE = "pinplus#firmware_update#";
    public static final String IDENTIFIER_PIN_PLUS_SETUP = "pinplus#setup#";

    private boolean mIsStarted;

    /**
     * Created lazily by the first event, and stays null if no event arrives.
     */
    private List<ReaderQualityIndicator> mReaderQualityIndicators;

    private static final String IDENTIFIER_PREFIX = "quality_indicator#";

    @Inject
    public ReaderQualityIndicatorEventHandler() {
    }

    private void addEvent(ReaderQualityIndicator readerQualityIndicator) {
        if (mReaderQualityIndicators == null) {
            mReaderQualityIndicators = new ArrayList<>();
        }
        this.mReaderQualityIndicators.add(readerQualityIndicator);
    }

    /**
     * JSON failures while building the RPC action are logged here and not passed back to
     * finishAndSend.
     */
    private void sendData(List<ReaderQualityIndicator> readerQualityIndicators, String identifier) {
        try {
            rpcManager.Instance().postAction(new rpcActionLogQualityIndicators(readerQualityIndicators, identifier));
        } catch (JsonParsingException e) {
            Log.e("Failed to send quality indicator event", e);
        } catch (JsonException e) {
            Log.e("Failed to send quality indicator event", e);
        }
    }

    public synchronized void finishAndSend(String identifier) {
        if (mIsStarted) {
            CoreState.getBus().unregister(this);
            mIsStarted = false;
            if (mReaderQualityIndicators != null && !mReaderQualityIndicators.isEmpty()) {
                // For example, finishAndSend with pinplus#setup#success sends under
                // quality_indicator#pinplus#setup#success, and a null identifier becomes the text
                // null.
                sendData(mReaderQualityIndicators, IDENTIFIER_PREFIX.concat(String.valueOf(identifier)));
            }
        } else {
            Log.w("Tried to finish recording but was not started before");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderQualityEvent(ReaderQualityIndicatorEvent event) {
        addEvent(event.getReaderQualityIndicator());
    }


    public synchronized void start() {
        // The list is cleared before the check, so a repeated start drops the gathered indicators
        // while the bus registration stays.
        mReaderQualityIndicators = null;
        if (!mIsStarted) {
            mIsStarted = true;
            CoreState.getBus().register(this);
        } else {
            Log.w("Tried to start event, but last event was not finished");
        }
    }


}
