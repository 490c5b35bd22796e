/*
 * Entry point for a pairing session: implementations expose it through getSession, and FACTORY is
 * the single instance of a nested factory whose create method builds a ReaderPairingFactory,
 * passing every dependency through in the order received.
 */
package cardreader.pairing;

import com.torlatro.android.entities.UserConfig;

import app.cardreader.session.ReaderController;
import analytics.dispatch.EventTracker2;
import app.update.storage.KeyManager;
import bluetooth.DeviceController;
import app.observable.Observable;
import app.thread.Dispatcher;
import usb.UsbComponentManager;

public interface ReaderSessionModule {
    public static final ReaderSessionFactory FACTORY = ReaderSessionFactory.INSTANCE;

    public PairingController getSession();

    static final class ReaderSessionFactory {
        static final ReaderSessionFactory INSTANCE = new ReaderSessionFactory();

        private ReaderSessionFactory() {
        }

        /**
         * Takes two distinct ReaderController types, one from app.cardreader.session and one from
         * card.reader, so the argument positions must not be swapped.
         */
        public final ReaderSessionModule create(ReaderController readerController, EventTracker2 eventTracker, KeyManager keyManager, DeviceController deviceController, Observable<UserConfig> userConfigObservable, Dispatcher dispatcher, card.reader.ReaderController cardReaderController, UsbComponentManager usbComponentManager) {
            return new ReaderPairingFactory(readerController, eventTracker, keyManager, deviceController, userConfigObservable, dispatcher, cardReaderController, usbComponentManager);
        }
    }
}
