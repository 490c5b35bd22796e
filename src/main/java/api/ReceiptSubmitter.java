package api;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.common.data.payment.voucher.api.VoucherConsumeRequest;
import com.cyridor.common.data.payment.voucher.api.VoucherVerifyRequest;
import com.cyridor.driver.app.DriverApp;

import json.JsonObject2;
import net.ResponseCallback;
import server.api.ApiCallbacks;
import server.api.DispatchApi;

/**
 * Sends the cashier's results to the dispatch server: the fare receipt of a paid client, e-tickets
 * and vouchers taken as payment. Each request carries its typed callback as the tag; the server's
 * answer (or error) is handed to it here.
 */
public class ReceiptSubmitter implements ResponseCallback {
    public interface ReceiptCallback extends ApiCallbacks.FareReceiptCallback {
    }

    public interface ETicketCallback extends ApiCallbacks.ETicketCallback {
    }

    /** The answer to a voucher look-up. */
    public interface VoucherCallback extends ApiCallbacks.VoucherVerifyCallback {
    }

    /** The answer to a voucher redemption. */
    public interface PromoCallback extends ApiCallbacks.VoucherCallback {
    }

    private final DriverApp app;
    private final DispatchApi api;

    public ReceiptSubmitter(DriverApp app, DispatchApi api) {
        this.app = app;
        this.api = api;
    }

    public void submitReceipt(FareReceipt receipt, ReceiptCallback callback) {
        api.sendFareReceipt(receipt, this, callback);
    }

    public void payETicket(String ticketCode, long jobId, Fare fare, ETicketCallback callback) {
        ETicketApi.ETicketConsumeRequest request = new ETicketApi.ETicketConsumeRequest();
        request.ticket_code = ticketCode;
        request.job_id = jobId;
        request.amount = Fare.getSum(fare).tot;
        api.consumeEticket(request, this, callback);
    }

    /** Looks up a voucher the booking names by id. */
    public void loadVoucher(long voucherId, long clientId, VoucherCallback callback) {
        lookupVoucher(Long.toString(voucherId), clientId, callback);
    }

    /** Looks up a voucher (promo) code the driver typed. */
    public void lookupVoucher(String code, long clientId, VoucherCallback callback) {
        VoucherVerifyRequest request = new VoucherVerifyRequest();
        request.code = code;
        request.client_id = clientId;
        api.verifyVoucher(request, this, callback);
    }

    /** Redeems voucher against the fare of the job (orderId 0: no order). */
    public void redeemVoucher(Voucher voucher, long jobId, long orderId, Fare fare, PromoCallback callback) {
        VoucherConsumeRequest request = new VoucherConsumeRequest();
        request.voucher_id = voucher.id;
        request.job_id = jobId;
        request.order_id = orderId;
        request.amount = Fare.getSum(fare).tot;
        api.consumeVoucher(request, this, callback);
    }

    @Override
    public void onResponse(String requestName, Object tag, JsonObject2 response) {
        if (tag instanceof ApiCallbacks.FareReceiptCallback) {
            ((ApiCallbacks.FareReceiptCallback) tag).onSubmitted();
        } else if (tag instanceof ApiCallbacks.ETicketCallback) {
            ETicketApi.ResultCode code;
            try {
                code = ETicketApi.ResultCode.valueOf(response.optString("result", "error"));
            } catch (IllegalArgumentException e) {
                code = ETicketApi.ResultCode.error;
            }
            ((ApiCallbacks.ETicketCallback) tag).onResult(response.optString("client_token", null),
                    response.optLong("amount", 0), response.optString("message", ""), code);
        } else if (tag instanceof ApiCallbacks.VoucherVerifyCallback) {
            JsonObject2 v = response.optObject("voucher");
            Voucher voucher = null;
            if (v != null) {
                voucher = new Voucher();
                voucher.id = v.optLong("id", 0);
                voucher.code = v.optString("code", null);
            }
            ((ApiCallbacks.VoucherVerifyCallback) tag).onVoucher(voucher, response.optInt("result", voucher != null ? 0 : 1));
        } else if (tag instanceof ApiCallbacks.VoucherCallback) {
            ((ApiCallbacks.VoucherCallback) tag).onResult(response.optLong("promo_id", 0), response.optString("code_name", ""),
                    response.optLong("amount", 0), response.optString("code", ""), response.optInt("result", 0));
        }
    }

    @Override
    public int onError(String requestName, Object tag, int statusCode) {
        if (tag instanceof ApiCallbacks.FareReceiptCallback) {
            ((ApiCallbacks.FareReceiptCallback) tag).onFailed();
        } else if (tag instanceof ApiCallbacks.ETicketCallback) {
            ((ApiCallbacks.ETicketCallback) tag).onError(statusCode);
        } else if (tag instanceof ApiCallbacks.VoucherVerifyCallback) {
            ((ApiCallbacks.VoucherVerifyCallback) tag).onError(statusCode);
        } else if (tag instanceof ApiCallbacks.VoucherCallback) {
            ((ApiCallbacks.VoucherCallback) tag).onError(statusCode);
        }
        return statusCode;
    }
}
