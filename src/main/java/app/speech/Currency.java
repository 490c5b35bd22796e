/*
 * Holds a currency's singular label, plural label and abbreviation; only the singular label is
 * read back, through getLabel.
 */
package app.speech;

public final class Currency {
    private final String label;
    private final String pluralLabel;
    private final String abbreviation;
    public Currency(String label, String pluralLabel, String abbreviation) {
        this.label = label;
        this.pluralLabel = pluralLabel;
        this.abbreviation = abbreviation;
    }
    public String getLabel() {
        return label;
    }
}
