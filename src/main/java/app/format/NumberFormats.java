/*
 * Turns millisecond durations into seconds text with fixed decimals, and adds a currency symbol
 * around an amount that is already formatted. The fields without English in their name use the
 * default locale's symbols, so their decimal separator may be a comma. The English fields always
 * print a dot.
 */
package app.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormats
{
	static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	static DecimalFormat englishTwoDecimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    static DecimalFormat englishOneDecimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    /**
     * Prints whole seconds without decimals and other values with two: 2000 gives "2" and 1500
     * gives "1.50".
     */
    public static String formatSeconds(long milliseconds)
    {
    	String result;

    	double seconds = milliseconds / 1000.0;

    	if(milliseconds % 1000 > 0)
    		result = twoDecimalFormat.format(seconds);
    	else
    		result = Integer.toString((int) seconds);

    	return result;
    }

	/**
	 * Builds the pattern with at least one decimal: decimals 3 gives "0.000", and 0 or a negative
	 * value gives "0.0". Zero milliseconds returns that pattern text itself instead of formatting
	 * a number.
	 */
	public static String formatWithDecimals(long milliseconds, int decimals)
	{
		StringBuilder formatBuilder = new StringBuilder("0.0");
		int decimalsIneFormat = Math.max(1, decimals);
		for (int i = 1; i < decimalsIneFormat; i++) {
			formatBuilder.append("0");
		}
		if (milliseconds == 0) {
			return formatBuilder.toString();
		}
		DecimalFormat format = new DecimalFormat(formatBuilder.toString());
		return format.format(milliseconds / 1000.0);
	}

	public static String formatTwoDecimals(long milliseconds)
	{
		// This literal shortcut prints zero with a dot even where the locale uses a comma.
		if (milliseconds == 0)
			return "0.00";

		return twoDecimalFormat.format(milliseconds / 1000.0);
	}

    public static String formatEnglish(long milliseconds) {
        if (milliseconds == 0)
            return "0.00";

	    // English symbols fix the separator to a dot, so 1234 gives "1.23".
	    return englishTwoDecimalFormat.format(milliseconds / 1000.0);
    }

	/**
	 * Each constant wraps a formatter that only adds its symbol to a string the caller has already
	 * formatted.
	 */
	public enum Currency{
		SEK(new NumberFormats.CurrencyFormatter(){
			@Override
			public String format(String value){
				return value + " kr";
			}
		}),
		USD(new NumberFormats.CurrencyFormatter(){
			@Override
			public String format(String value){
				return "$" + value;
			}
		}),
		EUR(new NumberFormats.CurrencyFormatter(){
			@Override
			public String format(String value){
				return value + " €";
			}
		});

		private CurrencyFormatter formatter;

		Currency(CurrencyFormatter formatter){
			this.formatter = formatter;
		}

		public CurrencyFormatter getFormatter(){
			return this.formatter;
		}
	}

	/**
	 * Compares constant names ignoring case, so "usd" finds USD. Unknown names and null both
	 * return null.
	 */
	public static CurrencyFormatter findCurrency(String name){
		for(Currency backingCurrency : Currency.values()){
			if(backingCurrency.name().equalsIgnoreCase(name)){
				return backingCurrency.getFormatter();
			}
		}
		return null;
	}

	public interface CurrencyFormatter{
		String format(String amountString);
	}
}
