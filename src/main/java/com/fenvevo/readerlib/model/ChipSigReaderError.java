package com.fenvevo.readerlib.model;

/** An error the chip-and-signature reader reported for a message. */
public class ChipSigReaderError {
    private final int mCode;

    public ChipSigReaderError(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
