/*
 * Declares the card reader updater contract and a singleton Factory whose create wraps the given
 * Android Context in a CardReaderUpdaterImpl; callers then call update with a version and a
 * NotificationFactory.
 */
package com.torlatro.sdk.feature.cardreader.readers.update;

import android.content.Context;

import updater.CardReaderUpdaterImpl;
import cardreader.update.NotificationFactory;

public interface CardReaderUpdater {

    Factory factory = Factory.INSTANCE;
    final class Factory {
        final static Factory INSTANCE = new Factory();

        private Factory() {
        }

        public final CardReaderUpdater create(final Context context) {
            return new CardReaderUpdaterImpl(context);
        }
    }

    void update(final int version, final NotificationFactory builder);
}
