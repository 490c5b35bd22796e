package com.fenvevo.readerlib.model;

import android.util.Base64;

/** The reader's answer to one message of the backend, or the error it gave instead. */
public class ReaderResponse {
    private final byte[] mData;
    private final ChipSigReaderError mError;

    public ReaderResponse(byte[] data) {
        this(data, null);
    }

    public ReaderResponse(byte[] data, ChipSigReaderError error) {
        mData = data;
        mError = error;
    }

    public boolean isSuccessful() {
        return mError == null;
    }

    /** The answer as the backend reads it (Base64, no line breaks). */
    public String getBase64String() {
        return mData == null ? null : Base64.encodeToString(mData, Base64.NO_WRAP);
    }

    public ChipSigReaderError getReaderError() {
        return mError;
    }
}
