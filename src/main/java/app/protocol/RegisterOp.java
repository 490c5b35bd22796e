package app.protocol;

/** Register operations of the REG command. */
public enum RegisterOp implements Keyed {
    READ, WRITE
}
