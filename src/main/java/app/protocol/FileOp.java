package app.protocol;

/** Operations of the FILE command. */
public enum FileOp implements Keyed {
    GET, PUT
}
