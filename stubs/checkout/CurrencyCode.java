package checkout;

import java.util.Currency;

/**
 * Stand-in for the point-of-sale SDK's currency codes (not served): an ISO 4217 code; valueOf
 * refuses an unknown one with IllegalArgumentException.
 */
public final class CurrencyCode {
    public final String code;

    private CurrencyCode(String code) {
        this.code = code;
    }

    public static CurrencyCode valueOf(String code) {
        return new CurrencyCode(Currency.getInstance(code).getCurrencyCode());
    }
}
