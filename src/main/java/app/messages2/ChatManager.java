/*
 * Keeps the driver's chat state in memory and drives voice playback. Server replies come in
 * through sendCallback to addMessage, which drops repeated ids, caps the log, raises the unseen
 * count and queues voice clips from other senders, announcing changes to MessageListener objects.
 * Templates, permission bits and recipients come from loadTemplates, loadPermissions and the fixed
 * targets, and getTargets and getVoiceTargets filter recipients by those bits. VoicePlayback
 * entries share one MediaPlayer and Visualizer and move through WAITING, BUFFERING, PLAYING and
 * READY. playQueue and currentPlayback run them one at a time, and stop(true) pulls the next clip
 * through playNext.
 */
package app.messages2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.jobs.SessionManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import chat.ChatMessage;
import model.ChatTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.ChatSettings;
import geo.GeoPoint2;

import net.ResponseCallback;

import commands.ApiCommand;

import server.api.DispatchApi;
import chat.FileUploader;

public class ChatManager {

    DriverApp app;
    AudioManager audioManager;

    FileUploader uploader;
    DispatchApi sender;

    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;

    /**
     * templatesById and templates are filled together by addTemplate and cleared together by
     * clearTemplates; the list keeps the server's order.
     */
    private HashMap<Integer, ChatTemplate> templatesById = new HashMap<>();
    ArrayList<ChatTemplate> templates = new ArrayList<>();
    /**
     * messagesById and messages hold the same messages, the list in arrival order; addMessage
     * keeps them in step, also when it evicts the oldest.
     */
    HashMap<Integer, ChatMessage> messagesById = new HashMap<>();
    ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * fixedTargets holds the three built-in recipients; getTargets and getVoiceTargets append
     * extraTargets after them.
     */
    ArrayList<ChatRecipient> fixedTargets = new ArrayList<>();
    ArrayList<ChatRecipient> extraTargets = new ArrayList<>();
    ArrayList<MessageListener> listeners = new ArrayList<>();

    private int                 unseenCount = 0;
    /**
     * Shared by sendMessage and fetchMessage; only a POST_SENDMESSAGE failure shows a toast, and
     * any other command is ignored by both switches.
     */
    ResponseCallback sendCallback = new ResponseCallback() {
        @Override
        public int onError(String command, Object userData, int errorCode) {
            switch (ApiCommand.fromName(command)) {
                case POST_SENDMESSAGE:
                    Toast.makeText(app, app.getString(R.string.Failed), Toast.LENGTH_SHORT).show();
                    break;
            }
            return 0;
        }

        @Override
        public void onResponse(String command, Object userData, JsonObject2 data) {
            switch (ApiCommand.fromName(command)) {
                case GET_MESSAGE:
                case POST_SENDMESSAGE:
                    // check for IM object, add, play
                    final JsonObject2 im = data.optObject("im");
                    final boolean fetched = ApiCommand.fromName(command) == ApiCommand.GET_MESSAGE;
                    // The server may echo the stored message back as "im". It is logged without
                    // raising the unseen count; a fetched one arrives as new. A parse failure
                    // still ends in the OK toast of a sent one.
                    if (im != null) {
                        try {
                            final ChatMessage message = new ChatMessage();
                            message.fromJson(im);
                            addMessage(fetched, message);
                        } catch (JsonException jx) {
                            jx.printStackTrace();
                        }
                    }
                    if (!fetched) Toast.makeText(app, app.getString(R.string.OK), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The application's network manager must already exist, since DispatchApi is built from it
     * here; the default recipients are added once per instance.
     */
    public ChatManager(DriverApp app) {
        this.app = app;

        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        uploader = new FileUploader(app);
        sender = new DispatchApi(app.getNetworkManager());

        addDefaultTargets();
    }

    /**
     * Only a failed upload is reported; success is silent.
     */
    final void reportUploadResult(boolean success) {
        if (!success) {
            util.ErrorLog.report("Failed to upload voice message");
        }
    }

    /**
     * Every permission flag starts true, so everything is allowed until loadPermissions runs.
     */
    private boolean customAllowed = true;
    private boolean canSendToDispatch = true;
    private boolean canSendToDriver = true;
    private boolean canVoiceToDispatch = true;
    private boolean canVoiceToDriver = true;

    /**
     * Playback listeners keyed by message id; access locks the map itself because the poll thread
     * reads it.
     */
    private HashMap<Integer, ArrayList<PlaybackListener>> listenersByMessage = new HashMap<>();
    /**
     * Clips waiting to play, oldest first; currentPlayback is the one playing or last played, and
     * both change only while playQueue is locked.
     */
    private ArrayList<VoicePlayback> playQueue = new ArrayList<>();
    private VoicePlayback    currentPlayback = null;

    private void addTemplate(ChatTemplate template) {
        // A repeated id replaces the map entry while the list gains a second entry.
        templatesById.put(new Integer(template.id), template);
        templates.add(template);
    }

    private String getCachePath() { return app.getCacheDir().getAbsolutePath(); }

    /**
     * The target codes match the bits in loadPermissions: 2 dispatch, 1 driver, -1 both. Each call
     * appends three more entries.
     */
    public void addDefaultTargets() {
        fixedTargets.add(new ChatRecipient(app.getString(R.string.chat_dispatch), 2));
        fixedTargets.add(new ChatRecipient(app.getString(R.string.chat_driver), 1));
        fixedTargets.add(new ChatRecipient(app.getString(R.string.chat_all), -1));
    }

    /**
     * Iterates the live list, so a listener must not add or remove listeners inside onMessageEvent
     * or the loop throws ConcurrentModificationException.
     */
    public void notifyListeners(MessageEvent event, final Object arg) {
        for (MessageListener listener: listeners) listener.onMessageEvent(event, arg);
    }

    public void removeListener(MessageListener listener) { listeners.remove(listener); }
    /**
     * Permissions, recipients and playback are untouched; only clearUnseen notifies, with 0, and
     * no MESSAGE_REMOVED events go out for the dropped messages.
     */
    public void reset() {
        clearTemplates();
        clearUnseen();
        messagesById.clear();
        messages.clear();
    }

    public void sendMessage(final ChatMessage message, final ChatRecipient recipient) {
        // A recipient id of 0 passes null as the id list, leaving recipient.target to address the
        // message; any other id becomes a one-element list.
        List<Integer> tmp = null;
        if (recipient.id != 0) {
            tmp = new ArrayList<>();
            tmp.add(recipient.id);
        }

        // attach location info
        Location location = app.getLocationService().getLastLocation();
        // Uses the last known fix without waiting for a new one; longitude is passed before
        // latitude.
        if (location != null) {
            message.location = new GeoPoint2(location.getLongitude(), location.getLatitude());
        }

        sender.sendMessage(message, tmp, recipient.target, sendCallback, null);
    }

    /** Fetches a message the server holds for the driver (the ping's mail queue names it), unless it is held already. */
    public void fetchMessage(int messageId) {
        // Without a session nothing is fetched; the reply reaches sendCallback as GET_MESSAGE and
        // is logged as new.
        final ChatSettings session = app.getSessionManager().getSession();
        if (session != null && findMessage(messageId) == null) sender.getMessage(session, messageId, sendCallback);
    }

    public void uploadVoice(final String url, final String filename, final ChatRecipient target) {
        // A "chat" token is fetched first; url and filename travel on as TokenUploadCallback's
        // kind and target, and target becomes the recipient of the message sent after upload.
        app.getSessionManager().fetchJwt("chat", new TokenUploadCallback(this, url, filename, target));
    }

    public void loadPermissions(JsonObject2 data) {
        // Only these three are reset, so the two send flags keep their previous values if parsing
        // fails below.
        customAllowed = true;
        canVoiceToDispatch = true;
        canVoiceToDriver = true;

        try {
            // A missing perms, driver, custom or send_to throws before any flag is assigned,
            // leaving the defaults just set.
            final int customAllowed = data.getObject("perms").getObject("driver").getInt("custom");
            final int allowed = data.getObject("perms").getObject("driver").getInt("send_to");
            // An absent voice_send_to counts as 3, both bits set.
            final int voiceAllowed = data.getObject("perms").getObject("driver").optInt("voice_send_to", 3);

            this.customAllowed = (customAllowed == 1);
            // send_to is a bit mask where 2 allows dispatch and 1 allows drivers; for example 2
            // gives dispatch true and driver false, and 3 allows both.
            this.canSendToDispatch = ((allowed & 2) != 0);
            this.canSendToDriver = ((allowed & 1) != 0);
            this.canVoiceToDispatch = ((voiceAllowed & 2) != 0);
            this.canVoiceToDriver = ((voiceAllowed & 1) != 0);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    public void loadTemplates(JsonObject2 data) {
        // Templates parsed before a malformed entry are kept, and listeners are told in every
        // case, receiving the live templates list.
        clearTemplates();
        try {
            final JsonArray2 tmpls = data.getArray("tmpls");
            final ArrayList<ChatTemplate> added = new ArrayList<>();

            for (int i = 0; i < tmpls.length(); i += 1) {
                ChatTemplate tmpl = new ChatTemplate();
                tmpl.fromJson(tmpls.getObject(i));
                addTemplate(tmpl);
            }
        } catch (JsonException jx) {
            jx.printStackTrace();
        }

        notifyListeners(MessageEvent.MESSAGE_TEMPLATES_CHANGED, templates);
    }

    public synchronized void playMessage(ChatMessage message, boolean force) {
        // Both the manager's monitor and playQueue are held, so the queue and currentPlayback
        // change together with playNext and stopPlayback.
        synchronized (playQueue) {
            if (force) {
                // A forced play stops the current clip without advancing, then plays this message
                // at once; queued clips stay queued.
                stopPlayback(false);

                // The current instance is reused only when it holds this very message object, so a
                // download already under way is not started again.
                if (currentPlayback == null || currentPlayback.getMessage() != message) {
                    // create new, discard old regardless
                    currentPlayback = new VoicePlayback(message);
                }

                // play
                currentPlayback.play();
            } else {
                // A queued clip starts only when nothing is buffering or playing; otherwise the
                // active clip's stop(true) reaches playNext later.
                playQueue.add(new VoicePlayback(message));
                playNext();
            }
        }
    }

    public synchronized void playNext() {
        synchronized (playQueue) {
            // READY means the last clip finished or was stopped, and WAITING means it never
            // started or its download was cancelled; BUFFERING and PLAYING keep the queue waiting.
            if (currentPlayback == null || currentPlayback.getState() == PlaybackState.READY || currentPlayback.getState() == PlaybackState.WAITING) {
                // get next from queue
                if (playQueue.size() > 0) {
                    currentPlayback = playQueue.remove(0);
                    currentPlayback.play();
                }
            }
        }
    }

    public synchronized void stopPlayback(boolean next) {
        synchronized (playQueue) {
            if (currentPlayback != null) {
                // With next true the queue advances through playNext; a clip that is WAITING or
                // READY ignores the call.
                currentPlayback.stop(next);
            }
        }
    }

    public void addPlaybackListener(ChatMessage message, PlaybackListener listener) {
        synchronized (listenersByMessage) {
            // Keyed by message id, so a listener hears every playback of that message; it is added
            // at most once per id.
            ArrayList<PlaybackListener> listeners = listenersByMessage.get(message.id);
            if (listeners == null) {
                listeners = new ArrayList<>();
                listenersByMessage.put(message.id, listeners);
            }

            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    public void removePlaybackListener(PlaybackListener listener) {
        synchronized (listenersByMessage) {
            // Emptied keys are collected and removed after the loop, because removing from the map
            // while iterating its keySet would throw.
            final ArrayList<Integer> remove = new ArrayList<>();
            for (Integer key: listenersByMessage.keySet()) {
                ArrayList<PlaybackListener> listeners = listenersByMessage.get(key);
                if (listeners != null) {
                    if (listeners.contains(listener)) {
                        listeners.remove(listener);
                        if (listeners.size() == 0) remove.add(key);
                    }
                }
            }
            for (Integer key: remove) listenersByMessage.remove(key);
        }
    }

    public void addListener(MessageListener pListener) {
        // A repeated registration is ignored.
        if (!listeners.contains(pListener)) listeners.add(pListener);
    }
    public void addMessage(boolean markAsNew, ChatMessage pMessage) {
        // A message id already held is ignored entirely: no event, no unseen change, no playback.
        if (!messagesById.containsKey(pMessage.id)) {
            messagesById.put(pMessage.id, pMessage);
            messages.add(pMessage);

            // At most 200 messages are kept; the 201st evicts the oldest from both collections and
            // sends MESSAGE_REMOVED before the new message's MESSAGE_LOGGED.
            if (messages.size() > 200) {
                // keep max 200 messages in mem
                ChatMessage removed = messages.remove(0);
                messagesById.remove(Integer.valueOf(removed.id));
                notifyListeners(MessageEvent.MESSAGE_REMOVED, removed);
            }

            // Only messages marked new, with priority at most 1 and a type other than 1, raise the
            // unseen count.
            if (markAsNew && pMessage.priority <= 1 && pMessage.type != 1)
                incrementUnseen();
            notifyListeners(MessageEvent.MESSAGE_LOGGED, pMessage);

            // voice messages
            final ChatSettings settings = app.getSessionManager().getSession();
            // Without a session the id is -1, so every message counts as from someone else unless
            // its senderId is -1.
            final int driverId = settings != null ? settings.driverId : -1;
            if (driverId != pMessage.senderId) {
                // message from someone else
                if (pMessage.voiceId != null && pMessage.voiceId.trim().length() > 0) {
                    // play voice message
                    playMessage(pMessage, false);
                }
            }
        }
    }

    /**
     * Sends no event; loadTemplates announces the change after refilling.
     */
    public void clearTemplates() {
        templatesById.clear();
        templates.clear();
    }
    public void clearUnseen() {
        unseenCount = 0;
        notifyListeners(MessageEvent.UPDATED_UNSEEN_AMOUNT, 0);
    }

    public boolean isCustomAllowed() {
        return customAllowed;
    }

    public VoicePlayback getCurrentPlayback() {
        return currentPlayback;
    }

    /**
     * Returns the stored list itself, or null when nothing is registered for that id; pollRunnable
     * copies it before iterating.
     */
    public ArrayList<PlaybackListener> getPlaybackListeners(ChatMessage message) {
        synchronized (listenersByMessage) {
            return listenersByMessage.get(message.id);
        }
    }

    public ArrayList<ChatMessage> getMessages() { return this.messages; }

    /**
     * Scans newest first; returns null if the id was never logged or has been evicted.
     */
    public ChatMessage findMessage(int messageId) {

        for (int i = messages.size() - 1; i >= 0; i -= 1) {
            if (messages.get(i).id == messageId) {
                return messages.get(i);
            }
        }

        return null;
    }

    public ArrayList<ChatRecipient> getTargets() {
        final ArrayList<ChatRecipient> targets = new ArrayList<>();
        targets.addAll(fixedTargets);
        targets.addAll(extraTargets);
        // The index advances only when nothing was removed, since remove shifts the next entry
        // into slot i.
        for (int i = 0; i < targets.size(); ) {
            if (targets.get(i).target == 2 && !canSendToDispatch) {
                targets.remove(i);
            } else if (targets.get(i).target == 1 && !canSendToDriver) {
                targets.remove(i);
            } else if (targets.get(i).target == -1 && (!canSendToDispatch || !canSendToDriver)) {
                targets.remove(i);
            } else {
                i++;
            }
        }
        return targets;
    }

    /**
     * Never returns null: an unknown id yields a new grey template that is not stored, so each
     * call creates another.
     */
    public ChatTemplate getTemplate(int id) {
        ChatTemplate template = templatesById.get(id);
        if (template == null) {
            template = new ChatTemplate();
            template.color = "#909090";
        }
        return template;
    }

    /**
     * Returns the live list, which loadTemplates and reset clear in place.
     */
    public ArrayList<ChatTemplate> getTemplates() { return this.templates; }

    public int getUnseenCount() {
        return unseenCount;
    }
    /**
     * Same filter as getTargets but on the voice bits; voice_send_to 1 leaves only the driver
     * target.
     */
    public ArrayList<ChatRecipient> getVoiceTargets() {
        final ArrayList<ChatRecipient> targets = new ArrayList<>();
        targets.addAll(fixedTargets);
        targets.addAll(extraTargets);
        for (int i = 0; i < targets.size(); ) {
            if (targets.get(i).target == 2 && !canVoiceToDispatch) {
                targets.remove(i);
            } else if (targets.get(i).target == 1 && !canVoiceToDriver) {
                targets.remove(i);
            } else if (targets.get(i).target == -1 && (!canVoiceToDispatch || !canVoiceToDriver)) {
                targets.remove(i);
            } else {
                i++;
            }
        }
        return targets;
    }
    public void incrementUnseen() {
        // Listeners get the new total, for example 3 after the third increment since the last
        // clearUnseen.
        unseenCount++;
        notifyListeners(MessageEvent.UPDATED_UNSEEN_AMOUNT, unseenCount);
    }

    /**
     * WAITING: not fetched yet; BUFFERING: download running; PLAYING: on the shared player; READY:
     * stopped or finished.
     */
    public enum PlaybackState { WAITING, BUFFERING, READY, PLAYING };

    /**
     * Plays one voice message through the manager's single MediaPlayer, so starting one resets
     * whatever the player was doing.
     */
    public class VoicePlayback {
        private ChatMessage message;
        private PlaybackState state;
        /**
         * Written by the visualizer callback and read by the poll thread; between clips it keeps
         * its last value.
         */
        private float volume = 0.0f;
        private Thread thread;
        private AudioManager.OnAudioFocusChangeListener focusListener;

        private Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                try {
                    float acum = 0;

                    // Sums the byte magnitudes, then maps the mean magnitude m to (1 - m/128) * 2:
                    // m of 128 gives 0.0, 64 gives 1.0, 0 gives 2.0.
                    for (int i = 0; i < bytes.length; i += 1) {
                        acum += Math.abs((float) bytes[i]);
                    }

                    if (visualizer.getEnabled()) volume = (1.0f - (acum / (bytes.length * 128))) * 2.0f;
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { }
        };
        private Runnable    pollRunnable;

        public VoicePlayback(ChatMessage message) {
            this.message = message;
            this.state = PlaybackState.WAITING;

            // The player and visualizer are created by the first VoicePlayback and reused by every
            // later one.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                // also create visualizer, if possible
                try {
                    // On Lollipop and later a session id of 0 is replaced by a generated one
                    // before the Visualizer attaches to it.
                    if (mediaPlayer.getAudioSessionId() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioSessionId(audioManager.generateAudioSessionId());
                    }
                    // The Visualizer is built only with RECORD_AUDIO granted; without it, or on
                    // any failure, visualizer stays null and volume is not updated.
                    if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
                    }
                } catch (Throwable cause) {
                    util.ErrorLog.report(cause);
                }
            }

            pollRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Pushes the current volume to this message's listeners about every 33 ms;
                        // stop interrupts the thread, the sleep throws and the loop ends.
                        while (true) {
                            final VoicePlayback playback = VoicePlayback.this;
                            final ArrayList<PlaybackListener> listeners;
                            synchronized (listenersByMessage) {
                                final ArrayList<PlaybackListener> held = ChatManager.this.getPlaybackListeners(playback.message);
                                // Copied under the lock so callbacks run without holding it and
                                // registration changes cannot break the iteration.
                                listeners = held != null ? new ArrayList<>(held) : null;
                            }
                            if (listeners != null) {
                                for (PlaybackListener listener: listeners) listener.onVolume(volume);
                            }

                            Thread.sleep(33); // 30FPS
                        }
                    } catch (Exception ex) {
                    }
                }
            };
        }

        /**
         * Does nothing unless focus is held, so repeated calls have no effect.
         */
        private void abandonFocus() {
            if (focusListener != null) {
                Log.d("TEST", "Abandoning focus.");
                audioManager.abandonAudioFocus(focusListener);
                focusListener = null;
            }
        }

        private void requestFocus() {
            // Any earlier request is dropped first, so only one focus listener exists at a time.
            abandonFocus();

            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;

                        // Losing focus only drops the request; the player is not paused here.
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            abandonFocus();
                            break;
                    }
                }
            };

            if (audioManager != null) {
                int status = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // A refused request clears the listener, leaving abandonFocus nothing to release.
                if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusListener = null;
                } else {
                    Log.d("TEST", "Got audio focus.");
                }
            }
        }

        private void setState(PlaybackState newState) {
            // Listeners hear only real changes; setting the same state twice is silent.
            if (state != newState) {
                state = newState;

                // update existing listeners
                final ArrayList<PlaybackListener> listeners = getPlaybackListeners(message);
                if (listeners != null) {
                    for (PlaybackListener listener: listeners) listener.onStateChanged(state);
                }
            }
        }

        public synchronized void download() {
            // Only a WAITING clip downloads; calls while buffering, playing or ready are ignored.
            if (state == PlaybackState.WAITING) {
                // download voice message
                setState(PlaybackState.BUFFERING);

                app.getSessionManager().fetchJwt("chat", new SessionManager.TokenCallback() {
                    @Override
                    public void onToken(String token) {

                        // Saves into the cache directory under voiceId with the .aac suffix, the
                        // path play checks.
                        uploader.download(token, getCachePath(), ".aac", message.voiceId, new FileUploader.UploadCompletionListener() {
                            @Override
                            public void onComplete(String filename, Object data) {
                                // The state check matters because stop may have moved a buffering
                                // clip back to WAITING while the download ran; then it does not
                                // play.
                                if (filename != null && filename.length() > 0) {
                                    // done downloading :)
                                    if (state == PlaybackState.BUFFERING) {
                                        // auto start playing if still requested
                                        play();
                                    }

                                } else {
                                    // failed, release
                                    stop(true);
                                }
                            }

                            // Download or token failures go through stop(true), turning BUFFERING
                            // into WAITING and advancing the queue.
                            @Override
                            public void onError(int httpError, int apiError, String message, Object data) {
                                // error, release this instance
                                stop(true);
                            }
                        }, null);
                    }

                    @Override
                    public void onTokenError() {
                        // error, release this instance
                        stop(true);
                    }
                });
            }
        }

        public ChatMessage getMessage() {
            return message;
        }

        public PlaybackState getState() { return state; }

        public synchronized void play() {

            // The cached file decides the path: if it is missing or unreadable, download starts
            // and calls play again when done.
            File file = new File(getCachePath(), message.voiceId + ".aac");
            if (file.canRead() == false) {
                download();
            } else if (state != PlaybackState.PLAYING) {
                setState(PlaybackState.PLAYING);
                try {
                    // Reset first because another VoicePlayback may have left the shared player
                    // prepared or playing.
                    mediaPlayer.reset();
                    requestFocus();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(getCachePath() + "/" + message.voiceId + ".aac");
                    // Natural completion stops this clip with next true, so the queue moves on.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stop(true);
                        }
                    });
                    // prepare blocks the calling thread until the file is ready.
                    mediaPlayer.prepare();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.start();
                    if (visualizer != null) {
                        visualizer.setDataCaptureListener(
                                captureListener, Visualizer.getMaxCaptureRate(), true, false);
                        visualizer.setEnabled(true);
                    }

                    // Each play starts a new poll thread; stop interrupts and drops it.
                    thread = new Thread(pollRunnable);
                    thread.start();
                } catch (IOException ioe) {
                    stop(true);
                }
            }
        }

        public synchronized void stop(boolean next) {

            // Only PLAYING and BUFFERING react; a WAITING or READY clip ignores stop and does not
            // advance the queue even with next true.
            if (state == PlaybackState.PLAYING) {
                abandonFocus();
                // READY is set before playNext runs so playNext treats this clip as finished and
                // takes the next one.
                setState(PlaybackState.READY);
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }
                if (visualizer != null) {
                    // The capture listener is detached so a stopped clip no longer writes its
                    // volume.
                    visualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate(), true, false);
                    visualizer.setEnabled(false);
                }

                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                if (next) playNext();
            } else if (state == PlaybackState.BUFFERING) {
                // Cancelling a download just returns to WAITING; the download's completion then
                // sees WAITING and does not play.
                setState(PlaybackState.WAITING);
                if (next) playNext();
            }
        }
    }

    public interface PlaybackListener {
        void onVolume(float volume);
        void onStateChanged(PlaybackState state);
    }
}
