/*
 * Shows why a card payment failed and offers the driver ways to retry or leave. onActivityCreated
 * reads the ids and amount from the host intent, binds the views, looks up the client's
 * ClientPayment in the cashier session and wires the buttons. updateView rewrites the reason line
 * from the controller's status on events 2 and 102 for this job. The listener is added in onResume
 * and removed only in onDetach. "Try again" only calls resetState, so switching away from this
 * fragment is left to the activity's event handling. The other buttons end the activity with a
 * result.
 */
package com.cyridor.driver.cardpay.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cardpay.CardPayController;

import cashier.ClientPayment;

import app.format.NumberFormats;

import com.cyridor.common.cardpay.CardPayState;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

/**
 * Fragment presented when a card payment fails. Shows the base fare amount,
 * currency, and a localized failure reason (client cancel, driver cancel,
 * internal error, no valid card, or timeout). "Try again" resets the card
 * payment state; "Other" sets the ClientPayment's failedRequestedPaymentType
 * flag and cancels the activity; "No payment" and "Cash" finish it with OK;
 * "Cancel" cancels the activity.
 */
public class CardPayFailedFragment extends Fragment implements CardPayController.Listener {

    CardPayController manager;

    private Button otherButton, noPaymentButton, cashButton;

    private LinearLayout otherLayout;

    /**
     * Read by updateView to set otherButton's selected state and otherLayout's visibility.
     */
    private boolean otherExpanded;

    private TextView reasonView;
    private long jobId;
    private long clientId;
    /**
     * Shown through formatTwoDecimals and passed unchanged to resetState on retry.
     */
    private long amount;


    public CardPayFailedFragment() {

    }

    /**
     * First syncs the "other" section, then the reason line. When collapsing, the selection is
     * cleared only if the layout was visible. When the controller has no state, the reason text is
     * left as it was.
     */
    public void updateView() {

        if (this.otherExpanded) {
            this.otherButton.setSelected(true);
            if (this.otherLayout.getVisibility() == View.GONE) {
                this.otherLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if (this.otherLayout.getVisibility() == View.VISIBLE) {
                this.otherButton.setSelected(false);
                this.otherLayout.setVisibility(View.GONE);
            }
        }


        CardPayState state = this.manager.getState(this.jobId);

        if (state != null) {


            // Each known code appends its own reason text after the shared reason label: 21 is
            // client cancel, 22 driver cancel, 102 internal error, 103 no valid card and 104
            // timeout. Any other code shows the internal-error text plus the raw code. For
            // example, status 101 ends in " (101)".
            switch (state.status) {
                case 21:

                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_client_cancel));
                    break;

                case 22:

                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_driver_cancel));
                    break;

                case 102:

                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_internal_error));

                    break;

                case 103:

                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_no_valid_card));

                    break;

                case 104:

                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_timeout));

                    break;
                default:
                    this.reasonView.setText(this.getResources().getString(R.string.payment_failed_reason) + " " + this.getResources().getString(R.string.payment_failed_internal_error) + " (" + state.status + ")");
                    break;
            }
        }
    }

    @Override
    public void onEvent(int event, long jobid, Object obj) {

        // The controller is shared across jobs, so events for other job ids are dropped here.
        if (jobid == this.jobId) {
            switch (event) {
                case 2:
                case 102:
                    this.updateView();
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // manager is assigned here. onResume's addListener depends on this, which holds because
        // onActivityCreated runs before onResume.
        DriverApp app = (DriverApp) this.getActivity().getApplicationContext();
        this.manager = app.getCardPayController();


        Bundle extras = this.getActivity().getIntent().getExtras();

        this.jobId = extras.getLong("job_id");
        this.clientId = extras.getLong("client_id");
        this.amount = extras.getLong("amount");

        TextView amountView = (TextView) this.getView().findViewById(R.id.cpay_failed_base_amount);
        amountView.setText(NumberFormats.formatTwoDecimals(this.amount));

        this.otherButton = (Button) this.getView().findViewById(R.id.cpay_failed_other);
        this.otherLayout = (LinearLayout) this.getView().findViewById(R.id.cpay_failed_other_linear_layout);
        this.noPaymentButton = (Button) this.getView().findViewById(R.id.cpay_failed_other_no_payment);
        this.cashButton = (Button) this.getView().findViewById(R.id.cpay_failed_other_cash);
        this.reasonView = (TextView) this.getView().findViewById(R.id.cpay_failed_fail_reason);


        // Fetched once and declared final so the click handlers below can capture it. Its fare
        // supplies only the currency text.
        final ClientPayment payment = app.getCashierPaymentManager().getSession(this.jobId).findClient(this.clientId);

        TextView currencyView = (TextView) this.getView().findViewById(R.id.cpay_failed_currency);
        currencyView.setText(payment.buildFare().currency);

        this.getView().findViewById(R.id.cpay_failed_again).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sets no result and does not finish, so the activity stays open for the new
                // attempt.
                manager.resetState(jobId, amount);
            }
        });

        this.otherButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The flag is set on the shared ClientPayment before finishing with
                // RESULT_CANCELED, so the caller can read it from the payment rather than from the
                // intent.
                payment.setFailedRequestedPaymentType(true);

                Intent i = new Intent();
                CardPayFailedFragment.this.getActivity().setResult(Activity.RESULT_CANCELED, i);
                CardPayFailedFragment.this.getActivity().finish();
            }
        });

        this.noPaymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                // "No payment" and "Cash" do the same thing here: they return RESULT_OK with an
                // empty intent and add no payment entry.
                CardPayFailedFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
                CardPayFailedFragment.this.getActivity().finish();
            }
        });


        this.cashButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent i = new Intent();
                CardPayFailedFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
                CardPayFailedFragment.this.getActivity().finish();
            }
        });


        this.getView().findViewById(R.id.cpay_failed_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent i = new Intent();

                CardPayFailedFragment.this.getActivity().setResult(Activity.RESULT_CANCELED, i);
                CardPayFailedFragment.this.getActivity().finish();
            }
        });

        // Renders once before any event arrives, so the reason line reflects the state present
        // when the fragment is created.
        this.updateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_pay_failed, container, false);

        return v;
    }


    @Override
    public void onDetach() {
        // Removal happens only on detach, so events keep reaching updateView while the fragment is
        // paused or hidden.
        this.manager.removeListener(this);

        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        this.manager.addListener(this);
        super.onResume();
    }

}
