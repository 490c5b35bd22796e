package com.cyridor.common.data.order.status;

/**
 * An order's status as the common job-queue entries carry it: its estimated times at the route's
 * nodes (NodeETA; the entries only hold them).
 */
public class OrderStatus {
    public static class NodeETA {
    }
}
