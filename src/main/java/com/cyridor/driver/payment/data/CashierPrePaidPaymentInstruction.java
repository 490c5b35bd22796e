/*
 * Maps a JSON payment node into PrePaidData with the shared JsonMapper and keeps it in payData.
 */
package com.cyridor.driver.payment.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.payment.instruction.PrePaidData;

import java.io.IOException;

import util.JsonMapper;

public class CashierPrePaidPaymentInstruction extends CashierPaymentInstruction {

	public PrePaidData payData;

	public CashierPrePaidPaymentInstruction(JsonNode node) {
		super(32);

		try {
			payData = JsonMapper.getMapper().treeToValue(node, PrePaidData.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
