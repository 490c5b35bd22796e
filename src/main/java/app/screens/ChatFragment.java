/*
 * Shows the chat history from the chat manager as a bottom-stacked list, one row per message, with
 * sender, time, text and an optional voice-message player. onCreate builds the adapter from the
 * manager's current messages, so the rows outlive view recreation. onCreateView wires the list,
 * records the open session id used to colour rows, and registers the fragment as a message
 * listener. Message events either replace the whole list or append one message, keeping the view
 * pinned to the end when it was already there. Row view holders subscribe to the manager's
 * playback callbacks to switch between the listen and rewind buttons and to drive the sound-level
 * meter.
 */
package app.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messages2.ChatManager;
import app.messages2.MessageEvent;
import app.messages2.MessageListener;
import app.util2.TimeFormatter;
import chat.ChatMessage;
import model.ChatTemplate;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.ChatChoiceActivity;
import com.cyridor.driver.app.view.SoundLevel;
import com.cyridor.txconnect.connect.ui.fontmaterial.ButtonMaterial;
import model.ChatSettings;

import java.util.ArrayList;
import java.util.Date;

public class ChatFragment extends Fragment implements MessageListener {

    /**
     * Puts a fixed gap above every row; the gap is read once from a dimension resource when the
     * decoration is built.
     */
    public class MessageSpacingDecoration extends RecyclerView.ItemDecoration {

        private int margin;

        public MessageSpacingDecoration(Context context) {
            this.margin = context.getResources().getDimensionPixelSize(R.dimen.fragment_shift_history_item_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the top edge gets the margin, so the first row is pushed down too and nothing
            // is added after the last row.
            outRect.set(0, margin, 0, 0);
        }
    }

    /**
     * Row model carrying the adapter view type; getItemViewType returns it and onCreateViewHolder
     * switches on it.
     */
    public abstract class ChatItem {
        protected int viewType;

        public ChatItem(int view_type) {
            this.viewType = view_type;
        }

        public int getViewType() {
            return this.viewType;
        }
    }

    /**
     * Wraps one ChatMessage as view type 0, the only type onCreateViewHolder inflates.
     */
    public class ChatMessageItem extends ChatItem {
        protected ChatMessage message;

        public ChatMessageItem(ChatMessage msg) {
            super(0);
            this.message = msg;
        }

        /**
         * Fills a MessageViewHolder from the message and leaves other holder types untouched.
         * Holders are recycled, so each branch sets visibility both ways; otherwise a reused row
         * would keep the previous message's text or player state.
         */
        public void bind(final RecyclerView.ViewHolder holder) {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder hld = (MessageViewHolder) holder;

                hld.rewindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.stopPlayback(true);
                    }
                });

                hld.listenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        outerFragment().service.playMessage(message, true);
                    }
                });

                // flag bit 2 marks messages sent by dispatch
                int icon = (this.message.flags & 2) != 0
                        ? R.drawable.dispatch_src_inv
                        : R.drawable.mobile_src_inv;
                hld.senderIcon.setImageResource(icon);

                StringBuilder sb = new StringBuilder();
                // Numbers below zero count as absent: number 7 gives "#7, " before the sender
                // name, while -1 gives the sender name alone.
                if (this.message.number > -1) {
                    sb.append("#" + this.message.number + ", ");
                }
                sb.append(this.message.senderName);
                hld.senderText.setText(sb.toString());
                hld.timeText.setText(TimeFormatter.formatTime(new Date(this.message.time)));

                // eval color of message sender

                String sender_color = "#909090";

                // May return null for an unknown template id; the fallback colour then stays
                // unless the session check below applies.
                ChatTemplate ct = service.getTemplate(this.message.templateId);

                // The open-session check runs first, so a message from the current session gets
                // the fixed darker colour even when it has a template. With no open session
                // activeSessionId is -1.
                if (this.message.sessionId == activeSessionId) {
                    sender_color = "#505050";
                } else if (ct != null) {
                    sender_color = ct.color;
                }
                // MULTIPLY tints the indicator background with the chosen colour; Color.parseColor
                // throws IllegalArgumentException if a template colour string is malformed.
                hld.indicator.getBackground().setColorFilter(Color.parseColor(sender_color), PorterDuff.Mode.MULTIPLY);

                // Whitespace-only text counts as empty and hides the text view.
                if (this.message.text != null && this.message.text.trim().length() != 0) {
                    hld.messageText.setVisibility(View.VISIBLE);
                    hld.messageText.setText(this.message.text);
                } else {
                    hld.messageText.setVisibility(View.GONE);
                }


                if (this.message.voiceUrl != null && this.message.voiceUrl.length() != 0) {
                    hld.voiceMessage.setVisibility(View.VISIBLE);

                    // Messages are compared by reference, so only the row holding the very object
                    // being played shows live playback state; every other row resets to the listen
                    // button.
                    if (service.getCurrentPlayback() != null &&
                            service.getCurrentPlayback().getMessage() == this.message) {
                        hld.updatePlaybackState();
                    } else {
                        hld.showListenButton();
                    }
                } else {
                    hld.voiceMessage.setVisibility(View.GONE);
                }

            }
        }

        /**
         * Gives the click listener an explicit reference to the enclosing fragment.
         */
        final ChatFragment outerFragment() {
            return ChatFragment.this;
        }
    }

    /**
     * Keeps the message rows in arrival order; appendMessage limits growth to 200 rows.
     */
    public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ChatMessageItem> items = new ArrayList<>();
        /**
         * Set by clearAll so onViewDetachedFromWindow drops playback listeners only while the list
         * is being torn down.
         */
        private boolean clearing;

        /**
         * Builds rows without any notification, since no view is attached yet; a null list gives
         * an empty adapter.
         */
        public MessageAdapter(ArrayList<ChatMessage> messages) {

            if (messages != null) {
                for (ChatMessage message : messages) {
                    addItem(new ChatMessageItem(message));
                }
            }
        }

        private void addItem(final ChatMessageItem item) {
            items.add(item);
        }

        private void removeItem(final ChatMessageItem item) {
            items.remove(item);
        }

        /**
         * Trims only when the count is exactly 200: the oldest row at index 0 is removed and
         * notified first, so the new message then lands at index 199.
         */
        public void appendMessage(final ChatMessage message) {
            boolean maxSizeCrossed = (items.size() == 200);

            if (maxSizeCrossed) {
                ChatMessageItem chatMessageItem = items.get(0);
                removeItem(chatMessageItem);
                notifyItemRemoved(0);
            }

            addItem(new ChatMessageItem(message));

            // The appended row is always at the last index.
            notifyItemInserted(items.size() - 1);
        }

        /**
         * Removing all views from the layout manager while clearing is true makes detach callbacks
         * stop each holder's playback listener. No adapter notification is sent.
         */
        public void clearAll() {
            while (items.size() > 0) {
                this.clearing = true;
                layoutManager.removeAllViews();
                removeItem(items.get(0));
            }
        }

        /**
         * Drops every row, rebuilds from the given list (null gives an empty list) and redraws
         * everything with one notifyDataSetChanged.
         */
        public void replaceMessages(ArrayList<ChatMessage> messages) {
            while (items.size() > 0) {
                removeItem(items.get(0));
            }

            if (messages != null) {
                for (ChatMessage message : messages) {
                    addItem(new ChatMessageItem(message));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int i) {
            return items.get(i).getViewType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binding also registers the holder's playback listener for this row's message, after
            // startPlayback drops the listener it held for an earlier message.
            items.get(position).bind(viewHolder);

            if (viewHolder instanceof MessageViewHolder) {
                ((MessageViewHolder) viewHolder).startPlayback(items.get(position).message);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view type 0 is inflated; any other type falls through to null.
            switch (viewType) {
                case 0:
                    return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
            }
            return null;
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder ch_holder) {
            // Outside clearAll a detached row keeps its playback listener.
            if (this.clearing && ch_holder instanceof MessageViewHolder) {
                ((MessageViewHolder) ch_holder).stopPlayback();
            }
            super.onViewDetachedFromWindow(ch_holder);
        }
    }

    /**
     * Caches the views of item_chat_message plus the playback listener this holder currently has
     * registered with the chat manager.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView senderText;
        private TextView timeText;
        private TextView messageText;
        private View indicator;
        private ImageView senderIcon;

        private View voiceMessage;
        private SoundLevel soundLevel;
        private TextView durationText;
        private ButtonMaterial rewindButton;
        private ButtonMaterial listenButton;
        private ProgressBar progressBar;
        private ChatManager.PlaybackListener playbackListener;

        public MessageViewHolder(View itemView) {
            super(itemView);

            this.senderText = (TextView) itemView.findViewById(R.id.textview_sender);
            this.timeText = (TextView) itemView.findViewById(R.id.textview_time);
            this.messageText = (TextView) itemView.findViewById(R.id.textview_message);
            this.indicator = itemView.findViewById(R.id.view_indicator);
            this.senderIcon = (ImageView) itemView.findViewById(R.id.textview_sender_icon);

            this.voiceMessage = itemView.findViewById(R.id.message_list_voice_message);
            this.soundLevel = (SoundLevel) itemView.findViewById(R.id.message_list_sound_level);
            this.durationText = (TextView) itemView.findViewById(R.id.message_list_playing_duration);
            this.rewindButton = (ButtonMaterial) itemView.findViewById(R.id.message_list_button_rewind);
            this.listenButton = (ButtonMaterial) itemView.findViewById(R.id.message_list_button_listen);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.message_list_progress_bar);

            // The meter starts hidden; updatePlaybackState shows it only while playing.
            this.soundLevel.setColor(Color.parseColor("#88ffffff"));
            soundLevel.setVisibility(View.INVISIBLE);
        }

        /**
         * Idle layout: listen visible, while rewind, spinner and meter are hidden.
         */
        public void showListenButton() {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.soundLevel.setVisibility(View.INVISIBLE);

            this.rewindButton.setVisibility(View.GONE);
            this.listenButton.setVisibility(View.VISIBLE);
        }

        /**
         * Maps the manager's current playback state: PLAYING shows meter and rewind, BUFFERING
         * shows spinner and rewind, anything else falls back to the listen button. There is no
         * null check on the current playback here; bind checks it before calling.
         */
        public void updatePlaybackState() {
            switch (app.getChatManager().getCurrentPlayback().getState()) {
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
                    showListenButton();
                    break;
            }
        }

        /**
         * Unregisters the previous listener before creating a new one for msg, so each holder
         * keeps one registration at a time.
         */
        public void startPlayback(ChatMessage msg) {
            stopPlayback();
            playbackListener = new ChatManager.PlaybackListener() {
                @Override
                public void onVolume(final float volume) {
                    // Hands the level to the UI thread so the meter is updated there, whatever
                    // thread calls onVolume.
                    ChatFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundLevel.setLevel(volume);
                        }
                    });
                }

                @Override
                public void onStateChanged(ChatManager.PlaybackState state) {
                    // Ignores the passed state and re-reads the manager's current playback.
                    updatePlaybackState();
                }
            };
            service.addPlaybackListener(msg, playbackListener);
        }

        /**
         * The field keeps its value after removal; startPlayback overwrites it.
         */
        public void stopPlayback() {
            if (this.playbackListener != null) {
                service.removePlaybackListener(this.playbackListener);
            }
        }
    }

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    DriverApp app;
    ChatManager service;
    Button sendButton;
    LinearLayout sessionOpenLayout;
    LinearLayout sessionClosedLayout;

    /**
     * Id of the session open when the view was created, or -1; bind compares each message's
     * sessionId with it.
     */
    int activeSessionId;

    /**
     * Posted so the scroll runs after the list has handled pending changes; an empty list is left
     * alone, otherwise it scrolls to index count minus one.
     */
    private void scrollToBottom() {
        recyclerView.post(new Runnable() {
            public void run() {
                if (adapter.getItemCount() > 0) {
                    Log.d("TEST", "Target position is " + (adapter.getItemCount() - 1));
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * With an empty list both sides are -1, since findLastVisibleItemPosition returns NO_POSITION,
     * so an empty list counts as being at the bottom.
     */
    public boolean isAtBottom() {
        return layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    /**
     * Shows the open or closed layout depending on whether a session exists, and hides the send
     * button while the chat manager has no targets.
     */
    public void updateVisibility() {
        boolean sessionOpen = app.getSessionManager().getSession() != null;

        sessionOpenLayout.setVisibility(sessionOpen ? View.VISIBLE : View.GONE);
        sessionClosedLayout.setVisibility(sessionOpen ? View.GONE : View.VISIBLE);

        sendButton.setVisibility(service.getTargets().size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The adapter is created once per fragment instance from the manager's message list at that
     * moment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DriverApp) getActivity().getApplicationContext();
        this.service = app.getChatManager();
        this.adapter = new MessageAdapter(service.getMessages());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // Listening starts as soon as the view exists; onPause and onResume later remove and
        // re-add the listener.
        service.addListener(ChatFragment.this);
        sessionOpenLayout = (LinearLayout) view.findViewById(R.id.layout_session_open);
        sessionClosedLayout = (LinearLayout) view.findViewById(R.id.layout_session_closed);
        recyclerView = (RecyclerView) view.findViewById(R.id.message_recycler_view_chat_history);
        sendButton = (Button) view.findViewById(R.id.button_send_message);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChatChoiceActivity.class);
                startActivity(intent);
            }
        });

        // -1 means no open session, so no message matches it in bind.
        activeSessionId = -1;

        ChatSettings chatSession = app.getSessionManager().getSession();
        if (chatSession != null) {
            activeSessionId = chatSession.id;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.message_recycler_view_chat_history);

        recyclerView.addItemDecoration(new MessageSpacingDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Zero change duration makes rebinding a row update instantly instead of cross-fading.
        recyclerView.getItemAnimator().setChangeDuration(0);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps a short history against the bottom edge, like a chat log.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // A one-shot scroll after the first layout: the scrolled flag stops later layout passes
        // from jumping back to the bottom, though the listener stays registered.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean scrolled = false;

            @Override
            public void onGlobalLayout() {
                if (!scrolled) {
                    scrolled = true;
                    scrollToBottom();
                }
            }
        });

        updateVisibility();

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing first drops every holder's playback listener before the fragment stops
        // listening to message events.
        this.adapter.clearAll();
        service.removeListener(ChatFragment.this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        app.getChatManager().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        app.getChatManager().addListener(this);

        scrollToBottom();
    }

    /**
     * A log reset replaces all rows and scrolls down. For a new message the position is checked
     * before appending, and the list scrolls only if the end was visible and the new row pushed it
     * out of view; a user reading older rows stays where they are. Other parameter types and
     * events are ignored.
     */
    @Override
    public void onMessageEvent(MessageEvent eventCode, Object param) {
        switch (eventCode) {
            case MESSAGE_LOG_INITIALIZED: {
                this.adapter.replaceMessages(service.getMessages());
                scrollToBottom();
                break;
            }

            case MESSAGE_LOGGED: {
                if (param instanceof ChatMessage) {
                    boolean _is_at_bottom = isAtBottom();
                    this.adapter.appendMessage((ChatMessage) param);
                    if (_is_at_bottom && !isAtBottom()) {
                        scrollToBottom();
                    }
                }
                break;
            }

            default:
                break;
        }
    }
}
