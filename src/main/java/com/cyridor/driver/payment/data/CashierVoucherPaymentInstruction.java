package com.cyridor.driver.payment.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyridor.common.data.payment.instruction.VoucherPayData;

import java.io.IOException;

import util.JsonMapper;

public class CashierVoucherPaymentInstruction extends CashierPaymentInstruction {

	public VoucherPayData payData;

	public CashierVoucherPaymentInstruction(JsonNode node) {
		super(30);

		// If mapping the node fails, payData stays null and the error is only printed.
		try {
			payData = JsonMapper.getMapper().treeToValue(node, VoucherPayData.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
