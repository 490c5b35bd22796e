/*
 * Produces a finished Notification each time build is called.
 */
package cardreader.update;

import android.app.Notification;

public interface NotificationFactory {

    Notification build();
}
