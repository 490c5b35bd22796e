package com.cyridor.common.data.job.fare;

/**
 * The receipt of a finished job's fare and payment, sent to the dispatch server.
 */
public class FareReceipt {
    public long job_id;
}
