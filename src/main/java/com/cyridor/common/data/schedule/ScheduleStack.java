package com.cyridor.common.data.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Schedules stacked bottom to top: the topmost one whose days and minutes of the day hold the
 * given time wins. A schedule with no days holds every day; one with start == end the whole day.
 */
public class ScheduleStack {
    public static class ScheduleDescription {
        public int id;
        public String name;
    }

    public static class Schedule {
        public ScheduleDescription description = new ScheduleDescription();
        /** Calendar.DAY_OF_WEEK values. */
        public List<Integer> days = new ArrayList<>();
        public int start_minute;
        public int end_minute;

        boolean holds(Calendar c) {
            if (!days.isEmpty() && !days.contains(c.get(Calendar.DAY_OF_WEEK))) return false;
            int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (start_minute == end_minute) return true;
            if (start_minute < end_minute) return m >= start_minute && m < end_minute;
            return m >= start_minute || m < end_minute;
        }
    }

    public ArrayList<Schedule> stack = new ArrayList<>();

    public ScheduleDescription getSceduleDescription(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).holds(c)) return stack.get(i).description;
        }
        return null;
    }
}
