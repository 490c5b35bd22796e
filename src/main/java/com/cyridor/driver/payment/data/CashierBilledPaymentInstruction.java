/*
 * Maps a JSON payment node into BilledPayData with the shared JsonMapper and keeps it in payData.
 */
package com.cyridor.driver.payment.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.payment.instruction.BilledPayData;

import java.io.IOException;

import util.JsonMapper;

public class CashierBilledPaymentInstruction extends CashierPaymentInstruction {

	public BilledPayData payData;

	public CashierBilledPaymentInstruction(JsonNode node) {
		super(10);

		try {
			payData = JsonMapper.getMapper().treeToValue(node, BilledPayData.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
