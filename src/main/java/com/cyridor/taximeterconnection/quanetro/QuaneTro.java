package com.cyridor.taximeterconnection.quanetro;

import com.cyridor.taximeterconnection.generic.ExternalDevice;

import java.util.List;

import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.CommandResult;
import app.meter.MeterMessage;
import app.meter.MeterStatus;
import app.meter.TripInfo;

/**
 * An external taximeter: its messages go to listeners, and it carries out the commands it lists.
 */
public interface QuaneTro extends ExternalDevice {
    interface QuaneTroListener {
        void onMessage(MeterMessage message);
    }

    void addListener(QuaneTroListener listener);

    void removeListener(QuaneTroListener listener);

    TripInfo getTripStats();

    MeterStatus getStatus();

    List<CommandBatch> getSupportedCommands();

    CommandResult handleCommand(Command command);
}
