/*
 * Turns a JSON card payment object into a CardPaymentPayload, adding the currency and description
 * given to the constructor. amount and cardPaymentUUID are required, and if either is absent an
 * IOException naming the field is thrown. The date, reference number, card type, entry mode, PAN
 * last digits and application name are optional and become null when absent. Any JsonException is
 * rethrown wrapped in an IOException.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload;

import java.io.IOException;
import java.util.Currency;
import java.util.Date;

import app.http2.ApiResult;
import json.JsonException;
import json.JsonObject2;

public final class CardPaymentParser implements ApiResult.Parser<CardPaymentPayload> {
  private final Currency currency;
  private final String description;

  @Override
  public CardPaymentPayload read(JsonObject2 jsonObject) throws IOException {
    try {
      String description = this.description;
      Currency currency = this.currency;
      // optLong falls back to -1 when the key is absent, so a real amount of -1 is rejected too.
      Long amount = jsonObject.optLong("amount", -1L);
      // -1 marks a missing amount
      if (amount.longValue() == -1L) {
        amount = null;
      }
      if (amount == null) {
        throw new IOException("amount field is missed or null");
      }
      // amount is known to be non-null here, so unboxing cannot throw.
      long amountValue = amount;

      String cardPaymentUuid = PaymentUtils.getString(jsonObject, "cardPaymentUUID");
      if (cardPaymentUuid == null) {
        throw new IOException("cardPaymentUUID field is missed or null");
      }
      String dateString = PaymentUtils.getString(jsonObject, "date");
      // A date string that fails to parse also gives null, because parseDate logs the failure
      // instead of throwing.
      Date date = dateString != null ? PaymentUtils.parseDate(dateString) : null;
      String referenceNumber = PaymentUtils.getString(jsonObject, "referenceNumber");
      String cardType = PaymentUtils.getString(jsonObject, "cardType");
      String entryMode = PaymentUtils.getString(jsonObject, "cardPaymentEntryMode");
      String panLastDigits = PaymentUtils.getString(jsonObject, "panLastDigits");
      String applicationName = PaymentUtils.getString(jsonObject, "applicationName");
      // The boolean argument is fixed to false for every payload this parser builds.
      return new CardPaymentPayload(description, amountValue, cardPaymentUuid, false, currency, date, cardType, referenceNumber, panLastDigits, entryMode, applicationName);
    } catch (JsonException e) {
      throw new IOException(e);
    }
  }

  public CardPaymentParser(Currency currency, String description) {
    super();
    this.currency = currency;
    this.description = description;
  }
}
