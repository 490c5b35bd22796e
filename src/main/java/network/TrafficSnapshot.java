package network;

/** Bytes sent and received, and the time passed, since the snapshot was made. */
public interface TrafficSnapshot {
    long getTxBytes();

    long getRxBytes();

    long getElapsedMillis();
}
