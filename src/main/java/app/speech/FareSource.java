/*
 * Supplies the current fare on demand; TtsManager's worker skips any null it returns.
 */
package app.speech;

public interface FareSource {
    Fare getFare();
}
