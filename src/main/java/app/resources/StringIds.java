/*
 * Ids for the dialog message and button texts, plus two font ids stored beside them.
 */
package app.resources;

public final class StringIds {
  public static final int stringOne = 2131296274;
  public static final int stringTwo = 2131296276;
    public static final int dialogMessage = R.string.kit_dialog_message;
    public static final int positiveButtonText = R.string.kit_dialog_positive;
    public static final int negativeButtonText = R.string.kit_dialog_negative;
    /**
     * fieldFont and textFont read the same R.font entry, so the two constants always hold equal
     * values.
     */
    public static final int fieldFont = R.font.kit_field_font;
    public static final int textFont = R.font.kit_field_font;
}
