package tariff;

/**
 * A tariff as the meter screens describe it.
 */
public interface FareTariff {
    String getInitialChargeText();

    String getTariffRateText(String forWord);

    String getWaitingRateText();
}
