package com.cyridor.common.data.user.connection;

/**
 * The dispatch server's reply to a ping.
 */
public class PingResponse {
    public long ts;
    public MessageStats msg_stats = new MessageStats();
    /** A presence check the dispatcher sent: the driver confirms before the deadline (server ms). */
    public PresenceChallenge presence;

    public static class PresenceChallenge {
        public long id;
        public long deadline;
    }
}
