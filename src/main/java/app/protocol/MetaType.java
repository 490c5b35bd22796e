package app.protocol;

/** Operations of the META command (matched by constant name). */
public enum MetaType implements Keyed {
    CLEAR, FILE_PUT, REGISTER_GET
}
