package com.cyridor.common.data.report;

/**
 * Requests of the driver report e-mail (UserApi.sendReportEmail).
 */
public class ReportApi {
    public static class UserReportEmailRequest {
    }
}
