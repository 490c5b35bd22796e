package app.resources;

public final class LayoutIds {
  public static final int layoutOne = 2130969490;
}
