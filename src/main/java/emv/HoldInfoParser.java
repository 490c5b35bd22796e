package emv;

import java.io.IOException;

import app.http2.ApiResult;
import json.JsonException;
import json.JsonObject2;

/** Reads a decline voucher: ERROR_CODE is mandatory, the detail and the two text keys are optional. */
public final class HoldInfoParser implements ApiResult.Parser<HoldInfo> {
  @Override
  public HoldInfo read(JsonObject2 jsonObject) throws IOException {
    try {
      String code = PaymentUtils.getString(jsonObject, "ERROR_CODE");
      if (code == null) {
        throw new IOException("ERROR_CODE field is missed or null");
      }
      return new HoldInfo(code, PaymentUtils.getString(jsonObject, "ERROR_DETAIL"),
          PaymentUtils.getString(jsonObject, "ERROR_MESSAGE_KEY"), PaymentUtils.getString(jsonObject, "ERROR_TITLE_KEY"));
    } catch (JsonException e) {
      throw new IOException("Syntax error", e);
    }
  }
}
