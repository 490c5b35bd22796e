/*
 * Presenter contract that receives reader states through onEvent. The Companion field points at a
 * nested singleton whose create method always returns a new PaymentPresenter as the
 * implementation.
 */
package app.cardreader.session;

import com.torlatro.sdk.feature.cardreader.payment.ReaderStateHolder;

public interface CardReaderPresenter extends ReaderStateHolder {

    void onEvent(ReaderController.ReaderState action);

    Companion Companion = CardReaderPresenter.Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final CardReaderPresenter create() {

            return new PaymentPresenter();
        }
    }
}
