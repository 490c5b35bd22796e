/*
 * Keeps the current session's alarms and sends create and cancel requests for them through
 * DispatchApi. createAlarm builds one pending Alarm, looks up an address for the last known
 * position when there is one, and then sends it; cancelAlarm marks the active alarm with state 2
 * and sends it. Replies, and AlarmEvents passed to onAlarmChanged, go through updateAlarm, which
 * adds state-1 alarms to alarmsById, removes all others and tells listeners. Each request carries
 * its Alarm object as the callback data, and replies and errors compare that data with
 * pendingAlarm by identity.
 */
package app.jobs;

import android.content.Context;
import android.location.Location;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.geo.data.MapsProxyMeta;

import java.util.ArrayList;
import java.util.HashMap;

import server.api.DispatchApi;
import commands.ApiCommand;
import events.AlarmEvent;
import gps.GpsSource;
import json.JsonException;
import json.JsonObject2;
import maps.MapsCallback;
import model.User;
import model.Alarm;
import model.ChatSettings;
import geo.GeoPoint2;
import model.ResultCodes;
import net.ApiContext;
import net.ResponseCallback;

public class AlarmController implements ResponseCallback, SessionManager.StateListener {

	public interface AlarmListener {

		public static final int EVENT_ALARM_CREATED = 1;
		public static final int EVENT_ALARM_CANCELLED = 2;
		public static final int EVENT_ONLINE_STATE_CHANGED = 3;

		public void onEvent(int event, Object data);
	}

	private ArrayList<AlarmListener> listeners = new ArrayList<AlarmController.AlarmListener>();

	DispatchApi dispatcher;
	GpsSource locationSource;
	SessionManager state;
	JobController tracker;

	/**
	 * Holds alarms confirmed by replies or events, keyed by id; updateAlarm puts state-1 alarms
	 * here and removes all others.
	 */
	HashMap<Long, Alarm> alarmsById = new HashMap<Long, Alarm>();
	/**
	 * Holds the create request in flight; while it is non-null, createAlarm and cancelAlarm both
	 * return early. It is cleared by a reply to it, a final failure, or reset.
	 */
	Alarm pendingAlarm;

	public AlarmController(Context context, SessionManager state, JobController tracker, ApiContext sender,
			GpsSource locationSource) {
		super();

		this.state = state;
		this.dispatcher = new DispatchApi(sender);
		this.locationSource = locationSource;
		this.tracker = tracker;

		this.state.addListener(this);
	}

	private void notifyListeners(int event, Object data) {
		for (AlarmListener listener : listeners) {
			listener.onEvent(event, data);
		}
	}

	public void cancelAlarm() {

		// Goes on only with a session and no create in flight.
		if (!(state.hasSession() && pendingAlarm == null)) return;

		Alarm alarm = findActiveAlarm();
		if (alarm != null) {
			// state 2: cancellation requested
			alarm.state = 2;
			// The alarm itself is the callback data, so a failed cancel can find it in onError and
			// set it back to state 1.
			dispatcher.setAlarm(alarm, this, alarm);
		}
	}

	/**
	 * Returns the first alarm in state 1 whose sessionId matches the current session, or null
	 * without a session; with several matches, HashMap order decides which one.
	 */
	public Alarm findActiveAlarm() {

		ChatSettings session = state.getSession();

		if (session == null || !state.hasSession()) {
			return null;
		}

		int sessionId = session.id;

		for (Alarm alarm : alarmsById.values()) {

			if (alarm.state == 1 && alarm.sessionId == sessionId) return alarm;
		}

		return null;
	}

	@Override
	public void onStateChanged(int eventId, Object data) {

		// Event 2 drops all alarms and any pending create; listeners hear
		// EVENT_ONLINE_STATE_CHANGED on every event.
		if (eventId == 2) {
			reset();
		}

		notifyListeners(AlarmListener.EVENT_ONLINE_STATE_CHANGED, null);
	}

	public void onAlarmChanged(AlarmEvent event) {
		updateAlarm(event.alarm);
	}

	public boolean isOnline() {
		return state.hasSession();
	}

	@Override
	public int onError(String r, Object data, int statusCode) {

		if (!state.hasSession())
			return statusCode;

		switch (ApiCommand.fromName(r)) {
		case POST_SETALARM:
			// Retries only the request that is still pending, and == rejects replies for an
			// earlier alarm. A final failure of the pending request clears pendingAlarm so a new
			// create is allowed; a failed cancel returns its alarm to the active state.
			if (ResultCodes.isRetryable(statusCode) && pendingAlarm != null && pendingAlarm == data) {
				dispatcher.setAlarm(pendingAlarm, this, pendingAlarm);
			}
			else if (pendingAlarm == data) {
				pendingAlarm = null;
			}
			else if (data instanceof Alarm && ((Alarm) data).state == 2) {
				Alarm cancelled = (Alarm) data;
				cancelled.state = 1;
				if (alarmsById.get(cancelled.id) == cancelled) {
					notifyListeners(AlarmListener.EVENT_ALARM_CREATED, cancelled.id);
				}
			}
			break;
		}

		return statusCode;
	}

	public void reset() {

		pendingAlarm = null;
		this.alarmsById.clear();
	}

	public void addListener(AlarmListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void toggleAlarm() {

		Alarm alarm = findActiveAlarm();

		// Each branch has its own guards, so a toggle can do nothing, for example while a create
		// is still pending.
		boolean isAlarmEnabled = (alarm != null && alarm.state == 1);

		if (isAlarmEnabled) {
			cancelAlarm();
		}
		else {
			createAlarm();
		}
	}

	public void createAlarm() {

		if (pendingAlarm != null) return;

		ChatSettings session = state.getSession();

		if (session == null || !state.hasSession()) return;

		Location location = locationSource.getLastLocation();

		GeoPoint2 gp2 = new GeoPoint2();
		if (location != null)
			gp2.set(location.getLongitude(), location.getLatitude());

		User address = state.getDriverInfo();
		String addressStr = "";

		if (address != null) {
			// Builds "city, street" from the driver info; every send path below then sets
			// pendingAlarm.address before sending.
			addressStr = address.city + ", " + address.street;
		}

		pendingAlarm = new Alarm(
				0,
				session.id,
				addressStr,
				gp2,
				"",
				SessionManager.currentServerTime());

		pendingAlarm.state = 1;

		pendingAlarm.assignedJobs = this.tracker.getAssignedJobs();

		// Captured so the map callbacks can tell whether pendingAlarm is still this request; once
		// reset has cleared it, a late lookup result sends nothing.
		final Alarm requested = pendingAlarm;

		// without a position there is nothing to look up
		if (location == null) {
			pendingAlarm.address = "Unknown address";
			dispatcher.setAlarm(pendingAlarm, this, pendingAlarm);
			return;
		}

		MapsProxyMeta proxyMeta = DriverApp.getMapsProxyMeta("alarm", session.companyId);
		DriverApp.getSharedState().requestTiles(
				location.getLatitude(),
				location.getLongitude(),
				proxyMeta,
				new MapsCallback() {

					@Override
					public void onResult(MapsServiceResponse response) {
						if (pendingAlarm != null && pendingAlarm == requested) {
							if (response.results.size() > 0) {
								// Takes the first result's formatted address; an empty result list
								// falls back to "Unknown address".
								pendingAlarm.address = response.results.get(0).formatted_address;
							} else {
								pendingAlarm.address = "Unknown address";
							}
							dispatcher.setAlarm(pendingAlarm, AlarmController.this, pendingAlarm);
						}
					}

					@Override
					public void onError(int requestId, int resultCode, String error) {
						if (pendingAlarm != null && pendingAlarm == requested) {
							pendingAlarm.address = "Unknown address";
							dispatcher.setAlarm(pendingAlarm, AlarmController.this, pendingAlarm);
						}
					}
				});


	}

	public void removeListener(AlarmListener listener) {
		this.listeners.remove(listener);
	}

	public void updateAlarm(Alarm alarm) {
		// Listeners are notified even when the id was never in the map, for example a cancel for
		// an alarm that was not stored.
		if (alarm.state == 1) {
			this.alarmsById.put(alarm.id, alarm);
			notifyListeners(AlarmListener.EVENT_ALARM_CREATED, alarm.id);
		}
		else {
			this.alarmsById.remove(alarm.id);
			notifyListeners(AlarmListener.EVENT_ALARM_CANCELLED, alarm.id);
		}

	}

	@Override
	public void onResponse(String r, Object data, JsonObject2 response) {

		if (!state.hasSession())
			return;

		switch (ApiCommand.fromName(r)) {
		case POST_SETALARM:
			// Clears the pending create only when this reply belongs to that object; the map is
			// then updated from the reply's copy of the alarm, whatever state it carries.
			if (pendingAlarm != null && data == pendingAlarm) {
				pendingAlarm = null;
			}
			try {
				Alarm alarm = new Alarm(response.getObject("alarm"));
				updateAlarm(alarm);
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		}

	}

}
