package json;

/**
 * Reads one JSON text into its value: a JsonObject2, JsonArray2, String, Number, Boolean or
 * {@link JsonObject2#NULL}. Malformed text throws JsonException.
 */
public final class JsonParser {

    private final String text;

    public JsonParser(String text) {
        this.text = text;
    }

    public Object parse() {
        return JsonValues.parse(text);
    }
}
