package app.protocol;

/**
 * A protocol value with the token that stands for it on the wire. Enums are keyed by their
 * constant name unless they give another key or wire name.
 */
public interface Keyed {
    default String getKey() {
        return ((Enum<?>) this).name();
    }

    default String wireName() {
        return getKey();
    }

    /**
     * Finds the constant of an enum by its wire token.
     */
    final class Lookup {
        private Lookup() {
        }

        /** The constant whose wire name is token, or null for none (or a null token). */
        public static <T extends Enum<T> & Keyed> T find(Class<T> type, String token) {
            if (token == null) return null;
            for (T value : type.getEnumConstants()) {
                if (token.equals(value.wireName())) return value;
            }
            return null;
        }

        public static <T extends Enum<T> & Keyed> T fromKey(Class<T> type, String key) {
            return find(type, key);
        }
    }
}
