package app.protocol;

/**
 * Data types of register values. BLOB registers cannot be read or written by REG commands.
 */
public enum RegisterType implements Keyed {
    U8 {
        @Override
        public Object parseValue(String value) {
            Integer v = parseInt(value);
            return v == null || v < 0 || v > 0xFF ? null : (Object) (byte) (int) v;
        }
    },
    U16 {
        @Override
        public Object parseValue(String value) {
            Integer v = parseInt(value);
            return v == null || v < 0 || v > 0xFFFF ? null : v;
        }
    },
    U32 {
        @Override
        public Object parseValue(String value) {
            try {
                long v = Long.parseLong(value);
                return v < 0 || v > 0xFFFFFFFFL ? null : (Object) v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    },
    TEXT {
        @Override
        public Object parseValue(String value) {
            return value;
        }
    },
    BLOB {
        @Override
        public Object parseValue(String value) {
            return null;
        }
    };

    static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value a token stands for in this type, or null when it is not one. */
    public abstract Object parseValue(String value);

    public boolean isUsable() {
        return this != BLOB;
    }
}
