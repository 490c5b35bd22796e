package json;

/** Thrown when a JSON text does not parse, or a key or index is missing or holds another type. */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
