/*
 * Lists four high-contrast colour schemes, each usable wherever a ContrastOption is expected.
 */
package card.reader;

public enum ContrastTheme implements ContrastOption {
    HighContrastWhiteOnBlack,
    HighContrastBlackOnYellow,
    HighContrastBlackOnWhite,
    HighContrastWhiteOnBlue
}
