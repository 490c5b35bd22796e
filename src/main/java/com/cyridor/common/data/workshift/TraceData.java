package com.cyridor.common.data.workshift;

/**
 * A recorded route: the points (pts) and their time deltas (tdlt), polyline-encoded.
 */
public class TraceData {
    public static class RouteSegment {
        public String pts;
        public String tdlt;
    }
}
