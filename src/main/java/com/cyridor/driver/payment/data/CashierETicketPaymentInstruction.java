/*
 * Maps a JSON payment node into ETicketPayData with the shared JsonMapper, rejecting a node that
 * doesn't fit rather than keeping a null payData.
 */
package com.cyridor.driver.payment.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.payment.instruction.ETicketPayData;

import java.io.IOException;

import util.JsonMapper;

public class CashierETicketPaymentInstruction extends CashierPaymentInstruction {

	public ETicketPayData payData;

	public CashierETicketPaymentInstruction(JsonNode node) {
		super(31);

		// If mapping the node fails, an IllegalArgumentException is thrown.
		try {
			payData = JsonMapper.getMapper().treeToValue(node, ETicketPayData.class);
		} catch (IOException e) {
			// The IOException is kept as the cause so whoever catches this still sees the mapping
			// error.
			throw new IllegalArgumentException("Payment node does not match e-ticket pay data", e);
		}
	}
}
