package com.cyridor.driver.payment;

import android.content.Intent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import cashier.CashierCostEditPaymentFragment;
import cashier.CashierPayEditPaymentFragment;
import com.cyridor.driver.payment.data.CashierPaymentState;

/**
 * The cashier's full steps in one container: the fare (cost edit) first, then the payments; the
 * client's stage picks where a reopened payment resumes.
 */
public class StandardPaymentFlow extends CashierPaymentFlow {
    private FrameLayout container;

    /** The screen's one container, made on first use. */
    protected FrameLayout container() {
        if (container == null) {
            container = new FrameLayout(getActivity());
            container.setId(android.view.View.generateViewId());
            getActivity().setContentView(container);
        }
        return container;
    }

    @Override
    public void requestAmount(long defaultValueDecicents, String titleText, String costText, CashierPaymentActivity.AmountCallback callback) {
        getActivity().showNumpad(defaultValueDecicents, titleText, costText, callback, container().getId());
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        getActivity().replaceFragment(fragment, tag, container().getId());
    }

    @Override
    public void startNewPayment() {
        getPayment().changeStage(CashierPaymentState.CashierPaymentStage.FARE_EDIT);
    }

    @Override
    public void loadPayment() {
        long jobId = getPayment().getJobId();
        long clientId = getPayment().getClientId();
        getActivity().replaceFragmentNoBackStack(CashierCostEditPaymentFragment.newInstance(jobId, clientId),
                "CashierCostEditPaymentFragment", container().getId());
        if (getPayment().getStage() == CashierPaymentState.CashierPaymentStage.PAYMENT) {
            showFragment(CashierPayEditPaymentFragment.newInstance(jobId, clientId), "CashierPayEditPaymentFragment");
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        refresh();
    }

    /** Redraws the step on screen from the client's payment. */
    @Override
    public void refresh() {
        Fragment cost = getActivity().getSupportFragmentManager().findFragmentByTag("CashierCostEditPaymentFragment");
        if (cost instanceof CashierCostEditPaymentFragment) {
            ((CashierCostEditPaymentFragment) cost).refresh();
        }
        Fragment pay = getActivity().getSupportFragmentManager().findFragmentByTag("CashierPayEditPaymentFragment");
        if (pay instanceof CashierPayEditPaymentFragment) {
            ((CashierPayEditPaymentFragment) pay).refresh();
        }
    }
}
