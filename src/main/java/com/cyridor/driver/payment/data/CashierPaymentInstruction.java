package com.cyridor.driver.payment.data;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

/**
 * A payment instruction of a booking as the cashier handles it, typed by its payment type:
 * 10 billed, 20 card pay, 30 voucher, 31 e-ticket, 32 pre-paid.
 */
public class CashierPaymentInstruction {
	public final int paymentType;

	public CashierPaymentInstruction(int paymentType) {
		this.paymentType = paymentType;
	}

	/** The typed instruction for a booking's instruction, or null for a type the cashier does not take
	 * or a voucher or e-ticket whose data does not map. */
	public static CashierPaymentInstruction fromPaymentInstruction(PaymentInstruction instruction) {
		switch (instruction.type) {
			case 10:
				return new CashierBilledPaymentInstruction(instruction.data);
			case 20:
				return new CashierCardPayPaymentInstruction(instruction.data);
			case 30:
				try {
					return new CashierVoucherPaymentInstruction(instruction.data);
				} catch (IllegalArgumentException e) {
					return null;
				}
			case 31:
				try {
					return new CashierETicketPaymentInstruction(instruction.data);
				} catch (IllegalArgumentException e) {
					return null;
				}
			case 32:
				return new CashierPrePaidPaymentInstruction(instruction.data);
			default:
				return null;
		}
	}
}
