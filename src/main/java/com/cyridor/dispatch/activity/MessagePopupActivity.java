/*
 * Shows incoming chat messages one at a time in a full-screen popup that turns the screen on and
 * sets the lock screen aside. The current message is identified by an index that comes from the
 * intent or saved state; later ones are taken from the chat notifier's unread queue until it
 * yields 0, which closes the popup. For each message the activity renders the sender, text,
 * template colour, optional YES/NO reply buttons and a voice player. The voice player is driven by
 * a playback listener registered with the chat manager. The activity also listens for unread-count
 * changes and re-renders the current message whenever the count changes.
 */
package com.cyridor.dispatch.activity;

import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.messages2.ChatManager;
import app.messages2.ChatNotifier;
import app.messages2.ChatRecipient;

import chat.ChatMessage;
import model.ChatTemplate;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.view.SoundLevel;
import com.cyridor.txconnect.connect.ui.fontmaterial.ButtonMaterial;

public class MessagePopupActivity extends DriverAppActivity implements ChatNotifier.UnreadListener {
    DriverApp app;
    TextView senderText;
    TextView messageText;
    Button closeButton;
    Button yesButton;
    Button noButton;
    LinearLayout closeLayout;
    LinearLayout yesNoLayout;
    ChatMessage message;
    /**
     * Index of the message on screen, looked up through the chat manager; 0 is what the unread
     * queue returns when it is empty.
     */
    int messageIndex = 0;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    View voiceMessageView;

    SoundLevel soundLevel;
    ButtonMaterial rewindButton;
    ButtonMaterial listenButton;
    ProgressBar progressBar;
    /**
     * The one listener this popup has registered for playback events; it is replaced each time a
     * message is shown.
     */
    ChatManager.PlaybackListener playbackListener;
    ImageView senderIcon;

    /**
     * Move the popup to the next message
     */
    public void showNextMessage() {
        // Takes the next unread index off the notifier's queue, so each index is shown only once
        // by this path.
        messageIndex = app.getChatNotifier().popUnread();
        // An index of 0 means the queue is empty, so the popup closes instead of showing a blank
        // message.
        if (messageIndex != 0) {
            showMessage();
        } else {
            finish();
        }
    }

    /**
     * Show the message at the current index
     */
    public void showMessage() {

        message = app.getChatManager().findMessage(messageIndex);

        if (message != null) {
            startPlayback();
            // flag bit 2 selects the dispatch icon, otherwise the mobile icon is shown
            int sourceIcon = (message.flags & 2) != 0 ?
                    R.drawable.dispatch_src_inv : R.drawable.mobile_src_inv;
            senderIcon.setImageResource(sourceIcon);

            TextView tvFrom = (TextView) this.findViewById(R.id.act_msgpopup_from);
            tvFrom.setText(message.senderName);

            // The template colour is multiplied into the top bar's existing background, tinting it
            // rather than replacing it.
            ChatTemplate template = app.getChatManager().getTemplate(message.templateId);
            if (template != null) {
                LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.linearlayout_top_bar);
                Drawable background = mainLayout.getBackground();
                background.setColorFilter(Color.parseColor(template.color), PorterDuff.Mode.MULTIPLY);
            }
            // Only replyType 1 gets YES/NO buttons; any other value leaves just the close button.
            setYesNoVisible(message.replyType == 1);

            // Blank or whitespace-only text hides the text view entirely instead of showing an
            // empty line.
            if (message.text != null && message.text.trim().length() != 0) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message.text);
            } else {
                messageText.setVisibility(View.GONE);
            }

            // The player area is shown only when the message has a non-empty voice URL, and its
            // controls are then set to match any playback already running.
            if (message.voiceUrl == null || message.voiceUrl.length() == 0) {
                voiceMessageView.setVisibility(View.GONE);
            } else {
                voiceMessageView.setVisibility(View.VISIBLE);
                updatePlaybackState();
            }
        } else {
            // The index did not resolve to a message, so the player is hidden and the popup moves
            // on, or closes if the queue is empty.
            voiceMessageView.setVisibility(View.GONE);
            showNextMessage();
        }

        // More than one unread message labels the close button "next", otherwise "dismiss", since
        // pressing it calls showNextMessage either way.
        if (app.getChatNotifier().getUnreadCount() > 1) {
            closeButton.setText(R.string.next_c);
        } else {
            closeButton.setText(R.string.dismiss_c);
        }
    }


    /**
     * Shows or hides the YES NO buttons
     *
     * @param visible whether to display the YES NO buttons
     */
    public void setYesNoVisible(boolean visible) {
        yesNoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The close button stays visible alongside YES/NO, so a question can be skipped without
        // answering.
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the response to the question
     *
     * @param response 1 for yes, 2 for no
     */
    public void respond(int response) {
        // The message is looked up again by index so the reply targets whatever message the index
        // points to now.
        message = app.getChatManager().findMessage(messageIndex);

        if (message != null) {
            ChatMessage response_message = new ChatMessage();
            response_message.replyToId = message.id;
            // replyValue carries the numeric answer ("1" or "2") while text carries the localized
            // word; any other response gets the text ".".
            response_message.replyValue = Integer.toString(response);
            switch (response) {
                case 1:
                    response_message.text = this.getString(R.string.Yes);
                    break;
                case 2:
                    response_message.text = this.getString(R.string.No);
                    break;
                default:
                    response_message.text = ".";
                    break;
            }

            // The reply is addressed back to the original sender by senderId only.
            ChatRecipient recipient = new ChatRecipient("", 0, message.senderId);

            app.getChatManager().sendMessage(response_message, recipient);
        }


        // The popup advances even when the message could not be found and no reply was sent.
        showNextMessage();
    }

    //inactive state = just show "listen" button
    public void showListenState() {
        progressBar.setVisibility(View.INVISIBLE);
        soundLevel.setVisibility(View.INVISIBLE);
        rewindButton.setVisibility(View.GONE);
        listenButton.setVisibility(View.VISIBLE);
    }

    public void startPlayback() {
        // Removes the previous message's listener first so events from an earlier message no
        // longer reach this view.
        stopPlayback();
        playbackListener = new ChatManager.PlaybackListener() {
            @Override
            public void onVolume(final float volume) {
                // Volume updates are posted to the UI thread before they touch the sound level
                // view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessagePopupActivity.this.soundLevel.setLevel(volume);
                    }
                });
            }

            @Override
            public void onStateChanged(ChatManager.PlaybackState state) {
                updatePlaybackState();
            }
        };

        // The listener is registered for the current message, so it must be assigned before this
        // call.
        this.app.getChatManager().addPlaybackListener(message, playbackListener);
    }

    public void stopPlayback() {
        if (playbackListener != null) {
            app.getChatManager().removePlaybackListener(playbackListener);
        }
    }

    public void updatePlaybackState() {
        // Defaults to WAITING, which shows only the listen button.
        ChatManager.PlaybackState state = ChatManager.PlaybackState.WAITING;
        if (app.getChatManager().getCurrentPlayback() != null) {
            // Compares by reference, so a playback counts only if it is for this exact message
            // object; otherwise the listen state is shown.
            if (app.getChatManager().getCurrentPlayback().getMessage() == message) {
                state = app.getChatManager().getCurrentPlayback().getState();
            }
        }

        switch (state) {
            case PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                soundLevel.setVisibility(View.VISIBLE);
                rewindButton.setVisibility(View.VISIBLE);
                listenButton.setVisibility(View.GONE);
                break;
            case BUFFERING:
                progressBar.setVisibility(View.VISIBLE);
                soundLevel.setVisibility(View.INVISIBLE);
                rewindButton.setVisibility(View.VISIBLE);
                listenButton.setVisibility(View.GONE);
                break;
            default:
                showListenState();
                break;
        }
    }

    @Override
    public void onUnreadChanged(int numUnread, int ids) {
        // Any change in the unread count re-renders the current message, which also refreshes the
        // next/dismiss label.
        showMessage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DriverApp) this.getApplicationContext();
        // Registered before the first showMessage call and removed in onDestroy.
        app.getChatNotifier().addListener(this);

        this.setContentView(R.layout.activity_message_popup);

        // The same "msgindex" key is used for the intent extra and the saved state.
        messageIndex = getIntent().getIntExtra("msgindex", 0);

        // a saved index takes precedence over the one from the intent
        if (savedInstanceState != null) {
            messageIndex = savedInstanceState.getInt("msgindex", messageIndex);
        }

        senderText = (TextView) this.findViewById(R.id.act_msgpopup_from);
        messageText = (TextView) this.findViewById(R.id.act_msgpop_text_tv);

        voiceMessageView = this.findViewById(R.id.message_popup_voice_message);
        soundLevel = (SoundLevel) this.findViewById(R.id.message_popup_sound_level);
        rewindButton = (ButtonMaterial) this.findViewById(R.id.message_popup_button_rewind);
        listenButton = (ButtonMaterial) this.findViewById(R.id.message_popup_button_listen);
        progressBar = (ProgressBar) this.findViewById(R.id.message_popup_progress_bar);

        soundLevel.setColor(Color.parseColor("#88ffffff"));
        soundLevel.setVisibility(View.INVISIBLE);

        senderIcon = (ImageView) this.findViewById(R.id.textview_sender_icon);

        closeButton = (Button) this.findViewById(R.id.act_msgpopup_close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextMessage();
            }
        });

        yesButton = (Button) this.findViewById(R.id.act_msgpopup_yes_btn);

        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                respond(1);
            }
        });

        noButton = (Button) this.findViewById(R.id.act_msgpopup_no_btn);

        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                respond(2);
            }
        });

        closeLayout = (LinearLayout) this.findViewById(R.id.act_msgpopup_close_layout);

        yesNoLayout = (LinearLayout) this.findViewById(R.id.act_msgpopup_yes_no_layout);

        message = app.getChatManager().findMessage(messageIndex);

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both rewind and listen start the current message's voice from the chat manager,
                // passing true.
                app.getChatManager().playMessage(message, true);
            }
        });

        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getChatManager().playMessage(message, true);
            }
        });

        showMessage();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when the popup opens;
        // ON_AFTER_RELEASE keeps it lit briefly after release in onDestroy.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MsgPopup");
        this.wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        this.keyguardLock = keyguardManager.newKeyguardLock("MsgPopup");
        // Disables the keyguard so the popup is usable without unlocking; onDestroy re-enables it.
        this.keyguardLock.disableKeyguard();

        if (message != null) {
            startPlayback();
        }

    }

    public void onDestroy() {

        // The listener, wake lock, keyguard and playback listener set up in onCreate are all
        // undone here.
        app.getChatNotifier().removeListener(this);
        this.wakeLock.release();
        this.keyguardLock.reenableKeyguard();

        stopPlayback();

        super.onDestroy();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so the popup can only be left through its buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("msgindex", messageIndex);
    }
}
