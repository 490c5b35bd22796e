/*
 * Handles the answer to redeeming one voucher. Result code 0 adds a type 30 entry to the client,
 * titled with the promo code label and the voucher's code; any other result, or an error, shows an
 * error. In every case this voucher's VOUCHER count is released, which may end the batch.
 */
package com.cyridor.driver.payment;

import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.dispatch.x.R;

import api.ReceiptSubmitter;
import util.RequestErrorMessages;

class VoucherPromoCallback implements ReceiptSubmitter.PromoCallback {
    final VoucherPaymentCallback parent;
    final Voucher voucher;
    /**
     * Copied from the voucher at construction and used as the new entry's ref id.
     */
    private long voucherId;

    VoucherPromoCallback(VoucherPaymentCallback parent,Voucher voucher) {
        this.parent = parent;
        this.voucher = voucher;
        voucherId = voucher.id;
    }

    @Override
    public void onError(int code) {
        parent.callback
                .showError(
                        parent.manager.app.getString(R.string.Error) + " " + code,
                        parent.manager.app.getString(RequestErrorMessages.getErrorMessage(code)));
        parent.manager.releasePending(CashierPaymentManager.PaymentChannel.VOUCHER,parent.callback);
    }

    @Override
    public void onResult(long promo_id, String code_name, long amount, String code,
                  int code2) {
        if (code2 == 0) {
            PaymentEntry pe = PaymentChoices
                    .createPaymentEntry(
                            parent.manager.app,
                            30,
                            amount,
                            parent.manager.app.getString(R.string.Promo_code)
                                    + " " + voucher.code);
            pe.ref.id = Long.toString(voucherId);
            parent.client.addPaymentEntry(pe);
        } else {
            parent.callback
                    .showError(
                            parent.manager.app.getString(R.string.Result) + " "
                                    + code2, parent.manager.app.getString(RequestErrorMessages.getErrorMessage(code2)));
        }
        // The 1.5 second pause runs on the callback's thread before the release, so the batch's
        // onFinish cannot fire sooner than that.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        parent.manager.releasePending(CashierPaymentManager.PaymentChannel.VOUCHER, parent.callback);
    }
}
