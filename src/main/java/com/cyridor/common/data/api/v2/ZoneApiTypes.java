package com.cyridor.common.data.api.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Types of the v2 zones endpoint: the zone history (slot counts per zone since a time).
 */
public class ZoneApiTypes {
    /** Count per history slot id (the key is the slot id as text). */
    public static class SlotCounts extends HashMap<String, Integer> {
    }

    public static class ZoneHistoryCounts {
        public int zone_id;
        public SlotCounts counts = new SlotCounts();
    }

    public static class ZoneHistoryResponse {
        public long ts;
        public List<ZoneHistoryCounts> changes = new ArrayList<>();
    }

    public static class ZoneHistorySlotMapping {
        public int slot_id;
        public String label;
    }

    /** The company's zone history settings: whether it is shown and its slots. */
    public static class ZoneHistoryInfo {
        public boolean enabled;
        public List<ZoneHistorySlotMapping> slots = new ArrayList<>();
    }
}
