/*
 * Declares a settings type whose one method takes three profile image URL contracts (one of them
 * as a list) plus a typed key-value pair, and returns another builder.
 */
package app.builder;

import contracts.ProfileImageUrlContract;

import java.util.List;

import kotlin.Pair;
import settings.Settings;
import settings.SettingKey;

public interface SettingsBuilder extends Settings {
    SettingsBuilder withSettings(ProfileImageUrlContract settings1,
                                 List<ProfileImageUrlContract> settings2,
                                 ProfileImageUrlContract settings3,
                                 Pair<SettingKey.Typed<?>, ?> settings4);
}
