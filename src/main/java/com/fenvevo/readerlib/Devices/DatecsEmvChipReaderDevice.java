package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

/** The EMV reader with PIN pad on the audio jack (PIN+ GMX). */
public class DatecsEmvChipReaderDevice extends CardReaderDevice {
    public DatecsEmvChipReaderDevice(CardReaderManager manager) {
        super(manager);
    }

    @Override
    public ReaderType getReaderType() {
        return ReaderType.PINPLUS_GMX;
    }

    @Override
    public ConnectionMode getConnectionMode() {
        return ConnectionMode.CABLE;
    }
}
