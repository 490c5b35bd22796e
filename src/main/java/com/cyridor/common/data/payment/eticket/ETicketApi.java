package com.cyridor.common.data.payment.eticket;

/**
 * E-ticket requests and results of the dispatch server's payment endpoint.
 */
public class ETicketApi {
    public enum ResultCode {
        ok, invalid, used, expired, error
    }

    public static class ETicketConsumeRequest {
        public String ticket_code;
        public long job_id;
        public long amount;
    }
}
