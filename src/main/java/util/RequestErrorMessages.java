package util;

import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.dispatch.x.R;

import model.ResultCodes;

/** The message shown for a failed voucher or e-ticket request (error) or a refused one (result). */
public class RequestErrorMessages {
    /** A request that failed: HTTP status, or 0x8000 when the server was not reached. */
    public static int getErrorMessage(int code) {
        switch (code) {
            case ResultCodes.UNREACHABLE:
                return R.string._error_failed_to_reach_server;
            case 401:
                return R.string._net_error_nologin;
            case 403:
                return R.string._net_error_nopermission;
            default:
                return R.string._error_unknown;
        }
    }

    /** A request the server answered but refused. */
    public static int getResultMessage(int code) {
        return code == ResultCodes.UNREACHABLE ? R.string._error_failed_to_reach_server : R.string._error_unknown;
    }

    /** An e-ticket the server refused (invalid, used, expired). */
    public static int getResultMessage(ETicketApi.ResultCode code) {
        return code == ETicketApi.ResultCode.expired ? R.string.Sorry_offer_has_expired : R.string._error_unknown;
    }
}
