package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.CardEntryMode;
import app.cardpayment.CardholderPrompt;
import app.cardpayment.CvmMethod;
import app.cardpayment.PaymentTransaction;
import app.cardpayment.StandardPaymentTransaction;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import tipping.PaymentConfig;

public final class PaymentUtils {
    /**
     * Maps an entry mode to a path; any reader model outside the three listed throws
     * IllegalArgumentException with the model in the message.
     */
    public static final String getReaderPath(CardEntryMode cardEntryMode, ReaderModel readerModel) {
        switch (readerModel) {
            case DatecsTouchV1:
            case DatecsV1:
            case DatecsV2:
                // All three listed models share the same paths.
                switch (cardEntryMode) {
                    case Chip:
                        return "datecs/chip";
                    case Swipe:
                        return "datecs/swipe";
                    case Contactless:
                        return "datecs/contactless";
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
            default:
                throw new IllegalArgumentException("Unsupported reader model " + readerModel);
        }
    }

    /**
     * Builds a StandardPaymentTransaction from the setup, taking currency and tipping from the
     * config.
     */
    public static final PaymentTransaction toStandardTransaction(com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction paymentSetup, PaymentConfig value) {
        boolean customTipEnabled;
        PaymentConfig paymentConfig = value;
        PaymentConfig.TippingSettings tippingSettings = paymentConfig.getTippingSettings();
        boolean gratuityEnabled = false;
        // Null tipping settings count as custom tip disabled.
        if (tippingSettings != null && tippingSettings.getCustomTipEnabled()) {
            customTipEnabled = true;
        } else {
            customTipEnabled = false;
        }
        // Gratuity counts only when custom tips are on, so getTippingSettings() is not null here.
        // Only then is a Searching status replaced by Connected; with tipping off a tip the host
        // asked for (Connected) is not taken (Searching); otherwise the setup's status is kept.
        if (customTipEnabled && paymentConfig.getTippingSettings().getGratuityEnabled()) {
            gratuityEnabled = true;
        }
        ReaderStatus status = paymentSetup.getStatus() instanceof ReaderStatus.Connected && !gratuityEnabled ? ReaderStatus.Searching.INSTANCE : paymentSetup.getStatus();
        // Every argument is passed; none is left to a default.
        return new StandardPaymentTransaction(paymentSetup.getId(), paymentSetup.getAmount(), paymentConfig.getCurrency(), paymentSetup.getReference(), paymentConfig, status instanceof ReaderStatus.Searching && gratuityEnabled ? ReaderStatus.Connected.INSTANCE : status, null, paymentSetup.isManual(), CardholderPrompt.None, false, paymentSetup.isOnline(), paymentSetup.isSigned(), CvmMethod.Unknown, paymentSetup.getDetails());
    }
}
