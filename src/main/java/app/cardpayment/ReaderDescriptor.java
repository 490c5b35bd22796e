/*
 * An immutable description of one card reader's identity, software, connection capabilities and
 * power state. The primary constructor stores its values as given. The two convenience
 * constructors pull the model, serial, color, firmware, capabilities and software from a
 * CardReaderInfo and derive a ChargingState from a battery Result2; one of them first reads that
 * result from a session.
 */
package app.cardpayment;

import card.reader.CardReaderInfo;
import card.reader.Flags;
import card.reader.ReaderSoftwareInfo;
import card.reader.ReaderSession;
import card.reader.Result2;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

public final class ReaderDescriptor {
    private final String id;
    private final ReaderModel model;
    private final String serialNumber;
    private final ReaderColor color;
    private final String firmwareVersion;
    private final Flags connection;
    private final ReaderSoftwareInfo status;
    private final ChargingState chargingState;

    public ReaderDescriptor(String id, ReaderModel model, String serialNumber, ReaderColor color, String firmwareVersion, Flags connection, ReaderSoftwareInfo status, ChargingState chargingState) {
        this.id = id;
        this.model = model;
        this.serialNumber = serialNumber;
        this.color = color;
        this.firmwareVersion = firmwareVersion;
        this.connection = connection;
        this.status = status;
        this.chargingState = chargingState;
    }

    public final ChargingState getChargingState() {
        return this.chargingState;
    }

    public final Flags getConnection() {
        return this.connection;
    }

    public final ReaderColor getColor() {
        return this.color;
    }

    public final ReaderModel getModel() {
        return this.model;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final ReaderSoftwareInfo getStatus() {
        return this.status;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * Passes the session's reader state on as the battery result to the constructor below.
     */
    public ReaderDescriptor(String id, CardReaderInfo info, ReaderSession readerStatus) {
        this(id, info, readerStatus.getReaderState());
    }

    /**
     * Firmware version and status both come from info.getSoftware(), and the connection field
     * holds info.getCapabilities().
     */
    public ReaderDescriptor(String id, CardReaderInfo info, Result2 battery) {
        // Success2 always means Charging. Failure2 means LowLevel when its value is at most 30, so
        // 30 gives LowLevel and 31 gives NotCharging. Any other result, including null, gives
        // NotCharging.
        this(id, info.getModel(), info.getSerial(), info.getColor(), info.getSoftware().getFirmwareVersion(), info.getCapabilities(), info.getSoftware(),
            battery instanceof Result2.Success2 ? ChargingState.Charging
                : battery instanceof Result2.Failure2 && ((Result2.Failure2) battery).getValue() <= 30 ? ChargingState.LowLevel : ChargingState.NotCharging);
    }
}
