/*
 * Handles the answer to loading one voucher. A voucher loaded with code 0 is redeemed against the
 * client's current fare, and VoucherPromoCallback takes over from there. Any other code, or an
 * error, shows an error through the payment callback and releases this voucher's VOUCHER count.
 */
package com.cyridor.driver.payment;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.dispatch.x.R;

import api.ReceiptSubmitter;
import cashier.ClientPayment;
import util.RequestErrorMessages;

class VoucherPaymentCallback implements ReceiptSubmitter.VoucherCallback {
    final CashierPaymentManager manager;
    final CashierPaymentManager.PaymentCallback callback;
    final ClientPayment client;

    VoucherPaymentCallback(CashierPaymentManager manager, ClientPayment client, CashierPaymentManager.PaymentCallback callback) {
        this.manager = manager;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onError(int code) {
        callback.showError(manager.app.getString(R.string.Error) + " " + code,
                manager.app.getString(RequestErrorMessages.getErrorMessage(code)));
        manager.releasePending(CashierPaymentManager.PaymentChannel.VOUCHER,callback);
    }

    @Override
    public void onVoucher(final Voucher voucher, int code) {
        // The count is not released on this path; VoucherPromoCallback releases it after the
        // redeem answer, so the batch stays open until then.
        if (code == 0) {
            Fare fare = client.buildFare();
            manager.app.getCashierPaymentManager().getReceiptSubmitter().redeemVoucher(voucher,
                    client.getJobId(), 0, fare, new VoucherPromoCallback(this,voucher));
        } else {
            callback.showError(
                    manager.app.getString(R.string.Result) + " "
                            + code, manager.app.getString(RequestErrorMessages.getErrorMessage(code)));
            manager.releasePending(CashierPaymentManager.PaymentChannel.VOUCHER,callback);
        }
    }


}
