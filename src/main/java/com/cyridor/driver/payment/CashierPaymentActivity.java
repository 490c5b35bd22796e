/*
 * Runs the cashier payment screen for one job and one client. onCreate reads the ids from the
 * intent and looks up the ClientPayment in the cashier payment manager's session. It then picks a
 * fast or a standard CashierPaymentFlow and hands it amount requests, fragment display, activity
 * results and refreshes. It also offers fragment, numpad and dialog helpers, with progress dialogs
 * keyed by an int id. The screen closes itself once the session ends, the driver state is 2, or
 * the job is missing or inactive. The paid listener is registered only between onResume and
 * onPause, and the other listeners between onCreate and onDestroy.
 */
package com.cyridor.driver.payment;

import app.jobs.JobController;
import app.jobs.SessionManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cashier.CashierCostEditPaymentFragment;
import cashier.CashierNumpadFragment;
import cashier.CashierPayEditPaymentFragment;
import app.format.NumberFormats;
import app.payment2.FareLine;
import cashier.ClientPayment;

import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.cardpay.activity.CardPayRequestActivity;
import com.cyridor.driver.payment.card.CardInHandActivity;
import com.cyridor.driver.payment.card.CardPaymentManager;
import com.cyridor.driver.payment.signature.AccountSignatureActivity;

import json.JsonException;
import json.JsonObject2;
import model.ActiveJob;
import model.Job;
import util.ErrorLog;

import java.util.HashMap;

public class CashierPaymentActivity extends DriverAppActivity implements CashierPaymentManager.PaymentListener, JobController.StateListener, SessionManager.StateListener {

    private DriverApp driverApp;

    /**
     * Selects FastPaymentFlow when true and StandardPaymentFlow when false in onCreate.
     */
    private boolean fastFlow;

    /**
     * The ruleId argument is stored under "client_id", and onCreate reads it back as clientId.
     */
    public static Intent createIntent(Context context, long jobId, long ruleId, boolean newPayment, boolean fastFlow) {
        Intent intent = new Intent(context, CashierPaymentActivity.class);
        intent.putExtra("job_id", jobId);
        intent.putExtra("client_id", ruleId);
        intent.putExtra("new_payment", newPayment);
        intent.putExtra("fast_flow", fastFlow);
        return intent;
    }

    /**
     * Set only in onCreate, and only when a payment was found; every other path finishes the
     * activity before any flow call.
     */
    private CashierPaymentFlow flow;
    private ClientPayment payment;

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity, and
     * runnables posted here run on that thread.
     */
    private Handler handler = new Handler();

    private long jobId;
    private long clientId;
    private boolean newPayment;

    public interface AmountCallback {
        public void onAmount(double amount);
    }

    /**
     * Holds only the latest numpad callback; each showNumpad replaces it, and onAmountEntered
     * forwards the entered amount to it.
     */
    private AmountCallback amountCallback = null;

    private void setAmountCallback(AmountCallback amountCallback) {
        this.amountCallback = amountCallback;
    }

    /**
     * The transition is applied only when the manager already holds fragments, so the first
     * fragment appears without it. Adding to the back stack lets Back restore the previous
     * fragment.
     */
    public void replaceFragment(Fragment fragment, String tag, int containerId) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        fragment.setRetainInstance(true);

        if (manager.getFragments() != null && manager.getFragments().size() > 0) {
            ft.setTransition(4099);
        }
        ft.replace(containerId, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void requestAmountInput(long defaultValueDecicents, String titleText, String costText, AmountCallback callback) {
        flow.requestAmount(defaultValueDecicents, titleText, costText, callback);
    }

    /**
     * Adds the numpad on top of the container instead of replacing it, so the fragment underneath
     * stays in place. The entered value comes back through onAmountEntered to the callback stored
     * at the end.
     */
    public void showNumpad(long defaultValueDecicent, String titleText, String costText, AmountCallback callback, int containerId) {
        Fragment fragment = CashierNumpadFragment.createInstance(defaultValueDecicent, payment.canPayZeroCompany(), titleText, costText, true);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        fragment.setRetainInstance(true);

        if (manager.getFragments() != null && manager.getFragments().size() > 0) {
            ft.setTransition(4099);
        }
        ft.add(containerId, fragment, "CashierNumpadFragment");
        ft.addToBackStack("CashierNumpadFragment");
        ft.commit();
        // Because commit only schedules the transaction, the callback is stored before the numpad
        // can appear and report an amount.
        setAmountCallback(callback);
    }

    public void showFragment(Fragment fragment, String tag) {
        flow.showFragment(fragment, tag);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Opens the numpad for the first trip_flat or trip_meter fare component whose sub is 0 and
     * that payment returns an editable FareLine for. Components with no FareLine are skipped.
     */
    public void editTripFare(int containerId) {
        for (FareComponent fareComp : payment.buildFare().comps) {
            final FareComponentTypes type = FareComponentTypes.getForId(fareComp.id);
            if ((type == FareComponentTypes.trip_flat || type == FareComponentTypes.trip_meter) && fareComp.sub == 0) {
                final FareLine fareLine = payment.editFareComponentByType(type);
                if (fareLine != null) {
                    // The meter title gets a "~ " prefix on its cost text, and the flat-rate title
                    // gets none.
                    this.showNumpad(fareComp.sub, getString(type == FareComponentTypes.trip_flat ? R.string.flat_rate : R.string.taxameter), (type == FareComponentTypes.trip_flat ? "" : "~ ") + NumberFormats.formatTwoDecimals(fareComp.sub), new AmountCallback() {
                        @Override
                        public void onAmount(double amount) {
                            // The amount is scaled by 1000 and truncated, so 12.5 becomes 12500
                            // and 0.0004 becomes 0. Notifying that the job is paid then reaches
                            // onJobPaid, which refreshes the flow while the activity is resumed.
                            fareLine.recalculate((long)(amount * 1000));
                            driverApp.getCashierPaymentManager().notifyJobPaid(jobId);
                        }
                    }, containerId);
                    // Stops after the first component that could be edited, so at most one numpad
                    // opens.
                    break;
                }
            }
        }
    }

    /**
     * Removal and dismissal run on the UI thread, where showProgressDialog also writes the map.
     * The null check covers an id with no dialog and two dismissals queued for the same id.
     */
    public void dismissProgress(final int progressId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = progressDialogs.remove(progressId);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    public void startCardInHand(long decicents, CardPaymentManager.ProviderType providerType) {
        Intent intent = CardInHandActivity.createIntent(this, jobId, clientId, decicents, providerType);
        // The result arrives in onActivityResult under CARD_IN_HAND_REQUEST. There a cancel with
        // reason "activity_not_found" shows an error, and the result is then passed on to the
        // flow.
        this.startActivityForResult(intent, CARD_IN_HAND_REQUEST);
    }

    public void startCardPay(long totalDecicents) {
        Intent intent = CardPayRequestActivity.createIntent(this, jobId, clientId, totalDecicents);
        // The activity does not handle CARD_PAY_REQUEST itself, so this result reaches only
        // flow.handleActivityResult.
        this.startActivityForResult(intent, CARD_PAY_REQUEST);
    }

    public void startSignature(long totalDecicents) {
        Intent intent = AccountSignatureActivity.createIntent(this, jobId, clientId, totalDecicents, -1L);
        this.startActivityForResult(intent, ACCOUNT_SIGNATURE_REQUEST);
    }

    /**
     * Does nothing when no numpad has set a callback. The callback is not cleared after use, so a
     * later call reaches the same one.
     */
    public void onAmountEntered(double amount) {
        if (amountCallback != null) {
            amountCallback.onAmount(amount);
        }
    }

    /**
     * The three codes differ so onActivityResult can tell apart the activities started above.
     */
    private final int CARD_IN_HAND_REQUEST = 1234;
    private final int CARD_PAY_REQUEST = 1235;
    private final int ACCOUNT_SIGNATURE_REQUEST = 1236;

    /**
     * Same as replaceFragment but without a back stack entry, so Back does not return to the
     * fragment it replaced.
     */
    protected void replaceFragmentNoBackStack(Fragment fragment, String tag, int containerId) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        fragment.setRetainInstance(true);

        if (manager.getFragments() != null && manager.getFragments().size() > 0) {
            ft.setTransition(4099);
        }
        ft.replace(containerId, fragment, tag);
        ft.commit();
    }

    /**
     * Runs on every driver or session state callback. It checks the session and driver state
     * first, and looks the job up only when both pass.
     */
    public void finishIfJobInactive() {
        boolean finish = false;
        if (!driverApp.getSessionManager().hasSession() || driverApp.getDriverManager().getDriverState() == 2)
            finish = true;

        if (!finish) {
            Job activeJob = driverApp.getDispatchManager().getJobById(jobId);
            if (activeJob == null || !activeJob.isActive()) {
                finish = true;
            }
        }

        if (finish) {
            finish();
        }
    }

    /**
     * Posts to the UI thread, so any thread can call it; the OK button has no action of its own
     * beyond the dialog's dismissal.
     */
    public void showErrorDialog(String title, String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(CashierPaymentActivity.this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(true).show();
            }
        });
    }

    /**
     * Read and written only inside runnables on the UI thread, in showProgressDialog and
     * dismissProgress.
     */
    private HashMap<Integer, ProgressDialog> progressDialogs = new HashMap<Integer, ProgressDialog>();

    public void showProgressDialog(final int progressId, final String title, final String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing a second dialog with the same id first dismisses the old one, so each id
                // has at most one dialog on screen.
                ProgressDialog existingDialog = progressDialogs.get(progressId);
                if (existingDialog != null) {
                    existingDialog.dismiss();
                }

                // The dialog is indeterminate and not cancelable, so the user cannot close it. It
                // stays until dismissProgress is called with the same id.
                ProgressDialog progressDialog = ProgressDialog.show(CashierPaymentActivity.this, title, message, true, false);
                progressDialogs.put(progressId, progressDialog);
            }
        });
    }

    @Override
    public void onStateChanged(int activeState, Object activeJob) {
        finishIfJobInactive();
    }

    @Override
    public void onJobPaid(long jobId) {
        // Ignores payments for other jobs and posts the refresh to the handler, so the flow
        // refreshes on the handler's thread whatever thread reports the payment.
        if (jobId == this.jobId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flow.refresh();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CARD_IN_HAND_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    String error = data.getStringExtra("reason");
                    if (error != null) {
                        if (error.equalsIgnoreCase("activity_not_found")) {
                            showErrorDialog(getString(R.string._open_card_present_failed_title),
                                    getString(R.string._open_card_present_failed_message));
                        }
                    }
                }
            }
        }
        else if (requestCode == ACCOUNT_SIGNATURE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    AccountSignatureActivity.SignatureResult result = AccountSignatureActivity.parseResult(data);
                    String rideTypeString = getString(R.string.Signed);
                    // Builds a payment entry of kind 10 for the signed amount, labelled with the
                    // "Signed" string.
                    PaymentEntry entry = PaymentChoices.createPaymentEntry(
                            this,
                            10,
                            result.amount,
                            rideTypeString);
                    entry.ref.id = result.id;
                    // The reference data becomes a JSON object of the form
                    // {"signature":{"id":…,"hash":…}}.
                    JsonObject2 refObject = new JsonObject2();
                    try {
                        JsonObject2 signature = new JsonObject2();
                        signature.put("id", result.id);
                        signature.put("hash", result.filerefHash);
                        refObject.put("signature", signature);
                        entry.ref.data = refObject.toString();
                    } catch (JsonException e) {
                        ErrorLog.log(e);
                    }
                    // Runs even when building the JSON failed, in which case the entry keeps
                    // whatever ref data it had before.
                    payment.addPaymentEntry(entry);
                }
            }
        }
        // The flow sees the result after the signature entry has been added, so its handling sees
        // the updated payment.
        flow.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Each edit fragment that is present can veto Back through canClose; missing fragments do
        // not block it.
        CashierCostEditPaymentFragment costEditPaymentFragment = (CashierCostEditPaymentFragment) getSupportFragmentManager().findFragmentByTag("CashierCostEditPaymentFragment");
        if (costEditPaymentFragment != null) {
            if (!costEditPaymentFragment.canClose()) {
                return;
            }
        }
        CashierPayEditPaymentFragment payEditPaymentFragment = (CashierPayEditPaymentFragment) getSupportFragmentManager().findFragmentByTag("CashierPayEditPaymentFragment");
        if (payEditPaymentFragment != null) {
            if (!payEditPaymentFragment.canClose()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        driverApp = (DriverApp)getApplicationContext();

        Intent intent = getIntent();
        // Missing extras give ids of 0, new_payment true and fast_flow false. A jobId of 0 or less
        // finishes the activity at once.
        jobId = intent.getLongExtra("job_id", 0);
        clientId = intent.getLongExtra("client_id", 0);
        newPayment = intent.getBooleanExtra("new_payment", true);

        fastFlow = intent.getBooleanExtra("fast_flow", false);

        if (jobId > 0 && driverApp.getCashierPaymentManager().getSession(jobId) != null) {
            payment = driverApp.getCashierPaymentManager().getSession(jobId).findClient(clientId);
            if (payment != null) {
                if (fastFlow) {
                    this.flow = new FastPaymentFlow();
                }
                else {
                    this.flow = new StandardPaymentFlow();
                }

                // init must run before any other flow call, because the flow's getters return its
                // fields, which are null until init sets them.
                this.flow.init(driverApp, this, payment);
            }
            else {
                finish();
                return;
            }
        }
        else {
            finish();
            return;
        }

        // These listeners lead to finishIfJobInactive, and onDestroy removes them.
        driverApp.getDriverManager().addListener(this);
        driverApp.getSessionManager().addListener(this);

        // A new payment is started only when requested, but loading and refresh always follow.
        // onResume refreshes once more right after creation.
        if (newPayment) {
            flow.startNewPayment();
        }

        flow.loadPayment();

        flow.refresh();

        // Registers this activity with the cashier payment manager last, after the flow is fully
        // set up; onDestroy clears it again.
        driverApp.getCashierPaymentManager().setActivity(this);
    }

    @Override
    protected void onDestroy() {
        driverApp.getDriverManager().removeListener(this);
        driverApp.getSessionManager().removeListener(this);

        driverApp.getCashierPaymentManager().clearActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Paid notifications stop while the activity is paused, and onResume registers again and
        // refreshes to catch up on any payments missed meanwhile.
        driverApp.getCashierPaymentManager().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        driverApp.getCashierPaymentManager().addListener(this);
        this.flow.refresh();
    }

    @Override
    public void onUpdate(int identifier, Object object) {
        // Any update from the registered managers triggers the same check for an inactive job or
        // session.
        finishIfJobInactive();
    }
}
