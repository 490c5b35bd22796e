/*
 * Defines the card reader's states as nested interfaces of ReaderState, told apart by type. Most
 * carry no data. Connected, Ready and Aborted expose card info, session and configuration.
 * CardRequested and PinRequested expose only the card. Completed, SignatureRequested and
 * AmountRequested expose card and session.
 */
package card.reader;

import app.device.status.ConfigEntry;

public interface ReaderState {

    // the link to the reader, as a payment watches it
    public interface Connecting extends ReaderState {}
    public interface Disconnected extends ReaderState {}
    public interface Reconnecting extends ReaderState {}
    public interface Sleeping extends ReaderState {}
    public interface Lost extends ReaderState {}
    public interface Rebooted extends ReaderState {}
    public interface Error extends ReaderState {}
    public interface Unsupported extends ReaderState {}

    /**
     * Connected and known: the reader's info, its session and its configuration (whose software
     * update state tells whether an update must run first).
     */
    public interface Connected extends ReaderState {

        CardReaderInfo getCard();

        ReaderSession getSession();

        ConfigEntry getResult();
    }

    public interface Declined extends ReaderState {

    }

    public interface Cancelled extends ReaderState {

    }

    public interface Waiting extends ReaderState {

    }

    /**
     * Ready extends Connected, so a Connected check also matches Ready; its getters repeat
     * Connected's signatures.
     */
    public interface Ready extends Connected {

        CardReaderInfo getCard();

        ReaderSession getSession();

        ConfigEntry getResult();
    }

    public interface CardRequested extends ReaderState {

        CardReaderInfo getCard();

    }

    public interface Processing extends ReaderState {

    }

    /**
     * Aborted has the same three accessors as Connected but does not extend it, so it does not
     * match Connected checks.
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
     * Carries card and session but no configuration, unlike Connected.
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
