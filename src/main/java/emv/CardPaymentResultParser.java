/*
 * Reads a card payment result JSON object into a TransactionRequest. EMV_PROTOCOL_STATE, AMOUNT
 * and EMV_CONVERSATION_RESULT are required, and each missing one raises an IOException with the
 * field name. The three signature flags default to false, the installment amount and count default
 * to 0, and the remaining string fields default to null. REFERENCES is fetched before any other
 * field and becomes the TransactionReference passed last. A JsonException from any step becomes an
 * IOException labelled as a syntax error.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;

import java.io.IOException;

import app.cardpayment.TransactionRequest;
import app.http2.ApiResult;
import json.JsonException;
import json.JsonObject2;

public final class CardPaymentResultParser implements ApiResult.Parser<TransactionRequest> {

  @Override
  public TransactionRequest read(JsonObject2 jsonObject) throws IOException {
    try {
      // REFERENCES is read first, so a problem with it surfaces before the required-field checks
      // run.
      JsonObject2 refJson = jsonObject.getJsonObject("REFERENCES");
      String emvProtocol = PaymentUtils.getString(jsonObject, "EMV_PROTOCOL_STATE");
      if (emvProtocol == null) {
        throw new IOException("EMV_PROTOCOL_STATE field is missed or null");
      }

      // A real AMOUNT of -1 cannot be told apart from a missing field, so it is also rejected.
      Long amount = jsonObject.optLong("AMOUNT", -1L);
      // -1 marks a missing amount
      if (amount.longValue() == -1L) {
        amount = null;
      }
      if (amount == null) {
        throw new IOException("AMOUNT field is missed or null");
      }
      long amountValue = amount;
      String conversationResult = PaymentUtils.getString(jsonObject, "EMV_CONVERSATION_RESULT");
      if (conversationResult == null) {
        throw new IOException("EMV_CONVERSATION_RESULT field is missed or null");
      }
      // Missing signature flags are read as false, not treated as errors.
      boolean triggeringTransaction = jsonObject.optBoolean("SIGNATURE_REQUIRED", false);
      boolean optionalSignature = jsonObject.optBoolean("SIGNATURE_OPTIONAL", false);
      boolean maybeSignature = jsonObject.optBoolean("SIGNATURE_PERMISSIVE", false);
      String name = PaymentUtils.getString(jsonObject, "CARDHOLDER_NAME");
      String lastDigits = PaymentUtils.getString(jsonObject, "CARD_LAST_DIGITS");
      String aid = PaymentUtils.getString(jsonObject, "APPLICATION_IDENTIFIER");
      String cardHash = PaymentUtils.getString(jsonObject, "CARD_HASH");
      String refNum = PaymentUtils.getString(jsonObject, "REFERENCE_NUMBER");
      String cardType = PaymentUtils.getString(jsonObject, "CARD_TYPE");
      String tsi = PaymentUtils.getString(jsonObject, "TSI");
      String entryMode = PaymentUtils.getString(jsonObject, "CARD_PAYMENT_ENTRY_MODE");
      String cvm = PaymentUtils.getString(jsonObject, "CARDHOLDER_VERIFICATION_METHOD");
      String tvr = PaymentUtils.getString(jsonObject, "TVR");
      String bank = PaymentUtils.getString(jsonObject, "CARD_ISSUING_BANK");
      String maskedPan = PaymentUtils.getString(jsonObject, "MASKED_PAN");
      String appName = PaymentUtils.getString(jsonObject, "APPLICATION_NAME");
      String authCode = PaymentUtils.getString(jsonObject, "AUTHORIZATION_CODE");
      String emvuuid = PaymentUtils.getString(jsonObject, "CARD_PAYMENT_UUID");
      String lastMailReceipt = PaymentUtils.getString(jsonObject, "LAST_RECEIPT_EMAIL");
      String lastPNreceipt = PaymentUtils.getString(jsonObject, "LAST_RECEIPT_PHONE_NUMBER");
      String lastCountryCode = PaymentUtils.getString(jsonObject, "LAST_RECEIPT_COUNTRY_CODE");
      // Absent installment fields default to 0 rather than null, so the caller cannot tell 0 from
      // missing.
      long installmentAmount = jsonObject.optLong("INSTALLMENT_AMOUNT", 0L);
      int installments = jsonObject.optInt("NR_OF_INSTALLMENTS", 0);
      String mxFiid = PaymentUtils.getString(jsonObject, "MX_FIID");
      String mxCardType = PaymentUtils.getString(jsonObject, "MX_CARD_TYPE");
      // -1 stands for absent and is turned into null, as with AMOUNT, but here no error is raised.
      Integer paymentMethod = jsonObject.optInt("MX_PAYMENT_METHOD", -1);
      if (paymentMethod.intValue() == -1) {
        paymentMethod = null;
      }

      TransactionReference dbRef = TransactionReference.fromJson(refJson);
      // Many adjacent arguments are Strings, so swapping two of them would still compile. Keep
      // this order matched to the constructor's parameter list.
      return new TransactionRequest(emvProtocol, conversationResult, amountValue, triggeringTransaction, optionalSignature, maybeSignature, name, lastDigits, aid, cardHash, refNum, cardType, tsi, entryMode, cvm, tvr, bank, maskedPan, appName, authCode, emvuuid, lastMailReceipt, lastPNreceipt, lastCountryCode, installmentAmount, installments, mxFiid, mxCardType, paymentMethod, dbRef);
    } catch (JsonException e) {
      throw new IOException("Syntax error", e);
    }
  }

}
