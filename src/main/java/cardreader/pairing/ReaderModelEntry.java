/*
 * Pairs one ReaderModel with its list of reader variants; the list is stored as the same reference
 * passed in, not copied, so later changes to it show through getReaders.
 */
package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.List;

public final class ReaderModelEntry {
    private final ReaderModel model;
    private final List<ReaderInfo> readers;

    public ReaderModelEntry(ReaderModel readerModel, List<ReaderInfo> readerInfosList) {
        model = readerModel;
        readers = readerInfosList;
    }

    public final List<ReaderInfo> getReaders() {
        return readers;
    }

    public final ReaderModel getModel() {
        return model;
    }
}
