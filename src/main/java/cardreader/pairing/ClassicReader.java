/*
 * Describes a card reader found by classic Bluetooth discovery, with a scan filter that sets only
 * the classic mode. A device is accepted only if its advertised name starts with zalsaVel, matched
 * case-sensitively, and its device class equals the value given at construction; isReady always
 * returns true.
 */
package cardreader.pairing;

import android.bluetooth.BluetoothClass;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import bluetooth.Advertisement;
import bluetooth.ScanFilter;
import bluetooth.ScanFilterMode;

public final class ClassicReader implements Reader {
    public final ReaderModel model;
    /**
     * Compared with BluetoothClass.getDeviceClass(), which combines major and minor class, so an
     * exact match is needed.
     */
    public final int deviceClass;
    public final ScanFilter filter;

    public ClassicReader(ReaderModel readerModel, int tabletDeviceClass) {
        model = readerModel;
        deviceClass = tabletDeviceClass;
        filter = new ScanFilter.Builder(ScanFilterMode.Classic).build();
    }

    @Override
    public ScanFilter getFilter() {
        return filter;
    }

    @Override
    public boolean acceptsDevice(Advertisement advertisement) {
        String name = advertisement.getName();
        if (name != null && kotlin.text.StringsKt.startsWith(name, "zalsaVel", false)) {
            BluetoothClass bluetoothClass = advertisement.getBluetoothClass();
            return bluetoothClass != null && bluetoothClass.getDeviceClass() == deviceClass;
        } else {
            return false;
        }
    }

    @Override
    public ReaderModel getModel() {
        return model;
    }

    @Override
    public boolean isReady(Advertisement advertisement) {
        return true;
    }
}
