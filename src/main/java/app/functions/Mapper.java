package app.functions;

/**
 * Maps one value to another.
 */
public interface Mapper<T, R> {
    R invoke(T value);
}
