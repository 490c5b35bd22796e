/*
 * Wraps a cashier payment state for a job and hands out ClientPayment views over its per-client
 * statuses. The views share the same state object, app handle and change callback. It can also
 * report whether every client has submitted a receipt and build a meter report from the stored
 * meter fields.
 */
package cashier;

import com.cyridor.common.quanetro.core.MeterReport;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.data.CashierPaymentState;
import com.cyridor.driver.payment.data.ClientPaymentStatus;

public class CashierSession {
    CashierPaymentState paymentState;
    DriverApp driverApp;
    Runnable onChanged;

    /**
     * The change callback is handed unchanged to every ClientPayment this session creates.
     */
    public CashierSession(CashierPaymentState paymentState,DriverApp driverApp,Runnable onChanged) {
        this.paymentState = paymentState;
        this.driverApp = driverApp;
        this.onChanged = onChanged;
    }


    /**
     * Returns true only if every client status has a submitted receipt; an empty status list also
     * gives true.
     */
    public boolean allSubmitted() {
        for(ClientPaymentStatus clientPaymentStatus : paymentState.paymentStatuses) {
            if(clientPaymentStatus.submittedReceipt == false) return false;
        }
        return true;
    }

    public CashierPaymentState getPaymentState() {
        return paymentState;
    }


    /* If not found, then returns null*/
    public ClientPayment getPendingClient() {
        // Walks the statuses in list order and wraps the first one whose stage is not DONE. Each
        // call returns a new wrapper over the same status object.
        for(ClientPaymentStatus cps : paymentState.paymentStatuses) {
            if(cps.stage == CashierPaymentState.CashierPaymentStage.DONE) continue;

            return new ClientPayment(cps,paymentState,driverApp,onChanged);

        }
        return null;
    }

    public long getJobId() {
        return paymentState.jobId;
    }

    public MeterReport buildMeterReport() {
        // Without a core meter state no report is built and null is returned, even if the other
        // meter fields are set.
        if(paymentState.coreMeterState == null) return null;

        MeterReport meterReport = new MeterReport();
        meterReport.state = paymentState.coreMeterState;
        meterReport.mode = paymentState.meterMode;
        meterReport.tariff = paymentState.tariff_id;
        meterReport.units = paymentState.units;

        return meterReport;

    }

    public ClientPayment findClient(long clientId) {
        // Here a null payment state gives null, while the other methods of this class read
        // paymentState directly.
        if(paymentState != null) {
            for(ClientPaymentStatus cps : paymentState.paymentStatuses) {
                // Matches the first status with this client id; any later duplicates are never
                // reached.
                if(cps.clientId == clientId) {
                    return new ClientPayment(cps,paymentState,driverApp,onChanged);
                }
            }
        }
        return null;
    }

    public String getTariffId() {
        return paymentState.tariff_id;
    }
}
