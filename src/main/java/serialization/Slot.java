/*
 * Declares the generic type Slot<T> with no fields or methods of its own.
 */
package serialization;

public class Slot<T> {
}
