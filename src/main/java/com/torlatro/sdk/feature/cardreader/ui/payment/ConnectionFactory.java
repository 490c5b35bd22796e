/*
 * Declares how a payment connection screen is built: the singleton Factory turns a list of screen
 * transition providers into a ConnectionFactory through Pipeline.Companion, and createConnection
 * then yields a ScreenDescriptor for a context, a completion fragment class and a payment event
 * state.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment;

import android.content.Context;

import java.util.List;

import app.payment3.CardReaderPayment;
import ui.transition.ScreenDescriptor;
import ui.transition.ScreenTransitionProvider;

public interface ConnectionFactory {

    final Factory Companion = Factory.INSTANCE;

    final class Factory {
        final static Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final ConnectionFactory create(final List<? extends ScreenTransitionProvider> paymentScreens) {
            return Pipeline.Companion.create(paymentScreens);
        }
    }

    ScreenDescriptor createConnection(final Context context, final Class<? extends PaymentFragment2> completionHandler, final CardReaderPayment.PaymentEventState state);
}
