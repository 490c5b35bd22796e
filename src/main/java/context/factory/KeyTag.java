package context.factory;

/**
 * Identifies a binding by the type of its value and an optional tag.
 *
 * @param <T> the type of the bound value
 */
public final class KeyTag<T> {

  private final String tag;

  /* The type name, followed by '#' and the tag when one is set. */
  public final String getKey() {
    return this.fullKey;
  }

  private final String fullKey;

  // The data type being keyed.
  private final Class<T> key;

  @Override
   public String toString() {
    return "KeyTag(type=" + this.key.getName() + ", tag=" + this.tag+ ")";
  }

  /**
   * Two tags with the same type and tag text build the same key string.
   */
  public KeyTag( Class<T> key,  String tag) {
    this.key = key;
    this.tag = tag;
    // For example, String.class with tag "a" gives "java.lang.String#a", and a null tag gives
    // "java.lang.String".
    this.fullKey = tag != null ? key.getName() + '#' + tag : key.getName();
  }

  public KeyTag( Class<T> key) {
    this(key, null);
  }
}
