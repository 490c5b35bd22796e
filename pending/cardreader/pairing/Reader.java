package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import bluetooth.Advertisement;
import bluetooth.ScanFilter2;

/**
 * Scan rules for one reader model: filter, device match and readiness.
 */
public interface Reader {
    ScanFilter2 getFilter();

    boolean acceptsDevice(Advertisement advertisement);

    boolean isReady(Advertisement advertisement);

    ReaderModel getModel();
}
