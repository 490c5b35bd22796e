/*
 * Lets the cashier enter a promo code and redeem it as a voucher payment for one client of a job.
 * onCreateView reads the ids, looks up the client's payment record and wires the buttons. The add
 * button runs two server calls in sequence: a voucher lookup by code and client, then a redemption
 * against the job's fare. Only a successful redemption records a payment entry and empties the
 * back stack. Every other outcome closes the progress dialog and shows an error.
 */
package app.cashier;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.CashierPaymentActivity;
import com.cyridor.driver.payment.PaymentChoices;

import cashier.ClientPayment;

import api.ReceiptSubmitter;

import util.ActivityUtils;
import util.RequestErrorMessages;

public class AddVoucherFragment extends Fragment {
	private DriverApp app;
	private CashierPaymentActivity activity;
	private EditText promoCodeInput;
	private ClientPayment jobData;
	private long jobId;
	private long clientId;
	private Button backButton;
	private Button addButton;
	private Handler handler = new Handler();

	/**
	 * The keys match those read in onCreateView, where missing ids become 0.
	 */
	public static AddVoucherFragment newInstance(long jobId, long clientId) {
		Bundle args = new Bundle();
		args.putLong("ARG_JOB_ID", jobId);
		args.putLong("ARG_CLIENT_ID", clientId);
		AddVoucherFragment fragment = new AddVoucherFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public void setupListeners() {
		// Typed letters are upper-cased before the code is sent.
		promoCodeInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the previous screen without any server call.
				getFragmentManager().popBackStack();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress id 0 stays open across both the lookup and the redemption; each of the
				// four terminal branches dismisses it with the same id.
				activity.showProgressDialog(0, app.getString(R.string._alert_progress_promo_code_title), app
						.getString(R.string._alert_progress_promo_code_message));
				// The lookup is keyed by the typed code and the client id, not by the job.
				app.getCashierPaymentManager().getReceiptSubmitter().lookupVoucher(promoCodeInput.getText().toString(), clientId,
						new ReceiptSubmitter.VoucherCallback() {

							@Override
							public void onVoucher(final Voucher voucher, int result) {
								// Only a lookup result of 0 goes on to redemption; any other value
								// is shown as an error.
								if (result == 0) {
									// The fare is rebuilt from the client record just before
									// redeeming.
									Fare fare = jobData.buildFare();
									app.getCashierPaymentManager().getReceiptSubmitter().redeemVoucher(voucher, jobId, 0, fare,
											new ReceiptSubmitter.PromoCallback() {

												// Captures the voucher id when the callback is
												// created; it becomes the new entry's reference id.
												private long voucherId = voucher.id;

												@Override
												public void onResult(long jobId, String language, long amount, String currency, int result) {
													activity.dismissProgress(0);
													if (result == 0) {
														// Records type 30 for the amount the redemption
														// returned, labelled with the localized promo code
														// word and the voucher's code.
														PaymentEntry entry = PaymentChoices.createPaymentEntry(app,
																30, amount,
																app.getString(R.string.Promo_code) + " " + voucher.code);
														entry.ref.id = Long.toString(voucherId);
														jobData.addPaymentEntry(entry);
														// A null name with inclusive popping empties the
														// whole back stack, not just this screen.
														getFragmentManager().popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
													} else {
														// A failed redemption records nothing and shows its
														// result code in the dialog title.
														activity.showErrorDialog(
																app.getString(R.string.Result) + " " + result,
																app.getString(RequestErrorMessages.getErrorMessage(result)));
													}
												}

												@Override
												public void onError(
														int errorCode) {
													activity.dismissProgress(0);
													activity.showErrorDialog(app.getString(R.string.Error) + " "
															+ errorCode, app.getString(RequestErrorMessages.getErrorMessage(errorCode)));

												}
											});
								} else {
									// The lookup was rejected, so no redemption runs and the
									// dialog must be closed here.
									activity.dismissProgress(0);
									activity.showErrorDialog(app.getString(R.string.Result) + " " + result, app
											.getString(RequestErrorMessages.getErrorMessage(result)));
								}
							}

							@Override
							public void onError(int errorCode) {
								// Lookup request failures end here, with the error code in the
								// dialog title.
								activity.dismissProgress(0);
								activity.showErrorDialog(app.getString(R.string.Error) + " " + errorCode, app
										.getString(RequestErrorMessages.getErrorMessage(errorCode)));
							}
						});
			}
		});
	}

	public void onViewsReady() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActivityUtils.cleanUp(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.app = (DriverApp) getActivity().getApplicationContext();
		this.activity = (CashierPaymentActivity) getActivity();

		View view = inflater.inflate(R.layout.fragment_payment_cashier_add_voucher, container, false);
		this.promoCodeInput = (EditText) view
				.findViewById(R.id.fragment_payment_cashier_add_voucher_edit_text_promo_code);
		this.backButton = (Button) view
				.findViewById(R.id.fragment_payment_cashier_add_voucher_button_back);
		this.addButton = (Button) view
				.findViewById(R.id.fragment_payment_cashier_add_voucher_button_add_voucher);
		this.jobId = getArguments().getLong("ARG_JOB_ID", 0);
		this.clientId = getArguments().getLong("ARG_CLIENT_ID", 0);
		// Entries added on a successful redemption go into this client record.
		jobData = app.getCashierPaymentManager().getSession(jobId).findClient(clientId);
		setupListeners();
		onViewsReady();
		return view;

	}

}
