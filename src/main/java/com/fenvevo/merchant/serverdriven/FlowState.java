package com.fenvevo.merchant.serverdriven;

/** Where a server-driven checkout stands: the screens shown so far. */
public class FlowState {
    private int mScreensShown;

    public int getScreensShown() {
        return mScreensShown;
    }

    public void onScreenShown() {
        mScreensShown++;
    }
}
