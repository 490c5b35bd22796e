/*
 * Reads a refund response into a RefundPayload. The payload pairs the amount given to the
 * constructor with the AMOUNT the response reports. CARD_PAYMENT_UUID is required, while card type
 * and masked PAN may be null.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload;

import java.io.IOException;

import app.http2.ApiResult;
import json.JsonException;
import json.JsonObject2;

public final class RefundPayloadParser implements ApiResult.Parser<RefundPayload> {
  private final long amount;

  @Override
  public RefundPayload read(JsonObject2 jsonObject) throws IOException {
    try {
      long amount= this.amount;
      // AMOUNT is read with getLong rather than an opt lookup. Math.abs turns a reported -500 into
      // 500, but Long.MIN_VALUE stays negative.
      long refundAmount = Math.abs(jsonObject.getLong("AMOUNT"));
      String cardPaymentUuid = PaymentUtils.getString(jsonObject, "CARD_PAYMENT_UUID");

      if (cardPaymentUuid == null) {
        throw new IOException("CARD_PAYMENT_UUID field is missed or null");
      }

      String cardType = PaymentUtils.getString(jsonObject, "CARD_TYPE");
      String maskedPan = PaymentUtils.getString(jsonObject, "MASKED_PAN");
      return new RefundPayload(amount, refundAmount, cardPaymentUuid, cardType, maskedPan);
    } catch (JsonException e) {
      throw new IOException(e);
    }
  }

  public RefundPayloadParser(long amount) {
    super();
    this.amount = amount;
  }
}
