package com.fenvevo.readerlib.pinplus;

/** Link quality of one command exchanged with a PIN+ reader: sizes, time, acknowledgements, resends and timeouts. */
public class ReaderQualityIndicator {
    private final int ackRecv;
    private final int cmdLength;
    private final long durationMs;
    private final int resend;
    private final int nackSent;
    private final int nackRecv;
    private final int rspLength;
    private final int ackTimeouts;

    public ReaderQualityIndicator(int ackRecv, int cmdLength, long durationMs, int resend, int nackSent, int nackRecv,
                                  int rspLength, int ackTimeouts) {
        this.ackRecv = ackRecv;
        this.cmdLength = cmdLength;
        this.durationMs = durationMs;
        this.resend = resend;
        this.nackSent = nackSent;
        this.nackRecv = nackRecv;
        this.rspLength = rspLength;
        this.ackTimeouts = ackTimeouts;
    }

    public int getAckRecv() {
        return ackRecv;
    }

    public int getCmdLength() {
        return cmdLength;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getResend() {
        return resend;
    }

    public int getNackSent() {
        return nackSent;
    }

    public int getNackRecv() {
        return nackRecv;
    }

    public int getRspLength() {
        return rspLength;
    }

    public int getAckTimeouts() {
        return ackTimeouts;
    }
}
