package com.fenvevo.readerlib.model;

/** How the card reader is connected to the phone. */
public enum ConnectionMode {
    NOT_SET,
    CABLE,
    BLUETOOTH_SMART
}
