/*
 * Two literal attribute ids and one taken from the generated R class.
 */
package app.resources;

public final class AttrIds {
  public static final int attrOne = 2130771980;
  public static final int attrTwo = 2130771981;
    public static final int stateHintShown = R.attr.kit_state_hint_shown;
}
