package com.fenvevo.readerlib.model;

/** What a connected card reader reports about itself. */
public class CardReaderDeviceInfo {
    private final ReaderType mReaderType;
    private final ConnectionMode mConnectionMode;
    private final String mSerialNumber;
    private final String mDeviceName;
    private final String mFirmwareVersionString;
    private final Integer mFirmwareVersionInt;
    private final Integer mBaseFirmwareVersion;
    private final int mBatteryLevel;

    public CardReaderDeviceInfo(ReaderType readerType, ConnectionMode connectionMode, String serialNumber, String deviceName,
                                String firmwareVersionString, Integer firmwareVersionInt, Integer baseFirmwareVersion,
                                int batteryLevel) {
        mReaderType = readerType;
        mConnectionMode = connectionMode;
        mSerialNumber = serialNumber;
        mDeviceName = deviceName;
        mFirmwareVersionString = firmwareVersionString;
        mFirmwareVersionInt = firmwareVersionInt;
        mBaseFirmwareVersion = baseFirmwareVersion;
        mBatteryLevel = batteryLevel;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getFirmwareVersionString() {
        return mFirmwareVersionString;
    }

    public Integer getFirmwareVersionInt() {
        return mFirmwareVersionInt;
    }

    public Integer getBaseFirmwareVersion() {
        return mBaseFirmwareVersion;
    }

    /** Percent, or -1 when the reader does not say. */
    public int getBatteryLevel() {
        return mBatteryLevel;
    }
}
