package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

/** A detected card reader and what it told about itself. */
public abstract class CardReaderDevice {
    protected final CardReaderManager mManager;
    private String mDeviceName;
    private String mDeviceVersion;
    private String mSerialNumber;
    private int mBatteryLevel = -1;

    protected CardReaderDevice(CardReaderManager manager) {
        mManager = manager;
    }

    public abstract ReaderType getReaderType();

    public abstract ConnectionMode getConnectionMode();

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceVersion(String deviceVersion) {
        mDeviceVersion = deviceVersion;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public CardReaderDeviceInfo getDeviceInfo() {
        return new CardReaderDeviceInfo(getReaderType(), getConnectionMode(), mSerialNumber, mDeviceName, mDeviceVersion,
                null, null, mBatteryLevel);
    }
}
