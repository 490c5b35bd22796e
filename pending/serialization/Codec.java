/*
 * Contract for building T from records, keys and text, for writing T back to text, and for making
 * empty and copied values.
 */
package serialization;

public interface Codec<T> {

  T fromRecord(jm.i_2 record);

  T parseKey(String key);

  String serialize(T value);

  T deserialize(String text);

  T createEmpty();

  T copyOf(T value);

}
