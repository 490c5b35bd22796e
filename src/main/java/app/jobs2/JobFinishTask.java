/*
 * Sends a job's finish to the dispatch relay and then prints its receipt. execute either asks the
 * maps service to geocode the finish coordinates or calls finish at once. The maps callback fills
 * in the location name and then calls finish. finish sends finishJob, then finalizeJob looks up
 * the local job, fetches the customer's account number if the job has an account, and prints the
 * receipt.
 */
package app.jobs2;

import app.jobs.SessionManager;

import android.util.Log;

import com.cyridor.common.data.job.JobFinish;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;
import com.cyridor.geo.data.MapsProxyMeta;

import java.util.Locale;

import model.AccountInfo;
import geo.GeoPoint;
import model.Job;

import net.ResponseCallback;

import commands.ApiCommand;

import json.JsonException;
import json.JsonObject2;

import server.api.DispatchApi;

import app.receipt2.ReceiptHistory;
import app.receipt2.ReceiptSummary;

import maps.MapsCallback;

public class JobFinishTask extends JobTask implements MapsCallback {
	public final JobFinish 	finish;
	public final FareReceipt receipt;
	public final boolean useMaps;

	public JobFinishTask(JobFinish finish, TaskContext context, boolean useMaps, FareReceipt receipt) {
		super(finish.job_id, 6, context);
		this.finish = finish;
		this.receipt = receipt;
		this.useMaps = useMaps;
	}

	/**
	 * Needs a session, because companyId is read from it; execute checks for one before calling
	 * this. This task receives the maps result.
	 */
	private void requestGeocode() {
		GeoPoint coords = finish.location.coords;
		MapsProxyMeta source = DriverApp.getMapsProxyMeta("job-finish", context.session.getSession().companyId);
		DriverApp.getSharedState().requestTiles(coords.lat, coords.lon, source, this);
	}

	private void finalizeJob() {

		// With no receipt or no locally known job, nothing is printed, but the finish itself has
		// already been sent.
		if (receipt == null) {
			return;
		}

		final Job job = context.app.getDispatchManager().getJobById(this.jobId);

		if (job == null) {
			return;
		}

		job.location.name = finish.location.name;
		// An existing finish time is kept; only a zero value is replaced by the current server
		// time.
		job.times.finishTime = job.times.finishTime == 0 ? SessionManager.currentServerTime() : job.times.finishTime;

		// With account id 0 the lookup is skipped and the receipt is printed at once.
		boolean get_account = job.customer.accountId != 0;

		if (get_account) {
			new DispatchApi(context.app
				.getNetworkManager())
					.getAccount(
						(int) job.customer.accountId, new ResponseCallback() {

							@Override
							public int onError(String command, Object data, int status) {
								// A failed account lookup still prints the receipt, just without
								// the account number.
								sendReceipt(job);
								return 0;
							}

							@Override
							public void onResponse(String cmd, Object data, JsonObject2 response) {

								// Only a GET_ACCOUNT response leads to printing.
								if (cmd.equals(ApiCommand.GET_ACCOUNT.path)) {
									try {
										JsonObject2 o = response.getObject("account");
										AccountInfo account = new AccountInfo();
										account.fromJson(o);
										job.account.number = account.number;
									} catch (JsonException e) {
										// A malformed account leaves the number unset, and the
										// receipt is still printed below.
										e.printStackTrace();
									}
									sendReceipt(job);
								}
							}

						});
		} else {
			sendReceipt(job);
		}

	}

	private void sendReceipt(Job job) {
		ReceiptHistory history = context.app.getTerminalManager();
		ReceiptSummary receiptSummary = history.createReceipt(job, receipt);

		context.app.getReceiptSender().printReceipt(receiptSummary.getText());
	}

	@Override
	public void onResult(MapsServiceResponse response) {
		MapsServiceResult result = null;

		// Only the first result is used. With no result, or no formatted address, the finish keeps
		// its own location name.
		if (response.results.size() > 0) {
			result = response.results.get(0);
		}

		if (result != null) {
			if (result.formatted_address != null) {
				finish.location.name = result.formatted_address;
			}
		}
		finish();
	}

	@Override
	public void onError(int code, int httpCode, String url) {
		Log.d("TEST", String.format((Locale) null, "Failed to geocode job finish coordinate: %d, %d, %s", code, httpCode, url));
		// A failed lookup still finishes the job.
		finish();
	}

	@Override
	protected boolean execute() {
		if (context.session.getSession() != null) {
			if (DriverApp.getSharedState() != null && useMaps) {
				requestGeocode();
			} else {
				finish();
			}
			// Returns true even when the finish will be sent later from a maps callback.
			return true;
		}
		return false;
	}

	public void finish() {
		context.relay.finishJob(finish, context.connection.getLastRefreshTs(), context.connection, this);
		// Runs after finishJob has been issued. Its exceptions are caught so that a receipt
		// failure cannot escape into execute or the maps callbacks.
		try {
			finalizeJob();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
