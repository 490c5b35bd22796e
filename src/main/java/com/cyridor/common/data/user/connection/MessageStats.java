package com.cyridor.common.data.user.connection;

/**
 * The server's queues of messages for the device: how many wait and when the last was queued.
 */
public class MessageStats {
    public static class Last {
        public long queued_ts;
        /** The id of the last message queued. */
        public int id;
    }

    public static class DatagramStats {
        public int queued;
        public Last last = new Last();
    }

    public DatagramStats datagram = new DatagramStats();
    public DatagramStats mail = new DatagramStats();
}
