package com.cyridor.common.data.tariff;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A tariff of one category, with a pricing model per schedule.
 */
public class Tariff {
    public static class Entry {
        public int schedule_id;
        public TariffModel model;
    }

    public int category_id;
    public String name;
    public ArrayList<Entry> entries = new ArrayList<>();

    public Entry getEntryForSchedule(int scheduleId) {
        for (Entry e : entries) {
            if (e.schedule_id == scheduleId) return e;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tariff)) return false;
        Tariff t = (Tariff) o;
        return category_id == t.category_id && Objects.equals(name, t.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category_id, name);
    }
}
