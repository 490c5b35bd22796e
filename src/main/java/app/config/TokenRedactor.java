package app.config;

import kotlin.text.StringsKt;

/**
 * Utility class to shorten a value to its first and last two characters
 */
public final class TokenRedactor {

    /**
     * A null or blank token gives the literal "null". For example, "abcdef" gives "ab..ef".
     */
    public static final String mask(String token) {
        int numberOfCharactersToShow = 2;
        return (token != null && !StringsKt.isBlank(token))
                ? StringsKt.take(token, numberOfCharactersToShow) + ".." + StringsKt.takeLast(token, numberOfCharactersToShow)
                : "null";
    }
}
