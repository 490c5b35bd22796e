package com.cyridor.driver.payment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.cashier.AddPaymentFragment;
import cashier.CashierPayEditPaymentFragment;
import com.cyridor.driver.payment.data.CashierPaymentState;

/**
 * The short cashier: the fare is taken as it is and the driver goes straight to the payments, with
 * the payment choices open.
 */
public class FastPaymentFlow extends StandardPaymentFlow {
    @Override
    public void startNewPayment() {
        getPayment().changeStage(CashierPaymentState.CashierPaymentStage.PAYMENT);
    }

    @Override
    public void loadPayment() {
        long jobId = getPayment().getJobId();
        long clientId = getPayment().getClientId();
        getActivity().replaceFragmentNoBackStack(CashierPayEditPaymentFragment.newInstance(jobId, clientId),
                "CashierPayEditPaymentFragment", container().getId());
        showFragment(AddPaymentFragment.newInstance(jobId, clientId, false), "CashierPayAddPaymentFragment");
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        refresh();
    }
}
