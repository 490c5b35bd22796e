package app.cardreader.session;

import com.torlatro.sdk.feature.cardreader.payment.a_2;

public interface CardReaderPresenter extends a_2 {

    void onAction(ReaderController.ReaderState action);

    Companion Companion = CardReaderPresenter.Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Every call returns a new PaymentPresenter, never a shared instance.
         */
        public final CardReaderPresenter create() {

            return new PaymentPresenter();
        }
    }
}
