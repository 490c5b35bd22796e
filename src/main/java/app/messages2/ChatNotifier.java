/*
 * Turns logged chat messages from other senders into a sound and an alert for the driver.
 * ChatManager's MESSAGE_LOGGED event reaches onMessageEvent, which passes each foreign message to
 * notifyMessage. That plays a sound and, for type 1 messages or high-priority ones while no
 * observer is registered, queues the id. It then either tells UnreadListeners, opens the popup
 * activity or posts a system notification. popUnread consumes the queue from its head and clears
 * the notification.
 */
package app.messages2;

import app.jobs.SessionManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyridor.dispatch.activity.MessagePopupActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.ChatActivity;

import java.util.ArrayList;
import java.util.LinkedList;

import chat.ChatMessage;

import model.ChatSettings;

public class ChatNotifier
    implements MessageListener {

    Context         context;
    SessionManager service;
    DriverApp                app;
    MediaPlayer     sound = null;
    /**
     * Ids waiting for the driver, oldest first; popUnread removes from the head.
     */
    LinkedList<Integer> unreadIds = new LinkedList<>();
    ArrayList<UnreadListener> listeners = new ArrayList<>();
    /**
     * Only their presence matters: while any observer is registered, priority 2 messages of other
     * types are not queued.
     */
    ArrayList<Object>   observers = new ArrayList<>();
    private NotificationManager notificationManager;

    public ChatNotifier(DriverApp app, SessionManager service) {
        this.app = app;
        this.context = app;
        this.service = service;

        final int maxRetry = 10;
        int tries = 0;
        // create MediaPlayer reference
        while ((sound == null) && (++tries < maxRetry)) {
            if ((sound = MediaPlayer.create(context, R.raw.message)) == null) {
                // if null, wait and retry
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ix) {
                }
            }
        }

        // notificationManager is set only here, on Android 8 and later; below that
        // showNotification and cancelNotification do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O /* api level 26 */) {
            notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel("tc-chat-message");

            NotificationChannel channel = new NotificationChannel(
                    "tc-chat-message", "chat", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("chat messages");

            notificationManager.createNotificationChannel(channel);
        }
    }

    private void cancelNotification() {
        if (notificationManager != null) {
            // 98 is also the id showNotification posts under, so each new notification replaces
            // the last and this call clears it.
            notificationManager.cancel(98);
        }
    }

    private void openChatPopup(int messageIndex) {
        // start a new activity to raise up the dialog
        final Intent pup = new Intent(context.getApplicationContext(), MessagePopupActivity.class);
        pup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_FROM_BACKGROUND);
        // notifyMessage passes the message id, stored under msgindex.
        pup.putExtra("msgindex", messageIndex);
        context.startActivity(pup);
    }

    private void notifyUnreadListeners(int senderId, int messageId) {
        for (UnreadListener l: listeners) {
            l.onUnreadChanged(senderId, messageId);
        }
    }
    private void playSound() {
        if (sound != null) {
            sound.start();
        }
    }
    public void addObserver(Object observer) {
        if (observers.contains(observer) == false) {
            observers.add(observer);
        }
    }

    public void notifyMessage(ChatMessage iMessage) {
        // Any priority of 1 or more plays the sound, even when the message is not queued.
        if (iMessage.priority >= 1) {
            playSound();
        }

        // Type 1 messages are always queued; others only at priority 2 or more and only while no
        // observer is registered.
        if ((iMessage.type == 1) || (observers.isEmpty() && iMessage.priority >= 2)) {
            unreadIds.add(iMessage.id);

            if (listeners.isEmpty()) {
                // open dialog a new context, if we have no listeners
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !app.isInForeground()) {
                    showNotification(iMessage);
                } else {
                    openChatPopup(iMessage.id);
                }
            } else {
                // With listeners present no popup is shown; they get 1 and the message id.
                notifyUnreadListeners(1, iMessage.id);
            }
        }
    }

    void showNotification(ChatMessage iMessage) {
        if (notificationManager == null) return;

        final Intent intent = new Intent(app.getApplicationContext(), DriverApp.resolveClass(ChatActivity.class));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
        stackBuilder.addNextIntentWithParentStack(intent);

        // FLAG_IMMUTABLE is added only from API 23, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(0, flags);

        Notification notification =
                new NotificationCompat.Builder(app, "tc-chat-message")
                .setSmallIcon(R.drawable.ic_tab_chat)
                .setContentTitle(iMessage.title)
                .setContentText(iMessage.text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("msg")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        notificationManager.notify(98, notification);
    }

    /**
     * Drops the head id and returns the next one, or 0 when none remain; for example queue [5, 9]
     * returns 9 and [5] returns 0.
     */
    public int popUnread() {
        cancelNotification();
        if (!unreadIds.isEmpty()) {
            unreadIds.removeFirst();

            if (!unreadIds.isEmpty()) {
                return unreadIds.peek();
            }
        }
        return 0;
    }

    public int getUnreadCount() { return unreadIds.size(); }

    public void removeObserver(Object observer) {
        observers.remove(observer);
    }

    public void addListener(UnreadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UnreadListener listener) { listeners.remove(listener); }

    @Override
    public void onMessageEvent(MessageEvent event, Object data) {
        switch (event) {
            case MESSAGE_LOGGED:
                if (data instanceof ChatMessage) {
                    final ChatMessage message = (ChatMessage) data;
                    final ChatSettings settings = service.getSession();
                    // Without a session nothing is notified, and the driver's own messages are
                    // skipped.
                    if (settings != null && settings.driverId != message.senderId) {
                        notifyMessage(message);
                    }
                }
                break;
        }
    }

    public interface UnreadListener {
        void onUnreadChanged(int unread, int messageId);
    }
}
