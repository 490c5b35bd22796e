/*
 * First stage of the flow. It shows the amount and the client's fare currency, and the driver
 * either sends the request or cancels. It registers no listener. Once resetState is called, moving
 * to another stage depends on the activity's onEvent. All fields are filled in onActivityCreated
 * from the host intent's extras.
 */
package com.cyridor.driver.cardpay.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cardpay.CardPayController;

import cashier.ClientPayment;

import app.format.NumberFormats;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

/**
 * Fragment for initiating a new card payment. Displays the base fare amount,
 * currency, and two action buttons: "Send request" which resets the card
 * payment state for the job and amount, and "Cancel" which finishes the
 * activity as cancelled.
 */
public class CardPayRequestFragment extends Fragment {

    CardPayController manager;
    private long jobId;
    /**
     * Used only to find this client's ClientPayment.
     */
    private long clientId;
    private long amount;

    public CardPayRequestFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DriverApp app = (DriverApp) this.getActivity().getApplicationContext();
        this.manager = app.getCardPayController();


        Bundle extras = this.getActivity().getIntent().getExtras();

        this.jobId = extras.getLong("job_id");
        this.clientId = extras.getLong("client_id");
        // The amount shown here is the same value passed to resetState. The ClientPayment fare
        // contributes only its currency.
        this.amount = extras.getLong("amount");

        TextView amountView = (TextView) this.getView().findViewById(R.id.cpay_base_amount);
        amountView.setText(NumberFormats.formatTwoDecimals(this.amount));

        ClientPayment payment = app.getCashierPaymentManager().getSession(this.jobId).findClient(this.clientId);
        TextView currencyView = (TextView) this.getView().findViewById(R.id.cpay_currency);
        currencyView.setText(payment.buildFare().currency);

        this.getView().findViewById(R.id.cpay_view_req_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same call the failed fragment's "Try again" makes, with the same job id and
                // amount from the extras.
                manager.resetState(jobId, amount);
            }
        });

        this.getView().findViewById(R.id.cpay_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent();
                // Returns RESULT_CANCELED with an empty intent and records nothing on the payment.
                CardPayRequestFragment.this.getActivity().setResult(Activity.RESULT_CANCELED, i);
                CardPayRequestFragment.this.getActivity().finish();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_pay_request, container, false);

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

    }
}
