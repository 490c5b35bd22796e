/*
 * Enumerates cardholder verification methods and maps each one to an upper snake-case label
 * through toString, so OnlinePin becomes ONLINE_PIN.
 */
package app.cardpayment;

import kotlin.NoWhenBranchMatchedException;

public enum CvmMethod {
    Unknown,
    OnlinePin,
    OfflinePin,
    Signature,
    NoCvm,
    OnDevice;

    @Override
    public String toString() {
        // These labels differ from name(), so code that needs the constant's declared name should
        // call name() rather than toString().
        switch (this) {
            case Unknown: return "UNKNOWN";
            case OnlinePin: return "ONLINE_PIN";
            case OfflinePin: return "OFFLINE_PIN";
            case Signature: return "SIGNATURE";
            case NoCvm: return "NO_CVM";
            case OnDevice: return "ON_DEVICE";
            default: throw new NoWhenBranchMatchedException();
        }
    }
}
