/*
 * Transaction results that SoundPlayer maps to a sound resource.
 */
package com.torlatro.sdk.feature.cardreader.ui.util;

public enum TransactionOutcome {
    TRANSACTION_COMPLETE, TRANSACTION_CANCELLED
}
