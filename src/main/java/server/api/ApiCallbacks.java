package server.api;

import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.common.data.payment.voucher.Voucher;

/**
 * Typed results of the payment requests of DispatchApi; each travels as the request's tag.
 */
public class ApiCallbacks {
    public interface ETicketCallback {
        void onResult(String client_token, long amount, String message, ETicketApi.ResultCode code);

        void onError(int code);
    }

    /** Result of consuming (redeeming) a voucher. */
    public interface VoucherCallback {
        void onResult(long promo_id, String code_name, long amount, String code, int code2);

        void onError(int code);
    }

    /** Result of looking a voucher up. */
    public interface VoucherVerifyCallback {
        void onVoucher(Voucher voucher, int code);

        void onError(int code);
    }

    public interface FareReceiptCallback {
        void onSubmitted();

        void onFailed();
    }
}
