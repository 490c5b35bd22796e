package card.reader;

import java.util.List;

public interface AccessibilityProvider {
    /**
     * The modes come wrapped in xl.a_2 as a list of AccessibilityMode values.
     */
    xl.a_2<List<AccessibilityMode>> getModes();
}
