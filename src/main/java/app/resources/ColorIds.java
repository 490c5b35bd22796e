package app.resources;

public final class ColorIds {
  public static final int colorOne = 0x7f050005;
  public static final int colorTwo = 0x7f050013;
  public static final int colorThree = 0x7f050019;
}
