package com.fenvevo.readerlib.model;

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

    public byte[] getData() {
        return mData;
    }

    public ChipSigReaderError getError() {
        return mError;
    }
}
