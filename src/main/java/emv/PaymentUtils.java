/*
 * Static helpers shared by the payment parsers and their callers. They cover field lookups that
 * return null, UTC timestamp parsing, readers that pair an ApiResult with the matching parser, and
 * a copy helper for TransactionRequest. Each reader creates a new parser on every call and returns
 * whatever ApiResult.readPayload gives for it.
 */
package emv;

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.cardpayment.TransactionRequest;
import app.http2.ApiResult;
import app.logging.Logger2;
import app.refund.RefundsManagerHolder;
import json.JsonArray2;
import json.JsonObject2;

public final class PaymentUtils {
  public static final JsonArray2 getArray(JsonObject2 jsonObject, String key) {
    // This goes to getJsonArray, unlike getString, which uses the optString null fallback.
    return jsonObject.getJsonArray(key);
  }

  public static final String getString(JsonObject2 jsonObject, String key) {
    // Returns null for a missing key. The parsers rely on this to detect required fields and raise
    // their own IOException.
    return jsonObject.optString(key, null);
  }

  // Parses a UTC timestamp with milliseconds; returns null when str doesn't match the format.
  public static final Date parseDate(String str) {
    Date date = null;

    try {
      // A new formatter is built on each call, since SimpleDateFormat instances are not
      // thread-safe. The Z pattern expects a numeric offset such as +0000 after the milliseconds.
      SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      date = format.parse(str);
    } catch (ParseException e) {
      // The failure is logged only at debug level through the refunds manager logger.
      RefundsManagerHolder.refundsManagerLogger(Logger2.Companion).debug("Failed to parse date " + str, e);
    }

    return date;
  }

  public static final RefundPayload readRefund(ApiResult result, long amount) {
    // The requested amount goes to the parser, which stores it in the payload alongside the refund
    // amount read from the response.
    return result.readPayload(new RefundPayloadParser(amount));
  }

  public static final CardPaymentUuid readCardPaymentUuid(ApiResult result) {
    return result.readPayload(new CardPaymentUuidParser());
  }

  public static final TransactionRequest readCardPaymentResult(ApiResult result) {
    return result.readPayload(new CardPaymentResultParser());
  }

  public static final SignaturePoints readSignaturePoints(ApiResult result) {
    return result.readPayload(new EmvCommandsParser());
  }

  public static final SignatureData readUuidHolder(ApiResult result) {
    return result.readPayload(new EmvCommandsParser2());
  }

  public static final HoldInfo readVoucher(ApiResult result) {
    return result.readPayload(new HoldInfoParser());
  }

  public static final EmvProtocolResponse readTransactionStatus(ApiResult result) {
    return result.readPayload(new EmvProtocolResponseParser());
  }

  // Copies the result with the given value in place of the card payment UUID and the
  // optional signature flags, verification method and payment method cleared.
  public static final TransactionRequest withReaderIdentifier(TransactionRequest request, String readerIdentifier) {
    // Every other field is passed through from request in the constructor's positional order, so a
    // new constructor parameter needs a matching change here.
    return new TransactionRequest(request.getKey(), request.getOwner(), request.getTimestamp(), request.isReversal(), false, false, request.getCurrencyCode(), request.getMerchantRef(), request.getLabel(), request.getTerminalId(), request.getSource(), request.getRefundRef(), request.getDescription(), request.getAuthCode(), null, request.getMode(), request.getCardId(), request.getReceipt(), request.getDuration(), request.getStartedAt(), readerIdentifier, request.getExtra(), request.getMeta(), request.getLocale(), request.getTotal(), request.getRetries(), request.getPin(), request.getSignature(), null, request.getReference());
  }
}
