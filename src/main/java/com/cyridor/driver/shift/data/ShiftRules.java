package com.cyridor.driver.shift.data;

/**
 * The company's shift-length rules: alerts (minutes before the maximum duration) and whether the
 * shift ends when it reaches it.
 */
public class ShiftRules {
    public boolean active;
    public int max_dur_alert1;
    public int max_dur_alert2;
    public int max_dur_alert3;
    public boolean end_shift_after_max_dur;
}
