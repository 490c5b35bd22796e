package card.reader;

import com.cyridor.dispatch.x.R;

/** Ids of the texts a card reader session shows on the reader's display. */
public final class ReaderMessageIds {
    public static final int hello = R.string.reader_message_hello;
    public static final int waitingForAmount = R.string.reader_message_waiting_for_amount;

    private ReaderMessageIds() {
    }
}
