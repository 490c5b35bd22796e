package com.cyridor.common.data.tariff;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

public class TariffModel {
    /** The server sends the metered formula's fields. */
    @JsonDeserialize(as = StandardMeteredFormula.class)
    public TariffFormula formula;
    public StandardWaitFormula wait_formula;
}
