package com.fenvevo.merchant.events;

/** Progress of a reader firmware upload, posted on the library's bus. */
public class FirmwareFileLoadUpdateEvent {
    private final int mProgressPercent;
    private final long mEstimatedRemainingTimeMs;

    public FirmwareFileLoadUpdateEvent(int progressPercent, long estimatedRemainingTimeMs) {
        mProgressPercent = progressPercent;
        mEstimatedRemainingTimeMs = estimatedRemainingTimeMs;
    }

    public int getProgressPercent() {
        return mProgressPercent;
    }

    public long getEstimatedRemainingTimeMs() {
        return mEstimatedRemainingTimeMs;
    }
}
