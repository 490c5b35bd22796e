package com.cyridor.common.data.calendar;

import com.cyridor.common.data.calendar.meta.PendingPermitMeta;

/**
 * A block of time (unix seconds) a permit is used for, as the dispatch server sends and takes it.
 */
public class UsageBlock {
    public int start;
    public int end;
    public PendingPermitMeta meta;
}
