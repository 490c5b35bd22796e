/*
 * A minimal optional holder whose empty state is one shared instance. of(null) yields a
 * non-present holder instead of throwing, and get throws IllegalStateException when no value is
 * present.
 */
package app.speech;

public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null, false);

    private T value;
    private boolean present;

    private Optional(T value, boolean present) {
        this.value = value;
        this.present = present;
    }

    public static <T> Optional<T> empty() {
        // The unchecked cast holds for every T because EMPTY never carries a value.
        @SuppressWarnings("unchecked") Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value, (value == null ? false : true));
    }

    public T get() {
        if (!isPresent()) {
            throw new IllegalStateException("Optional has no value");
        }
        return value;
    }

    public boolean isPresent() {
        return present;
    }
}
