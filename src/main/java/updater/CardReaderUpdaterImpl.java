package updater;

import android.app.NotificationManager;
import android.content.Context;

import com.torlatro.sdk.feature.cardreader.readers.update.CardReaderUpdater;

import cardreader.update.NotificationFactory;

/** Posts a reader-update notification under the given id, replacing any shown under it. */
public final class CardReaderUpdaterImpl implements CardReaderUpdater {
    private final NotificationManager manager;

    public CardReaderUpdaterImpl(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void update(int version, NotificationFactory builder) {
        manager.notify(version, builder.build());
    }
}
