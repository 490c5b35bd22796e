/*
 * Runs one card payment for one client of a job through a chosen provider and turns the payment's
 * final status into this activity's result. onCreate reads job, client, amount and provider from
 * the launching intent, or from the saved bundle after recreation. It then checks that the cashier
 * session and client exist and, only on first creation, asks CardPaymentManager to start the
 * payment and keeps the returned request id. Provider screens come back through onActivityResult.
 * On each resume after a pause, the status the manager holds for that id decides RESULT_OK or
 * RESULT_CANCELED.
 */
package com.cyridor.driver.payment.card;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cashier.CashierSession;
import cashier.ClientPayment;

import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.payment.card.CardPaymentManager.PaymentSession;
import com.cyridor.driver.payment.card.CardPaymentManager.ProviderType;

public class CardInHandActivity extends DriverAppActivity {

	private DriverApp driverApp;
	private Bundle extras;
	private Integer paymentId;
	/**
	 * Set in onPause and checked in onResume, so the status check runs only when returning after
	 * being covered, never on first display; it is saved so recreation keeps it.
	 */
	private boolean paused = false;

	private long jobId;

	private long clientId;

	private long amount;

	private ProviderType provider;
	private ClientPayment client;

	/**
	 * The extra keys written here must match those read in onCreate; the provider enum travels as
	 * a Serializable.
	 */
	public static Intent createIntent(Context context, long jobId, long clientId, long amount, ProviderType provider) {
		Intent i = new Intent(context, CardInHandActivity.class);
		i.putExtra("job_id", jobId);
		i.putExtra("client_id", clientId);
		i.putExtra("amount", amount);
		i.putExtra("provider", provider);

		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the provider claims the request the activity finishes at once; otherwise the result
		// goes to the default handling.
		if (provider.getProvider().handleActivityResult(this, requestCode, resultCode, data)) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.driverApp = (DriverApp) getApplicationContext();

		// After recreation the saved extras are used and the payment is not started again, since
		// the start call below runs only when savedInstanceState is null.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState.getBundle("extras");
			paused = savedInstanceState.getBoolean("paused");
		}

		jobId = extras.getLong("job_id");
		clientId = extras.getLong("client_id");
		amount = extras.getLong("amount");
		provider = (ProviderType) extras.getSerializable("provider");

		// validation
		CashierSession session = this.driverApp.getCashierPaymentManager().getSession(jobId);
		// Finishing without setResult hands the caller the default RESULT_CANCELED.
		if (session == null) {
			finish();
			return;
		}

		client = session.findClient(clientId);
		if (client == null) {
			finish();
			return;
		}

		if (savedInstanceState == null) {
			try {
				paymentId = driverApp.getCardPaymentManager().start(this, provider, new PaymentSession(client, amount));
			} catch (Exception e) {
				// Only ActivityNotFoundException adds the "reason" extra, so the caller can tell
				// that no activity could handle the provider's intent; other failures finish with
				// no result set.
				if (e instanceof ActivityNotFoundException) {
					Intent i = getIntent();
					i.putExtra("reason", "activity_not_found");
					setResult(RESULT_CANCELED, i);
				}
				finish();
				return;
			}
			if (paymentId == null) {
				finish();
				return;
			}

		} else {
			// Restores the request id so onResume queries the same manager entry as before
			// recreation.
			paymentId = savedInstanceState.getInt("payment_id");
		}

	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			Intent i = new Intent();
			// NONE, CANCELED and an id the manager doesn't know, which statusOf reports as NONE,
			// all fall to the default branch and cancel; FAILED also flags the client before
			// cancelling.
			switch (driverApp.getCardPaymentManager().statusOf(paymentId)) {
			case SUCCEEDED:
				setResult(RESULT_OK, i);
				finish();
				break;
			case FAILED:
				client.setFailedRequestedPaymentType(true);
				setResult(RESULT_CANCELED, i);
				finish();
				break;
			case LOGGED_IN:
				// logged in: report success but keep this activity open
				setResult(RESULT_OK, i);
				break;
			default:
				setResult(RESULT_CANCELED, i);
				finish();
				break;
			}
		}

		// Cleared on every resume, so the next status check waits for another pause, for example
		// after LOGGED_IN kept the activity open.
		paused = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("extras", extras);
		outState.putInt("payment_id", paymentId.intValue());
		outState.putBoolean("paused", paused);
	}

}
