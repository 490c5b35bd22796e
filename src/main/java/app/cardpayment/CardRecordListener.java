/*
 * A payment listener that also exposes a list of raw byte records.
 */
package app.cardpayment;

import com.torlatro.sdk.feature.cardreader.payment.PaymentState;

import java.util.List;

public interface CardRecordListener extends PaymentListener {
    List<byte[]> getRecords();
}
