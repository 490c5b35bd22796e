/*
 * Collects a customer's on-screen signature for an account payment, uploads it, and hands the
 * upload's signature id, fileref hash and amount back to the caller. Callers build the launch
 * Intent with createIntent and read the outcome with parseResult. onCreate reads the extras, looks
 * up the job and the client payment session, starts an account lookup and wires the buttons.
 * Approve freezes the drawn signature into an image and switches to a pass-to-driver state.
 * Confirm submits the pad's bitmap through SignatureService and finishes with RESULT_OK on the
 * DONE step, while updateViews recomputes the visible state from the shared fields.
 */
package com.cyridor.driver.payment.signature;

import app.format.NumberFormats;
import app.jobs.JobManager;
import app.jobs.SessionManager;
import app.payment2.SignatureService;
import cashier.ClientPayment;
import observer.AtomicDisposableObserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.data.signature.SignatureUploadResponse;
import com.cyridor.driver.payment.CashierPaymentManager;

import model.AccountInfo;
import model.Job;

import io.reactivex.SingleObserver;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import util.BitmapUtils;
import util.ErrorLog;

public class AccountSignatureActivity extends DriverAppActivity {

    /**
     * Keys used by both the launch Intent (job, client, amount, order) and the result Intent (id,
     * fileref hash, amount); EXTRA_AMOUNT is written to both.
     */
    private static final String EXTRA_JOB_ID = "EXTRA_JOB_ID";
    private static final String EXTRA_CLIENT_ID = "EXTRA_CLIENT_ID";
    private static final String EXTRA_AMOUNT = "EXTRA_AMOUNT";
    private static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
    private static final String EXTRA_FILEREF_HASH = "EXTRA_FILEREF_HASH";
    private static final String EXTRA_ID = "EXTRA_ID";

    /**
     * jobId, clientId and amount are read from the launch extras in onCreate and default to 0 when
     * an extra is absent.
     */
    private long jobId;
    private long clientId;
    private long amount;
    // -1 when there is no order
    private long orderId;

    /**
     * jobAccount and paymentSession are set once in onCreate. accountInfo stays null until
     * fetchAccount succeeds, and updateViews shows a spinner instead of the label until then.
     */
    private Job jobAccount;
    private ClientPayment paymentSession;
    private AccountInfo accountInfo;
    /**
     * Holds the account lookup and each upload subscription. Each observer removes itself when it
     * ends, and onDestroy disposes whatever is still pending.
     */
    private CompositeDisposable subscriptions;
    private SignatureService signatureUploader;
    private AlertDialog passToDriverDialog;

    /**
     * Value carried back to the caller: finishWithResult builds it from the upload response, and
     * parseResult rebuilds it from the result extras.
     */
    public static class SignatureResult {

        public SignatureResult(String id, String filerefHash, long amount) {
            this.id = id;
            this.filerefHash = filerefHash;
            this.amount = amount;
        }

        public final String id;
        public final String filerefHash;
        public final long amount;
    }

    @BindView(R.id.signaturePad)
    SignaturePad signaturePad;

    @BindView(R.id.signatureImage)
    ImageView signatureImage;

    @BindView(R.id.backButton)
    Button backButton;

    @BindView(R.id.clearButton)
    Button clearButton;

    @BindView(R.id.uploadProgressBar)
    ProgressBar uploadProgressBar;

    @BindView(R.id.approveButton)
    Button approveButton;

    @BindView(R.id.confirmButton)
    Button confirmButton;

    @BindView(R.id.accountText)
    TextView accountText;

    @BindView(R.id.accountProgressBar)
    ProgressBar accountProgressBar;

    @BindView(R.id.amountText)
    TextView amountText;

    @BindView(R.id.signeeEditText)
    EditText signeeEditText;

    /**
     * Becomes true after approve and is changed only through setPassedToDriver. It decides whether
     * the signing half or the confirmation half of the screen is visible.
     */
    private boolean passedToDriver;
    /**
     * Non-null only while a dialog is on screen, so showProgress and dismissProgress can be called
     * repeatedly without stacking or double-dismissing.
     */
    private ProgressDialog progressDialog;

    /**
     * Nulling the field after dismissal lets onError, the DONE step and onDestroy all call this in
     * any order.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The returned amount is the one received at launch, not a value read from the response.
     */
    private void finishWithResult(SignatureUploadResponse response) {
        setResult(Activity.RESULT_OK, buildResultIntent(
                    new SignatureResult(
                        response.prepareResponse.signature._id,
                        response.metadata.fileref_hash,
                        amount)));
        finish();
    }

    private static Intent buildResultIntent(SignatureResult result) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_ID, result.id);
        intent.putExtra(EXTRA_FILEREF_HASH, result.filerefHash);
        intent.putExtra(EXTRA_AMOUNT, result.amount);
        return intent;
    }

    /**
     * Pass -1 as orderId when there is no order. If the extra is missing, onCreate also falls back
     * to -1.
     */
    public static Intent createIntent(Context ctx, long jobId, long clientId, long amount, long orderId) {
        final Intent intent = new Intent(ctx, AccountSignatureActivity.class);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_AMOUNT, amount);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        return intent;
    }

    /**
     * Opens an indeterminate dialog with a title and no message, and only when none is already
     * showing.
     */
    private void showProgress() {
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(this,
                getString(R.string.Processing_signature),
                null,
                true);
        }
    }

    /**
     * This runs from async callbacks, so it is skipped once the activity is finishing. The signee
     * field is filled with the job's customer name once, in onCreate.
     */
    private void updateViews() {
        if(!isFinishing()) {
            // The currency comes from the session's fare. When no formatter exists for it, the
            // text is the two-decimal number followed by a space and the currency in upper case,
            // e.g. currency "eur" ends in " EUR".
            final Fare fare = paymentSession.buildFare();
            final NumberFormats.CurrencyFormatter formatter = NumberFormats.findCurrency(fare.currency);
            if(accountInfo != null) {
                accountText.setText(accountInfo.label);
                this.accountProgressBar.setVisibility(View.INVISIBLE);
                accountText.setVisibility(View.VISIBLE);
            } else {
                this.accountProgressBar.setVisibility(View.VISIBLE);
                accountText.setVisibility(View.INVISIBLE);
            }

            final String amountString = NumberFormats.formatTwoDecimals(amount);

            this.amountText.setText(
                    (formatter != null)
                    ? formatter.format(amountString)
                    : amountString + " " + fare.currency.toUpperCase());

            // Approve is enabled only while the pad has strokes, and clear is hidden once the
            // signature is passed to the driver. The two visibility values are complements: the
            // pass state shows the image and confirm, the sign state shows the pad and approve,
            // and the signee field is locked in the pass state.
            final boolean signed = !signaturePad.isEmpty();
            clearButton.setVisibility((signed && !passedToDriver) ? View.VISIBLE : View.INVISIBLE);
            approveButton.setEnabled(signed);
            final int passVisibility = this.passedToDriver ? View.VISIBLE : View.GONE;
            final int signVisibility = this.passedToDriver ? View.GONE : View.VISIBLE;
            signatureImage.setVisibility(passVisibility);
            confirmButton.setVisibility(passVisibility);
            signaturePad.setVisibility(signVisibility);
            approveButton.setVisibility(signVisibility);
            signeeEditText.setEnabled(!passedToDriver);
        }
    }

    /**
     * Maps upload steps to bar values: GETTING_JWT 1, PREPARING_SIGNATURE 2, UPLOADING_SIGNATURE
     * 3, DONE 4, and any other step 0. The blocking dialog opens at GETTING_JWT and closes at
     * DONE; onError in the confirm handler also closes it.
     */
    private void updateUploadProgress(SignatureService.SignatureProgress.Step step) {
        int progress = 0;
        switch(step) {
            case PREPARING_SIGNATURE:
                progress = 2;
                break;
            case GETTING_JWT:
                showProgress();
                progress = 1;
                break;
            case UPLOADING_SIGNATURE:
                progress = 3;
                break;
            case DONE:
                dismissProgress();
                progress = 4;
                break;
        }
        uploadProgressBar.setProgress(progress);
    }

    /**
     * Missing extras yield null strings and an amount of 0.
     */
    public static SignatureResult parseResult(Intent intent) {
        return new SignatureResult(
                intent.getStringExtra(EXTRA_ID),
                intent.getStringExtra(EXTRA_FILEREF_HASH),
                intent.getLongExtra(EXTRA_AMOUNT, 0L));
    }

    private void setPassedToDriver(boolean value) {
        // The dialog opens only on a false-to-true change, so setting true while already true does
        // not reopen it.
        if(passedToDriver != value && value) {
            showPassToDriverDialog();
        }
        this.passedToDriver = value;
        updateViews();
    }

    public void showPassToDriverDialog() {
        // No new dialog is built while one is still showing. It cannot be cancelled, so only OK
        // closes it, and the field is kept so onDestroy can dismiss it.
        if (passToDriverDialog == null || !passToDriverDialog.isShowing()) {
            passToDriverDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.Driver_confirmation)
                    .setMessage(R.string._signature_pass_to_driver_info)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .setCancelable(false)
                    .create();

            passToDriverDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_signature);
        ButterKnife.bind(this);

        // Ids and amount default to 0 and the order to -1 when the extras are absent.
        jobId = getIntent().getLongExtra(EXTRA_JOB_ID, 0L);
        clientId = getIntent().getLongExtra(EXTRA_CLIENT_ID, 0L);
        amount = getIntent().getLongExtra(EXTRA_AMOUNT, 0L);
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1L);

        final DriverApp app = DriverApp.fromActivity(this);
        final JobManager jobManager = app.getDispatchManager();
        final CashierPaymentManager paymentManager = app.getCashierPaymentManager();
        final SessionManager sessionManager = app.getSessionManager();

        // The returned job is dereferenced at once, so a job with this id must already be known to
        // the JobManager.
        this.jobAccount = jobManager.getJobById(jobId);
        // Fills the signee field with the customer name only here; later view updates never
        // overwrite what the user typed.
        this.signeeEditText.setText("");
        this.signeeEditText.append(jobAccount.customer.name);
        // A session with this client must exist, because updateViews and the confirm handler both
        // call buildFare on it.
        this.paymentSession = paymentManager.getSession(jobId).findClient(clientId);
        this.subscriptions = new CompositeDisposable();

        this.signatureUploader = new SignatureService(sessionManager);

        // Runs the lookup on the io scheduler and delivers it on the main thread. onSubscribe
        // registers the disposable so onDestroy can cancel a pending lookup. Success and error
        // both remove it, and on error accountInfo stays null, so the spinner keeps showing.
        jobManager.fetchAccount(jobAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleObserver<JobManager.AccountInfo>(){
                Disposable disposable;

                private void releaseSubscription() {
                    subscriptions.remove(disposable);
                    disposable.dispose();
                }

                @Override
                public void onSuccess(JobManager.AccountInfo info) {
                    accountInfo = info.account;
                    updateViews();
                    releaseSubscription();
                }

                @Override
                public void onError(Throwable t) {
                    releaseSubscription();
                }

                @Override
                public void onSubscribe(Disposable d) {
                    this.disposable = d;
                    subscriptions.add(disposable);
                }
            });

        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                updateViews();
            }

            @Override
            public void onSigned() {
                updateViews();
            }

            @Override
            public void onClear() {
                // Clearing only hides clear and disables approve; every other view keeps its
                // state.
                clearButton.setVisibility(View.INVISIBLE);
                approveButton.setEnabled(false);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a snapshot of the strokes in signatureImage after BitmapUtils.prepare. The
                // pad keeps its strokes, and confirm reads a fresh bitmap from it.
                final Bitmap bitmap = signaturePad.getSignatureBitmap();
                BitmapUtils.prepare(bitmap);
                signatureImage.setImageBitmap(bitmap);
                setPassedToDriver(true);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second submit while one is running. Only onError re-enables it, because
                // success finishes the activity.
                confirmButton.setEnabled(false);
                final Bitmap bitmap = signaturePad.getSignatureBitmap();
                // The observer is registered in subscriptions before subscribing and removes and
                // disposes itself on complete or error.
                AtomicDisposableObserver<SignatureService.SignatureProgress> progressObserver =
                    new AtomicDisposableObserver<SignatureService.SignatureProgress>() {
                        private void releaseSubscription() {
                            subscriptions.remove(this);
                            dispose();
                        }

                        @Override
                        public void onComplete() {
                            releaseSubscription();
                        }

                        @Override
                        public void onError(Throwable t) {
                            ErrorLog.log(t);
                            dismissProgress();
                            confirmButton.setEnabled(true);
                            releaseSubscription();
                        }

                        @Override
                        public void onNext(SignatureService.SignatureProgress progress) {
                            switch(progress.step) {
                                case DONE:
                                    // Updates the bar and closes the dialog first, then builds the
                                    // result from progress.response and finishes.
                                    updateUploadProgress(progress.step);
                                    finishWithResult(progress.response);
                                    break;
                                default:
                                    updateUploadProgress(progress.step);
                                    break;
                            }
                        }
                    };

                subscriptions.add(progressObserver);

                // A missing order (-1) is sent as an empty string, and the job id as a decimal
                // string, e.g. 42 becomes "42". Currency and signee are read at submit time, so
                // edits made before confirm are included.
                signatureUploader.submitSignature(
                        orderId == -1 ? "" : Long.toString(orderId),
                        Long.toString(jobId),
                        paymentSession.buildFare().currency,
                        amount,
                        signeeEditText.getText().toString(),
                        bitmap)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(progressObserver);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disposing first keeps pending lookup or upload callbacks from reaching views after
        // destruction. The open dialogs are closed afterwards.
        this.subscriptions.dispose();
        dismissProgress();
        if(passToDriverDialog != null) {
            passToDriverDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the views every time the activity returns to the foreground.
        updateViews();
    }
}
