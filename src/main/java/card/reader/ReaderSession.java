/*
 * Exposes a reader session's state, its card entry method and its descriptor update result.
 */
package card.reader;

import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult;

public interface ReaderSession {

    /**
     * HOLDER points to a singleton with no members.
     */
    SessionHolder HOLDER = SessionHolder.INSTANCE;

    Result2 getReaderState();

    CardEntryMethod getEntryMethod();

    DescriptorUpdateResult getSubtype();

    public final class SessionHolder {

        static final SessionHolder INSTANCE = new SessionHolder();

        private SessionHolder() {
        }
    }
}
