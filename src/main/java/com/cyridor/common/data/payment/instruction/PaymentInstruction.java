package com.cyridor.common.data.payment.instruction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * How part of a fare is to be paid (pre-paid, voucher, e-ticket, billed, card ...): the payment
 * type and its type-specific data.
 */
public class PaymentInstruction {
    public int type;
    public JsonNode data;

    /** The instruction's data as the given type, or null when it has none or it does not map. */
    public static <T> T getTypedPayData(PaymentInstruction instruction, ObjectMapper mapper, Class<T> type) {
        if (instruction == null || instruction.data == null) {
            return null;
        }
        try {
            return mapper.treeToValue(instruction.data, type);
        } catch (Exception e) {
            return null;
        }
    }
}
