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
}
