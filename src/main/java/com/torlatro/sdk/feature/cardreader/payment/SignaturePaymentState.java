/*
 * Signature phases of a labeled payment. Captured holds the signature data; Pending and Skipped
 * are markers.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.CardRecordGroups;

public interface SignaturePaymentState extends PaymentState.Labeled {

    public interface Captured extends SignaturePaymentState {
        CardRecordGroups getSignature();

        boolean isSignatureRequired();
    }

    public interface Pending extends SignaturePaymentState {
    }

    public interface Skipped extends SignaturePaymentState {
    }
}
