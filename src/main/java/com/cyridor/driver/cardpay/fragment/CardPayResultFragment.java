/*
 * Final stage of the flow. It shows the charge details from the controller's receipt and records a
 * card payment entry when the driver confirms. refresh copies the receipt into the views on resume
 * and on event 3 for this job. The OK handler rebuilds the entry from the receipt at click time,
 * appends it to the client's ClientPayment and finishes with RESULT_OK. The listener is added in
 * onResume and removed in onPause.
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

import com.cyridor.common.cardpay.CardPayReceipt;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.PaymentChoices;

/**
 * Fragment displayed upon successful card payment completion.
 * Shows the charged amount details: base amount, extra amount,
 * and total amount, all with the currency from the payment receipt.
 * Includes an "Ok" button that creates a PaymentEntry (type 20) with
 * the masked card and adds it to the ClientPayment before finishing the activity.
 */
public class CardPayResultFragment extends Fragment implements CardPayController.Listener {

    CardPayController manager;

    /**
     * All three currency views show the receipt's currency. Nothing here comes from the
     * ClientPayment fare.
     */
    TextView currencyView;
    TextView baseCurrencyView;
    TextView baseAmountView;
    TextView extraCurrencyView;
    TextView extraAmountView;
    TextView totalAmountView;
    TextView tokenView;

    long jobId;

    long clientId;

    @Override
    public void onEvent(int event, long jobid, Object obj) {

        // Only event 3 for this job refreshes the views. Other events, including 2, leave them
        // unchanged.
        switch (event) {
            case 3:
                if (this.jobId == jobid) {
                    this.refresh();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final DriverApp app = (DriverApp) this.getActivity().getApplicationContext();
        this.manager = app.getCardPayController();

        this.currencyView = (TextView) this.getView().findViewById(R.id.cpay_currency);
        this.baseCurrencyView = (TextView) this.getView().findViewById(R.id.cpay_base_amount_currency);
        this.baseAmountView = (TextView) this.getView().findViewById(R.id.cpay_base_amount);
        this.extraCurrencyView = (TextView) this.getView().findViewById(R.id.cpay_extra_amount_currency);
        this.extraAmountView = (TextView) this.getView().findViewById(R.id.cpay_extra_amount);
        this.totalAmountView = (TextView) this.getView().findViewById(R.id.cpay_total_amount);
        this.tokenView = (TextView) this.getView().findViewById(R.id.cpay_token);

        Bundle extras = this.getActivity().getIntent().getExtras();

        this.jobId = extras.getLong("job_id");
        this.clientId = extras.getLong("client_id");

        // Looked up once and captured by the OK handler, which adds the new entry to this object.
        final ClientPayment payment = app.getCashierPaymentManager().getSession(this.jobId).findClient(this.clientId);

        this.getView().findViewById(R.id.cpay_success_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The receipt is fetched again at click time instead of being read from the views.
                // If it is null, the click does nothing: no entry is added, no result is set and
                // the activity stays open.
                CardPayReceipt receipt = manager.getReceipt(jobId);
                if (receipt != null) {
                    PaymentEntry entry = new PaymentEntry();
                    // Records total_amount, not base_amount, as the entry's amount.
                    entry.amount = receipt.charge_details.total_amount;
                    // Type 20 is used both here and in the title lookup below, so the two must
                    // stay the same.
                    entry.type = 20;
                    entry.desc.title = PaymentChoices.getTypeTitle(app, 20);
                    entry.desc.sub_title = receipt.charge_details.masked_card;

                    payment.addPaymentEntry(entry);

                    Intent i = new Intent();
                    CardPayResultFragment.this.getActivity().setResult(Activity.RESULT_OK, i);
                    CardPayResultFragment.this.getActivity().finish();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_pay_result, container, false);

        return v;
    }

    @Override
    public void onPause() {
        this.manager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        this.manager.addListener(this);

        this.refresh();

    }

    /**
     * Refreshes the payment result display with the latest receipt data.
     * Updates all currency and amount TextViews with base, extra, and total amounts,
     * and populates the token view from the receipt.
     */
    public void refresh() {

        // With no receipt, every view keeps its previous text, or the layout's text if nothing has
        // been shown yet.
        CardPayReceipt receipt = manager.getReceipt(this.jobId);

        if (receipt != null) {

            this.currencyView.setText(receipt.charge_details.currency);
            this.baseCurrencyView.setText(receipt.charge_details.currency);
            this.baseAmountView.setText(NumberFormats.formatTwoDecimals(receipt.charge_details.base_amount));
            this.extraCurrencyView.setText(receipt.charge_details.currency);
            this.extraAmountView.setText(NumberFormats.formatTwoDecimals(receipt.charge_details.extra_amount));
            this.totalAmountView.setText(NumberFormats.formatTwoDecimals(receipt.charge_details.total_amount));
            this.tokenView.setText(receipt.token);
        }
    }

}
