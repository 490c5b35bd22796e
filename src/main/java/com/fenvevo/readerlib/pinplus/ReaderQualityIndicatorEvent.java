package com.fenvevo.readerlib.pinplus;

/** Posted on the library's bus for every command exchanged with a reader. */
public class ReaderQualityIndicatorEvent {
    private final ReaderQualityIndicator mReaderQualityIndicator;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator) {
        mReaderQualityIndicator = readerQualityIndicator;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }
}
