package com.cyridor.common.data.job.fare;

import java.util.ArrayList;
import java.util.List;

/**
 * A fare: its components (trip, extras, waiting, ...) in the given currency under a tariff.
 */
public class Fare {
    public String tariff_id;
    public String currency;
    public List<FareComponent> comps = new ArrayList<>();

    /** The fare's components added up (net, discount, VAT and total). */
    public static FareComponent getSum(Fare fare) {
        return getSum(fare.comps);
    }

    public static FareComponent getSum(List<FareComponent> comps) {
        FareComponent sum = new FareComponent();
        for (FareComponent comp : comps) {
            sum.sub += comp.sub;
            sum.dis += comp.dis;
            sum.vat += comp.vat;
            sum.tot += comp.tot;
        }
        return sum;
    }
}
