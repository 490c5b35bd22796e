package state;

import app.jobs.ZoneCheckInManager;

/**
 * The device state a report carries: the zone the vehicle is checked in to and its places.
 */
public class StateEntry {
    final int zoneId;
    final int slotIndex;
    final int queueIndex;

    public StateEntry(ZoneCheckInManager.CheckInState state) {
        zoneId = state.zoneId;
        slotIndex = state.slotIndex;
        queueIndex = state.queueIndex;
    }
}
