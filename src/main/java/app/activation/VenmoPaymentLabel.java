/*
 * Reads the string form of a QrcPaymentType singleton once, when the class loads, and returns that
 * same String from every getter call.
 */
package app.activation;

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType;

import org.jetbrains.annotations.NotNull;

public final class VenmoPaymentLabel {
    @NotNull
    private static final String venmoLabel;

    @NotNull
    public static final String getVenmoLabel() {
        return venmoLabel;
    }

    static {
        // toString is called only here, so the getter never calls it again.
        venmoLabel = QrcPaymentType.Venmo.INSTANCE.toString();
    }
}
