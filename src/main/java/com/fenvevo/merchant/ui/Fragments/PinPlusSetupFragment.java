package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

/** A step of the PIN+ reader setup wizard; the host activity owns the reader, the connection and the steps. */
public abstract class PinPlusSetupFragment extends SetupFragment {
    private boolean mShowCloseButton = true;

    private PinPlusSetupActivity getSetupActivity() {
        return (PinPlusSetupActivity) getActivity();
    }

    protected ConnectionMode getConnectionMode() {
        return getSetupActivity().getConnectionMode();
    }

    protected ReaderType getReaderType() {
        return getSetupActivity().getReaderType();
    }

    protected void attemptConnection(ConnectionMode connectionMode) {
        getSetupActivity().attemptConnection(connectionMode);
    }

    /** Starts counting failed attempts afresh, so the next failure shows the first hint again. */
    protected void resetFragmentCounter() {
        getSetupActivity().resetFailedAttempts();
    }

    protected void setShowCloseButton(boolean show) {
        mShowCloseButton = show;
    }

    @Override
    public void onResume() {
        super.onResume();
        getSetupActivity().setCloseButtonShown(mShowCloseButton);
    }
}
