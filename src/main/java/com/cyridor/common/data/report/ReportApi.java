package com.cyridor.common.data.report;

/**
 * Requests of the driver report e-mail (UserApi.sendReportEmail).
 */
public class ReportApi {
    public static class UserReportEmailRequest {
        /** Where the report goes. */
        public String email;
        /** How many days back it covers. */
        public int days;
    }
}
