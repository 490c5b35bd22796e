package com.cyridor.common.data.workshift.inspection;

import java.util.ArrayList;
import java.util.List;

/**
 * A filed vehicle inspection (filed: unix seconds) with one result per inspection item.
 */
public class InspectionResult {
    public static class ItemResult {
        public String key;
        public String label;
        public String value;
    }

    public int filed;
    public List<ItemResult> items = new ArrayList<>();
}
