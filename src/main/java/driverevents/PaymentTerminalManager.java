package driverevents;

import android.content.Context;

/**
 * Holds the application context for the payment terminal handlers.
 */
public class PaymentTerminalManager {
    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
