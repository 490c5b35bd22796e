/*
 * Serializes all access to one lazily created AudioReader and tracks whether it is powered on and
 * in protected mode. Each operation first gets or creates the reader through the factory. close
 * drops the reader and resets both flags, so the next call starts over with a new reader.
 * processMessages turns base64 request strings into one ReaderResponse each.
 */
package com.fenvevo.readerlib.datecs;

import android.util.Base64;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import audioreader.AudioReaderException;
import audioreader.AudioReader;

public class AudioReaderWrapper {

    /**
     * Null until first use and again after close, which makes getAudioReader ask the factory for a
     * new reader.
     */
    private AudioReader mAudioReader;
    /**
     * Volatile because isPoweredOn and isProtectedMode read the flags without taking the lock.
     */
    private volatile boolean mPoweredOn = false;
    private volatile boolean mProtectedMode = false;
    private AudioReaderFactory mAudioReaderFactory;

    public AudioReaderWrapper(AudioReaderFactory audioReaderFactory) {
        mAudioReaderFactory = audioReaderFactory;
    }

    /**
     * Returns the cached reader or asks the factory for one. An IOException is logged and the
     * field stays null, so the next call tries again.
     */
    private AudioReader getAudioReader() {
        if (mAudioReader == null) {
            try {
                mAudioReader = mAudioReaderFactory.getReader();
            } catch (IOException ioException) {
                Log.e("Exception getting new AudioReader: ", ioException);
            }
        }
        return mAudioReader;
    }

    /**
     * Clears both flags before closing, so after close the state always reads as powered off and
     * not protected.
     */
    public synchronized void close() {
        mPoweredOn = false;
        mProtectedMode = false;
        getAudioReader().close();
        mAudioReader = null;
    }

    /**
     * The flag is set only after the device call returns, so a thrown exception leaves it
     * unchanged.
     */
    public synchronized byte[] enterProtectedMode() throws IOException {
        final byte[] rv = getAudioReader().enterProtectedMode();
        mProtectedMode = true;
        return rv;
    }

    public synchronized AudioReader.BatteryInfo getBattery() throws IOException {
        return getAudioReader().getBattery();
    }

    public synchronized AudioReader.IdentInfo getIdent() throws IOException {
        return getAudioReader().getIdent();
    }

    public synchronized int getLastRetries() {
        return getAudioReader().getLastRetries();
    }

    public synchronized byte[] getLastRevdData() {
        return getAudioReader().getLastRevdData();
    }

    public synchronized byte[] getLastSendData() {
        return getAudioReader().getLastSendData();
    }

    public synchronized String getSerialNumber() throws IOException {
        return getAudioReader().getSerialNumber();
    }

    public boolean isPoweredOn() {
        return mPoweredOn;
    }

    public boolean isProtectedMode() {
        return mProtectedMode;
    }

    /**
     * Protected mode is cleared even if the reader was never powered on. The power flag is cleared
     * before the device call, so a failing powerOff still leaves it false, and the reader is
     * closed before the exception is rethrown.
     */
    public synchronized void powerOff() throws IOException {
        try {
            mProtectedMode = false;
            if (mPoweredOn) {
                mPoweredOn = false;
                getAudioReader().powerOff();
            }
        } catch (IOException ioe) {
            close();
            throw ioe;
        }
    }

    /**
     * Does nothing when the flag is already set; the flag is set only after the device call
     * succeeds.
     */
    public synchronized void powerOn() throws IOException {
        if (!mPoweredOn) {
            getAudioReader().powerOn();
            mPoweredOn = true;
        }
    }

    /**
     * Works through the list in order and adds exactly one response per request. A failing message
     * does not stop the loop, so an empty list gives an empty result and three requests always
     * give three responses.
     */
    public synchronized List<ReaderResponse> processMessages(List<String> request) {
        List<ReaderResponse> response = new ArrayList<ReaderResponse>();
        for (String brw : request) {
            // makes sure a reader exists
            getAudioReader();
            // Zero means success; any failure below replaces it with a nonzero code.
            int code = 0;
            // NO_WRAP decoding, so each string is one unbroken base64 block.
            byte[] rawData = Base64.decode(brw, Base64.NO_WRAP);
            byte[] tRes = null;
            try {
                tRes = getAudioReader().processMessage(rawData);
            } catch (AudioReaderException e) {
                Log.e(e.toString());
                code = e.getCode() != 0 ? e.getCode() : 1;
            } catch (IOException e) {
                Log.e(e.toString());
                code = 1;
            }
            // A nonzero code becomes ChipSigReaderError(code), with an exception code of 0 reported as 1;
            // tRes is null on failure.
            response.add(code == 0 ? new ReaderResponse(tRes) : new ReaderResponse(tRes, new ChipSigReaderError(code)));
        }
        return response;
    }

    public synchronized AudioReader.EmvResetResult waitForCardAndEMVReset(int type) throws IOException {
        return getAudioReader().waitForCardAndEMVReset(type);
    }

}
