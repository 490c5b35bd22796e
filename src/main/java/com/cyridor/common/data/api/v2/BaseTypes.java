package com.cyridor.common.data.api.v2;

/**
 * Request types shared by the v2 dispatch endpoints.
 */
public class BaseTypes {
    public static class SinceRequest {
        public long since;
    }
}
