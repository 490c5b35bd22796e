package warnings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyridor.dispatch.x.R;

/**
 * Shows a warning to the driver as a notification (one at a time, the newest replaces the last).
 */
public class WarningNotifier {
    static final String CHANNEL = "tc-warning";
    static final int ID = 97;

    private final Context context;
    private final NotificationManager manager;

    public WarningNotifier(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "warnings", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void show(String title, String message) {
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }
}
