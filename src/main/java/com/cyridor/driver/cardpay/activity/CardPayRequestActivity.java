/*
 * Hosts the card payment stages as four fragments found by tag in the layout, and keeps exactly
 * one of them visible based on the job's card payment status. onCreate reads the job and client
 * ids from the intent extras, asks the shared controller to refresh the state, and collects the
 * fragments. onResume registers this activity as a listener, refreshes again and shows the stage
 * for the current state; onPause unregisters it. Controller events either pick the visible stage
 * again or end the activity with RESULT_CANCELED and a toast. createIntent builds the extras that
 * both this activity and its fragments read.
 */
package com.cyridor.driver.cardpay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cardpay.CardPayController;

import com.cyridor.common.cardpay.CardPayState;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import java.util.HashMap;

/**
 * Activity that runs the card payment flow. Each stage (request, progress,
 * failed, result) is a registered fragment; the one matching the current
 * card payment state is shown. Failure events finish the activity or mark
 * the payment as failed (no valid card, event 1012).
 */
public class CardPayRequestActivity extends DriverAppActivity implements CardPayController.Listener {

    /**
     * Stays 0 until onCreate copies it from the extras, and it is the key for every controller
     * call made here.
     */
    long jobId = 0;
    long clientId = 0;

    CardPayController manager;

    /**
     * Keyed by the tags "failed", "request", "progress" and "result". A value is null when the
     * layout has no fragment with that tag.
     */
    HashMap<String, Fragment> fragments = new HashMap<>();

    /**
     * Stores all three values as longs under "job_id", "client_id" and "amount". Only the
     * fragments read "amount"; the activity does not.
     */
    public static Intent createIntent(Context ctx, long jobId, long clientid, long amount) {
        Intent intent = new Intent(ctx, CardPayRequestActivity.class);
        intent.putExtra("job_id", jobId);
        intent.putExtra("client_id", clientid);
        intent.putExtra("amount", amount);
        return intent;
    }

    /**
     * Each fragment gets its own transaction, so HashMap iteration order has no effect. A name not
     * in the map hides every fragment.
     */
    private void showFragment(String name) {
        FragmentManager manager = this.getSupportFragmentManager();

        for (String key : this.fragments.keySet()) {
            Fragment f = this.fragments.get(key);
            if (key.equals(name)) {
                manager.beginTransaction().show(f).commit();
            } else {
                manager.beginTransaction().hide(f).commit();
            }
        }
    }

    /**
     * Maps the status to a stage. Status 0 shows request; 1, 2, 5 and 6 show progress; 8 shows
     * result; any other code shows failed. For example, 101, which is set on event 1012, lands on
     * failed.
     */
    public void showStatus(CardPayState state) {
        switch (state.status) {
            case 0:
                showFragment("request");
                break;
            case 1:
            case 2:
            case 5:
            case 6:
                showFragment("progress");
                break;
            case 8:
                showFragment("result");
                break;
            default:
                showFragment("failed");
                break;
        }
    }

    /**
     * Events not listed here are ignored, and any job id is accepted. Cases 2 and 1012 pass the
     * controller's state straight to showStatus, which reads its status. They therefore need
     * getState to return a state for jobid.
     */
    @Override
    public void onEvent(int event, long jobid, Object obj) {


        Intent i = new Intent();

        switch (event) {
            case 2:
                showStatus(this.manager.getState(jobid));
                break;
            case 101:
                // The result is set before finish so the caller receives RESULT_CANCELED. The
                // toast uses the application context because the activity is already finishing.
                setResult(Activity.RESULT_CANCELED, i);
                finish();
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(getString(R.string._payment_failed));

                try {

                    // Formats the job id as at least eight uppercase hex digits. For example, 255
                    // becomes 000000FF, and larger ids print more digits.
                    errorInfo.append("\n" + getString(R.string.payment_failed_reason) + " " + String.format("%08X", jobid));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(getApplicationContext(), errorInfo.toString(), Toast.LENGTH_LONG).show();
                break;

            case 1011:
                setResult(Activity.RESULT_CANCELED, i);
                finish();
                Toast.makeText(getApplicationContext(), R.string.payment_invalid_amount, Toast.LENGTH_LONG).show();
                break;
            case 1012:
                // Overwrites the stored status with 101 so that showStatus falls to its default
                // case and shows the failed fragment. The activity stays open.
                this.manager.getState(jobid).status = 101;
                showStatus(this.manager.getState(jobid));
                Toast.makeText(getApplicationContext(), R.string.payment_no_valid_card, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_card_pay_request);
        this.manager = ((DriverApp) this.getApplicationContext()).getCardPayController();
        Bundle extras = this.getIntent().getExtras();

        // Assumes the extras bundle exists. A missing key reads as 0.
        this.jobId = extras.getLong("job_id");
        this.clientId = extras.getLong("client_id");
        this.manager.refreshState(this.jobId, 0);
        FragmentManager fmanager = this.getSupportFragmentManager();

        this.fragments.put("failed", fmanager.findFragmentByTag("failed"));
        this.fragments.put("request", fmanager.findFragmentByTag("request"));
        this.fragments.put("progress", fmanager.findFragmentByTag("progress"));
        this.fragments.put("result", fmanager.findFragmentByTag("result"));

        // Shows request at first. onResume, which runs after onCreate, then switches to the stage
        // that matches the refreshed state.
        this.showFragment("request");
    }

    @Override
    public void onPause() {
        // Events that arrive while paused are missed. onResume makes up for this by refreshing and
        // applying the state again.
        this.manager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.manager.addListener(this);
        this.manager.refreshState(this.jobId, 0);

        CardPayState state = this.manager.getState(this.jobId);
        if (state != null) {
            this.showStatus(state);
        }


    }
}
