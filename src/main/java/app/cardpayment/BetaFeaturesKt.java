/*
 * Checks whether a user's beta-feature set contains the given feature id, going through user info
 * without any null checks.
 */
package app.cardpayment;

import com.torlatro.android.entities.UserConfig;

public final class BetaFeaturesKt {
    public static final boolean hasBetaFeature(UserConfig user, String featureId) {
        return user.getUserInfo().getBetaFeatures().contains(featureId);
    }
}
