/*
 * Final stage of an inline client payment, run when the e-ticket stage ends. It adds an entry of
 * the booking's payment type for the active client's remaining balance, completes that client, and
 * calls startSession again to reach the next pending client.
 */
package com.cyridor.driver.payment;

import com.cyridor.common.data.payment.PaymentEntry;

class PaymentEntryCallback implements CashierPaymentManager.PaymentCallback {
	final PendingPaymentCallback pending;

	PaymentEntryCallback(PendingPaymentCallback pending) {
		this.pending = pending;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onFinish() {
		PaymentEntry pentry = PaymentChoices
				.createPaymentEntry(
						pending.manager.app,
						this.pending.job.getBooking().paymentType,
						pending.manager.activeClient
								.getBalanceDue(), null);
		pending.manager.activeClient.addPaymentEntry(pentry);
		pending.manager.completePayment(
				pending.manager.activeClient.getJobId(),
				pending.manager.activeClient
						.getClientId(),
				pending.job.getBooking().paymentType == -1);
		pending.manager.startSession(pending.job, pending.state);

	}

	@Override
	public void showError(String title, String desc) {

	}
}
