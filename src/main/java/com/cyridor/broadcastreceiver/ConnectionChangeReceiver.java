/*
 * Debounces connectivity broadcasts. Each broadcast cancels the pending refresh and schedules a
 * new one, so PermissionChecker.refresh runs once, ten seconds after the last broadcast in a
 * burst.
 */
package com.cyridor.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import permission.PermissionChecker;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Bound to the Looper of the thread that constructs the receiver, which is where the delayed
     * refresh runs.
     */
    private Handler handler = new Handler();
    /**
     * Per-instance, so the debounce only covers broadcasts delivered to this same receiver object.
     */
    private Runnable pendingAction;


    @Override
    public void onReceive(final Context context, Intent intent) {
        if ( pendingAction != null )
            handler.removeCallbacks(pendingAction);

        pendingAction = new Runnable()
        {
            public void run()
            {
                PermissionChecker.refresh(context);
            }
        };

        handler.postDelayed(pendingAction, 10000);
    }

}
