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
  public static final JsonArray2 getArray(JsonObject2 $this$getArray, String key) {
    return $this$getArray.getJsonArray(key);
  }

  public static final String getString(JsonObject2 $this$getString, String key) {
    // Passes a null default, so callers treat null as the field being absent.
    return $this$getString.optString(key, (String)null);
  }

  // Parses a UTC timestamp with milliseconds; returns null when str doesn't match the format.
  public static final Date parseDate(String str) {
    Date date = null;

    try {
      // A new formatter is made on each call because SimpleDateFormat is not safe to share between
      // threads.
      SimpleDateFormat format = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      date = format.parse(str);
    } catch (ParseException e) {
      // A parse failure is only logged at debug level. The method then returns null instead of
      // throwing.
      RefundsManagerHolder.refundsManagerLogger(Logger2.Companion).debug("Failed to parse date " + str, e);
    }

    return date;
  }

  /**
   * amount is the requested amount and is copied into the result. It is not read from the
   * response.
   */
  public static final RefundPayload readRefund(ApiResult $this$readRefund, long amount) {
    return $this$readRefund.readPayload(new RefundPayloadParser(amount));
  }

  public static final CardPaymentUuid readCardPaymentUuid(ApiResult $this$readCardPaymentUuid) {
    return $this$readCardPaymentUuid.readPayload(new CardPaymentUuidParser());
  }

  public static final TransactionRequest readCardPaymentResult(ApiResult $this$readCardPaymentResult) {
    return $this$readCardPaymentResult.readPayload(new CardPaymentResultParser());
  }

  public static final SignaturePoints readSignaturePoints(ApiResult $this$readSignaturePoints) {
    return $this$readSignaturePoints.readPayload(new EmvCommandsParser());
  }

  public static final SignatureData readUuidHolder(ApiResult $this$readUuidHolder) {
    return $this$readUuidHolder.readPayload(new EmvCommandsParser2());
  }

  public static final HoldInfo readVoucher(ApiResult $this$readVoucher) {
    return $this$readVoucher.readPayload(new HoldInfoParser());
  }

  public static final EmvProtocolResponse readTransactionStatus(ApiResult $this$readTransactionStatus) {
    return $this$readTransactionStatus.readPayload(new EmvProtocolResponseParser());
  }

  // Copies the result with the given value in place of the card payment UUID and the
  // optional signature flags, verification method and payment method cleared.
  public static final TransactionRequest withReaderIdentifier(TransactionRequest $this$withReaderIdentifier, String readerIdentifier) {
    // All arguments are positional. readerIdentifier is the 21st, and the cleared ones are the
    // 5th, 6th, 15th and 29th. A field added to TransactionRequest shifts every index after it.
    return new TransactionRequest($this$withReaderIdentifier.getKey(), $this$withReaderIdentifier.getOwner(), $this$withReaderIdentifier.getTimestamp(), $this$withReaderIdentifier.isReversal(), false, false, $this$withReaderIdentifier.getCurrencyCode(), $this$withReaderIdentifier.getMerchantRef(), $this$withReaderIdentifier.getLabel(), $this$withReaderIdentifier.getTerminalId(), $this$withReaderIdentifier.getSource(), $this$withReaderIdentifier.getRefundRef(), $this$withReaderIdentifier.getDescription(), $this$withReaderIdentifier.getAuthCode(), null, $this$withReaderIdentifier.getMode(), $this$withReaderIdentifier.getCardId(), $this$withReaderIdentifier.getReceipt(), $this$withReaderIdentifier.getDuration(), $this$withReaderIdentifier.getStartedAt(), readerIdentifier, $this$withReaderIdentifier.getExtra(), $this$withReaderIdentifier.getMeta(), $this$withReaderIdentifier.getLocale(), $this$withReaderIdentifier.getTotal(), $this$withReaderIdentifier.getRetries(), $this$withReaderIdentifier.getPin(), $this$withReaderIdentifier.getSignature(), null, $this$withReaderIdentifier.getReference());
  }
}
