package com.cyridor.common.data.tariff;

import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;

public class TariffModel {
    public TariffFormula formula;
    public StandardWaitFormula wait_formula;
}
