package money;

import java.util.Locale;

/**
 * Money arithmetic on the fare's fixed-point amounts: amounts and tax rates are kept in thousandths
 * (12.5 is 12500, a 24% VAT rate is 24000).
 */
public class AmountFormatter {
    private static final double SCALE = 1000.0;

    public static double toDecimal(long amount) {
        return amount / SCALE;
    }

    public static long fromDecimal(double value) {
        return Math.round(value * SCALE);
    }

    /** amount as text with two decimals: 12500 gives "12.50". */
    public static String format(long amount) {
        return String.format(Locale.ROOT, "%.2f", toDecimal(amount));
    }

    /** percent (a plain number, 10 is 10%) of amount. */
    public static long percentOf(long amount, double percent) {
        return Math.round(amount * percent / 100.0);
    }

    /** A rate in thousandths of a percent applied to amount: rateOf(100000, 24000) is 24000. */
    public static long rateOf(long amount, long rate) {
        return Math.round(amount * toDecimal(rate) / 100.0);
    }

    /** amount with the rate added on top. */
    public static long addRate(long amount, long rate) {
        return amount + rateOf(amount, rate);
    }

    /** A net amount with its VAT added. */
    public static long grossAmount(long net, long vatRate) {
        return addRate(net, vatRate);
    }

    /** The amount a rate charge is computed from: its net part with VAT. */
    public static long rateChargeBase(long net, long vatRate) {
        return grossAmount(net, vatRate);
    }
}
