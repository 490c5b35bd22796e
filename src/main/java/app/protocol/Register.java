package app.protocol;

/**
 * A meter register, named on the wire by its letter or number ("K", "12").
 */
public final class Register implements Keyed {
    private final String name;

    public Register(String name) {
        this.name = name;
    }

    /** The register a token names, or null when the token is not a register name. */
    public static Register parse(String token) {
        return token != null && token.matches("[A-Z]|[0-9]+") ? new Register(token) : null;
    }

    public static Register fromWire(String token) {
        return parse(token);
    }

    @Override
    public String wireName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Register && ((Register) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
