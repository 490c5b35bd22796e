/*
 * Allows fast contactless handling only when the entry mode is contactless, the user has one fixed
 * beta feature enabled, and the global kill switch is off.
 */
package app.cardpayment;

import app.features.FeatureFlags;

import com.torlatro.android.entities.UserConfig;
import com.torlatro.android.entities.UserInfo;
import com.torlatro.sdk.feature.cardreader.payment.TransactionPolicy;

import java.util.Set;

public final class FastContactlessPolicy implements TransactionPolicy {
    @Override
    public boolean isAllowed(CardEntryMode entryMode, UserConfig user) {
        // The checks short-circuit in order, so the beta lookup and the flag read are skipped for
        // entries that are not contactless.
        return entryMode == CardEntryMode.Contactless && isFastContactlessBetaEnabled(user) && !FeatureFlags.INSTANCE.isKillSwitchOn();
    }

    public final boolean isFastContactlessBetaEnabled(UserConfig user) {
        // A null user, null user info or null beta set each returns false instead of throwing.
        UserInfo info = user == null ? null : user.getUserInfo();
        if (info == null) {
            return false;
        }
        Set<String> betaFeatures = info.getBetaFeatures();
        return betaFeatures != null && betaFeatures.contains("payments-sdk-fast-contactless-android-6");
    }
}
