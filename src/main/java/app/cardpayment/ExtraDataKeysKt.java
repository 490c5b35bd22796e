/*
 * Exposes a fixed list of extra-data key names, and the getter returns the same array instance on
 * every call.
 */
package app.cardpayment;

public final class ExtraDataKeysKt {
    private static final String[] keys = {"gratuityAmount", "localUUID", "readerSwVersion", "apiReference", "magnesPaypalClientMetaDataId"};

    public static final String[] getKeys() {
        return keys;
    }
}
