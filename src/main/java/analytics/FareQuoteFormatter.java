package analytics;

import android.content.Context;

import com.cyridor.common.data.job.fare.FareQuote;

import java.util.Locale;

/**
 * Writes a job's fare quote for the driver: "~" before an approximate price, then the price with
 * two decimals and the currency.
 */
public class FareQuoteFormatter {
    public static String formatFare(FareQuote quote, Context context) {
        String price = String.format(Locale.getDefault(), "%.2f", quote.price);
        String currency = quote.currency != null ? " " + quote.currency : "";
        return (quote.type == FareQuote.TYPE_APPROXIMATE ? "~" : "") + price + currency;
    }
}
