package app.cardpayment.statemachine;

import app.cardpayment2.SpeechOutput;
import card.reader.AccessibilityMode;
import card.reader.ContrastOption;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The touch terminal's accessibility and pinpad link as the TouchV1 reader uses them: modes and
 * contrast options, touch areas, descriptions, and the wait for the reader's link.
 */
public interface RefundsManager extends SpeechOutput {

    List<AccessibilityMode> availableAccessibilityModes();

    void reset();

    void applyTouchAreas();

    void setDescription(long id, CharSequence sequence);

    String getDescription(long id);

    void setEnabled(boolean enabled);

    List<ContrastOption> availableConfigurationsForAccessibilityMode(AccessibilityMode mode);

    Socket2 waitFor(long timeout, TimeUnit unit);

    void applyConfig(AccessibilityMode mode, ContrastOption contrast);

    /** The terminal speaks what its accessibility api is given as a description. */
    @Override
    default void speak(long id, CharSequence text) {
        setDescription(id, text);
    }

    @Override
    default void updateMode(AccessibilityMode mode, ContrastOption contrast) {
        applyConfig(mode, contrast);
    }

    @Override
    default String formatNumber(long number) {
        return NumberFormat.getIntegerInstance().format(number);
    }
}
