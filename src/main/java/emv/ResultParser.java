/*
 * Reads the RESULT string of a response into a RefundResult. It raises an IOException when RESULT
 * is missing and wraps any JsonException the same way.
 */
package emv;

import java.io.IOException;

import app.http2.ApiResult;
import app.refund.RefundResult;
import json.JsonException;
import json.JsonObject2;

public final class ResultParser implements ApiResult.Parser<RefundResult> {
  @Override
  public RefundResult read(JsonObject2 jsonObject) throws IOException {
    try {
      String result = PaymentUtils.getString(jsonObject, "RESULT");
      if (result == null) {
        throw new IOException("RESULT field is missed or null");
      }

      return new RefundResult(result);
    } catch (JsonException e) {
      throw new IOException(e);
    }
  }
}
