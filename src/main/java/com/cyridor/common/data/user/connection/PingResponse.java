package com.cyridor.common.data.user.connection;

/**
 * The dispatch server's reply to a ping.
 */
public class PingResponse {
    public long ts;
    public MessageStats msg_stats = new MessageStats();
}
