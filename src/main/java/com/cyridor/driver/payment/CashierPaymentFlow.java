/*
 * Base class for the payment flows that CashierPaymentActivity hands its work to. init stores the
 * app, the activity and the client payment, and the getters return null until it runs. Subclasses
 * supply amount input, fragment display, starting and loading a payment, activity-result handling
 * and refresh. In onCreate the activity calls startNewPayment only when asked, then loadPayment
 * and then refresh.
 */
package com.cyridor.driver.payment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cyridor.driver.app.DriverApp;

import cashier.ClientPayment;

public abstract class CashierPaymentFlow {

    private CashierPaymentActivity activity;
    private DriverApp driverApp;
    private ClientPayment payment;

    public CashierPaymentActivity getActivity() {
        return activity;
    }

    public DriverApp getDriverApp() {
        return driverApp;
    }

    public ClientPayment getPayment() {
        return payment;
    }

    /**
     * Called once by the activity right after it builds the flow, before any abstract method is
     * used.
     */
    public void init(DriverApp driverApp, CashierPaymentActivity activity, ClientPayment payment) {
        this.driverApp = driverApp;
        this.activity = activity;
        this.payment = payment;
    }

    public abstract void requestAmount(long defaultValueDecicents, String titleText, String costText, CashierPaymentActivity.AmountCallback callback);
    public abstract void showFragment(Fragment fragment, String tag);
    public abstract void startNewPayment();
    public abstract void loadPayment();
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void refresh();
}
