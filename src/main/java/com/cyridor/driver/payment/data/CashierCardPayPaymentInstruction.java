/*
 * Reads the JSON node as a single string, then parses that string as a JSON object kept privately
 * in payData.
 */
package com.cyridor.driver.payment.data;

import json.JsonException;
import json.JsonObject2;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import util.JsonMapper;

public class CashierCardPayPaymentInstruction extends CashierPaymentInstruction {

	private JsonObject2 payData;

	public CashierCardPayPaymentInstruction(JsonNode node) {
		super(20);

		try {
			String cryptoString = JsonMapper.getMapper().treeToValue(node, String.class);
			payData = new JsonObject2(cryptoString);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
}
