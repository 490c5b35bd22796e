package card.reader;

import java.util.List;

public interface AccessibilityProvider {
    /**
     * The modes come wrapped in kotlin.jvm.functions.Function0 as a list of AccessibilityMode values.
     */
    kotlin.jvm.functions.Function0<List<AccessibilityMode>> getModes();
}
