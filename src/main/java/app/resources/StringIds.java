package app.resources;

public final class StringIds {
  public static final int stringOne = 2131296274;
  public static final int stringTwo = 2131296276;
}
