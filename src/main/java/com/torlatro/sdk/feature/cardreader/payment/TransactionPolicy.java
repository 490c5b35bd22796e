/*
 * Decides whether a card entry mode is allowed for a user. The shared factory's create() returns a
 * new FastContactlessPolicy on each call.
 */
package com.torlatro.sdk.feature.cardreader.payment;

import app.cardpayment.CardEntryMode;
import app.cardpayment.FastContactlessPolicy;
import com.torlatro.android.entities.UserConfig;

public interface TransactionPolicy {
    /**
     * A field in an interface is implicitly public, static and final.
     */
    final TransactionPolicyFactory factory = TransactionPolicyFactory.INSTANCE;

    boolean isAllowed(CardEntryMode entryMode, UserConfig user);

    public static final class TransactionPolicyFactory {
        static final TransactionPolicyFactory INSTANCE = new TransactionPolicyFactory();

        private TransactionPolicyFactory() {
        }

        public final TransactionPolicy create() {
            return new FastContactlessPolicy();
        }
    }
}
