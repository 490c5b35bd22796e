/*
 * Receives reader connect and disconnect notifications, keyed by the reader string passed to each
 * call.
 */
package card.reader;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

public interface ReaderCallback {

    void onReaderConnected(String reader, ReaderModel model, ReaderStateListener listener);

    void onReaderDisconnected(String reader);

}
