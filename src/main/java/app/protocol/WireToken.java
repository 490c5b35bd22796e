package app.protocol;

/**
 * The tokens that open a meter line ("!" event, ">" prompt, "=" answer, "*" notification) and
 * the answer tokens that may follow "=". Only the four line openers are blocking.
 */
public enum WireToken implements Keyed {
    TOKEN_EVENT("!", true),
    TOKEN_PROMPT(">", true),
    TOKEN_ANSWER("=", true),
    TOKEN_NOTIFICATION("*", true),
    TOKEN_OK("OK", false),
    TOKEN_ERROR("ERROR", false),
    TOKEN_UNAUTHORISED("UNAUTHORISED", false),
    TOKEN_ABORTED("ABORTED", false),
    TOKEN_META_COMPLEX("+", false);

    private final String token;
    private final boolean blocking;

    WireToken(String token, boolean blocking) {
        this.token = token;
        this.blocking = blocking;
    }

    @Override
    public String wireName() {
        return token;
    }

    public boolean isBlocking() {
        return blocking;
    }
}
