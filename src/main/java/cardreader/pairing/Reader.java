/*
 * Contract for one pairable reader kind: its scan filter, acceptance and readiness checks on an
 * advertisement, and the model it represents.
 */
package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import bluetooth.Advertisement;
import bluetooth.ScanFilter;

public interface Reader {
    ScanFilter getFilter();

    boolean acceptsDevice(Advertisement advertisement);

    boolean isReady(Advertisement advertisement);

    ReaderModel getModel();
}
