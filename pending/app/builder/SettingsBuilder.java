package app.builder;

import contracts.ProfileImageUrlContract;

import java.util.List;

import core.Pair2;
import settings.Settings;
import settings.SettingKey;

public interface SettingsBuilder extends Settings {
    /**
     * Takes three contracts, a list of contracts and a typed key pair, and returns a
     * SettingsBuilder.
     */
    SettingsBuilder withSettings(ProfileImageUrlContract settings1,
                                 List<ProfileImageUrlContract> settings2,
                                 ProfileImageUrlContract settings3,
                                 Pair2<SettingKey.Typed<?>, ?> settings4);
}
