package com.fenvevo.readerlib.Devices;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

/** The chip-and-signature reader on the audio jack (TRRS plug) that reads chip cards (SCR). */
public class DatecsTRRSChipReaderDevice extends CardReaderDevice {
    public DatecsTRRSChipReaderDevice(CardReaderManager manager) {
        super(manager);
    }

    @Override
    public ReaderType getReaderType() {
        return ReaderType.CHIPSIG;
    }

    @Override
    public ConnectionMode getConnectionMode() {
        return ConnectionMode.CABLE;
    }
}
