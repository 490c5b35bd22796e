package com.cyridor.common.data.job;

import com.cyridor.common.data.geo.Location;
import com.cyridor.common.data.job.fare.Fare;

/**
 * Reports a finished job: its fare, how it was paid and where it ended.
 */
public class JobFinish {
    public long job_id;
    public Fare fare;
    public int pay_type;
    public Location location;
}
