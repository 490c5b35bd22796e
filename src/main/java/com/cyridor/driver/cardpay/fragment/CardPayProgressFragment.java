/*
 * Shows the status text and cardpay token for the job while a payment is in flight, and lets the
 * driver cancel it. refresh reads the state and token from the shared controller and passes the
 * status to showStatus. It runs on resume and on events 2, 101 and 1012. The listener lives
 * between onResume and onPause.
 */
package com.cyridor.driver.cardpay.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cardpay.CardPayController;

import com.cyridor.common.cardpay.CardPayState;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

/**
 * Fragment displayed while a card payment is being processed.
 * Shows the current payment status (initial, requested, client approved,
 * processing) and the cardpay token. Provides a cancel button that is
 * hidden once the status reaches client approved (status 5 or above).
 * Refreshes on events 2, 101 and 1012 from the CardPayController.
 */
public class CardPayProgressFragment extends Fragment implements CardPayController.Listener {

    CardPayController manager;

    TextView statusView, tokenView;

    View cancelButton;

    long jobId;

    public CardPayProgressFragment() {
    }

    private void refresh() {
        CardPayState state = this.manager.getState(this.jobId);
        // A missing state is treated as status 1. This shows "initial" with the cancel button
        // visible.
        this.showStatus(state != null ? state.status : 1);
        this.tokenView.setText(this.manager.getToken(this.jobId));
    }

    @Override
    public void onEvent(int event, long jobid, Object obj) {

        // There is no job id check. An event for any job triggers a refresh, but the refresh
        // always reads this fragment's own job.
        switch (event) {
            case 2:
            case 101:
            case 1012:
                this.refresh();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DriverApp app = (DriverApp) this.getActivity().getApplicationContext();
        this.manager = app.getCardPayController();

        Bundle extras = this.getActivity().getIntent().getExtras();

        this.jobId = extras.getLong("job_id");

        this.statusView = (TextView) this.getView().findViewById(R.id.cpay_view_status);
        this.tokenView = (TextView) this.getView().findViewById(R.id.cardpay_token);

        this.cancelButton = this.getView().findViewById(R.id.cpay_cancel);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Only asks the controller to cancel. Any change on screen comes later through
                // events.
                manager.cancelPayment(jobId);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_pay_progress, container, false);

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
     * Labels cover 1, 2, 5 and 6; other codes keep the fallback text. Cancel is shown only below
     * 5. For example, status 2 shows it, while 5 and 6 hide it.
     */
    public void showStatus(int status) {
        String statusString = "uknown";
        switch (status) {
            case 1:
                statusString = "initial";
                break;
            case 6:
                statusString = "processing transaction";
                break;
            case 2:
                statusString = "requested";
                break;
            case 5:
                statusString = "client approved";
                break;

        }
        this.statusView.setText(statusString);
        this.cancelButton.setVisibility(status < 5 ? View.VISIBLE : View.GONE);
    }
}
