/*
 * Holds the int constant themeId.
 */
package card.reader;

public final class ThemeIds {
    public static final int themeId;

    static {
        // Set in a static block, so it is not a compile-time constant and is read through the
        // field instead of being inlined.
        themeId = 2132213761;
    }

}
