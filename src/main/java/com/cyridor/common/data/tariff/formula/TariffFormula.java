package com.cyridor.common.data.tariff.formula;

/**
 * Base of the pricing formulas a tariff entry carries.
 */
public abstract class TariffFormula {
}
