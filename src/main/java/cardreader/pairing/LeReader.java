/*
 * Describes a card reader found by Bluetooth Low Energy scanning, with the scan filtered by the
 * service UUID given at construction. acceptsDevice accepts every advertisement, and isReady is
 * true only when the manufacturer data parses to a status whose power state is PowerOn.
 */
package cardreader.pairing;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.UUID;

import bluetooth.Advertisement;
import bluetooth.ScanFilter;
import bluetooth.ScanFilterMode;

import payment.state.PowerState;
import payment.state.ReaderStatus;

public final class LeReader implements Reader {
    public final ReaderModel model;
    public final ScanFilter filter;

    public LeReader(ReaderModel readerModel, UUID service) {
        model = readerModel;
        filter = new ScanFilter.Builder(ScanFilterMode.LowEnergy).setServiceUuid(service).build();
    }

    @Override
    public ScanFilter getFilter() {
        return filter;
    }

    @Override
    public boolean isReady(Advertisement advertisement) {
        ReaderStatus status = ReaderStatus.PARSER.parse(advertisement.getManufacturerData());
        // A null parse result compares as null, not PowerOn, so the device counts as not ready.
        return (status != null ? status.getPowerState() : null) == PowerState.PowerOn;
    }

    @Override
    public ReaderModel getModel() {
        return model;
    }

    @Override
    public boolean acceptsDevice(Advertisement advertisement) {
        return true;
    }
}
