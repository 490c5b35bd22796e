package state;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Gathers the state entries for the next report and writes them as bytes: per entry the zone id,
 * slot and queue index, 4 bytes each, big-endian.
 */
public class StateCollector {
    private final ArrayList<StateEntry> entries = new ArrayList<>();

    public void reset() {
        entries.clear();
    }

    public void add(StateEntry entry) {
        entries.add(entry);
    }

    public byte[] collect() {
        ByteBuffer out = ByteBuffer.allocate(entries.size() * 12);
        for (StateEntry e : entries) {
            out.putInt(e.zoneId).putInt(e.slotIndex).putInt(e.queueIndex);
        }
        return out.array();
    }
}
