/*
 * Sends SMS from the device on behalf of the dispatch system and tracks the messages whose send
 * has not yet succeeded. Texts come from MessageSource, which init wires to the singleton, or from
 * pollMessages, which fetches them from the server. Both paths wrap each text in a PendingSms, add
 * it to pendingSms and hand it to SmsManager. The radio's result returns through
 * TextMessageBroadcastReceiver, keyed by the message id, and a successful result removes the
 * entry. UpdateListeners are told after every send attempt and every result.
 */
package com.cyridor.envelope.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import com.cyridor.common.data.notify.TextMessage;
import com.cyridor.common.data.notify.TextMessages;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;

import server.api.DispatchApi;

import net.ResponseCallback;

import app.dispatch.ui.MessageSource;

import sms.PendingSms;
import sms.SmsPayload;

import json.JsonObject2;

import util.JsonMapper;

import commands.ApiCommand;

public class TextMessageManager implements MessageSource.MessageListener {
	private static TextMessageManager 		instance;
	private final ArrayList<PendingSms> 	pendingSms 		= new ArrayList<PendingSms>();
	private final ArrayList<UpdateListener>	listeners		= new ArrayList<UpdateListener>();
	/**
	 * Server timestamp from the last parsed poll reply, sent back on the next poll; starts at 0.
	 */
	private long lastTimestamp = 0;

	private DriverApp app;
	private DispatchApi client;

    private ArrayList<PendingIntent> sentIntents = new ArrayList<>();
    private ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

    /**
     * contains compares with PendingSms.equals, so adding an equal entry again leaves one copy.
     */
    private synchronized void addUnique(PendingSms sms, ArrayList<PendingSms> list) {
		if (!list.contains(sms)) {
			list.add(sms);
		}
	}

	/**
	 * The Context is cast straight to DriverApp, so it must be the application object; its network
	 * manager backs the DispatchApi client.
	 */
	public TextMessageManager(final Context context) {
		app = (DriverApp) context;
		client = new DispatchApi(app.getNetworkManager());
	}
	
	public static TextMessageManager getInstance() {
		return instance;
	}
	
	private synchronized PendingSms findPending(int token, ArrayList<PendingSms>... lists) {
		for (final ArrayList<PendingSms> list : lists) {
			for (final PendingSms p : list) {
				if (p.id == token) return p;
			}
		}
		return null;
	}
	
	private void notifyListeners() {
		for (final UpdateListener l : listeners) {
			l.onUpdate();
		}
	}
	
	/**
	 * Ids of 0 or less are ignored, which covers broadcasts without the id extra. Failed results
	 * still notify listeners, but the entry stays pending.
	 */
	private void onSmsResult(int id, int resultCode) {
		if (id > 0) {
			// A message counts as sent only when the radio reports success
			if (Activity.RESULT_OK == resultCode) {
				final PendingSms result = findPending(id, pendingSms);
				if (result != null) {
					removePending(result, pendingSms);
				}
			}
			notifyListeners();
		}
	}
	
	private synchronized void removePending(PendingSms sms, ArrayList<PendingSms> list) {
		list.remove(sms);
	}
	
	private void sendMessage(SmsPayload message) {
		sendSms(new PendingSms(message));
	}
	
	@SuppressWarnings("deprecation")
	private void sendSms(PendingSms result) {
		Intent intent = new Intent(app, TextMessageBroadcastReceiver.class);
		intent.putExtra(TextMessageBroadcastReceiver.EXTRA_ID, result.id);
		PendingIntent sentPI = PendingIntent.getBroadcast(app, result.id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Intent intentdelivered = new Intent(app, TextMessageBroadcastReceiver.class);
        intentdelivered.putExtra(TextMessageBroadcastReceiver.EXTRA_ID, result.id);
        // Same target class and request code as sentPI, so Android hands back the same
        // PendingIntent, and delivery reports reach the receiver through it as well.
        PendingIntent deliveredPI = PendingIntent.getBroadcast(app, result.id, intentdelivered, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE: 0);

        try {
			// Added before sending so that an early result broadcast can find the entry; the catch
			// below removes it again if sending throws.
			addUnique(result, pendingSms);

            final SmsManager manager = SmsManager.getDefault();

            // divideMessage splits long text into parts, and every part reuses the same two
            // PendingIntents, so the receiver can be called once per part with the same id.
            ArrayList<String> parts = manager.divideMessage(result.payload.text);
            final ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            final ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

            for (int ii=0; ii<parts.size(); ii++) {
                sentIntents.add(ii, sentPI);
                deliveryIntents.add(ii, deliveredPI);
            }

			manager.sendMultipartTextMessage(result.payload.phoneNumber, null, parts, sentIntents, deliveryIntents);

		} catch (Exception e) {
			removePending(result, pendingSms);
			e.printStackTrace();
		}
		notifyListeners();
	}

	/**
	 * Only the first call creates the manager and sets it as MessageSource's listener; later calls
	 * keep the existing instance.
	 */
	public static void init(Context context) {
		if (TextMessageManager.instance == null) {
			TextMessageManager.instance = new TextMessageManager(context);
			MessageSource.listener = instance;
		}
	}

	@Override
	public void onMessage(String phoneNumber, String text) {
		sendMessage(new SmsPayload(phoneNumber, text));
	}

	/**
	 * Sends fakeLastTs and the stored lastTimestamp; a reply for the client-notify command updates
	 * lastTimestamp and sends each listed SMS.
	 */
	public void pollMessages(long fakeLastTs) {
		client.getClientNotify(fakeLastTs, lastTimestamp, new ResponseCallback() {
			@Override
			public void onResponse(String requestName, Object tag, JsonObject2 response) {
				if (requestName.equals(ApiCommand.GET_CLIENTNOTIFY.path)) {
					try {
						TextMessages m = JsonMapper.parse(response, TextMessages.class);
						lastTimestamp = m.ts;
						for (TextMessage sms : m.sms) {
							// Each message gets its own try, so one bad entry does not stop the
							// rest.
							try {
								sendMessage(new SmsPayload(sms.phone_number, sms.message.body));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public int onError(String requestName, Object tag, int statusCode) {
				return 0;
			}
		});
	}

	public interface UpdateListener {
		void onUpdate();
	}

	public static class TextMessageBroadcastReceiver extends BroadcastReceiver {
		public static final String EXTRA_ID		= "id";
		@Override
		public void onReceive(Context context, Intent intent) {
			final int id = intent.getIntExtra(EXTRA_ID, 0);
			TextMessageManager.getInstance().onSmsResult(id, getResultCode());
		}
	}
}
