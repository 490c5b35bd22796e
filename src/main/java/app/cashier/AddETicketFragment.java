/*
 * Lets the cashier enter an e-ticket code and charge it against one client's fare in a job's
 * payment session. onCreateView reads the job and client ids from the arguments, looks up the
 * client's payment record, binds the views and wires the buttons. The add button submits the code
 * with the rebuilt fare to the receipt submitter. An ok result records a payment entry on the
 * client record and empties the back stack. Any other result or an error leaves the screen open
 * and shows a dialog.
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

import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.eticket.ETicketApi;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.CashierPaymentActivity;
import com.cyridor.driver.payment.PaymentChoices;

import cashier.ClientPayment;

import api.ReceiptSubmitter;

import util.ActivityUtils;
import util.RequestErrorMessages;

/**
 * Must be hosted by CashierPaymentActivity, because onCreateView casts the host activity to that
 * type.
 */
public class AddETicketFragment extends Fragment {
	private DriverApp app;
	private CashierPaymentActivity activity;
	private EditText ticketCodeInput;
	private ClientPayment jobData;
	private long jobId;
	private long clientId;
	private Button backButton;
	private Button addButton;
	private Handler handler = new Handler();

	/**
	 * Stores both ids under the keys onCreateView reads back; if they are missing, both ids fall
	 * back to 0.
	 */
	public static AddETicketFragment newInstance(long jobId, long clientId) {
		Bundle args = new Bundle();
		args.putLong("ARG_JOB_ID", jobId);
		args.putLong("ARG_CLIENT_ID", clientId);
		AddETicketFragment fragment = new AddETicketFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Needs the views bound first, so it is called only from onCreateView after the findViewById
	 * calls.
	 */
	public void setupListeners() {
		// Upper-cases characters as they are typed, so the submitted code is already in capitals.
		ticketCodeInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pops only the top back stack entry, returning to the previous screen without
				// submitting anything.
				getFragmentManager().popBackStack();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress id 1 pairs with dismissProgress(1) in both callbacks, so the dialog is
				// closed whichever way the request ends.
				activity.showProgressDialog(1, app.getString(R.string._alert_progress_eticket_title), app
						.getString(R.string._alert_progress_eticket_message));
				// Read once at click time and captured, so the code stored on success is the one
				// that was submitted.
				final String ticketCode = ticketCodeInput.getText().toString();
				// The fare is rebuilt from the client record on every click rather than cached.
				app.getCashierPaymentManager().getReceiptSubmitter().payETicket(ticketCode, jobId, jobData.buildFare(),
						new ReceiptSubmitter.ETicketCallback() {

							@Override
							public void onResult(String reference, long amountDebit, String currency,
									ETicketApi.ResultCode result) {
								activity.dismissProgress(1);
								if (result.equals(ETicketApi.ResultCode.ok)) {

									// Records an entry of type 31 for the amount the service
									// reports as debited, not a typed amount, labelled with the
									// localized e-ticket word and the code.
									PaymentEntry entry = PaymentChoices.createPaymentEntry(app,
											31, amountDebit,
											app.getString(R.string.e_ticket) + " " + ticketCode);
									// The ticket code becomes the entry's reference id.
									entry.ref.id = ticketCode;
									jobData.addPaymentEntry(entry);
									// A null name with POP_BACK_STACK_INCLUSIVE pops every back
									// stack entry, not just this screen.
									getFragmentManager().popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
								} else {
									// Any result other than ok records nothing and shows the
									// message mapped from that result code.
									activity.showErrorDialog(app.getString(R.string.Result), app
											.getString(RequestErrorMessages.getResultMessage(result)));
								}
							}

							@Override
							public void onError(int errorCode) {
								activity.dismissProgress(1);
								// Request failures put the numeric error code into the dialog
								// title.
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

		View view = inflater.inflate(R.layout.fragment_payment_cashier_add_eticket, container, false);
		this.ticketCodeInput = (EditText) view
				.findViewById(R.id.fragment_payment_cashier_add_eticket_edit_text_eticket_code);
		this.backButton = (Button) view
				.findViewById(R.id.fragment_payment_cashier_add_eticket_button_back);
		this.addButton = (Button) view
				.findViewById(R.id.fragment_payment_cashier_add_eticket_button_add_eticket);
		this.jobId = getArguments().getLong("ARG_JOB_ID", 0);
		this.clientId = getArguments().getLong("ARG_CLIENT_ID", 0);
		// The add callback writes its new entry into this client record.
		jobData = app.getCashierPaymentManager().getSession(jobId).findClient(clientId);
		setupListeners();
		onViewsReady();
		return view;
	}

}
