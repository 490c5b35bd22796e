package phone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyridor.dispatch.x.R;

/**
 * A notification telling how many SIP calls are going on; it opens the calls screen. No calls, no
 * notification.
 */
public class CallCountNotifier {
    static final String CHANNEL = "tc-sip-calls";
    static final int ID = 96;

    private final Context context;
    private final Class<?> screen;
    private final NotificationManager manager;

    public CallCountNotifier(Context context, Class<?> screen) {
        this.context = context;
        this.screen = screen;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "calls", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void setCallCount(int count) {
        if (count <= 0) {
            manager.cancel(ID);
            return;
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_dialog_alert)
                .setContentTitle(context.getString(R.string._call_status_in_call))
                .setContentText(Integer.toString(count))
                .setContentIntent(open)
                .setOngoing(true)
                .build());
    }
}
