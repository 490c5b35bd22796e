/*
 * Shows the payment choices and the remaining balance for one client of a job, and turns a chosen
 * method into a recorded payment or a hand-off to another flow. onCreateView reads the ids and a
 * dialog flag from the arguments, fetches the client's payment record, registers as a payment
 * listener and builds the list. A tap either completes the session, opens the voucher or e-ticket
 * screen, or asks the host activity for an amount and routes it by payment type. updatePrices
 * redraws the balance and, when embedded, the payment history on creation, on resume and on each
 * onJobPaid report.
 */
package app.cashier;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.format.NumberFormats;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.CashierPaymentActivity;
import com.cyridor.driver.payment.CashierPaymentManager;
import com.cyridor.driver.payment.PaymentChoices;
import com.cyridor.driver.payment.card.CardPaymentManager;
import com.cyridor.driver.payment.data.CostPaymentRecyclerAdapter;

import app.jobs.JobManager;

import cashier.ClientPayment;

import dialog.MessageDialog;

/**
 * Registered with the cashier payment manager in onCreateView and removed again in onDestroy.
 */
public class AddPaymentFragment extends Fragment implements CashierPaymentManager.PaymentListener {
	private DriverApp app;
	private Button cancelButton;
	private RecyclerView costRecycler;
	private CostPaymentRecyclerAdapter costAdapter;
	private TextView priceLeftText;
	private ClientPayment jobData;
	private long jobId;
	private long clientId;
	private View priceLeftView;
	private Handler handler;
	private View rootView;
	private TextView historyText;
	private View buttonsView;
	private View titleView;
	/**
	 * When false the fragment is embedded: buttons and title are hidden, root margins cleared and
	 * the history text shown.
	 */
	private boolean asDialog;

	public static AddPaymentFragment newInstance(long jobId, long clientId, boolean asDialog) {
		Bundle args = new Bundle();
		args.putLong("ARG_JOB_ID", jobId);
		args.putLong("ARG_CLIENT_ID", clientId);
		args.putBoolean("AS_DIALOG", asDialog);
		AddPaymentFragment fragment = new AddPaymentFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets app before onCreateView runs, since onCreateView uses it straight away for the
		// session lookup.
		this.app = (DriverApp) getActivity().getApplicationContext();
	}

	/**
	 * Only changes views whose layout params carry margins; any other view is left untouched.
	 * requestLayout makes the new margins take effect.
	 */
	public static void setViewMargins(View v, int left, int top, int right, int bottom) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			v.requestLayout();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.jobId = getArguments().getLong("ARG_JOB_ID", 0);
		this.clientId = getArguments().getLong("ARG_CLIENT_ID", 0);
		this.asDialog = getArguments().getBoolean("AS_DIALOG", false);
		// The balance checks read this record and addPaymentEntry in the amount callback writes to
		// it.
		jobData = app.getCashierPaymentManager().getSession(jobId).findClient(clientId);

		View view = inflater.inflate(R.layout.fragment_payment_cashier_add_pay, container, false);
		this.cancelButton = (Button) view.findViewById(R.id.fragment_payment_cashier_add_pay_button_cancel);
		this.costRecycler = (RecyclerView) view
				.findViewById(R.id.fragment_payment_cashier_add_pay_recycler_view_cost);
		this.priceLeftView = view
				.findViewById(R.id.fragment_payment_cashier_add_pay_view_price_left);
		this.priceLeftText = (TextView) view
				.findViewById(R.id.fragment_payment_cashier_add_pay_text_view_price_left);
		rootView = view.findViewById(R.id.fragment_payment_cashier_add_root);
		buttonsView = view.findViewById(R.id.fragment_payment_cashier_add_buttons);
		titleView = view.findViewById(R.id.fragment_payment_cashier_add_title);
		historyText = (TextView) view.findViewById(R.id.fragment_payment_cashier_add_pay_text_view_history);
		// Lets the history text scroll itself, which updatePrices uses to keep the newest line in
		// view.
		historyText.setMovementMethod(new ScrollingMovementMethod());
		if (!asDialog) {
			buttonsView.setVisibility(View.GONE);
			setViewMargins(rootView, 0, 0, 0, 0);
			titleView.setVisibility(View.GONE);
			historyText.setVisibility(View.VISIBLE);
		}
		app.getCashierPaymentManager().addListener(this);
		// Created during onCreateView on the main thread, so posts to it from onJobPaid run there.
		handler = new Handler();
		setupViews();
		updatePrices();
		return view;
	}

	public void setupViews() {
		// Only AddPaymentListItem taps are handled; other item kinds do nothing.
		costAdapter = new CostPaymentRecyclerAdapter(getActivity(), new CostPaymentRecyclerAdapter.CostPaymentRecyclerAdapterListener() {

			@Override
			public void onClickItem(CostPaymentRecyclerAdapter.ListItem item) {
				if (item instanceof CostPaymentRecyclerAdapter.AddPaymentListItem) {
					final PaymentChoices.PaymentChoice choice = ((CostPaymentRecyclerAdapter.AddPaymentListItem) item).getPaymentChoice();
					// Type -1 asks the manager to complete the payment, and the activity closes
					// only when that call returns true.
					if (choice.type == -1) {
						boolean completed = app.getCashierPaymentManager().completePayment(jobId, clientId, true);

						if (completed) {
							getActivity().finish();
						}
						return;
					} else if (choice.type == 30) {
						((CashierPaymentActivity) getActivity()).showFragment(AddVoucherFragment.newInstance(jobId, clientId),
								"CashierPayAddVoucherPaymentFragment");
						return;
					} else if (choice.type == 31) {
						((CashierPaymentActivity) getActivity()).showFragment(AddETicketFragment.newInstance(jobId, clientId),
								"CashierPayAddETicketPaymentFragment");
						return;
					}

					// Types 30 and 31 open their own code-entry screens; every other type reaches
					// this point and asks for an amount, seeded with the balance due.
					long amountDue = jobData.getBalanceDue();
					String subtitle;

					// A zero or negative balance is shown as 0.00 instead of being formatted.
					if (amountDue > 0) {
						subtitle = NumberFormats.formatTwoDecimals(amountDue);
					} else {
						subtitle = "0.00";
					}

					final CashierPaymentActivity paymentActivity = (CashierPaymentActivity) getActivity();

					paymentActivity.requestAmountInput(amountDue, PaymentChoices.getTypeTitle(app, choice.type),
							getString(R.string.Amount_due) + " " + subtitle, new CashierPaymentActivity.AmountCallback() {

								@Override
								public void onAmount(double amount) {
									// The typed amount is multiplied by 1000 and the cast
									// truncates toward zero, e.g. 12.5 gives 12500 and 0.0009
									// gives 0.
									final PaymentEntry entry = PaymentChoices.createPaymentEntry(app, choice.type,
											(long) (amount * 1000), null);
									Fare fare = jobData.buildFare();

									// A zero amount passes only when the fare total is zero and
									// the type is a cash type; on a fare with a nonzero total, 0
									// is rejected for every type.
									if (entry.amount == 0 && (Fare.getSum(fare).tot != 0 || !PaymentChoices.isCashType(entry.type))) {
										new MessageDialog(getActivity(), R.string._alert_zero_amount_title, R.string._alert_zero_amount_message).show();
									} else if (entry.amount > amountDue + 10
											&& !app.getCashierPaymentManager().isManualPaymentAllowed()) {
										// Reached when the entry exceeds the balance due by more
										// than 10 and manual payment is off, e.g. with 12500 due,
										// 12510 passes and 12511 is rejected.
										new MessageDialog(getActivity(), R.string._alert_zero_amount_title, R.string._alert_exceeding_amount_message).show();
									} else {
										// Closes the add-payment screen, including its named
										// entry, before the chosen type starts its own flow or
										// records the entry.
										getActivity().getSupportFragmentManager()
												.popBackStack("CashierPayAddPaymentFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

										if (entry.type == 20) {
											((CashierPaymentActivity) getActivity()).startCardPay(entry.amount);
										} else if (entry.type == 5) {
											// For type 5 the configured card-present processor
											// name selects the provider, compared ignoring case;
											// one of the names records the entry directly instead
											// of starting a card flow.
											String cardPresentProcessor = PaymentChoices.getCardPresentProcessor(app);
											if (cardPresentProcessor.equalsIgnoreCase("sumup")) {
												((CashierPaymentActivity) getActivity()).startCardInHand(entry.amount, CardPaymentManager.ProviderType.SUMUP);
											}
											else if (cardPresentProcessor.equalsIgnoreCase("goswiff")) {
												((CashierPaymentActivity) getActivity()).startCardInHand(entry.amount, CardPaymentManager.ProviderType.GOSWIFF);
											}
											else if (cardPresentProcessor.equalsIgnoreCase("square")) {
												((CashierPaymentActivity) getActivity()).startCardInHand(entry.amount, CardPaymentManager.ProviderType.SQUARE);
											}
											else if (cardPresentProcessor.equalsIgnoreCase("torlatro")) {
												((CashierPaymentActivity) getActivity()).startCardInHand(entry.amount, CardPaymentManager.ProviderType.TORLATRO);
											}
											else if (cardPresentProcessor.equalsIgnoreCase("other")) {
												jobData.addPaymentEntry(entry);
											}
										} else if (entry.type == 10) {
											// The account fetch subscribes on an io thread and is
											// observed on the main thread, so the dialog and entry
											// updates run on the UI thread.
											app.getDispatchManager().fetchAccount(app.getDispatchManager().getJobById(jobId))
											.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
											.subscribeOn(io.reactivex.schedulers.Schedulers.io())
											.subscribe(new io.reactivex.SingleObserver<JobManager.AccountInfo>() {
												// Set in onSubscribe and cleared by hideProgress, so
												// a second dismiss is skipped.
												private ProgressDialog progressDialog;

												private void hideProgress() {
													// dismiss can throw IllegalArgumentException once
													// the dialog's window is no longer attached, and
													// that exception is swallowed here.
													try {
														if (progressDialog != null) {
															progressDialog.dismiss();
															progressDialog = null;
														}
													} catch (IllegalArgumentException e) {
													}
												}

												private io.reactivex.disposables.Disposable disposable;

												// Relies on the disposable stored in onSubscribe,
												// which RxJava delivers before onSuccess or onError.
												private void dispose() {
													disposable.dispose();
												}

												@Override
												public void onError(Throwable e) {
													hideProgress();
													dispose();
												}

												@Override
												public void onSubscribe(io.reactivex.disposables.Disposable d) {
													disposable = d;
													// An indeterminate, non-cancelable dialog whose
													// background is made transparent and whose content
													// is replaced with a bare progress bar layout.
													progressDialog = ProgressDialog.show(getActivity(), null, null, true, false);
													progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
													progressDialog.setContentView(R.layout.view_progress_bar);
												}

												@Override
												public void onSuccess(JobManager.AccountInfo value) {
													// Accounts that require a signature pass the amount
													// to the signature flow instead of recording the
													// entry here.
													if (value.requireSignature) {
														paymentActivity.startSignature(entry.amount);
													}
													else {
														jobData.addPaymentEntry(entry);
													}
													hideProgress();
													dispose();
												}

											});

										} else {
											// All remaining types are recorded straight on the
											// client record.
											jobData.addPaymentEntry(entry);
										}
									}
								}
							});
				}
			}

		});
		costRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		// Zero durations switch off item animations, so list changes appear immediately.
		costRecycler.getItemAnimator().setAddDuration(0);
		costRecycler.getItemAnimator().setMoveDuration(0);
		costRecycler.getItemAnimator().setRemoveDuration(0);
		costRecycler.getItemAnimator().setChangeDuration(0);
		costRecycler.setAdapter(costAdapter);
		// Fills the list with the client's choices; onResume repeats this on every return to the
		// screen.
		costAdapter.addPaymentChoices(jobData.getExtrasOptions(false));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pops the named add-payment entry and everything above it.
				getFragmentManager().popBackStack("CashierPayAddPaymentFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

			}
		});
	}

	public void updatePrices() {
		// Called on creation, on resume and through onJobPaid.
		long priceLeft = jobData.getBalanceDue();
		final String subtitle;

		if (priceLeft > 0) {
			subtitle = NumberFormats.formatTwoDecimals(priceLeft);
		} else {
			subtitle = "0.00";
		}

		// In embedded mode the history is rebuilt as one line per entry, type title then amount.
		if (!asDialog) {
			StringBuilder b = new StringBuilder();
			for (PaymentEntry e : jobData.getPaymentEntries()) {
				// Adds a newline only before the second and later lines, so there is no leading or
				// trailing blank line.
				if (b.toString().length() > 0) {
					b.append("\n");
				}
				b.append(PaymentChoices.getTypeTitle(app, e.type) + "  " + NumberFormats.formatTwoDecimals(e.amount));
			}
			historyText.setText(b.toString());

			// The layout is null until the view has been measured, so the first call only sets the
			// text.
			if (historyText.getLayout() != null) {
				// Bottom of the last line minus the visible height, e.g. 600 px of text in a 400
				// px view gives 200, bringing the newest entry into view.
				final int scrollAmount = historyText.getLayout().getLineTop(historyText.getLineCount())
						- historyText.getHeight();

				// if there is no need to scroll, scrollAmount will be <=0
				if (scrollAmount > 0) {
					historyText.scrollTo(0, scrollAmount);
				} else {
					historyText.scrollTo(0, 0);
				}
			}
		}

		priceLeftText.setText(subtitle);
	}

	@Override
	public void onJobPaid(long jobId) {
		// Posting to the handler created in onCreateView runs updatePrices on the main thread,
		// whatever thread reports the payment.
		handler.post(new Runnable() {

			@Override
			public void run() {
				updatePrices();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener added in onCreateView, guarded against a missing app or
		// manager.
		if (app != null && app.getCashierPaymentManager() != null) {
			app.getCashierPaymentManager().removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes choices and balance whenever this screen returns to the front, such as after
		// the voucher or e-ticket screen has added an entry.
		costAdapter.addPaymentChoices(jobData.getExtrasOptions(false));
		updatePrices();
	}
}
