/*
 * Maps a JSON payment node into VoucherPayData with the shared JsonMapper, rejecting a node that
 * doesn't fit rather than keeping a null payData.
 */
package com.cyridor.driver.payment.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.payment.instruction.VoucherPayData;

import java.io.IOException;

import util.JsonMapper;

public class CashierVoucherPaymentInstruction extends CashierPaymentInstruction {

	public VoucherPayData payData;

	public CashierVoucherPaymentInstruction(JsonNode node) {
		super(30);

		// If mapping the node fails, an IllegalArgumentException is thrown.
		try {
			payData = JsonMapper.getMapper().treeToValue(node, VoucherPayData.class);
		} catch (IOException e) {
			// The IOException is kept as the cause so whoever catches this still sees the mapping
			// error.
			throw new IllegalArgumentException("Payment node does not match voucher pay data", e);
		}
	}
}
