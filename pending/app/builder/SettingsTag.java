/*
 * Empty interface that extends ApduResponse and adds no members.
 */
package app.builder;

import settings.ApduResponse;

public interface SettingsTag extends ApduResponse {
}
