/*
 * Four icon ids, each held as a literal integer constant.
 */
package app.resources;

public final class IconIds {
  public static final int iconOne = 2130837504;
  public static final int iconTwo = 2130837533;
  public static final int iconThree = 2130837534;
  public static final int iconFour = 2130837535;
}
