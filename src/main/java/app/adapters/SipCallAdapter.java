/*
 * Shows the SipPhoneManager's current calls with answer, end and error-dismiss controls. Every
 * listener event calls refresh, which copies the manager's call list and posts the swap and
 * notification to the Handler. That Handler is created in the constructor, so list changes run on
 * the constructing thread's Looper. register and unregister attach and detach the listener; until
 * register is called, the list is filled only once, by the constructor's refresh. Each bind sets
 * every control from the call's current state; an inactive call shows an error panel instead of
 * status and actions.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.sip.SipCall;
import com.cyridor.dispatch.x.R;

import java.util.ArrayList;
import java.util.List;

import phone.CallDescriptor;
import com.cyridor.dispatch.sip.SipPhoneManager;
import app.callbacks.CallListener;

public class SipCallAdapter extends BaseAdapter
{
    private final Context context;
    private final SipPhoneManager manager;

    private List<SipCall> calls = new ArrayList<>();

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the adapter, so that
     * thread must have one.
     */
    private Handler handler;

    /**
     * All four events handle the same way: the whole list is rebuilt, whatever the event.
     */
    private final CallListener callListener = new CallListener()
    {
        @Override
        public void onProgress(CallDescriptor call, int status)
        {
            refresh();
        }

        @Override
        public void onConnected(CallDescriptor call)
        {
            refresh();
        }

        @Override
        public void onFailed(CallDescriptor call, String errorMsg)
        {
            refresh();
        }

        @Override
        public void onClosed(CallDescriptor call)
        {
            refresh();
        }
    };

    public SipCallAdapter(Context context, SipPhoneManager manager)
    {
        super();

        this.context = context;
        this.manager = manager;

        handler = new Handler();

        // This first fill is posted, so getCount returns 0 until the posted runnable runs.
        refresh();
    }

    private void refresh()
    {
        // The copy is taken on the thread that called refresh, and the list field changes only
        // inside the posted runnable. getCount and getView therefore never read a list the manager
        // is changing.
        final List<SipCall> snapshot = new ArrayList<>(manager.getCalls());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                calls = snapshot;
                notifyDataSetChanged();
            }
        });
    }

    public void register()
    {
        manager.addListener(callListener);
    }

    public void unregister()
    {
        manager.removeListener(callListener);
    }

    @Override
    public int getCount()
    {
        return calls.size();
    }

    @Override
    public Object getItem(int position)
    {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = new SipCallRowView(context, calls.get(position));
        }
        else
        {
            ((SipCallRowView) convertView).bind(calls.get(position));
        }
        return convertView;
    }

    private class SipCallRowView extends LinearLayout
    {
        private final TextView peerView;
        private final TextView statusView;
        private final LinearLayout actionsLayout;
        private final Button answerButton;
        private final Button endButton;

        private final LinearLayout errorLayout;
        private final TextView errorView;

        public SipCallRowView(Context context, SipCall item)
        {
            super(context);

            LinearLayout.inflate(context, R.layout.item_sip_call, this);

            peerView = (TextView) findViewById(R.id.item_sip_call_text_view_peer_info);
            statusView = (TextView) findViewById(R.id.item_sip_call_text_view_call_status);

            actionsLayout = (LinearLayout) findViewById(R.id.item_sip_call_layout_call_actions);
            answerButton = (Button) findViewById(R.id.item_sip_call_button_answer_call);
            endButton = (Button) findViewById(R.id.item_sip_call_button_end_call);

            errorLayout = (LinearLayout) findViewById(R.id.item_sip_linear_layout_error_container);
            errorView = (TextView) findViewById(R.id.item_sip_call_text_view_error_message);

            bind(item);
        }

        public void bind(final SipCall call)
        {
            // Uses the display name if present, then the remote name, then the literal "UNKNOWN".
            final String displayName = (call.getDisplayName() != null) ? call.getDisplayName() : (call.getRemoteName() != null) ? call.getRemoteName() : "UNKNOWN";
            peerView.setText(displayName);

            statusView.setText(call.getState().getLabel(context));

            // The answer button shows only while the call is RINGING. The end button has no
            // visibility of its own here and follows the actions layout.
            answerButton.setVisibility((call.getState() == SipCall.CallState.RINGING) ? VISIBLE : GONE);
            // Listeners are replaced on every bind and capture the final call, so a recycled row
            // acts on the call it currently shows.
            answerButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    call.answerCall(getContext());
                }
            });

            endButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    call.endCall(getContext());
                }
            });

            // For an inactive call, the error panel shows the call's number, and status and
            // actions are hidden.
            if (!call.isActive())
            {
                errorLayout.setVisibility(VISIBLE);
                errorView.setText(call.getNumber());

                statusView.setVisibility(GONE);
                actionsLayout.setVisibility(GONE);

                ((Button) findViewById(R.id.item_sip_call_button_dismiss_error)).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Dismiss does not remove the row itself; it asks the manager to refresh
                        // its calls. This list changes only when refresh next runs here.
                        manager.refreshCalls();
                    }
                });
            }
            else
            {
                // Visibility is reset on the active path as well, because a recycled row may come
                // from an inactive call with its error panel still showing.
                errorLayout.setVisibility(GONE);

                statusView.setVisibility(VISIBLE);
                actionsLayout.setVisibility(VISIBLE);

            }
        }
    }
}
