package tariff;

import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;

import java.util.Locale;

/**
 * Describes a StandardMeteredFormula in the given currency. The waiting rate is its time rate,
 * shown per hour.
 */
public class MeteredFormulaModel implements FareTariff {
    final StandardMeteredFormula formula;
    final String currency;

    public MeteredFormulaModel(StandardMeteredFormula formula, String currency) {
        this.formula = formula;
        this.currency = currency;
    }

    @Override
    public String getInitialChargeText() {
        return String.format(Locale.ROOT, "%.2f %s", formula.mInitialPrice, currency);
    }

    @Override
    public String getTariffRateText(String forWord) {
        StringBuilder sb = new StringBuilder();
        for (DistanceRate r : formula.mDistanceRates) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(String.format(Locale.ROOT, "%.2f %s / %.0f m", r.mRate, currency, r.mPerDistance));
            if (r.mForDistance > 0) sb.append(String.format(Locale.ROOT, " %s %.0f m", forWord, r.mForDistance));
        }
        return sb.toString();
    }

    @Override
    public String getWaitingRateText() {
        double perHour = formula.mTimeRate.mPerTime > 0 ? formula.mTimeRate.mRate * 3600.0 / formula.mTimeRate.mPerTime : 0;
        return String.format(Locale.ROOT, "%.2f %s / h", perHour, currency);
    }
}
