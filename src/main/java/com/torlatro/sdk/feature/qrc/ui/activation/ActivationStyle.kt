package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes

/** The texts of an activation sheet's header. */
interface ActivationStyle {
    @StringRes fun getTitle(): Int
    @StringRes fun getButtonText(): Int
    @StringRes fun getOnTitle(): Int
    @StringRes fun getOffTitle(): Int
    @StringRes fun getOnDescription(): Int
    @StringRes fun getOffDescription(): Int
    @StringRes fun getDefaultText(): Int
    @StringRes fun getHeaderTitle(): Int
    @StringRes fun getProgressDescription(): Int
    @StringRes fun getSecondaryText(): Int
    @StringRes fun getDefaultMessage(): Int
    @StringRes fun getSuccessMessage(): Int
    fun headerResId(): Int
    @StringRes fun getOptionalLinkText(): Int?
}
