/*
 * Lists the two accessibility modes, high contrast and speech.
 */
package card.reader;

public enum AccessibilityMode {
    HighContrast,
    Speech
}
