/*
 * Runs after the voucher stage of an inline payment: when it finishes, the e-ticket stage starts
 * for the manager's active client, and a PaymentEntryCallback built from this object runs next.
 */
package com.cyridor.driver.payment;

import com.cyridor.driver.payment.data.CashierPaymentState;

import model.Job;

class PendingPaymentCallback implements CashierPaymentManager.PaymentCallback {
	final CashierPaymentManager manager;
	final Job job;
	final CashierPaymentState state;
	
	PendingPaymentCallback(CashierPaymentManager manager,Job job, CashierPaymentState state) {
		this.manager = manager;
		this.job = job;
		this.state = state;
	}
	
	@Override
	public void onStart() {

	}

	@Override
	public void onFinish() {
		this.manager.app
				.getCashierPaymentManager()
				.startETicketPayment(new PaymentEntryCallback(this),
						this.manager.activeClient);
	}

	@Override
	public void showError(String title, String desc) {

	}
}
