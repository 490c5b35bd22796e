/*
 * Adds a header layout resource id to the header view's resources contract.
 */
package com.torlatro.sdk.feature.qrc.ui.activation;

public interface ActivationViewResources extends ActivationBottomSheetHeaderView.ViewResources {
    public abstract int headerResId();
}
