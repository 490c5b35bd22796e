/*
 * Tracks card payments started through pluggable providers and records their outcome. Each
 * ProviderType constant holds one PaymentProvider. start stores a PaymentSession under a new id
 * from a static counter, gives the id to the provider and returns it, and drops the session if the
 * provider throws. complete and completeWithAmount, called with that id, set the session status
 * and add a payment entry to the client on the first SUCCEEDED; statusOf lets the activity read
 * the status. start must run before complete, because it stores the app reference that complete
 * uses for the title and the toast.
 */
package com.cyridor.driver.payment.card;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import cashier.ClientPayment;
import model.Job;

import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.PaymentChoices;

import payment.goswiff.GoSwiffPaymentHandler;

import java.util.HashMap;

import payment.square.SquarePaymentHandler;
import sumup.SumUpPaymentHandler;
import util.ErrorLog;
import torlatro.TorlatroPaymentHandler;

public class CardPaymentManager {

	/**
	 * start sets NONE when the provider left the status unset, and statusOf returns NONE for an
	 * unknown id.
	 */
	public enum PaymentStatus {
		NONE, CANCELED, FAILED, LOGGED_IN, SUCCEEDED
	}

	/**
	 * The job is looked up from the client's job id when the session is built; status stays null
	 * until the provider or start sets it.
	 */
	public static class PaymentSession {
		private PaymentStatus status;
		public final ClientPayment client;
		public final long amount;
		public final Job job;

		public PaymentSession(ClientPayment client, long amount) {
			this.client = client;
			this.amount = amount;
			this.job = DriverApp.getInstance().getDispatchManager().getJobById(client.getJobId());
		}

		public PaymentStatus getStatus() {
			return status;
		}

		public void setStatus(PaymentStatus status) {
			this.status = status;
		}

	}

	public interface PaymentProvider {

		public void start(Integer id, Activity callingActivity, PaymentSession session);

		/**
		 * Handles the result of an activity started by this provider.
		 * 
		 * @return true if this handler handles the request otherwise false.
		 */
		public boolean handleActivityResult(Activity callingActivity, int requestCode, int resultCode, Intent data);
	}

	/**
	 * Each constant builds its handler once when the enum initializes, so every payment of a type
	 * shares that handler instance.
	 */
	public static enum ProviderType {

		SUMUP(new SumUpPaymentHandler("YOUR_SUMUP_AFFILIATE_KEY")),
		GOSWIFF(new GoSwiffPaymentHandler()),
		SQUARE(new SquarePaymentHandler()),
		TORLATRO(new TorlatroPaymentHandler());

		private PaymentProvider provider;

		private ProviderType(PaymentProvider provider) {
			this.provider = provider;
		}

		public PaymentProvider getProvider() {
			return provider;
		}
	}

	private DriverApp driverApp;

	/**
	 * Static and incremented before use, so the first id is 1 and ids keep rising across manager
	 * instances.
	 */
	public static int nextRequestId = 0;
	private HashMap<Integer, PaymentSession> sessions = new HashMap<Integer, PaymentSession>();

	public Integer start(Activity callingActivity, ProviderType providerType, PaymentSession session) {
		driverApp = (DriverApp) callingActivity.getApplicationContext();

		// With the counter at 4, id 5 is stored here and 5 is returned.
		Integer id = new Integer(++nextRequestId);
		// Registered before the provider starts, so a provider that completes during start already
		// finds its session.
		sessions.put(id, session);
		try {
			providerType.getProvider().start(id, callingActivity, session);
			// Only an unset status becomes NONE, so a status the provider set during start is
			// kept.
			if (session.getStatus() == null) {
				session.setStatus(PaymentStatus.NONE);
			}
		} catch (Exception e1) {
			ErrorLog.log(e1);
			e1.printStackTrace();
			sessions.remove(id);
			// Rethrown after cleanup so the caller can react, as CardInHandActivity does for
			// ActivityNotFoundException.
			throw e1;
		}

		return nextRequestId;
	}

	protected PaymentStatus statusOf(Integer id) {
		PaymentSession session = sessions.get(id);
		if (session == null) {
			return PaymentStatus.NONE;
		}
		return session.getStatus();
	}

	public void complete(Integer id, PaymentStatus status, String message) {
		PaymentSession session = sessions.get(id);
		if (session != null) {
			// Guards against duplicates: a second complete(5, SUCCEEDED, ...) adds no second entry
			// and only sets the status again.
			if (status == PaymentStatus.SUCCEEDED && session.getStatus() != PaymentStatus.SUCCEEDED) {
				PaymentEntry paymentEntry = new PaymentEntry();
				paymentEntry.amount = session.amount;
				paymentEntry.type = 5;
				paymentEntry.desc.title = PaymentChoices.getTypeTitle(driverApp,
						paymentEntry.type);
				paymentEntry.desc.sub_title = message;

				session.client.addPaymentEntry(paymentEntry);
			}

			session.setStatus(status);
		}
		// The toast is outside the session check, so it also shows for an unknown id.
		if (status == PaymentStatus.FAILED && message != null)
			Toast.makeText(driverApp, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same as complete, but the entry records the given amount instead of the session's, and a
	 * failure shows no toast.
	 */
	public void completeWithAmount(Integer id, PaymentStatus status, String message, long amount) {
		PaymentSession session = sessions.get(id);
		if (session != null) {
			if (status == PaymentStatus.SUCCEEDED && session.getStatus() != PaymentStatus.SUCCEEDED) {
				PaymentEntry paymentEntry = new PaymentEntry();
				paymentEntry.amount = amount;
				paymentEntry.type = 5;
				paymentEntry.desc.title = PaymentChoices.getTypeTitle(driverApp,
						paymentEntry.type);
				paymentEntry.desc.sub_title = message;

				session.client.addPaymentEntry(paymentEntry);
			}
			session.setStatus(status);

		}
	}

}
