/*
 * Runs a driver's shift and job queue against a dispatch server. Each driver request (status
 * change, cancel, finish, edit, release) becomes a task that goes into requestQueue and is
 * mirrored into jobModel and jobStore before the server answers. Replies return through onResponse
 * and onError, which complete, retry or drop tasks, apply server queue snapshots in applyRefresh
 * and re-derive the vehicle state. The shift-start reply sets up payment options, meter mode, zone
 * rules and receipts, and the last queue snapshot is saved under "jobqms" so a later shift start
 * can resume from its timestamp. Registered StateListeners learn of every change through integer
 * codes.
 */
package app.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.api.v2.ZoneApiTypes;
import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.ZoneCheckInRules;
import com.cyridor.common.data.geo.Location;
import com.cyridor.common.data.job.JobFinish;
import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.payment.PaymentType;
import com.cyridor.common.data.payment.receipt.CompanyDetails;
import com.cyridor.common.data.payment.receipt.ReceiptTemplateVariant;
import com.cyridor.common.data.tariff.TariffOptions;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.common.data.vehicle.state.AvailabilityStatus;
import com.cyridor.common.data.workshift.DriverShift;
import com.cyridor.common.data.workshift.hoursofservice.HoursOfServiceNotice;
import com.cyridor.common.data.workshift.inspection.InspectionResult;
import com.cyridor.dispatch.activity.GenericPopupActivity;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.geofence.ZoneRegion;
import app.meter.MeterStatus;
import app.util2.RetryScheduler;
import app.jobs2.AssignTask;
import app.jobs2.FlagTask;
import app.jobs2.IndexTask;
import app.jobs2.JobFinishTask;
import app.jobs2.PersistTask;
import app.jobs2.ReleaseTask;
import app.jobs2.StatusTask;
import app.jobs2.TaskContext;
import dispatch.storage.DispatchStore;
import queue.TaskQueue;
import model.ChatSettings;
import geo.GeoPoint;
import geo.GeoPoint2;
import model.Job;
import model.JobQueue;
import model.ResultCodes;
import model.Vehicle;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import util.ErrorLog;
import util.JsonMapper;
import net.ApiContext;
import net.ResponseCallback;
import commands.ApiCommand;
import server.api.DispatchApi;
import rentenex.AbstractQuanetro;
import rentenex.InAppQuanetro;
import rentenex.MeterSession;
import jobsource.JobSource;
import metering.MeterSettings;
import sipcall.SipCallManager;
import geo.GeoUtils;
import jobmodel.JobModel;
import com.cyridor.common.obnedex.executor.ActionResultHandler;
import navigation.NavigationEvent;

/**
 * Acts as the network callback for every dispatch request it sends, and also listens to session
 * changes and job store changes. Most request methods share one path: build a task, enqueue it on
 * requestQueue, then call enqueueRequest so the local model shows the change before the server
 * confirms it.
 */
public class JobController implements ResponseCallback, SessionManager.StateListener, JobManager.JobListener {

	private final static Logger LOG = LoggerFactory.getLogger(JobController.class);

	/**
	 * Backoff delays in milliseconds, picked by retry count and capped at the last entry. A retry
	 * count of 2 waits 1000 ms, and a count of 9 is clamped to index 5, which waits 60000 ms.
	 */
	static final long RETRY_DELAYS[] = new long[] {500, 500, 1000, 5000, 30 * 1000, 60 * 1000};


	/**
	 * Receives the integer codes that broadcast and notifyListeners send, with an optional payload
	 * such as a string resource id for code 5.
	 */
	public interface StateListener {
		public void onUpdate(int code, Object data);

		default void onDataCleared() {
		}
	}

	public interface Callback {
		public void onDone();
	}

	public interface QuoteCallback {
		public void onQuote(FareQuote quote);
	}

	JobModel jobModel;

	DriverApp app;

	SessionManager session = null;
	JobManager jobStore = null;
	DispatchStore preferences = null;

	PendingRatingManager driverListener;

	/**
	 * Holds the outgoing tasks in order. A reply to one task runs process() again, so the next
	 * task is only sent after the previous one has an answer.
	 */
	TaskQueue requestQueue = new TaskQueue();

	/**
	 * Set to 1 when the first queue entry leaves the vehicle free, and to 2 or 3 otherwise. Any
	 * value other than 1 triggers VEHICLE_NOTFREE and clears paused.
	 */
	int vehicleState = 1;
	/**
	 * Set to 3 while a shift start is pending, to 1 once the server accepts it, and to 2 after a
	 * failure or reset.
	 */
	int shiftState = 2;
	int flags = 1;
	/**
	 * Set from the mileage argument in startInspection and zeroed again when the shift start fails
	 * or the shift is reset.
	 */
	long lastJobId = 0;

	private Vehicle vehicleInfo = null;


	DispatchApi jobService;

	/**
	 * Counts applied refreshes since the last shift start. The first refresh after a start does
	 * not raise geo alerts for added or removed jobs.
	 */
	int refreshCount = 0;
	boolean paused = false;
	/**
	 * Persisted copy of the last queue snapshot: "qts" is the server timestamp and "jlist" is the
	 * job list it came with.
	 */
	private JsonObject2 queueState = null;
	public PaymentOptions paymentOptions;
	private QuanetroConfiguration quanetroConfig;
	private TaskContext commandContext = null;
	/**
	 * Server timestamp of the newest refresh applied. It is sent with requests, and any response
	 * with an older "ts" is ignored.
	 */
	long lastRefreshTs = 0;
	public float distanceFactor = 0;
	public float timeFactor = 0;
	public float baseFactor = 0;
	public ArrayList<DistanceRate> distanceRates = new ArrayList<>();
	Handler handler = new Handler();
	NotificationManager notificationManager;

	/**
	 * Sends refreshJobQueue for the page it is given, and only while a session exists. onError
	 * passes failed pages back through onFailure so they are retried.
	 */
	RetryScheduler debouncer = new RetryScheduler(new RetryScheduler.RetryCallback() {
		@Override
		public void onRetry(Integer page) {
			if (session.getSession() != null) {
				jobService.refreshJobQueue(lastRefreshTs, JobController.this, page);
			}
		}
	}, handler);

	/**
	 * Posted with a delay by onError for backoff retries. It is removed before each new post, so
	 * at most one delayed retry is pending.
	 */
	Runnable queueRunnable = new Runnable() {
		@Override
		public void run() {
			requestQueue.process();
		}
	};

	/**
	 * 1 while a hailed job or location update is in flight, 2 after sending an away action, 3
	 * while a fare quote runs and 0 when done. Each change is broadcast with code 11.
	 */
	private int signal = 0;
	FirebaseAnalytics analytics;

	public enum ChangeSource {
		MANUAL, AUTO_STATES, EXTERNAL_QUANETRO
	}

	private CompanyDetails companyDetails;

	private ReceiptTemplateVariant receiptTemplate;

	ArrayList<StateListener> listeners = new ArrayList<StateListener>();

	public JobController(DriverApp app, SessionManager session, JobManager jobStore, DispatchStore preferences, PendingRatingManager driverListener) {

		// Starts from an empty queue so getShiftState and updateVehicleState have a queue to read
		// before the first refresh arrives.
		jobModel = new JobModel(new JobQueue(0, 0, new DriverShift()), jobStore);

		this.app = app;
		this.jobService = new DispatchApi(app.getNetworkManager());

		this.session = session;
		this.session.addListener(this);

		this.jobStore = jobStore;
		this.preferences = preferences;
		this.driverListener = driverListener;

		this.commandContext = new TaskContext(this.jobService, this.session, this, app);

		this.jobStore.addListener(this);

		analytics = FirebaseAnalytics.getInstance(app);

		// Restores the saved snapshot. When nothing is stored it starts with "qts" at 0. After a
		// parse error it starts empty, which optLong("qts") later still handles.
		try {
			this.queueState = preferences.loadJson("jobqms", 0L);
			if (this.queueState == null) {
				this.queueState = new JsonObject2();
				this.queueState.putInt("qts", 0);
			}
		} catch (JsonException e) {
			e.printStackTrace();
			this.queueState = new JsonObject2();
		}

		updateVehicleState();

		// The channel is deleted and then created again so its settings are reset. Below Android
		// O, notificationManager stays null, so notifyJobRemoved always falls back to the popup
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.deleteNotificationChannel("tc-lost-job");
			NotificationChannel channel = new NotificationChannel("tc-lost-job", "lost-job", NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription("lost jobs");
			notificationManager.createNotificationChannel(channel);
		}

	}


	@Override
	public void onStateChanged(int reason, Object arg) {

		// Only reason 2 has an effect here: it ends the shift locally through reset().
		switch (reason) {

			case 2: {
				reset();
			}
			break;

		}

	}


	/**
	 * previousId is the current job id captured before the new job list was applied. The job is
	 * looked up before removeJobs runs, because after that the store no longer holds it. Flag 32
	 * on the job suppresses the alert. The notification uses the fixed id 99, so a newer one
	 * replaces an older one, and it times out after 2 × 60 × 60 × 1000 = 7,200,000 ms. A removed
	 * job that was not the current one only shows a toast.
	 */
	private void notifyJobRemoved(long previousId, ArrayList<Long> removedIds) {

		if (removedIds.size() > 0 && session.hasSession()) {

			if (removedIds.contains(previousId)) {
				Job job = jobStore.getJobById(previousId);
				if (job != null && job.hasFlag(32) == false) {

					app.getGeoManager().getAlerts().clear();

					if (notificationManager != null && app.isInForeground() == false) {
						Notification notification =
								new NotificationCompat.Builder(app, "tc-lost-job")
										.setSmallIcon(com.cyridor.dispatch.x.R.drawable.ic_tc_info)
										.setContentTitle(app.getString(com.cyridor.dispatch.x.R.string._jobqueue_current_job_removed))
										.setPriority(Notification.PRIORITY_HIGH)
										.setCategory(NotificationCompat.CATEGORY_MESSAGE)
										.setTimeoutAfter(60 * 60 * 1000 * 2)
										.setAutoCancel(true)
										.build();
						notificationManager.notify(99, notification);


					} else {
						Intent intent = new Intent(app.getApplicationContext(),
								DriverApp.resolveClass(GenericPopupActivity.class));
						intent.putExtra("message", app.getString(com.cyridor.dispatch.x.R.string._jobqueue_current_job_removed));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								| Intent.FLAG_FROM_BACKGROUND);
						app.startActivity(intent);
					}
				}
			} else {
				Toast.makeText(app, com.cyridor.dispatch.x.R.string._jobqueue_current_job_removed,
						Toast.LENGTH_LONG).show();
			}

			jobStore.removeJobs(removedIds);
		}
	}

	/**
	 * "Quanetro" is true when any fare component has the trip meter id. With a null finish, only
	 * the success flag is logged.
	 */
	private void trackJobFinished(boolean success, JobFinish finish) {
		Bundle params = new Bundle();
		params.putBoolean("Success", success);
		if (finish != null) {
			boolean quanetro = false;
			for (FareComponent f : finish.fare.comps) {
				if (f.id.equals(FareComponentTypes.trip_meter.id)) {
					quanetro = true;
				}
			}
			params.putBoolean("Quanetro", quanetro);
			params.putString("PaymentType", PaymentType.fromCode(finish.pay_type).toString());
		}
		analytics.logEvent("JobFinished", params);
	}

	private void broadcast(int reason) {
		notifyListeners(reason, null);
	}

	/**
	 * Listeners are copied into an array first, so a listener that adds or removes listeners
	 * during onUpdate does not break the loop.
	 */
	private void notifyListeners(int reason, Object arg) {
		StateListener[] listenerCopy = listeners.toArray(new StateListener[listeners.size()]);
		for (StateListener listener : listenerCopy) {
			listener.onUpdate(reason, arg);
		}
	}

	/**
	 * Rebuilds jobModel from the store and then puts the still-pending request tasks back on it,
	 * so local changes that are not yet confirmed survive a new server snapshot.
	 */
	private void resetJobs() {

		jobModel.reset();
		jobModel.setQueue(requestQueue);
		updateVehicleState();

		broadcast(1);
	}


	/**
	 * Maps each shift state to a broadcast code: 1 → 2, 2 → 3 (which also sets availability to
	 * NONE), 3 → 4. Other values only store the state.
	 */
	private void setDriverState(int state) {

		shiftState = state;

		switch (state) {

			case 1:
				broadcast(2);
				break;

			case 2:
				broadcast(3);
				app.getSessionServiceController().setState(AvailabilityStatus.NONE.getCode());
				break;

			case 3:
				broadcast(4);
				break;

		}
	}

	/**
	 * Every section first clears its stored value and then parses it, so a key missing from a
	 * later shift start clears the old value. The zone rule, announce-time and zone-history
	 * settings are only touched when "app_config" is present. Without it they keep their earlier
	 * values.
	 */
	private void applyShiftStart(JsonObject2 obj) {

		JsonObject2 paymentOptions = obj.optObject("payment_options");
		this.paymentOptions = null;
		if (paymentOptions != null) {
			this.paymentOptions = JsonMapper.parse(paymentOptions.toString(), PaymentOptions.class);
		}

		flags = obj.optInt("cflg", Vehicle.DEFAULT_FLAGS);

		JsonObject2 vinfo = obj.optObject("vinfo");
		if (vinfo != null) {
			Vehicle v = new Vehicle();
			try {
				v.fromJson(vinfo);
				vehicleInfo = v;
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

		JsonObject2 shiftInfo = obj.optObject("shift_info");

		if (shiftInfo != null) {
			app.getSessionManager().getSessionState().applyMeterConfig(shiftInfo);
			app.getShiftLimitNotifier().onShiftInfo(app.getSessionManager().getSessionState().shiftDetails);
		} else {
			app.getShiftLimitNotifier().onShiftInfo(null);
		}

		JsonObject2 appConfig = obj.optObject("app_config");
		quanetroConfig = null;
		if (appConfig != null) {
			JsonObject2 quanetro = appConfig.optObject("quanetro");
			if (quanetro != null) {
				quanetroConfig = JsonMapper.parse(quanetro.toString(), QuanetroConfiguration.class);
			}

			if (appConfig.has("zone_check_in")) {
				try {
					ZoneCheckInRules rules = CommonJSONMapper.get().readValue(appConfig.getObject("zone_check_in").toString(), ZoneCheckInRules.class);
					app.getZoneCheckInManager().setRules(rules);
				} catch (Exception ex) {
					ErrorLog.report("Failed to get zone_check_in rules.", ex);
				}
			}


			SessionManager.SessionState state = app.getSessionManager().getSessionState();
			// Default announce time is 15 × 60 = 900 seconds, unless "zone_rules.job_announce"
			// overrides it.
			state.jobAnnounceSeconds = 15 * 60;
			if (appConfig.has("zone_rules")) {
				try {
					JsonObject2 rules = appConfig.getObject("zone_rules");
					if (rules.has("job_announce")) {
						state.jobAnnounceSeconds = rules.getInt("job_announce");
					}
				} catch (JsonException e) {
					ErrorLog.report("Failed to get zone_rules.", e);
				}
			}


			// An exception while converting leaves the fresh empty ZoneHistoryInfo in place.
			try {
				state.zoneHistory = new ZoneApiTypes.ZoneHistoryInfo();
				if (appConfig.has("zone_history")) {
					JsonObject2 history = appConfig.getObject("zone_history");
					state.zoneHistory = JsonMapper.convert(history, ZoneApiTypes.ZoneHistoryInfo.class);
				}
			} catch (Exception ex) {

			}
		}

		companyDetails = null;
		JsonObject2 company = obj.optObject("company_details");
		if (company != null) {
			companyDetails = JsonMapper.convert(company, CompanyDetails.class);
		}

		receiptTemplate = null;
		JsonObject2 receiptTemplate = obj.optObject("pos_receipt_template");
		if (receiptTemplate != null) {
			this.receiptTemplate = JsonMapper.convert(receiptTemplate, ReceiptTemplateVariant.class);
		}

		// Must follow the parsing of quanetroConfig and paymentOptions, which the meter setup
		// reads.
		configureQuanetro();

		// A missing or unparsable "inspection" object becomes null. Exceptions from the session
		// setters are ignored, so they cannot abort the rest of the shift start.
		InspectionResult inspectionResult;
		try {
			JsonObject2 inspObj = obj.optObject("inspection");
			inspectionResult = inspObj == null ? null : JsonMapper.convert(inspObj, InspectionResult.class);
		} catch (Exception ex) {
			inspectionResult = null;
		}
		try {
			session.setPendingInspection(inspectionResult);
			session.setCurrentInspection(null);
		} catch (Exception ex) {

		}

	}

	/**
	 * Adds the task to the local model and lets the job store apply its expected effect at once.
	 * The vehicle state is then derived again. Callers must already have put the task on
	 * requestQueue.
	 */
	private void enqueueRequest(TaskQueue.Task task, boolean takeover) {
		jobModel.addTask(task);
		jobStore.handleJobUpdate(task, true);
		updateVehicleState();
		if (takeover) {
			broadcast(1);
		}
		broadcast(10);
	}


	/**
	 * Derives the state from the first queue entry only. An assigned job (type 1) or an away entry
	 * (type 3) gives 2. A pending entry (type 2) gives 3 when its code is 1 and 1 otherwise. An
	 * empty queue gives 1.
	 */
	private void updateVehicleState() {

		vehicleState = 1;

		JobQueue queue = jobModel.getQueue();
		if (queue.entries.isEmpty() == false) {
			JobQueue.QueueEntry entry = queue.entries.get(0);
			switch (entry.type) {
				case 1:
					JobQueue.JobEntry job = (JobQueue.JobEntry) entry;
					Job activeJob = jobStore.getJobById(job.jobId);
					if (activeJob != null && activeJob.isAssigned()) {
						vehicleState = 2;

						int waitingZoneMinutes = app.getSessionManager().getSessionState().zoneWaitMinutes;
						int currentZoneState = app.getZoneCheckInManager().getCheckInStatus();
						ZoneRegion zone = app.getZoneCheckInManager().findZoneAt(new GeoPoint2(activeJob.address.coords));

						// When zoneWaitMinutes is positive, the job's state code is at least that
						// number, and a zone contains the pickup coordinates, the vehicle is
						// checked into that zone with state 3 unless it already is. Otherwise any
						// zone state 3 is left.
						if (waitingZoneMinutes > 0 && activeJob.state.code >= waitingZoneMinutes && zone != null) {
							//update zone
							if (currentZoneState != 3 || app.getZoneCheckInManager().getCurrentZoneId() != zone.id) {
								app.getZoneCheckInManager().onZoneStateChanged(zone.id, 3);
							}
						} else {
							if (currentZoneState == 3) {
								app.getZoneCheckInManager().onZoneStateChanged(0, 1);
							}
						}
					}
					break;

				case 2:
					JobQueue.PendingEntry p = (JobQueue.PendingEntry) entry;
					vehicleState = p.code == 1 ? 3 : 1;
					break;

				case 3:
					JobQueue.AwayEntry away = (JobQueue.AwayEntry) entry;
					vehicleState = 2;
					break;
			}
		}

		if (vehicleState != 1) {
			paused = false;
			app.triggerNavigationEvent(NavigationEvent.VEHICLE_NOTFREE.getCode(), "", ActionResultHandler.NO_OP);
		} else {
			app.triggerNavigationEvent(NavigationEvent.VEHICLE_FREE.getCode(), "", ActionResultHandler.NO_OP);
		}

		app.getSessionServiceController().setState(vehicleState);

		//leave the zone if the vehicle state no longer matches the zone state
		int zoneState = app.getZoneCheckInManager().getCheckInStatus();
		// A free vehicle cannot stay in zone state 3, and a busy one cannot stay in zone state 2.
		if ((vehicleState == 1 && zoneState == 3) || (vehicleState == 2 && zoneState == 2)) {
			app.getZoneCheckInManager().onZoneStateChanged(0, 1);
		}
	}

	public int getDriverState() {
		return shiftState;
	}


	public Vehicle getVehicleInfo() {
		return vehicleInfo;
	}

	/**
	 * Returns 1 while a task is being sent, 0 when the last task completed, and 2 for any other
	 * case, such as a task being retried.
	 */
	public int getQueueStatus() {
		if (requestQueue.getCurrentState() == TaskQueue.ACTIVE) {
			return 1;
		} else if (requestQueue.getLastState() == TaskQueue.COMPLETED) {
			return 0;
		} else {
			return 2;
		}
	}


	public QuanetroConfiguration getQuanetroConfig() {
		return quanetroConfig;
	}

	/**
	 * Returns the queue's shiftType, but only once the shift is running (shiftState 1). Otherwise
	 * it returns 0.
	 */
	public final int getAssignedJobs() {
		if (shiftState == 1) {
			return jobModel.getQueue().shiftType;
		} else {
			return 0;
		}
	}

	public final int getVehicleState() {
		return vehicleState;
	}

	public boolean isBusy() {
		return jobModel.isActive();
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * A configuration whose mode is null counts as enabled. Only a mode of "disabled", in any
	 * letter case, turns it off.
	 */
	public boolean isQuanetroEnabled() {
		return quanetroConfig != null
				&& (quanetroConfig.mode == null
				|| quanetroConfig.mode.equalsIgnoreCase("disabled") == false);
	}

	/**
	 * Used after a task is dropped: holds are cleared and the model is rebuilt from the store,
	 * then the tasks still queued are applied again. The dropped task's local effect disappears
	 * with the rebuild.
	 */
	public void restartQueue() {
		jobStore.clearHolds(false);
		jobModel.reset();
		jobStore.handleJobUpdates(requestQueue, true);
		jobModel.setQueue(requestQueue);

		updateVehicleState();
		broadcast(1);
	}


	public void scheduleUpdate() {
		if (session.getSession() != null) {
			debouncer.retryNow();
		}
	}

	/**
	 * Skips the refresh when this client already holds a snapshot at least as new as ts.
	 */
	public void scheduleUpdateIfNewer(long ts) {
		if (session.getSession() != null && lastRefreshTs < ts) {
			debouncer.retryNow();
		}
	}

	/**
	 * Responses are applied in timestamp order. A "ts" equal to lastRefreshTs is still applied,
	 * and an older one is dropped. Job data is updated first and the pending tasks are applied
	 * again, so the job list sees the locally expected states. A missing "ts" throws
	 * JsonException, and the whole refresh is skipped.
	 */
	public void applyRefresh(JsonObject2 resp) {
		try {
			long ts = resp.getLong("ts");
			if (ts < lastRefreshTs) {
				return;
			}

			JsonArray2 jobs = resp.optArray("jobs");
			jobStore.updateJobs(jobs, false);
			jobStore.handleJobUpdates(requestQueue, true);

			ArrayList<Long> removedJobs = new ArrayList<Long>();
			ArrayList<Long> addedJobs = new ArrayList<Long>();
			// Read before applyJobList, so notifyJobRemoved can tell whether the job on screen was
			// among the removed ones.
			long previousId = jobModel.getCurrentJobId();

			JsonObject2 jobList = resp.optObject("jlist");

			if (jobList != null) {
				jobModel.applyJobList(jobList, addedJobs, removedJobs);
				resetJobs();

				// The snapshot is saved only when a job list came with the response, so
				// loadQueueState always has a "jlist" to match against "qts".
				queueState.putLong("qts", ts);
				queueState.putObject("jlist", jobList);
				preferences.saveJson("jobqms", queueState, System.currentTimeMillis());

				try {
					JsonObject2 hos = jobList.optObject("hos");
					if (hos != null) {
						HoursOfServiceNotice notice = JsonMapper.convert(hos, HoursOfServiceNotice.class);
						app.getShiftLimitNotifier().onHoursOfServiceNotice(notice);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			lastRefreshTs = ts;
			notifyJobRemoved(previousId, removedJobs);

			if (refreshCount > 0) {
				if (addedJobs.size() > 0) {
					app.getGeoManager().getAlerts().addJobs(addedJobs);
				}

				if (removedJobs.size() > 0) {
					app.getGeoManager().getAlerts().removeJobs(removedJobs);
				}
			}
			refreshCount++;
		} catch (JsonException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Queues a ReleaseTask for the job, with the same local effect and broadcasts as the other
	 * requests.
	 */
	public void requestJobAction(long job) {
		ReleaseTask releaseTask = new ReleaseTask(job, commandContext);
		requestQueue.enqueue(releaseTask);
		enqueueRequest(releaseTask, true);
	}

	public void requestStatusChange(int driverStatusCode, int jobStatusCode) {

		IndexTask pendingTask = new IndexTask(jobStatusCode, driverStatusCode, commandContext);

		requestQueue.enqueue(pendingTask);

		enqueueRequest(pendingTask, true);
	}

	public void setSignal(int state) {
		signal = state;
		broadcast(11);
	}

	/**
	 * Nothing is sent when the model is already in the requested state, so repeated taps do not
	 * queue duplicate toggles.
	 */
	public void setAvailability(long jobId, boolean available) {
		if (jobModel.isActive() != available) {
			FlagTask toggle = new FlagTask(available, jobId, commandContext);
			requestQueue.enqueue(toggle);
			enqueueRequest(toggle, true);
		}
	}

	public void changeJobStatus(final long jobId, int status, ChangeSource source) {
		changeJobStatusWithCallback(jobId, status, source, null);
	}

	/**
	 * Returns without sending anything for an unknown job, a job already in the target status, or
	 * a manual change while the session is restricted. The listener is answered later in onError
	 * or, on success, never by this class.
	 */
	public void changeJobStatusWithCallback(long jobId, int status, ChangeSource source, ApiContext listener) {

		Job job = jobStore.getJobById(jobId);
		if (job == null
				|| job.state.code == status
				|| (app.getSessionManager().getSessionState().isRestricted() && source == ChangeSource.MANUAL)) {
			return;
		}

		AbstractQuanetro quanetro = app.getJobSource().getActiveQuanetro();
		// With a quanetro present but disabled, only the external quanetro may move a job into
		// or out of status 3.
		if (quanetro != null
				&& quanetro.isEnabled() == false
				&& source != ChangeSource.EXTERNAL_QUANETRO) {

			if (job.state.code == 3) {
				return;
			}

			if (status == 3) {
				return;
			}
		}

		AssignTask change = new AssignTask(status, listener, jobId, commandContext);
		requestQueue.enqueue(change);
		enqueueRequest(change, true);
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}


	/**
	 * Sends the away request directly rather than through requestQueue, so its reply reaches the
	 * POST_SCHEDULEDAWAY case, which refreshes and clears the signal.
	 */
	public void sendJobAction(final long jobId, final int code, boolean onlynow) {
		if (session.getSession() != null) {
			jobService.scheduleAway(jobId, code, onlynow, lastRefreshTs, this);
			setSignal(2);
		}
	}

	/**
	 * The pending job is marked with dispatch state 2, a value canCloseJob and finishJob also
	 * treat specially. The callback runs only after a successful response. Errors are handed to
	 * onError without it.
	 */
	public void startJob(Job job, Callback callback) {

		ChatSettings settings = session.getSession();
		if (settings != null) {
			Job pendingJob = jobStore.createPendingJob(job, settings);

			pendingJob.dispatchState.code = 2;

			jobService.postHailedJob(pendingJob, lastRefreshTs, new ResponseCallback() {

				@Override
				public int onError(String api, Object data, int statusCode) {
					return JobController.this.onError(api, data, statusCode);
				}

				@Override
				public void onResponse(String api, Object data, JsonObject2 response) {
					JobController.this.onResponse(api, data, response);
					if (callback != null) {
						callback.onDone();
					}
				}
			});

			setSignal(1);
		}
	}

	/**
	 * The callback runs on both success and error, after the signal returns to 0. Without a
	 * session, neither the request nor the callback happens.
	 */
	public void updateJobLocation(final long jobId, Location l, int eta, final Runnable callback) {
		if (session.getSession() != null) {
			jobService.addJobNode(jobId, l, eta, new ResponseCallback() {

				@Override
				public int onError(String api, Object data, int statusCode) {
					setSignal(0);

					if (callback != null) {
						callback.run();
					}
					return statusCode;
				}

				@Override
				public void onResponse(String api, Object data, JsonObject2 response) {
					setSignal(0);

					if (callback != null) {
						callback.run();
					}
				}
			});

			setSignal(1);
		}
	}

	@Override
	public void onJobsChanged(int event) {
		if (event == 2) {
			resetJobs();
		}
	}

	/**
	 * Starts the shift request with lastRefreshTs at 0, unless the saved snapshot was for the same
	 * shift code. In that case the saved "qts" is sent so the server can answer from that point.
	 * The shift state stays at 3 until onResponse sets 1 or onError sets 2.
	 */
	public void startInspection(int code, long mileage, InspectionResult result) {
		if (session.getSession() != null) {

			paused = false;
			lastRefreshTs = 0;
			refreshCount = 0;

			JobQueue local = loadQueueState();
			if (local != null && local.shiftType == code) {
				lastRefreshTs = queueState.optLong("qts");
			}

			jobService.startShift(code, mileage, lastRefreshTs, result, this);
			setDriverState(3);

			lastJobId = mileage;

			app.getLocationTracker().startTracking();

			preferences.deleteOldJobs();
		}
	}


	/**
	 * Adding the same listener twice has no effect, so it is notified once per broadcast.
	 */
	public void addListener(StateListener listener) {
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}


	public void removeListener(StateListener listener) {
		listeners.remove(listener);
	}


	/**
	 * With a positive minWaitMs, a job can only be closed once that much server time has passed
	 * since the later of its arrival and scheduled times, falling back to pickup time. For
	 * example, with a delay of 300000 and arrival at T, at T + 200000 it returns false. Unknown
	 * jobs, state codes at or below 0 and dispatch state 2 are always closable.
	 */
	public boolean canCloseJob(long jobId,boolean debug) {

		long cancelDelay = app.getSessionManager().getSessionState().minWaitMs;

		if(cancelDelay>0) {

			Job job = app.getDispatchManager().getJobById(jobId);

			if (job == null || job.state.code <= 0 || job.dispatchState.code == 2 ) {
				return true;
			}

			long akaGracePeriodStart = Math.max(job.times.arrivedTime,job.scheduledTime);

			if(akaGracePeriodStart==0){
				akaGracePeriodStart = job.times.pobTime;
			}

			boolean active = akaGracePeriodStart != 0 && SessionManager.currentServerTime() - akaGracePeriodStart > cancelDelay;

			if (debug) {
				LOG.info(String.format("canCloseJob: %s, id: %d, sched: %d, arr: %d, pob: %d, now: %d",
						active ? "yes":"no",
						job.id,
						job.scheduledTime/1000,
						job.times.arrivedTime/1000,
						job.times.pobTime/1000,
						SessionManager.currentServerTime()/1000));
			}

			return active;
		}
		return true;
	}


	public class JobException extends Exception {
	}


	/**
	 * Throws JobException for an unknown job, and also when the wait period has not passed, unless
	 * force is set. A running trip meter is paused before the fare is decided.
	 */
	public void completeJob(DriverAppActivity activity, long jobId, boolean force) throws JobException {

		Job job = app.getDispatchManager().getJobById(jobId);
		if (job == null) {
			throw new JobException();
		}

		if (app.getDriverManager().canCloseJob(job.id, false) == false && !force) {
			throw new JobException();
		}

		//pause a running quanetro
		AbstractQuanetro quanetro = app.getJobSource().getActiveQuanetro();
		if(quanetro != null && quanetro.isTripActive()) {
			quanetro.sendCommand(AbstractQuanetro.QuanetroCommand.PAUSE);
		}

		// A fare is hidden when session flag 1 is missing and the status code is 0 or -1. For
		// status 10 the payment type setting's hide_fare can hide it too. Without force, a hidden
		// fare opens the finish dialog instead of the cashier flow.
		boolean noFare = !app.getSessionManager().getSessionState().hasFlag(1) &&
				(job.getStatus().code == 0 || job.getStatus().code == -1);

		if (job.getStatus().code == 10) {
			PaymentOptions paymentOptions = app.getDriverManager().getPaymentOptions();
			if (paymentOptions != null) {
				PaymentOptions.TypeSetting settings = paymentOptions.types != null ? paymentOptions.types.get(job.getStatus().code) : null;

				if (settings != null) {
					noFare |= settings.hide_fare;
				}

			}
		}

		boolean changerEnabled = !app.getSessionManager().getSessionState().hasFlag(64) && !noFare;

		if (noFare && !force) {
			activity.showJobFinishDialog();
		} else {
			app.getCashierPaymentManager().finishJob(job.id, noFare, changerEnabled);
		}
	}

	/**
	 * Task errors follow one of three paths. Bit 4 drops the task and rebuilds the queue. Without
	 * bit 0x8000, the task is retried at once, up to 3 times, and then dropped. With 0x8000 set,
	 * the retry waits for a backoff delay taken from RETRY_DELAYS.
	 */
	@Override
	public int onError(String api, Object data, int status) {

		TaskQueue.Task task = data != null && data instanceof TaskQueue.Task ? (TaskQueue.Task) data : null;
		if (task != null) {
			if ((status & 4) != 0) {
				task.markAs(TaskQueue.COMPLETED);
				restartQueue();
			} else if ((status & 0x8000) == 0) {
				requestQueue.updateState(task, TaskQueue.RETRYING);

				if (requestQueue.getRetryCount() < 3) {
					requestQueue.process();
				} else {
					task.markAs(TaskQueue.COMPLETED);
					restartQueue();
				}
			} else {
				requestQueue.updateState(task, TaskQueue.RETRYING);
				handler.removeCallbacks(queueRunnable);
				int index = Math.min(RETRY_DELAYS.length - 1, requestQueue.getRetryCount());

				long delay = RETRY_DELAYS[index];
				handler.postDelayed(queueRunnable, delay);
			}

			broadcast(10);
		}

		switch (ApiCommand.fromName(api)) {

			case GET_REFRESHJOBQUEUE:
				if (ResultCodes.isRetryable(status) && data instanceof Integer) {
					debouncer.onFailure((Integer) data);
				}
				break;

			// Known shift-start error codes are shown through code 5 with a message resource, or
			// through code 6, and their status becomes 0. Any failure leaves the shift state at 2.
			case POST_STARTSHIFT: {
				int error = ResultCodes.getErrorCode(status);
				if (error == 7995392) {
					notifyListeners(5, com.cyridor.dispatch.x.R.string.vehicle_blocked);
					status = 0;
				} else if (error == 7405568) {
					notifyListeners(5, com.cyridor.dispatch.x.R.string._result_vehicle_overusage);
					status = 0;
				} else if (error == 7471104) {
					notifyListeners(5, com.cyridor.dispatch.x.R.string._result_insufficient_funds);
					status = 0;
				} else if (error == 8585216) {
					broadcast(6);
					status = 0;
				}
				lastJobId = 0;
				setDriverState(2);
			}
			break;

			case POST_JOBFINISHED: {
				if (data != null && data instanceof JobFinishTask) {
					trackJobFinished(false, ((JobFinishTask) data).finish);
				}
				break;
			}

			// With no break, POST_HAILEDJOB continues into the next cases, so the current job is
			// cleared and the signal is reset too.
			case POST_HAILEDJOB: {
				jobStore.clearCurrentJob();
			}

			case POST_SCHEDULEDAWAY:
			case POST_STARTBUSRUN: {
				setSignal(0);
			}
			break;

		}

		// An AssignTask's listener gets the result, and status is then set to 0 because the
		// listener has taken the error.
		if (data instanceof AssignTask) {
			ApiContext listener = ((AssignTask) data).listener;
			if (listener != null) {
				if (status != 0) listener.onError(status); else listener.onSuccess(status);
				status = 0;
			}
		}

		return status;
	}

	/**
	 * Restricted sessions cannot cancel. Only reason 131072 and reason 262144 get a "Reason" value
	 * in the analytics event. Other reasons are logged without one.
	 */
	public void cancelJob(long jobId, int reason) {

		if(app.getSessionManager().getSessionState().isRestricted()){
			return;
		}

		Bundle params = new Bundle();
		String value = null;
		switch (reason) {
			case 131072:
				value = "STATUS_NOSHOW";
				break;
			case 262144:
				value = "STATUS_CANCELED";
				break;
		}

		if (value != null) {
			params.putString("Reason", value);
		}

		StatusTask cancelJob = new StatusTask(jobId, reason, commandContext);

		requestQueue.enqueue(cancelJob);

		enqueueRequest(cancelJob, true);

		analytics.logEvent("JobCanceled", params);
	}

	public void queueJobUpdate(long jobId, Job updated) {

		PersistTask persistTask = new PersistTask(jobId, updated, commandContext);

		requestQueue.enqueue(persistTask);

		enqueueRequest(persistTask, true);
	}

	/**
	 * The list always offers no-show and "don't cancel", and offers plain cancel unless session
	 * flag 4096 is set. The "don't cancel" entry maps to code 0, which the click handler ignores.
	 */
	public void showCancelDialog(final Activity activity, final long jobId) {

		if (app.getDriverManager().canCloseJob(jobId, false) == false) {
			return;
		}

		final List<Integer> reasonCodes = new ArrayList<>();
		final List<String> reasons = new ArrayList<>();

		reasonCodes.add(131072);
		reasons.add(activity.getString(com.cyridor.dispatch.x.R.string.jobcancel_reason_noshow));

		if (!app.getSessionManager().getSessionState().hasFlag(4096)) {
			reasonCodes.add(262144);
			reasons.add(activity.getString(com.cyridor.dispatch.x.R.string.jobcancel_reason_cancel));
		}

		reasonCodes.add(0);
		reasons.add(activity.getString(com.cyridor.dispatch.x.R.string.jobcancel_reason_dont_cancel));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(com.cyridor.dispatch.x.R.string.jobcancel_reason_title);

		builder.setItems(reasons.toArray(new CharSequence[reasons.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (reasonCodes.get(which) != 0) {
					app.getDriverManager().cancelJob(jobId, reasonCodes.get(which));
				}
			}

		});

		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Every path ends in protectedListener, which resets the signal to 0 before calling the
	 * caller. That includes no session, an unknown job, an exception while sending, a server
	 * error, or a quote whose type is not 1.
	 */
	public void requestFareQuote(final long jobId, final GeoPoint location, final QuoteCallback listener) {

		final QuoteCallback protectedListener = new QuoteCallback() {

			@Override
			public void onQuote(FareQuote quote) {
				setSignal(0);
				if (listener != null) {
					listener.onQuote(quote);
				}
			}
		};

		final ResponseCallback responseCallback = new ResponseCallback() {

			@Override
			public int onError(String api, Object data, int statusCode) {
				protectedListener.onQuote(null);
				return 0;
			}

			@Override
			public void onResponse(String api, Object data, JsonObject2 response) {
				FareQuote quote = null;
				try {
					JsonObject2 fareObj = response.optObject("fare");
					if (fareObj != null) {
						quote = JsonMapper.convert(fareObj, FareQuote.class);
						if (quote.type != 1) {
							quote = null;
						}
					}
				} catch (Exception e) {

				} finally {
					protectedListener.onQuote(quote);
				}
			}
		};

		setSignal(3);
		handler.post(new Runnable() {

			@Override
			public void run() {

				boolean dispatched = false;

				try {
					if (session.getSession() != null) {

						Job job = jobStore.getJobById(jobId);

						if (job != null) {
							// The quote is requested for a Job built from copyData with its
							// coordinates replaced by the given location.
							Job tmpJob = new Job(job.copyData());
							tmpJob.address.coords = location;
							jobService.checkFareQuote(tmpJob, responseCallback);
							dispatched = true;
						}
					}
				} catch (Exception e) {

				} finally {
					if (dispatched == false) {
						protectedListener.onQuote(null);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds the meter source from quanetroConfig and paymentOptions. The in-app meter needs an
	 * "in_app…" mode, tariff options and payment options, and it tracks through OBD2 when that is
	 * connected, otherwise GPS. Without those, an external meter device gets a MeterSession. If
	 * neither is set up, the source is set to NONE.
	 */
	public void configureQuanetro() {

		JobSource jobSource = app.getJobSource();
		SipCallManager sipCallManager = app.getSipCallManager();

		MeterSettings.setInAppMeter(null);

		DriverAppConfig.ExternalMeterFeature externalMeter = null;

		// Any exception while reading the feature config leaves externalMeter null.
		try {
			externalMeter = session.getDriverAppConfig().features.external_meter;
		} catch (Exception ex) {

		}

		boolean active = false;

		if (quanetroConfig != null) {

			//configure meter interface mode
			sipCallManager.configureMode(quanetroConfig.mode, externalMeter);

			if (quanetroConfig.mode != null && quanetroConfig.mode.startsWith("in_app")
					&& quanetroConfig.tariff_options != null && paymentOptions != null) {

				//choose the best tracking source available
				InAppQuanetro.TrackingSource source = InAppQuanetro.TrackingSource.GPS;
				if (app.getSipCallManager().isObdConnected()) {
					source = InAppQuanetro.TrackingSource.OBD2;
				}

				AbstractQuanetro quanetro = new InAppQuanetro(app, session, quanetroConfig, paymentOptions, source, jobSource);
				jobSource.register(quanetro.getType(), quanetro);

				jobSource.setActive(quanetro.getType());

				if (quanetroConfig.options != null) {
					MeterSettings.setInAppMeter(quanetroConfig.options.in_app);
				}

				active = true;
			} else if (sipCallManager.isExternalMeter()) {

				final QuanetroConfiguration.QuanetroStartAction startAction = quanetroConfig.options != null &&
						quanetroConfig.options.external_meter_start != null ? quanetroConfig.options.external_meter_start : QuanetroConfiguration.QuanetroStartAction.STREET_PICK;

				// Only the HIRED meter state starts a trip, using the configured start action or
				// STREET_PICK by default. Every other state maps to NOP.
				AbstractQuanetro quanetro = new MeterSession(new MeterSession.EventMapper() {
					@Override
					public MeterSession.MeterEvent toEvent(MeterStatus.MeterState state) {
						if (state == MeterStatus.MeterState.HIRED) {
							return MeterSession.MeterEvent.fromStartAction(startAction, PreferenceManager.getDefaultSharedPreferences(app), app);
						} else {
							return MeterSession.MeterEvent.NOP;
						}
					}
				}, sipCallManager.getMeterDevice(), quanetroConfig, paymentOptions, app, jobSource);
				jobSource.register(quanetro.getType(), quanetro);

				jobSource.setActive(quanetro.getType());

				active = true;
			}

		} else {
			sipCallManager.configureMode("in_app_gps", externalMeter);
		}

		if (!active) {
			jobSource.setActive(AbstractQuanetro.QuanetroType.NONE);
		}
	}

	/**
	 * Does nothing when the job is not in the store. The job's address name is copied onto the
	 * finish location first. The finish is flagged when the job was hailed (dispatch state 2), has
	 * a blank address name, or, with checkLocation on, ended more than 50 m from the pickup. For
	 * example, 75 m gives true.
	 */
	public void finishJob(JobFinish finish, FareReceipt receipt) {

		boolean highValueJob = false;

		Job job = jobStore.getJobById(finish.job_id);
		if (job != null) {
			finish.location.name = job.address.name;

			if (job.dispatchState.code == 2 || job.address.name == null || job.address.name.trim().isEmpty()) {
				highValueJob = true;
			} else if (app.getSessionManager().getSessionState().checkLocation) {
				double distance = GeoUtils.distanceMeters(finish.location.coords, job.address.coords);
				highValueJob = distance > 50 ? true : false;
			}

			JobFinishTask jobFinish = new JobFinishTask(finish, commandContext, highValueJob, receipt);

			requestQueue.enqueue(jobFinish);

			enqueueRequest(jobFinish, true);
		}
	}

	/**
	 * Clears meter config and shift data locally even when there is no session to notify.
	 * setDriverState(2) also broadcasts code 3 and sets availability to NONE.
	 */
	public void reset() {
		this.quanetroConfig = null;

		paused = false;

		if (session.getSession() != null) {
			jobService.endShift(this);
		}

		lastRefreshTs = 0;
		setDriverState(2);

		vehicleState = 1;
		lastJobId = 0;
		flags = Vehicle.DEFAULT_FLAGS;

		vehicleInfo = null;

		app.getLocationTracker().stopTracking();

		app.getSessionManager().setPendingInspection(null);
	}


	/**
	 * componentType 0 makes a metered line and 1 a flat line. Any other value leaves the component
	 * id unset. The whole total goes into both tot and sub, with no VAT or discount. The location
	 * takes the last known fix, passing longitude before latitude.
	 */
	public void finishJobManually(long jobId, long total, int mode, String currency, int componentType, String tariffId, FareReceipt receipt) {

		JobFinish finish = new JobFinish();
		finish.job_id = jobId;

		finish.fare = new Fare();
		finish.fare.tariff_id = tariffId;
		finish.fare.currency = currency;
		finish.fare.comps = new ArrayList<FareComponent>();

		FareComponent comp = new FareComponent();
		switch (componentType) {

			case 0:
				comp.id = FareComponentTypes.trip_meter.id;
				break;

			case 1:
				comp.id = FareComponentTypes.trip_flat.id;
				break;

		}

		comp.tot = total;
		comp.sub = total;
		comp.vat = 0;
		comp.dis = 0;
		finish.fare.comps.add(comp);

		finish.pay_type = mode;

		finish.location = new Location();
		finish.location.coords = new GeoPoint(app.getLocationService().getLastLocation().getLongitude(), app.getLocationService().getLastLocation().getLatitude());
		finishJob(finish, receipt);
	}

	/**
	 * Returns a job only while the shift runs and the first queue entry is an assigned job. Away
	 * and pending entries give null.
	 */
	public Job getActiveJob() {
		if (shiftState == 1) {

			JobQueue queue = this.getShiftState();
			if (queue.entries.isEmpty() == false) {
				JobQueue.QueueEntry entry = queue.entries.get(0);
				if (entry.type == 1) {
					JobQueue.JobEntry current = (JobQueue.JobEntry) entry;
					Job job = jobStore.getJobById(current.jobId);
					if (job != null && job.isAssigned()) {
						return job;
					}
				}
			}
		}
		return null;
	}

	public int getSignal() {
		return signal;
	}

	public CompanyDetails getCompanyDetails() {
		return companyDetails;
	}

	/**
	 * A Long in data is the send time of the request. It is used to measure the round trip for
	 * clock sync.
	 */
	@Override
	public void onResponse(String api, Object data, JsonObject2 response) {

		long start = 0;
		if (data != null) {
			if (data instanceof TaskQueue.Task) {
				TaskQueue.Task task = (TaskQueue.Task) data;
				task.markAs(TaskQueue.COMPLETED);
			} else if (data instanceof Long) {
				start = (long) data;
			}
		}

		// Every handled reply except POST_JOBFINISHED is applied as a queue snapshot, and for
		// POST_JOBFINISHED the fall-through below applies it as well.
		switch (ApiCommand.fromName(api)) {

			case GET_REFRESHJOBQUEUE:
				applyRefresh(response);
				break;

			// With no break, this case continues into POST_JOBSTATE, so the finish response is
			// also applied as a refresh and timed.
			case POST_JOBFINISHED: {
				if (data != null && data instanceof JobFinishTask) {
					trackJobFinished(true, ((JobFinishTask) data).finish);
					// The finished job waits for the driver's rating of its passenger.
					Job finished = jobStore.getJobById(((JobFinishTask) data).jobId);
					if (finished != null) {
						driverListener.pendingRatings.add(finished);
						driverListener.savePendingRatings();
						driverListener.showPendingRatingDialog();
					}
				}
			}

			case POST_JOBSTATE:
			case POST_AWAYSTATE: {
				applyRefresh(response);

				//report the round trip time together with the server timestamp
				if (start != 0) {
					// For example, a request sent at 1000 and answered at 1250 reports a round
					// trip of 250 ms together with the server "ts".
					long round = System.currentTimeMillis() - start;
					SessionManager.updateSyncOffset(response.optLong("ts", 0), round);
				}
			}
			break;

			case POST_SETJOBCLEARING:
				applyRefresh(response);
				break;

			case POST_HAILEDJOB:
				jobStore.clearCurrentJob();

			case POST_SCHEDULEDAWAY:
			case POST_STARTBUSRUN: {
				applyRefresh(response);
				setSignal(0);
			}
			break;

			// Configuration is applied before the refresh so the meter and zone rules are in place
			// when the job list is loaded. Only then is the shift marked running.
			case POST_STARTSHIFT: {
				applyShiftStart(response);
				applyRefresh(response);
				setDriverState(1);
			}
			break;

			default:
				break;

		}

		// Sends the next queued task now that this reply has been handled.
		requestQueue.process();

		broadcast(10);
	}

	/**
	 * Sums the sub amounts of all lines and sets each rate-charged extra's sub to dis × rate /
	 * 1000. For example, dis 12000 with rate 100 gives 12.0 × 0.1 × 1000 = 1200. Extras with no
	 * rate charge are still listed, with their sub left unchanged.
	 */
	public List<ExtrasTemplate> buildExtras(ArrayList<FareComponent> comps, ExtrasTemplate.RateTarget target) {

		List<ExtrasTemplate> list = new ArrayList<>();

		long dis = 0;

		for (FareComponent c : comps) {
			dis += c.sub;
		}

		// Requires quanetroConfig to be set. The list holds the configured template objects
		// themselves, so sub is written onto them.
		TariffOptions tariffOptions = quanetroConfig.tariff_options;
		if (tariffOptions != null && tariffOptions.extras != null) {
			for (ExtrasTemplate extra : tariffOptions.extras) {
				list.add(extra);

				if (extra.rate_charge != null) {
					if (extra.rate_charge.rate > 0) {
						extra.sub = (long) (dis / 1000.0 * (extra.rate_charge.rate / 1000.0) * 1000);
					}

				}

			}
		}

		return list;
	}

	public JobQueue getShiftState() {
		return jobModel.getQueue();
	}


	public long getLastRefreshTs() {
		return lastRefreshTs;
	}


	public PaymentOptions getPaymentOptions() {
		return paymentOptions;
	}

	/**
	 * Returns null when no job list was saved or the saved one cannot be parsed.
	 */
	JobQueue loadQueueState() {

		try {
			JsonObject2 jobList = queueState.optObject("jlist");

			if (jobList != null) {
				JobQueue local = new JobQueue(0, 0, new DriverShift());
				local.load(jobList);
				return local;
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}

		return null;
	}

	public ReceiptTemplateVariant getReceiptTemplate() {
		return receiptTemplate;
	}

	public long getLastJobId() {
		return lastJobId;
	}


	public int getFlags() {
		return flags;
	}


	/** The jobs the dispatch store holds (the booked jobs the zone queue looks ahead at). */
	public List<Job> getJobs() {
		// A new list is returned, so callers can change it without touching the store's map.
		return new ArrayList<>(jobStore.jobsById.values());
	}

	/** A job can be given back while the driver has not picked the passenger up (status below 3). */
	public boolean canRejectJob(long jobId, boolean debug) {
		// Unknown job ids return false.
		Job job = jobStore.getJobById(jobId);
		return job != null && job.status.code < 3;
	}

	/**
	 * The rate-charged extras of the tariff (a share of the fare, e.g. a service charge) with their
	 * amount for these fare lines: each charges its rate on the lines it targets (trip lines, the
	 * other extras, or all).
	 */
	public List<ExtrasTemplate> getRateChargeTemplates(List<FareComponent> comps, ExtrasTemplate.RateTarget target) {
		List<ExtrasTemplate> charged = new ArrayList<>();
		QuanetroConfiguration config = getQuanetroConfig();
		if (config == null || config.tariff_options == null || config.tariff_options.extras == null) {
			return charged;
		}
		for (ExtrasTemplate template : config.tariff_options.extras) {
			if (template.rate_charge == null || template.rate_charge.rate == 0) continue;
			ExtrasTemplate.RateTarget applies = template.rate_charge.target;
			// A caller asking for all gets every rate-charged template. Otherwise templates aimed
			// at another target are skipped.
			if (target != ExtrasTemplate.RateTarget.all && applies != ExtrasTemplate.RateTarget.all && applies != target) continue;
			long base = 0;
			for (FareComponent comp : comps) {
				boolean trip = FareComponentTypes.trip_meter.id.equals(comp.id) || FareComponentTypes.trip_flat.id.equals(comp.id);
				if (template.id.equals(comp.id)) continue;
				// The base leaves out the template's own line. Target trip sums only trip meter
				// and flat lines, and any other target except all sums only the non-trip lines.
				// For example, a trip-metered line of 1000 plus another extra of 200 gives a base
				// of 1000 for a trip-targeted charge.
				if (applies == ExtrasTemplate.RateTarget.all || (applies == ExtrasTemplate.RateTarget.trip) == trip) {
					base += comp.sub;
				}
			}
			// Fields are copied into a new template so the computed sub is not written onto the
			// shared configuration.
			ExtrasTemplate copy = new ExtrasTemplate();
			copy.id = template.id;
			copy.rate_charge = template.rate_charge;
			copy.vat_rate = template.vat_rate;
			copy.taxes = template.taxes;
			copy.desc = template.desc;
			copy.dis_mul = template.dis_mul;
			copy.fixed = template.fixed;
			copy.sub = money.AmountFormatter.rateOf(base, template.rate_charge.rate);
			charged.add(copy);
		}
		return charged;
	}
}
