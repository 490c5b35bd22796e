/*
 * Runs the app's dispatcher mode as a three-state machine: OFF, WAITING while a role change is
 * requested, and ON once the session carries flag 2. While ON, a Handler re-posts refreshRunnable
 * after each company-state reply or error, so state is polled every refreshIntervalMs. Each state
 * reply updates the driver and vehicle lists and, when its jobs timestamp is newer, fetches jobs
 * incrementally with the stored ts and uts. User info from GET_MYUSERINFO supplies the map bounds,
 * the immediate-assign flag and a job filter; listeners hear every state change and each non-empty
 * job batch.
 */
package app.jobs;

import android.os.Handler;
import android.widget.Toast;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import server.api.DispatchApi;
import server.api.UserApi;
import commands.ApiCommand;
import commands.UserRequests;
import dispatch.DriverStateList;
import dispatch.JobList;
import dispatch.VehicleStates;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import model.ChatSettings;
import geo.GeoPoint;
import model.Job;
import net.ResponseCallback;

public class DispatchController implements SessionManager.StateListener {
	
	/**
	 * Reads company.info.tags; if any object on the bounds path is missing, the JsonException is
	 * printed, no job filter is set and isAppImmediateAssign stays false.
	 */
	public class UserInfo2 {
		
		public GeoPoint bounds;
		public GeoPoint maxBounds;
		public boolean isAppImmediateAssign = false;

		public UserInfo2(JsonObject2 v) {
			try {
				JsonObject2 tags = v.getObject("company").getObject("info").getObject("tags");
				JsonObject2 bounds = tags.getObject("bounds");
				
				this.bounds = new GeoPoint(bounds.getObject("min"));
				this.maxBounds = new GeoPoint(bounds.getObject("max"));
				
				JsonObject2 data = v.optObject("data");
				
				if (data != null) {
					JsonArray2 dpidx = data.optArray("dpidx");
					
					if (dpidx != null) {
						HashSet<Integer> ids = new HashSet<Integer>();
						
						for (int i = 0; i < dpidx.length(); i++) {
							ids.add(dpidx.getInt(i));
						}
						
						// An empty or absent dpidx list leaves any earlier filter on jobs in
						// place.
						if (!ids.isEmpty()) {
							jobs.setFilter(new JobFilter(ids));
						}
					}
				}
				
				this.isAppImmediateAssign = tags.optBoolean("app_immediate_assign", false);
				
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

	}

	
	public static class JobFilter extends JobList.JobFilterBase {

		Set<Integer> allowedIds;

		public JobFilter(Set<Integer> ids) {
			this.allowedIds = ids;
		}
		
		@Override
		public boolean matches(Job job) {
			// Jobs with dpIdx 0 always pass; for example with allowed ids {3, 5}, dpIdx 5 passes
			// and dpIdx 4 is hidden.
			return job.getInfo().dpIdx == 0 || this.allowedIds.contains(job.getInfo().dpIdx);
		}
	}
	
	public interface DispatchListener {
		public static final int EVENT_SESSION_LOADED = 2;
		public static final int EVENT_DISPATCH_ON = 10;
		public static final int EVENT_DISPATCH_OFF = 11;
		public static final int EVENT_DISPATCH_WAITING = 12;

		public void onUpdate(int e);
	}

	/**
	 * Sent with each state poll and replaced by the ts of each reply; the first poll sends -1.
	 */
	long lastTimestamp = -1;
	long refreshIntervalMs = 5000;

	/**
	 * Both stay 0 until the first jobs reply; jobsTimestamp 0 marks the next fetch as a first one
	 * in sendPollRequest.
	 */
	long jobsTimestamp = 0;
	long jobsUpdateTimestamp = 0;

	public static final int STATE_ON = 0;
	public static final int STATE_OFF = 1;
	public static final int STATE_WAITING = 2;

	int dispatchState = STATE_OFF;

	JsonObject2 userInfoData = null;
	UserInfo2 userInfo = null;

	DispatchApi sender;
	UserApi poller;
	DriverApp app;
	/**
	 * Bound to the constructing thread's Looper, so refreshRunnable runs on that thread.
	 */
	private Handler handler = new Handler();

	private void resetSession() {
		this.jobs.clear();
		this.jobsTimestamp = 0;
		this.jobsUpdateTimestamp = 0;

		notifyListeners(DispatchListener.EVENT_SESSION_LOADED);
	}

	private void requestUserInfo() {
		if (this.isOnline()) {
			poller.getMyUserInfo(rolesHandler, null);
		}
	}

	private void notifyListeners(int event) {
		for (DispatchListener l : listeners) {
			l.onUpdate(event);
		}
	}
	
	private void parseState(JsonObject2 v) {
		this.lastTimestamp = v.getLong("ts");

		this.driverStates.update(v.optObject("dstates"));
		this.vehicles.updateInfos(v.optArray("vinfos"));
		this.vehicles.updateStates(v.optArray("vstates"));
		this.vehicles.updateQueues(v.optArray("qs"));

		// Example: with jobsTimestamp 500 and jcts 600 a jobs fetch is sent; with jcts 500 none
		// is.
		updateIfNewer(v.getLong("jcts"));
	}

	public void sendPollRequest() {
		// The first fetch sends 65536 for the first two arguments and later fetches send 0, each
		// with the stored ts and uts.
		if (this.jobsTimestamp == 0) {
			this.sender.getCompanyJobs(65536, 65536, jobsTimestamp, jobsUpdateTimestamp, jobsHandler);
		} else {
			this.sender.getCompanyJobs(0, 0, jobsTimestamp, jobsUpdateTimestamp, jobsHandler);
		}
	}

	public class JobsHandler implements ResponseCallback {

		@Override
		public void onResponse(String r, Object data, JsonObject2 response) {

			try {

				switch (ApiCommand.fromName(r)) {
				case GET_COMPANYJOBS: {

					JsonArray2 ja = response.getArray("jobs");

					// Replies to assignJob and cancelJob also reach this handler and fall through
					// the switch unhandled.
					jobs.update(ja);

					jobsTimestamp = response.getLong("ts");
					jobsUpdateTimestamp = response.getLong("uts");

					// Listeners hear EVENT_SESSION_LOADED only when the batch holds jobs.
					if (ja.length() > 0) {
						notifyListeners(DispatchListener.EVENT_SESSION_LOADED);
					}
					break;
				}
				case GET_COMPANYSTATE:
					parseState(response);

					// The poll loop re-arms only from a state reply or error while ON. After dispatch
					// turns off, the chain ends at the request in flight.
					if (dispatchState == STATE_ON) {
						handler.removeCallbacks(refreshRunnable);
						handler.postDelayed(refreshRunnable, refreshIntervalMs);
					}
					
					break;

				}

			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int onError(String r, Object data, int statusCode) {

			switch (ApiCommand.fromName(r)) {
			case GET_COMPANYSTATE:
				if (dispatchState == STATE_ON) {
					handler.removeCallbacks(refreshRunnable);
					handler.postDelayed(refreshRunnable, refreshIntervalMs);
				}
				break;
			case GET_COMPANYJOBS:
				if (dispatchState == STATE_WAITING) {
					Integer roleData = (Integer) data;

					if (roleData == 1) {
						setState(STATE_OFF);
					}
				}
				break;
			}

			return statusCode;
		}
	}

	public class RolesHandler implements ResponseCallback {

		@Override
		public void onResponse(String r, Object data, JsonObject2 response) {
			try {
				switch (UserRequests.fromName(r)) {
				case POST_UPDATEROLES: {

					int roles = response.getInt("roles");
					// This reply never sets ON itself; only onStateChanged does.
					app.getSessionManager().setSessionFlags(roles);

					// flag 2: dispatch role
					if ((roles & 2) != 0) {
						requestUserInfo();
					} else if (data instanceof Integer && ((Integer) data) == 1) {
						String msg = app.getResources().getString(
								R.string._error_dispatch_roles);
						Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case GET_MYUSERINFO:
					userInfoData = response;
					// Parsing also installs the job filter on jobs.
					userInfo = new UserInfo2(userInfoData);
					break;
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int onError(String r, Object data, int statusCode) {
			switch (UserRequests.fromName(r)) {
			case POST_UPDATEROLES:
				if (dispatchState == STATE_WAITING) {
					Integer roleData = (Integer) data;

					// startDispatch tags its request with 1 (STATE_OFF) and stopDispatch with 0
					// (STATE_ON), so tag 1 marks a failed start, which returns WAITING to OFF.
					if (roleData == 1) {
						setState(STATE_OFF);
					}
				}
				break;
			}
			return statusCode;
		}
	}

	JobsHandler jobsHandler = new JobsHandler();
	RolesHandler rolesHandler = new RolesHandler();

	public DispatchController(DriverApp app) {
		this.sender = new DispatchApi(app.getNetworkManager());
		this.poller = new UserApi(app.getNetworkManager());
		this.app = app;

		app.getSessionManager().addListener(this);
	}

	@Override
	public void onStateChanged(int eventId, Object data) {

		switch (eventId) {
		case 1:
		case 2:
		case 11:

			ChatSettings session = this.app.getSessionManager().getSession();

			if (session != null
					&& (session.flags & 2) != 0) {

				// Switches ON once: setState comes before pollState because pollState sends only
				// while ON, and any queued poll is removed first so only one poll chain runs.
				// Without the flag the state goes OFF and jobs are cleared, even if it was already
				// OFF.
				if (dispatchState != STATE_ON) {
					setState(STATE_ON);
					resetSession();
					handler.removeCallbacks(refreshRunnable);
					pollState();
				}

			} else {
				setState(STATE_OFF);
				resetSession();
			}

			break;
		}
	}

	public void startDispatch() {

		if (this.dispatchState == STATE_OFF) {
			// start
			poller.updateRoles(2,
					2, rolesHandler, new Integer(
							dispatchState));

			// WAITING lasts until a session event sets ON or OFF, or a failed start request sets
			// OFF.
			setState(STATE_WAITING);
		}
	}

	public void reportLocation(long jobId, int jobState) {
		if (this.isOnline()) {

			// Uses userInfo, which is set only after a GET_MYUSERINFO reply; false until then.
			this.sender.assignJob(jobId, jobState,
					this.userInfo != null && this.userInfo.isAppImmediateAssign,
					this.jobsHandler,
					null);

		}
	}

	public void reportLocationTracked(long jobId, int jobState) {
		if (this.isOnline()) {
			// Sends true and 0 with the job's id and state; the reply goes to jobsHandler, which
			// ignores it.
			this.sender.cancelJob(jobId, jobState, true, 0,
					this.jobsHandler,
					null);

		}
	}

	public void stopDispatch() {

		// Only asks to clear the role; the state stays ON until a session event, and userInfo
		// keeps its last value while userInfoData is cleared.
		if (this.dispatchState == STATE_ON) {
			// stop
			poller.updateRoles(2, 0, rolesHandler,
					new Integer(dispatchState));

			userInfoData = null;
		}
	}

	public DriverStateList getDriverStates() {
		return driverStates;
	}
	
	public Collection<Job> getJobsByType(int type) {
		return this.jobs.getByType(type);
	}

	public JobList getJobs() {
		return jobs;
	}
	
	public UserInfo2 getUserInfo() {
		return userInfo;
	}

	public int getState() {
		return dispatchState;
	}
	
	public VehicleStates getVehicles() {
		return vehicles;
	}

	public boolean isOnline() {
		return dispatchState == STATE_ON;
	}

	public void updateIfNewer(long ts) {
		// Fetches jobs only while ON and only when ts is newer than the last jobs reply.
		if (this.isOnline() && ts > this.jobsTimestamp) {
			this.sendPollRequest();
		}
	}

	public void setState(int state) {
		// Assigns first, so listeners already see the new state through getState.
		this.dispatchState = state;
		if (state == STATE_ON) {
			notifyListeners(DispatchListener.EVENT_DISPATCH_ON);
		} else if (state == STATE_OFF) {
			notifyListeners(DispatchListener.EVENT_DISPATCH_OFF);
		} else if (state == STATE_WAITING) {
			notifyListeners(DispatchListener.EVENT_DISPATCH_WAITING);
		}
	}

	public void addListener(DispatchListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(DispatchListener listener) {
		this.listeners.remove(listener);
	}
	
	public void pollState() {
		if (this.isOnline()) {
			this.sender.getCompanyState(this.lastTimestamp, this.jobsHandler, null);
		}
	}
	
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			pollState();
		}
	};

	ArrayList<DispatchListener> listeners = new ArrayList<DispatchListener>();

	/**
	 * Cleared by resetSession, filled by jobs replies and filtered by the JobFilter from user
	 * info.
	 */
	JobList jobs = new JobList();
	DriverStateList driverStates = new DriverStateList();
	VehicleStates vehicles = new VehicleStates();

}
