/*
 * Runs the driver-side cashier that settles a job's fare. It builds a per-client payment state
 * from the meter, a flat price or a fare quote, and keeps that state in SharedPreferences. It then
 * either opens CashierPaymentActivity or pays inline. Inline payment walks the clients one at a
 * time through startSession: a voucher stage, then an e-ticket stage, then a final entry for the
 * remaining balance, each stage chained through PaymentCallback objects. Voucher and e-ticket
 * requests run on background threads and are counted per PaymentChannel, so a caller's onStart and
 * onFinish fire once per batch. When the last client is done, completePayment submits receipts
 * with retries and finishes the job through the driver manager, and PaymentListener objects are
 * told of paid jobs through notifyJobPaid.
 */
package com.cyridor.driver.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.common.data.job.fare.FareDiscount;
import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.payment.PaymentReport;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.instruction.PrePaidData;
import com.cyridor.common.data.payment.receipt.CompanyDetails;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.quanetro.core.MeterReport;
import com.cyridor.common.quanetro.driver.AccuracyStats;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.data.CashierETicketPaymentInstruction;
import com.cyridor.driver.payment.data.CashierPaymentInstruction;
import com.cyridor.driver.payment.data.CashierPaymentState;
import com.cyridor.driver.payment.data.CashierVoucherPaymentInstruction;
import com.cyridor.driver.payment.data.ClientPaymentStatus;

import server.api.DispatchApi;
import api.ReceiptSubmitter;
import cashier.CashierSession;
import cashier.ClientPayment;
import net.ApiContext;
import app.payment2.FareLine;
import geo.GeoPoint;
import model.Job;
import json.JsonObject2;
import app.jobs.JobController;
import app.jobs.SessionManager;
import app.quanetro.MeterView;
import app.route.RouteTracker;
import rentenex.AbstractQuanetro;
import rentenex.InAppQuanetro;
import app.util2.TimeFormatter;
import jobsource.JobSource;
import tracking.RouteAccuracy;
import geo.DistanceFormat;
import util.FareQuoteHelper;
import util.JsonMapper;
import util.RequestErrorMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only acquirePending and releasePending synchronize, on lock; the maps and lists here are plain
 * collections.
 */
public class CashierPaymentManager {
	/**
	 * Marks the start and end of a batch of voucher or e-ticket requests: onStart when a channel's
	 * count goes from 0 to 1, and onFinish when it drops back to 0 or when a stage has nothing to
	 * do. showError is called for each rejected code or failed request.
	 */
	public interface PaymentCallback {
		void onStart();

		void onFinish();

		void showError(String title, String desc);
	}

	public interface PaymentListener {
		void onJobPaid(long jobId);
	}

	/**
	 * Keys for pendingCounts, so voucher and e-ticket batches are counted apart.
	 */
	public enum PaymentChannel {
		VOUCHER, ETICKET
	}

	/**
	 * Set and cleared by the screen through setActivity and clearActivity; hasActivity reports
	 * whether one is attached.
	 */
	private Activity currentActivity = null;
	DriverApp app;
	/**
	 * Client being paid inline by startSession; PendingPaymentCallback and PaymentEntryCallback
	 * read it, so it must stay set until that client's stage chain ends.
	 */
	ClientPayment activeClient;
	/**
	 * Bound to the looper of the thread that builds this manager; receipt retries are posted to
	 * it.
	 */
	Handler handler = new Handler();
	private ArrayList<PaymentListener> listeners = new ArrayList<>();
	private ReceiptSubmitter receiptSubmitter;
	/**
	 * Session driven inline by startSession; reset to null once no client is pending.
	 */
	private CashierSession activeSession;
	/**
	 * Filled by startPaymentFlow and startSession; read by getSession and notifyJobPaid.
	 */
	private HashMap<Long, CashierSession> sessionsByJobId = new HashMap<>();

	/**
	 * Preference file name; together with entryKey it forms a single slot, so each save replaces
	 * whatever job's state was stored before.
	 */
	private String stateKey = "cashier_payment_state";

	private String entryKey = "cashier_payment_entry";
	private Object lock = new Object();
	/**
	 * Reference counts per channel, changed by incrementPending and decrementPending, which take
	 * no lock themselves.
	 */
	private HashMap<PaymentChannel, Integer> pendingCounts = new HashMap<>();
	FirebaseAnalytics analytics;

	/**
	 * Every receipt, voucher and e-ticket request in this code goes through the submitter built
	 * here, which uses a DispatchApi made from the given ApiContext.
	 */
	public CashierPaymentManager(DriverApp app, ApiContext api_config) {
		this.app = app;
		this.receiptSubmitter = new ReceiptSubmitter(app, new DispatchApi(
				api_config));
		analytics = FirebaseAnalytics.getInstance(this.app);
	}

	/**
	 * Returns the stored state only when it belongs to job_id; a state for another job, or no
	 * state at all, gives null.
	 */
	private CashierPaymentState loadSavedState(long job_id) {
		SharedPreferences sp = app.getSharedPreferences(stateKey,
				Context.MODE_PRIVATE);
		String state_json = sp.getString(entryKey, null);
		if (state_json != null) {
			CashierPaymentState state = JsonMapper.parse(
					state_json, CashierPaymentState.class);
			if (state.jobId == job_id) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Returns null when the job is unknown or inactive. Otherwise each client gets one
	 * ClientPaymentStatus holding the same rounded trip fare, an optional wait fare, and any
	 * pre-paid entries. Flat and quoted prices are scaled by 1000, so a price of 12.5 becomes
	 * 12500.
	 */
	private CashierPaymentState buildPaymentState(long job_id,
			boolean forcePayment, boolean isCompleting, FareQuote oldQuote) {
		Job job = this.app.getDispatchManager().getJobById(job_id);
		if (job == null || !job.isActive()) {
			return null;
		}
		CashierPaymentState ret = new CashierPaymentState();

		double discount_rate = 0;

		FareDiscount discount = job.details.discount;
		// Only a discount applied at the pos stage lowers the fare here; any other discount leaves
		// the rate at 0.
		if (discount != null
				&& discount.getApplyStage() == FareDiscount.ApplyStage.pos) {
			discount_rate = discount.getRate();
		}

		AbstractQuanetro taxi = this.app.getJobSource().getQuanetro();
		MeterView meter = this.app.getJobSource().getMeterView();

		String tariff_id = FareQuoteHelper.getTariffId(job);

		// While a trip is running, the meter's tariff replaces the job's tariff id.
		if (taxi != null && taxi.isTripActive()) {
			tariff_id = Integer.toString(meter.getTariffId());
		}
		PaymentChoices paymentchoices = new PaymentChoices(
				this.app.getDriverManager().getQuanetroConfig());

		// When set, a quoted trip fare is zeroed unless payment is forced
		boolean hideFare = false;

		// Create the base component
		FareLine trip_fare = null;
		FareLine wait_fare = null;
		// The meter reading is used only when a trip is active and its chargeable fare is above 0;
		// otherwise the fare comes from the flat price or the quote.
		boolean useMeterReading = (taxi != null && taxi.isTripActive()
				&& meter.getChargeableFare() > 0);
		if (useMeterReading) {
			trip_fare = paymentchoices.createFareEstimate(FareComponentTypes.trip_meter.id,
					meter.getChargeableFare(), discount_rate, tariff_id, null);
			// Wait time is in milliseconds. For example, 95000 ms is formatted as 95 seconds and
			// appended after any existing subtitle.
			if (meter.getTotalWaitTime() > 0) {
				String sub_title = trip_fare.getSubTitle();
				trip_fare.setSubTitle((sub_title != null ? sub_title + " " : "")
						+ app.getString(R.string.Waited) + " "
						+ TimeFormatter.formatDurationClock((int) (meter.getTotalWaitTime() / 1000)));
			}
			ret.coreMeterState = meter.getState();
			ret.meterMode = String.valueOf(meter.getMode());
		} else {
			// The flat price is only the starting estimate; it is replaced below whenever a quote
			// is found.
			trip_fare = paymentchoices.createFareEstimate(FareComponentTypes.trip_flat.id,
					(long) (1000 * FareQuoteHelper.getFlatPrice(job)), discount_rate,
					tariff_id, null);
			
			JsonObject2 fareJson =  job.getBooking().getExtras().optObject("fare");
			
			// A quote passed in, such as one fetched by requestPayment, takes precedence over the
			// one stored under fare in the booking extras.
			if (oldQuote == null && fareJson != null) {
				oldQuote = JsonMapper
						.convert(fareJson,
								FareQuote.class);
			}
			
			if (oldQuote != null) {
				// Check if there is a wait fare formula to use
				if (oldQuote.wf != null) {
					// oldQuote.wf is converted to a StandardWaitFormula, which is priced with the
					// wait in seconds.
					StandardWaitFormula wf = JsonMapper.convert(oldQuote.wf,
							StandardWaitFormula.class);

					int wait_time = (int) ((job.waiting.end - job.waiting.start) / 1000);
					// A wait fare is added only for 1 to 3599 seconds. For example, start 0 and
					// end 125000 ms gives 125 s; a wait of none, or of an hour or more, adds
					// nothing.
					if (wait_time > 0 && wait_time < 3600) {
						wait_fare = paymentchoices.createFareEstimate(FareComponentTypes.extra_wait.id,
								(long) (1000 * wf.getWaitPrice(wait_time)),
								discount_rate, tariff_id, oldQuote);
						wait_fare
								.setSubTitle(TimeFormatter
										.formatDurationClock(wait_time));
					}
				}
				// Quote type 1 gives a trip_flat component and any other type a trip_meter one,
				// priced at the quote price times 1000.
				trip_fare = paymentchoices.createFareEstimate(
						oldQuote.type == 1 ? FareComponentTypes.trip_flat.id : FareComponentTypes.trip_meter.id,
						(long) (1000 * oldQuote.price), discount_rate,
						tariff_id, oldQuote);
				
				// Depending on the fare quoting method,
				// the fare can be hidden
				if (!isCompleting && oldQuote.type == 0
						&& app.getSessionManager().getSessionState()
								.hasFlag(2)) {
					hideFare = true;
				}
			}
			
		}

		// For payment types 0 and 10, the driver's payment options can also hide the fare; the OR
		// means this can set hiding but never clear it.
		if (job.getBooking().paymentType == 0
				|| job.getBooking().paymentType == 10) {
			PaymentOptions payopts = this.app.getDriverManager().getPaymentOptions();
			if (payopts != null && payopts.types != null) {
				PaymentOptions.TypeSetting topts = payopts.types
						.get(job.getBooking().paymentType);
				if (topts != null) {
					hideFare |= topts.hide_fare;
				}
			}
		}

		// Non-short-circuit OR: the state's own value is kept if already set, and a clear session
		// flag 1 also turns it on.
		ret.allowZeroCompanySetting = !app.getSessionManager().getSessionState().hasFlag(1)
				| ret.allowZeroCompanySetting;

		// Only the trip fare is zeroed, and only when it is not a meter reading, is hidden, and
		// payment is not forced.
		if (trip_fare != null && !useMeterReading && hideFare && !forcePayment) {
			trip_fare.recalculate(0L);
		}

		// Get the clients
		ArrayList<JobClientInfo> clientInfos = FareQuoteHelper
				.getClients(job);
		// The set drops duplicate ids and skips ids of 0 or less; when no valid id remains, a
		// single client -1 is used.
		HashSet<Long> client_ids = new HashSet<>();
		for (JobClientInfo cinfo : clientInfos) {
			if (cinfo.client_id > 0) {
				client_ids.add(cinfo.client_id);
			}
		}
		if (client_ids.isEmpty()) {
			client_ids.add(-1L);
		}

		// Start processing each client
		for (long client_id : client_ids) {
			ClientPaymentStatus cstatus = new ClientPaymentStatus();
			cstatus.clientId = client_id;

			if (trip_fare != null) {
				FareComponent comp = PaymentChoices.roundComponent(trip_fare
						.getComponent());
				cstatus.fareComps.add(comp);
			}

			// A wait fare that totals zero is left out.
			if (wait_fare != null && wait_fare.getTotal() > 0) {
				FareComponent comp = PaymentChoices.roundComponent(wait_fare
						.getComponent());
				cstatus.fareComps.add(comp);
			}

			// Load the client info to check if there are pre-paid instructions
			ClientPaymentInfo client_info = FareQuoteHelper.getClientPaymentInfo(job,client_id);
			// Pre-paid instructions become payment entries, so a client can start with part of the
			// fare already covered.
			if (client_info != null) {
				for (PaymentInstruction pinstruction : client_info.instructions) {
					addPrePaidComponent(pinstruction, cstatus);
				}
			}
			ret.paymentStatuses.add(cstatus);
		}

		ret.jobId = job_id;
		ret.tariff_id = tariff_id;
		ret.currency = PaymentChoices.getCurrency(app);
		// Lower-cased name of the distance units in use.
		ret.units = DistanceFormat.getUnits().toString()
				.toLowerCase();
		return ret;
	}

	/**
	 * Returns false when there is no state, or when the job is gone or inactive. With isCompleting
	 * the payment runs inline through startSession. Otherwise a session is registered, its state
	 * is saved, and the cashier screen opens for the first pending client.
	 */
	private boolean startPaymentFlow(CashierPaymentState state, boolean created_new, 
			boolean isCompleting, boolean forcePayment) {
		if (state != null) {
			Job job =  this.app.getDispatchManager().getJobById(state.jobId);
			if (job == null || !job.isActive()) {
				return false;
			}

			if (isCompleting) {
				startSession(job, state);
			} else {

				long job_id = state.jobId;
				// The session's completion callback reports the job as paid to the listeners.
				CashierSession session = new CashierSession(state, app,
						new Runnable() {
							@Override
							public void run() {
								notifyJobPaid(job_id);
							}
						});
				sessionsByJobId.put(state.jobId, session);
				saveState(state);

				Intent in = CashierPaymentActivity.createIntent(
						app, session.getJobId(), session
								.getPendingClient().getClientId(), created_new,
						forcePayment);
				// Required because the activity is started from the application context rather
				// than from an activity.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				app.startActivity(in);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends one client's receipt. On failure, the same callback and its attempt counter are passed
	 * again through the handler, giving 10 attempts in all. The waits between attempts are 3, 4,
	 * and so on up to 11 seconds.
	 */
	private void submitReceipt(final FareReceipt receipt,
			final ClientPayment payment, final CashierSession session) {
		ReceiptSubmitter.ReceiptCallback callback = new ReceiptSubmitter.ReceiptCallback() {
			int attempts = 0;

			@Override
			public void onSubmitted() {
				// On success the client is flagged as submitted; the state is saved only while
				// other receipts are still outstanding.
				payment.getClientStatus().submittedReceipt = true;
				if (!session.allSubmitted()) {
					saveState(session
							.getPaymentState());
				}
			}

			@Override
			public void onFailed() {
				attempts++;
				if (attempts < 10) {
					final ReceiptSubmitter.ReceiptCallback self = this;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							receiptSubmitter.submitReceipt(receipt,self);
						}
					}, 2000 + (1000 * attempts));
				}
			}
		};
		receiptSubmitter.submitReceipt(receipt, callback);
	}

	private void addPrePaidComponent(PaymentInstruction pinstruction,
			ClientPaymentStatus cstatus) {
		// Only instructions of type 32 create an entry; other types are ignored here.
		if (pinstruction.type == 32) {
			PrePaidData pre_paid_data =
					PaymentInstruction.getTypedPayData(pinstruction,CommonJSONMapper.get(),
							PrePaidData.class);

			// Rebuild the payment entry from the pre-paid data
			PaymentEntry pentry = new PaymentEntry();
			pentry.amount = pre_paid_data.amount;
			pentry.type = 32;
			pentry.desc.title = PaymentChoices
					.getTypeTitle(app, pentry.type);
			pentry.ref.data = JsonMapper.toJsonString(pre_paid_data);
			// Only pre-paid payment types 0 and 5 get their type title as a subtitle.
			switch (pre_paid_data.payment_type) {
			case 0:
			case 5:
				pentry.desc.sub_title = PaymentChoices.getTypeTitle(
						app, pre_paid_data.payment_type);
				break;
			}
			cstatus.paymentComps.add(pentry);
		}
	}

	/**
	 * Writes synchronously with commit, so the state is stored before the caller continues.
	 */
	private void saveState(CashierPaymentState state) {
		SharedPreferences sp = app.getSharedPreferences(stateKey,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		String state_json = JsonMapper.toJsonString(state);
		e.putString(entryKey, state_json);
		e.commit();
	}
	
	/**
	 * A quote is needed only when all of these hold: session flag 262144 is set, the job exists,
	 * no meter reading applies, the route has no valid destination, and the booking has no quote
	 * or a quote of type -1.
	 */
	private boolean needsFareQuote(long jobId) {
		if (!app.getSessionManager().getSessionState().hasFlag(262144)) {
			return false;
		}
		Job job = this.app.getDispatchManager().getJobById(jobId);
		if (job == null) {
			return false;
		}
		
		AbstractQuanetro taxi = this.app.getJobSource().getQuanetro();
		MeterView meter = this.app.getJobSource().getMeterView();
		
		boolean useMeterReading = (taxi != null && taxi.isTripActive()
				&& meter.getChargeableFare() > 0);
		
		if (useMeterReading) {
			return false;
		}
		
		GeoPoint routeDest = job.route.destination;
		if (routeDest != null && routeDest.isValid()) {
			return false;
		}
		JsonObject2 json = job.getBooking().getQuote();
		if (json != null) {
			FareQuote fq = JsonMapper.convert(json,
					FareQuote.class);
			if (fq.type != -1) {
				return false;
			}
		}
		return true;
	}

	private CompanyDetails getCompanyDetails() {
		return app.getDriverManager().getCompanyDetails();
	}

	/**
	 * Resumes a saved state for the job when there is one, otherwise uses the newly built state.
	 * created_new is passed on as isCompleting to both buildPaymentState and startPaymentFlow.
	 * startPaymentFlow's created_new receives use_new_state, which is true only when no state was
	 * saved and a new one was built.
	 */
	private void processJobPayment(long jobId, boolean created_new,
			boolean forcePayment, FareQuote quote) {
		CashierPaymentState state = loadSavedState(jobId);

		CashierPaymentState new_state = buildPaymentState(jobId, forcePayment,
				created_new, quote);
		boolean use_new_state = false;

		if (state != null) {
			// The saved state is resumed; it takes over a higher meter fare
			// from the newly built state
			CashierSession temp1 = new CashierSession(state, app,
					new Runnable() {
						@Override
						public void run() {
						}
					});
			CashierSession temp2 = new CashierSession(new_state, app,
					new Runnable() {
						@Override
						public void run() {
						}
					});

			ClientPayment savedClient, newClient;
			savedClient = temp1.getPendingClient();

			if (savedClient != null) {
				newClient = temp2.findClient(savedClient.getClientId());
				if (newClient != null) {
					FareComponent comp1 = savedClient.findFareComponent(FareComponentTypes.trip_meter.id);
					FareComponent comp2 = newClient.findFareComponent(FareComponentTypes.trip_meter.id);
					// The saved client takes the new trip_meter component only when its tot is
					// higher. For example, saved 8000 and new 9500 gives 9500, while a new 7000
					// keeps 8000.
					if (comp1 != null && comp2 != null) {
						if (comp2.tot > comp1.tot) {
							savedClient.replaceFareComponent(comp1, comp2);
						}
					}
				}
			}
			new_state = state;
		} else {
			use_new_state = new_state != null;
		}

		
		JobSource ts = this.app.getJobSource();
		AbstractQuanetro taxi = ts == null ? null : ts.getQuanetro();
		
		boolean inAppMeter = taxi instanceof InAppQuanetro;

		startPaymentFlow(new_state, use_new_state, created_new, forcePayment);
	}

	/**
	 * Sends one analytics event with the job id and the min, max, average and count of both the
	 * included and excluded accuracy figures.
	 */
	void logRouteAccuracy(long jobId, AccuracyStats stats) {
		Bundle data = new Bundle();
		data.putLong("job_id", jobId);
		data.putInt("no_accuracy_count", stats.no_accuracy_count);
		data.putDouble("included_min", stats.included.min);
		data.putDouble("included_max",
				stats.included.max);
		data.putDouble("included_avg",
				stats.included.average);
		data.putInt("included_count",
				stats.included.count);
		data.putDouble("excluded_min",
				stats.excluded.min);
		data.putDouble("excluded_max",
				stats.excluded.max);
		data.putDouble("excluded_avg",
				stats.excluded.average);
		data.putInt("excluded_count",
				stats.excluded.count);
		analytics.logEvent("RouteAccuracyStats",
				data);
	}

	/**
	 * Saves the session's state first, if the job has a session, then tells each listener. Called
	 * by session completion callbacks and by completePayment when the job is not finished.
	 */
	public void notifyJobPaid(long jobId) {
		CashierSession session = sessionsByJobId.get(jobId);
		if (session != null) {
			saveState(session.getPaymentState());
		}
		for (PaymentListener l : listeners) {
			l.onJobPaid(jobId);
		}
	}

	public void removeListener(PaymentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Clears only when the given activity is the attached one, so a late call from an older screen
	 * leaves a newer one in place.
	 */
	public void clearActivity(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	/**
	 * Never goes below 0. A missing count or a count of 0 stays 0 and returns 0, which
	 * releasePending treats as the batch being done.
	 */
	public int decrementPending(PaymentChannel channel) {
		Integer count = pendingCounts.get(channel);
		if (count == null) {
			count = 0;
		} else if (count > 0) {
			count -= 1;
		}
		pendingCounts.put(channel, count);
		return count;
	}

	public void setActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Calls onFinish each time the count reaches 0. For example, a count of 2 fires onFinish once,
	 * on the second release.
	 */
	public void releasePending(PaymentChannel channel, PaymentCallback callback) {
		synchronized (lock) {
			if (decrementPending(channel) == 0) {
				callback.onFinish();
			}
		}
	}

	public void addListener(PaymentListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * A missing count starts at 0, so the first call returns 1.
	 */
	public int incrementPending(PaymentChannel channel) {
		Integer count = pendingCounts.get(channel);
		if (count == null) {
			count = 0;
		}
		count += 1;
		pendingCounts.put(channel, count);
		return count;
	}

	/**
	 * Pays the job's clients inline, one at a time. If the booking payment type is not -1, the
	 * voucher stage starts; its PendingPaymentCallback starts the e-ticket stage, whose
	 * PaymentEntryCallback adds the balance entry, completes the client and calls this method
	 * again. Type -1 completes the client at once with a zero fare and recurses. When no client is
	 * pending, the active session and client are cleared.
	 */
	public void startSession(Job job, CashierPaymentState state) {
		// The session is reused for repeated calls on the same job, so each call finds the next
		// pending client.
		if (this.activeSession == null
				|| this.activeSession.getJobId() != state.jobId) {
			this.activeSession = new CashierSession(state,
					app, new Runnable() {
						@Override
						public void run() {
							notifyJobPaid(job.id);
						}
					});
			sessionsByJobId.put(state.jobId, this.activeSession);
			saveState(state);
		}

		this.activeClient = this.activeSession.getPendingClient();
		if (activeClient != null) {
			if (job.getBooking().paymentType != -1) {
				this.app.getCashierPaymentManager().startVoucherPayment(
						new PendingPaymentCallback(this, job, state),
						this.activeClient);
			} else {
				completePayment(this.activeClient.getJobId(),
						this.activeClient.getClientId(), true);
				startSession(job, state);
			}
		} else {
			this.activeSession = null;
			this.activeClient = null;
		}
	}

	/**
	 * onStart fires only on the step from 0 to 1, so nested acquires within one batch do not
	 * repeat it.
	 */
	public void acquirePending(PaymentChannel channel, PaymentCallback callback) {
		synchronized (lock) {
			int refs = incrementPending(channel);
			if (refs == 1) {
				callback.onStart();
			}
		}
	}

	/**
	 * Marks the client's payment as done and finishes the job once no client
	 * payment is pending.
	 * 
	 * @return true if the job was finished
	 */
	public boolean completePayment(long job_id, long client_id, boolean fakeFare) {
		CashierSession session = getSession(job_id);
		Job job;
		FareReceipt receipt = null;
		Fare fare_sum;
		long tot;
		AccuracyStats trip_accuracy_stats = null;
		int primary_payment = -1;
		if (session != null) {
			job = this.app.getDispatchManager().getJobById(job_id);
			if (job == null || !job.isActive()) {
				return false;
			}
			ClientPayment finished_client = session.findClient(client_id);
			finished_client.setStage(CashierPaymentState.CashierPaymentStage.DONE);
			// Once no client is pending, the job is finished. With fakeFare no receipt is built,
			// tot is 0 and primary_payment stays -1.
			if (session.getPendingClient() == null) {
				if (!fakeFare) {
					fare_sum = new Fare();
					fare_sum.tariff_id = session.getPaymentState().tariff_id;
					fare_sum.currency = session.getPaymentState().currency;
					PaymentReport payment_sum = new PaymentReport();
					payment_sum.currency = session.getPaymentState().currency;

					ArrayList<JobClientInfo> nonzero_clients = FareQuoteHelper
							.getClients(job);

					// Remove unknown clients
					for (int i = 0; i < nonzero_clients.size();) {
						if (nonzero_clients.get(i).client_id <= 0) {
							nonzero_clients.remove(i);
						} else {
							i++;
						}
					}

					// If there are no clients, put it on unknown client
					if (nonzero_clients.size() == 0) {
						JobClientInfo cinfo = new JobClientInfo();
						cinfo.client_id = -1; // Unknown id
						nonzero_clients.add(cinfo);
					}

					// Start processing each client
					for (JobClientInfo cinfo : nonzero_clients) {

						// Clients the session does not hold are skipped.
						ClientPayment completed_payment = session.findClient(cinfo.client_id);
						if (completed_payment == null) {
							continue;
						}
						receipt = new FareReceipt();
						receipt.ts = SessionManager
								.currentServerTime();

						FareReceipt.Meta receipt_meta = new FareReceipt.Meta();

						RouteTracker route = this.app.getRouteTracker();

						// If the route is for this job, then attach it
						if (route.getLastSegmentId() == job_id) {
							receipt_meta.route = route.getCurrentSegment();
							receipt.meta = receipt_meta;
							trip_accuracy_stats = RouteAccuracy.getStats();
						}

						MeterReport meter_report = session.buildMeterReport();

						// receipt_meta is attached to the receipt only when a route, a meter
						// report or company details are present.
						if (meter_report != null) {
							// Put in stats if they exist
							receipt_meta.meter_report = meter_report;
							meter_report.meta.accuracy_stats = trip_accuracy_stats;
							receipt.meta = receipt_meta;
						}
						Fare client_fare = completed_payment.buildFare();
						// Each client's fare and payment components are also gathered into
						// job-wide sums.
						fare_sum.comps.addAll(client_fare.comps);
						receipt.fare = client_fare;

						receipt.payment = completed_payment
								.buildPaymentReport();
						payment_sum.comps.addAll(receipt.payment.comps);

						receipt.job_id = session.getJobId();
						receipt.order_id = 0;

						// Add company details
						CompanyDetails details = this.getCompanyDetails();
						if (details != null) {
							receipt_meta.company = details;
							receipt.meta = receipt_meta;
						}

						// Send Receipt (it will retry later)
						this.submitReceipt(receipt, completed_payment, session);

					}

					// Compute primary payment
					long max_amount = 0;
					// The primary payment is the type of the largest single entry; ties keep the
					// first, and no entries leave 0. For example, entries of 500 (type 31) and
					// 1200 (type 32) give 32.
					primary_payment = 0;
					for (PaymentEntry pentry : payment_sum.comps) {
						if (pentry.amount > max_amount) {
							max_amount = pentry.amount;
							primary_payment = pentry.type;
						}
					}
					// Total of all clients' fare components.
					tot = Fare.getSum(fare_sum).tot;
				} else {
					tot = 0;
				}

				// The receipt passed on is the last one built in the loop, or null when none was
				// built.
				this.app.getDriverManager()
						.finishJobManually(job.id, tot, primary_payment,
								session.getPaymentState().currency,
								this.getFareQuoteType(job),
								session.getPaymentState().tariff_id, receipt);
				// Analytics failures are swallowed, so they cannot keep the method from returning
				// true.
				if (trip_accuracy_stats != null) {
					try {
						logRouteAccuracy(job.id, trip_accuracy_stats);
					} catch (Exception e) {

					}
				}
				return true;
			}
		}
		// Reached when there is no session or other clients still owe; listeners are told and
		// false is returned.
		this.notifyJobPaid(job_id);
		return false;
	}

	/**
	 * Client id -1 matches every client on the job, so the unknown client collects every e-ticket
	 * code; null instructions are skipped.
	 */
	public ArrayList<String> getETicketCodes(Job job, ClientPayment client) {
		ArrayList<String> codes = new ArrayList<>();

		ArrayList<JobClientInfo> clients = FareQuoteHelper
				.getClients(job);
		for (JobClientInfo client_info : clients) {
			if (client_info != null
					&& (client.getClientId() == -1 || client_info.client_id == client
							.getClientId())) {
				ClientPaymentInfo pay_info = client_info.pay_info;
				if (pay_info != null && pay_info.instructions != null) {
					for (PaymentInstruction instruction : pay_info.instructions) {
						if (instruction != null) {
							CashierPaymentInstruction cinstruction = CashierPaymentInstruction
									.fromPaymentInstruction(instruction);
							if (cinstruction instanceof CashierETicketPaymentInstruction) {
								CashierETicketPaymentInstruction voucher_instruction = (CashierETicketPaymentInstruction) cinstruction;
								codes.add(voucher_instruction.payData.code);
							}
						}
					}
				}
			}
		}
		return codes;
	}

	/**
	 * Returns the type of the quote stored under fare in the booking extras, or 0 when there is
	 * none.
	 */
	protected int getFareQuoteType(Job job) {
		JsonObject2 fareJson =  job.getBooking().getExtras().optObject("fare");
		if (fareJson != null) {
			FareQuote fq = JsonMapper.convert(fareJson,
					FareQuote.class);
			return fq.type;
		}
		return 0;
	}

	/**
	 * Matches only the exact client id, unlike getETicketCodes; null instructions are skipped.
	 */
	public List<PaymentInstruction> getPaymentInstructions(Job job,
			ClientPayment client) {
		List<PaymentInstruction> entries = new ArrayList<>();
		ArrayList<JobClientInfo> clients = FareQuoteHelper
				.getClients(job);
		for (JobClientInfo client_info : clients) {
			if (client_info != null && client_info.client_id == client.getClientId()) {
				ClientPaymentInfo pay_info = client_info.pay_info;
				if (pay_info != null && pay_info.instructions != null) {
					for (PaymentInstruction instruction : pay_info.instructions) {
						if (instruction != null) {
							entries.add(instruction);
						}
					}
				}
			}
		}
		return entries;
	}

	/**
	 * Distinct instruction types for the client; the set is empty when the job is no longer known.
	 */
	public Set<Integer> getPaymentTypes(ClientPayment client) {
		Set<Integer> payment_types = new HashSet<>();

		Job job =  this.app.getDispatchManager().getJobById(client.getJobId());
		if (job == null) {
			return payment_types;
		}
		for (PaymentInstruction pinstruction : this.getPaymentInstructions(
				job, client)) {
			payment_types.add(pinstruction.type);
		}
		return payment_types;
	}

	public ReceiptSubmitter getReceiptSubmitter() {
		return this.receiptSubmitter;
	}

	/**
	 * Returns null once the dispatch manager no longer knows the job, even if a session is still
	 * stored for it.
	 */
	public CashierSession getSession(long job_id) {
		Job job = this.app.getDispatchManager().getJobById(job_id);
		if (job == null) {
			return null;
		}
		return sessionsByJobId.get(job_id);
	}

	/**
	 * Voucher ids from the client's instructions, matched on the exact client id.
	 */
	public ArrayList<Long> getVoucherIds(Job job, ClientPayment client) {
		ArrayList<Long> voucher_ids = new ArrayList<>();
		ArrayList<JobClientInfo> clients = FareQuoteHelper
				.getClients(job);
		for (JobClientInfo client_info : clients) {
			if (client_info != null && client_info.client_id == client.getClientId()) {
				ClientPaymentInfo pay_info = client_info.pay_info;
				if (pay_info != null && pay_info.instructions != null) {
					for (PaymentInstruction instruction : pay_info.instructions) {
						if (instruction != null) {
							CashierPaymentInstruction cinstruction = CashierPaymentInstruction
									.fromPaymentInstruction(instruction);
							if (cinstruction instanceof CashierVoucherPaymentInstruction) {
								CashierVoucherPaymentInstruction voucher_instruction = (CashierVoucherPaymentInstruction) cinstruction;
								voucher_ids
										.add(voucher_instruction.payData.voucher_id);
							}
						}
					}
				}
			}
		}
		return voucher_ids;
	}

	public boolean hasActivity() {
		return currentActivity != null;
	}

	public boolean isManualPaymentAllowed() {
		return !app.getSessionManager().getSessionState().manualPaymentBlocked;
	}

	/**
	 * The cashier for a job being finished (JobController.completeJob, the job finish dialog): the
	 * cashier screen opens (requestPayment's second argument reaches startPaymentFlow as
	 * isCompleting, which would run the payment inline with no screen); with the fare hidden it
	 * goes straight to the payments (fast flow). The change calculator flag is the numpad's, which
	 * this cashier does not offer.
	 */
	public void finishJob(long jobId, boolean noFare, boolean changerEnabled) {
		requestPayment(jobId, false, noFare);
	}

	public void requestPayment(final long jobId, final boolean created_new,
			final boolean forcePayment) {
		// When a quote is needed, payment waits for the asynchronous quote callback; otherwise it
		// goes ahead at once with no quote.
		if (needsFareQuote(jobId)) {
			// The last known location is sent as the point for the quote request.
			Location location = app.getLocationTracker().getLastLocation();
			GeoPoint point = new GeoPoint(location.getLongitude(), location.getLatitude());
			this.app.getDriverManager()
					.requestFareQuote(jobId, point, new JobController.QuoteCallback() {
						@Override
						public void onQuote(FareQuote fareQuote) {
							processJobPayment(jobId, created_new, forcePayment,
									fareQuote);
						}
					});
		} else {
			processJobPayment(jobId, created_new, forcePayment, null);
		}
	}

	/**
	 * Finishes at once through onFinish for payment type 10, when the client already has a primary
	 * entry or an entry of type 30, or when there are no codes. Otherwise a background thread
	 * holds one ETICKET count around payByETickets, so onFinish waits for every code's result.
	 */
	public void startETicketPayment(final PaymentCallback callback,
			final ClientPayment client) {

		final Job job =  this.app.getDispatchManager().getJobById(client.getJobId());
		if (job.getBooking().paymentType == 10) {
			callback.onFinish();
			return;
		}
		if (client.hasPrimaryPaymentEntry()
				|| client.getClientStatus().hasPaymentEntry(30)) {
			callback.onFinish();
			return;
		}
		final ArrayList<String> codes = getETicketCodes(job, client);
		if (codes.size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					acquirePending(PaymentChannel.ETICKET, callback);
					payByETickets(callback, codes, client);
					releasePending(PaymentChannel.ETICKET, callback);
				}
			}).start();

		} else {
			callback.onFinish();
		}
	}

	/**
	 * Finishes at once for payment type 10, when the client has a secondary entry or an entry of
	 * type 31, or when there are no voucher ids. Otherwise the thread holds one VOUCHER count
	 * while each voucher takes and releases one of its own.
	 */
	public void startVoucherPayment(final PaymentCallback callback,
			final ClientPayment client) {

		final Job job =  this.app.getDispatchManager().getJobById(client.getJobId());
		if (job.getBooking().paymentType == 10) {
			callback.onFinish();
			return;
		}
		if (client.hasSecondaryPaymentEntry()
				|| client.getClientStatus().hasPaymentEntry(31)) {
			callback.onFinish();
			return;
		}
		final ArrayList<Long> vouchers = getVoucherIds(job, client);
		if (vouchers.size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					acquirePending(PaymentChannel.VOUCHER, callback);
					payByVouchers(callback, vouchers, client);
					releasePending(PaymentChannel.VOUCHER, callback);
				}
			}).start();

		} else {
			callback.onFinish();
		}
	}

	/**
	 * Takes one ETICKET count per code before each asynchronous request. An accepted code adds a
	 * type 31 entry with the returned amount and the code as its ref id; a rejected code shows an
	 * error. A result waits 1.5 seconds before releasing, while onError releases without showing
	 * anything. For example, two codes raise the count 1, 2, 3, the thread's release gives 2, and
	 * the two results bring it to 1 and then 0, firing onFinish once.
	 */
	public void payByETickets(final PaymentCallback callback,
			ArrayList<String> codes, final ClientPayment client) {
		for (final String eticket_code : codes) {
			acquirePending(PaymentChannel.ETICKET, callback);
			this.app.getCashierPaymentManager()
					.getReceiptSubmitter()
					.payETicket(eticket_code, client.getJobId(),
							client.buildFare(),
							new ReceiptSubmitter.ETicketCallback() {
								@Override
								public void onResult(String client_token, long amount,
										String message, ETicketApi.ResultCode code) {
									if (code.equals(ETicketApi.ResultCode.ok)) {
										PaymentEntry pe = PaymentChoices
												.createPaymentEntry(
														app,
														31,
														amount,
														app.getString(R.string.e_ticket)
																+ " "
																+ eticket_code);
										pe.ref.id = eticket_code;
										client.addPaymentEntry(pe);
									} else {
										callback.showError(
												app.getString(R.string.Result)
														+ " " + code,
												app.getString(RequestErrorMessages.getResultMessage(code)));
									}
									try {
										Thread.sleep(1500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									releasePending(PaymentChannel.ETICKET,callback);
								}

								@Override
								public void onError(int code) {
									releasePending(PaymentChannel.ETICKET,callback);
								}
							});
		}
	}

	/**
	 * Takes one VOUCHER count per voucher; VoucherPaymentCallback, or the VoucherPromoCallback it
	 * creates, releases that count.
	 */
	public void payByVouchers(PaymentCallback callback,
			ArrayList<Long> vouchers, ClientPayment client) {
		for (Long voucher_id : vouchers) {
			acquirePending(PaymentChannel.VOUCHER, callback);

			this.app.getCashierPaymentManager()
					.getReceiptSubmitter()
					.loadVoucher(voucher_id, client.getClientId(),
							new VoucherPaymentCallback(this, client,callback));
		}
	}
}
