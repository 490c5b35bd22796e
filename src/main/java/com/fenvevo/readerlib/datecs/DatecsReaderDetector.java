/*
 * Identifies the connected audio-jack reader by powering it on, reading its ident name and picking
 * a device class from that name. The device is then filled in with name, version, serial number
 * and battery level. Whatever happens, the reader is powered off if needed and closed, and null is
 * returned when the name is unsupported or a step fails.
 */
package com.fenvevo.readerlib.datecs;

import android.content.Context;

import json.JsonException;
import json.JsonObject2;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.utils.HexUtils;

import java.io.IOException;

import audioreader.AudioReaderException;
import audioreader.AudioReader;

public class DatecsReaderDetector {

    /**
     * Used with String.matches, which needs the whole name to match, so the leading and trailing
     * .* make each one a substring test: "ABC-EMV-2" matches EMV_REGEX.
     */
    public final static String EMV_REGEX = ".*EMV.*";
    public final static String MSR_REGEX = ".*MSR.*";
    public final static String SCR_REGEX = ".*SCR.*";

    private final AudioReaderWrapper mAudioReaderWrapper;
    private final CardReaderManager mManager;

    /**
     * Builds the real chain of wrapper, factory and provider from the context; the protected
     * constructor below takes any wrapper instead.
     */
    public DatecsReaderDetector(Context context, CardReaderManager manager) {
        this(manager, new AudioReaderWrapper(new AudioReaderFactoryImpl(context)));
    }

    /**
     * Gathers the exception type and message, the last sent and received bytes as hex, and the
     * retry count under a chipsig_exception key. It sends them through the CardReaderManager
     * singleton, and errors while doing so are only logged.
     */
    private void sendExceptionToLogger(Exception exception) {
        try {
            JsonObject2 message = new JsonObject2();
            message.put("type", exception.getClass().getCanonicalName());
            message.put("message", exception.getMessage());
            message.put("lastSentData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastSendData(), false));
            message.put("lastRecvData", HexUtils.nullSafeBsToString(mAudioReaderWrapper.getLastRevdData(), false));
            message.put("lastRetries", mAudioReaderWrapper.getLastRetries());

            JsonObject2 additionalInfo = new JsonObject2();
            additionalInfo.put("chipsig_exception", message);
            CardReaderManager.getInstance().logToBackend(new BackendLogEvent(additionalInfo));
        } catch (IOException | JsonException e) {
            Log.e("Exception while analysing exception", e);
        }
    }

    public CardReaderDevice getConnectedDevice() {
        CardReaderDevice rv = null;

        try {
            if (!mAudioReaderWrapper.isPoweredOn()) {
                mAudioReaderWrapper.powerOn();
            }

            final AudioReader.IdentInfo ii = mAudioReaderWrapper.getIdent();
            final String name = ii.name;

            CardReaderDevice reader = null;
            // Checked in this order, so a name containing both SCR and EMV becomes a TRRS device.
            // An MSR name throws an IOException that the catch below turns into a null result, and
            // a name matching none also leaves reader null.
            if (name.matches(MSR_REGEX)) {
                throw new IOException("MSR is not supported anymore");
            } else if (name.matches(SCR_REGEX)) {
                reader = new DatecsTRRSChipReaderDevice(mManager);
            } else if (name.matches(EMV_REGEX)) {
                reader = new DatecsEmvChipReaderDevice(mManager);
            }

            if (reader != null) {
                reader.setDeviceName(ii.name);
                reader.setDeviceVersion(ii.version);

                reader.setSerialNumber(mAudioReaderWrapper.getSerialNumber());

                try {
                    // getBattery is called twice, once for the null check and once for the level.
                    // An AudioReaderException here sets the level to -1 but keeps the rest of the
                    // device.
                    if (mAudioReaderWrapper.getBattery() != null) {
                        reader.setBatteryLevel(mAudioReaderWrapper.getBattery().level);
                    }
                } catch (AudioReaderException e) {
                    reader.setBatteryLevel(-1);
                }
            }
            rv = reader;

        } catch (IOException e) {
            Log.e("IOException during DatecsReaderDetection. Failed to detect Datecs reader", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("ArrayIndexOutOfBoundsException during DatecsReaderDetection. Fatal error in Datecs Reader Library");
            sendExceptionToLogger(e);
        } finally {

            // Powers off only when the wrapper reports the reader as on, and closes it in every
            // case.
            try {
                if (mAudioReaderWrapper.isPoweredOn()) {
                    mAudioReaderWrapper.powerOff();
                }
            } catch (Exception e) {
                Log.e("In finally: Exception while powering off Datecs reader.", e);
                // a reader that failed to power off is not reported
                rv = null;
            }

            mAudioReaderWrapper.close();
        }

        return rv;
    }


    /**
     * Lets a caller supply the wrapper instead of building one from a Context.
     */
    protected DatecsReaderDetector(CardReaderManager manager, AudioReaderWrapper audioReaderWrapper) {
        mAudioReaderWrapper = audioReaderWrapper;
        mManager = manager;
    }

}
