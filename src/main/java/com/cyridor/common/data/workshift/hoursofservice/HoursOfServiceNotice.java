package com.cyridor.common.data.workshift.hoursofservice;

/**
 * The server's hours-of-service notice: the latest time (unix seconds) the shift may end.
 */
public class HoursOfServiceNotice {
    public long latest_end;
}
