package com.fenvevo.readerlib;

import android.content.Context;
import java.io.IOException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;

/** Finds the card reader plugged into the audio jack and reports reader trouble to the merchant backend. */
public class CardReaderManager {
    private static CardReaderManager sInstance;

    public static synchronized CardReaderManager getInstance() {
        if (sInstance == null) {
            sInstance = new CardReaderManager();
        }
        return sInstance;
    }

    /** The reader answering on the audio jack, or null when none does. Blocks while it talks to the jack. */
    public CardReaderDevice detectAudioReader(Context context) {
        return new DatecsReaderDetector(context, this).getConnectedDevice();
    }

    public void logToBackend(BackendLogEvent event) throws IOException {
        rpcManager.Instance().postAction(new rpcActionLog(event.getMessage()));
    }
}
