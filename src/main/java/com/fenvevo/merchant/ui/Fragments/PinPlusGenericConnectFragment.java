/*
 * Base for connect-prompt screens: it supplies an OK button that starts a connection attempt in
 * the current mode and leaves the image and text to subclasses.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.R;

public abstract class PinPlusGenericConnectFragment extends PinPlusSetupStatusFragment {

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_ok;
    }

    @Override
    protected void handleLeftButtonClick() {
        attemptConnection(getConnectionMode());
    }

}
