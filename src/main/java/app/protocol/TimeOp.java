package app.protocol;

/** Operations of the TIME command. */
public enum TimeOp implements Keyed {
    GET, SET
}
