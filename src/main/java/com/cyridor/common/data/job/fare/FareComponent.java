package com.cyridor.common.data.job.fare;

import java.util.List;

/**
 * One line of a fare, in minor currency units: sub (before discount and VAT), dis (discount),
 * vat, tot = sub - dis + vat; vat_rate in thousandths of a percent.
 */
public class FareComponent {
    /** Texts shown for the line. */
    public static class Description {
        public String title;
        public String sub_title;
    }

    public String id;
    public long sub;
    public long dis;
    public long vat;
    public long tot;
    public long vat_rate;
    public List<String> tax;
    public Description desc = new Description();
}
