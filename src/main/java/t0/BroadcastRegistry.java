package t0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers receivers for system broadcasts (such as the Bluetooth link's ACL events) on the
 * application context.
 */
public class BroadcastRegistry {
    private final Context context;

    private BroadcastRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BroadcastRegistry getInstance(Context context) {
        return new BroadcastRegistry(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
