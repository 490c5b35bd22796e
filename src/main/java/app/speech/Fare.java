/*
 * Holds a fare as a whole part and a fraction part and turns it into speakable text. The fraction
 * is spelled digit by digit after a localized point word, followed by the currency label.
 */
package app.speech;

import android.content.Context;

import com.cyridor.dispatch.x.R;

import java.util.Locale;

public class Fare {
    private final int whole;
    private final int fraction;

    public Fare(int whole, int fraction) {
        this.whole = whole;
        this.fraction = fraction;
    }

    public int getFraction() {
        return fraction;
    }

    protected String spellFraction() {
        // Puts a space after every character and trims the last one, so a fraction of 75 becomes
        // "7 5" and a fraction of 5 becomes "5".
        return Integer.toString(getFraction()).replaceAll("(.)", "$1 ").trim();
    }

    public int getWhole() {
        return whole;
    }

    public String format(Currency currency, Context context) {
        // Whole 12 with fraction 0 gives "12 <label>"; whole 0 with fraction 75 gives "0 <point> 7
        // 5 <label>"; whole 3 with fraction 5 gives "3 <point> 5 <label>".
        if (getFraction() == 0) {
            return String.format(Locale.ROOT, "%d %s", getWhole(), currency.getLabel());
        } else if (getWhole() == 0) {
            return String.format(Locale.ROOT, "0 %s %s %s", context.getString(R.string.Point), spellFraction(), currency.getLabel());
        } else {
            return String.format(Locale.ROOT, "%d %s %s %s", getWhole(), context.getString(R.string.Point), spellFraction(), currency.getLabel());
        }
    }
}
