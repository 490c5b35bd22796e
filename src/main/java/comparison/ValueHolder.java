/*
 * Generic holder exposing a single value of type T through getValue.
 */
package comparison;

public final class ValueHolder<T> {

  private T value;

  public final T getValue() {
    return value;
  }
}
