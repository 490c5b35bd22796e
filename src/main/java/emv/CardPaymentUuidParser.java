/*
 * Extracts CARD_PAYMENT_UUID from a response object into a CardPaymentUuid. It raises an
 * IOException when the field is absent and wraps any JsonException the same way.
 */
package emv;

import java.io.IOException;

import app.http2.ApiResult;
import json.JsonException;
import json.JsonObject2;

public final class CardPaymentUuidParser implements ApiResult.Parser<CardPaymentUuid> {
  @Override
  public CardPaymentUuid read(JsonObject2 jsonObject) throws IOException {
    try {
      // A null fallback makes a missing field detectable in the check below.
      String uuid = jsonObject.optString("CARD_PAYMENT_UUID", null);
      if (uuid == null) {
        throw new IOException("CARD_PAYMENT_UUID field is missed or null");
      }

      return new CardPaymentUuid(uuid);
    } catch (JsonException e) {
      throw new IOException("Syntax error", e);
    }
  }
}
