/*
 * Read-only view of a reader's color and power state, with a shared parser that builds one from
 * tagged reader data.
 */
package payment.state;

import android.util.SparseArray;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;

public interface ReaderStatus {
    ReaderColor getColor();

    PowerState getPowerState();

    /**
     * Shared stateless parser instance, reachable through the interface.
     */
    ReaderStatusParser PARSER = ReaderStatusParser.INSTANCE;

    final class ReaderStatusParser {
        static final ReaderStatusParser INSTANCE = new ReaderStatusParser();

        private ReaderStatusParser() {
        }

        // The status is read from tag 0x59, or from tag 0x4F7 when 0x59 is absent
        public final ReaderStatus parse(SparseArray<byte[]> tags) {
            byte[] data = null;
            if (tags.indexOfKey(0x0059) >= 0) {
                data = tags.get(0x0059);
            } else if (tags.indexOfKey(0x04f7) >= 0) {
                data = tags.get(0x04f7);
            }

            // Returns null when neither tag is present, so callers must handle a missing status;
            // an empty array under a present tag still parses, to PowerOff and Unknown.
            if (data != null) {
                return new ParsedReaderStatus(data);
            } else {
                return null;
            }
        }
    }
}
