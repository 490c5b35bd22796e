package card.reader;

import app.device.status.ConfigEntry;

/**
 * Marker hierarchy of reader states; subtypes that carry data expose the card, session or result
 * through getters.
 */
public interface ReaderState {

    public interface Declined extends ReaderState {

    }

    public interface Cancelled extends ReaderState {

    }

    public interface Waiting extends ReaderState {

    }

    public interface Ready extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();

        ConfigEntry getResult();
    }

    /**
     * Only the card is available here, as in PinRequested.
     */
    public interface CardRequested extends ReaderState {

        CardReaderInfo getCard();

    }

    public interface Processing extends ReaderState {

    }

    /**
     * Aborted has the same accessors as Ready: card, session and result.
     */
    public interface Aborted extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();

        ConfigEntry getResult();
    }

    public interface Failed extends ReaderState {

    }

    public interface Idle extends ReaderState {

    }

    public interface Reset extends ReaderState {


    }

    public interface TimedOut extends ReaderState {

    }

    public interface PinRequested extends ReaderState {

        CardReaderInfo getCard();
    }

    /**
     * Completed, SignatureRequested and AmountRequested carry a card and a session but no result.
     */
    public interface Completed extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();
    }

    public interface Approved extends ReaderState {

    }

    public interface SignatureRequested extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();
    }

    public interface AmountRequested extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();
    }
}
