/*
 * Edits one client's share of a cashier payment: the fare components, the payment entries and the
 * stage. It writes straight into the shared ClientPaymentStatus and calls the change callback
 * after most edits. Adding or removing a fare component runs recalculateFare, which rebuilds the
 * rate-charge components against the rest of the fare before listeners are told. Several getters
 * return the live lists, so changes made through them bypass both recalculation and notification.
 */
package cashier;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.PaymentReport;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.PaymentChoices;
import com.cyridor.driver.payment.data.CashierPaymentState;
import com.cyridor.driver.payment.data.ClientPaymentStatus;
import app.payment2.FareLine;
import money.AmountFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ClientPayment {
    ClientPaymentStatus clientStatus;
    CashierPaymentState paymentState;
    DriverApp driverApp;
    Runnable onChanged;

    /**
     * Built once per wrapper from the driver's configuration. It creates fare estimates and looks
     * up extras templates for every edit here.
     */
    PaymentChoices fareCalculator;

    public ClientPayment(ClientPaymentStatus clientStatus, CashierPaymentState paymentState, DriverApp driverApp, Runnable onChanged) {
        this.clientStatus = clientStatus;
        this.paymentState = paymentState;
        this.driverApp = driverApp;
        this.onChanged = onChanged;
        this.fareCalculator = new PaymentChoices(driverApp.getDriverManager().getQuanetroConfig());
    }

    /**
     * Any callback may be null, so each notification is skipped when none was given.
     */
    private void notifyChanged() {
        if(onChanged != null) {
            onChanged.run();
        }
    }

    /**
     * Replaces the first component equal to previousComp at the same index, keeping list order. If
     * nothing matches, the list is left as is. This method neither recalculates nor notifies.
     */
    public void replaceFareComponent(FareComponent previousComp, FareComponent newComp) {
        for(int k=0; k < clientStatus.fareComps.size(); k++) {
            if(clientStatus.fareComps.get(k).equals(previousComp)) {
                clientStatus.fareComps.remove(k);
                clientStatus.fareComps.add(k,newComp);
                break;
            }
        }
    }

    public void setFailedRequestedPaymentType(boolean failedRequestedPaymentType) {
        clientStatus.failedRequestedPaymentType = failedRequestedPaymentType;
        notifyChanged();
    }

    /**
     * Unlike changeStage, this sets the stage without calling the change callback.
     */
    public void setStage(CashierPaymentState.CashierPaymentStage stage) {
        clientStatus.stage = stage;
    }

    public void addExtra(ExtrasTemplate template, long sub) {
        // Passes sub through as given. The estimate uses the client's discount rate and the
        // payment's tariff, and addFareComponent then recalculates and notifies.
        FareComponent fareComp = fareCalculator.createFareEstimate(template.id,sub,clientStatus.discountRate,paymentState.tariff_id,null).getComponent();
        addFareComponent(fareComp);
    }



    public void addExtraWithVat(ExtrasTemplate template) {
        // Converts the template's sub and VAT rate into a gross amount before estimating, unlike
        // addExtra, which takes the amount from its caller.
        long sub = AmountFormatter.grossAmount(template.sub,template.vat_rate);

        FareComponent fareComp = fareCalculator.createFareEstimate(template.id,sub,clientStatus.discountRate,paymentState.tariff_id,null).getComponent();
        addFareComponent(fareComp);
    }


    public void addFareComponent(FareComponent fareComp) {
        // Appends first and then recalculates, so a new component can change the rate-charge
        // components. Listeners are notified only after that recalculation.
        clientStatus.fareComps.add(fareComp);
        recalculateFare();
        notifyChanged();
    }

    public void addPaymentEntry(PaymentEntry paymentEntry) {
        // Payment entries take no part in fare recalculation, so only a notification follows.
        clientStatus.paymentComps.add(paymentEntry);
        notifyChanged();
    }

    public long getBalanceDue() {
        // Fare total minus paid total. For example, a fare of 1500 with 1000 paid gives 500, and
        // with 2000 paid it gives -500.
        long fareTotal = Fare.getSum(clientStatus.fareComps).tot;
        long paidAmount = PaymentReport.getSum(clientStatus.paymentComps);
        return fareTotal - paidAmount;
    }


    public long getOverpayment() {

        // The exact negation of getBalanceDue. For example, 2000 paid against a fare of 1500 gives
        // 500.
        long paidAmount = PaymentReport.getSum(clientStatus.paymentComps);
        long fareTotal = Fare.getSum(clientStatus.fareComps).tot;
        return paidAmount - fareTotal;
    }

    public long getClientId() {
        return clientStatus.clientId;
    }

    public ClientPaymentStatus getClientStatus() {
        return clientStatus;
    }


    /* If index is invalid then returns null */
    public FareLine editFareComponent(int index) {
        // Both negative indexes and indexes past the end give null.
        if(index < 0 || index >= clientStatus.fareComps.size()) return null;

        FareComponent fareComp = clientStatus.fareComps.get(index);
        ExtrasTemplate extrasTemplate = fareCalculator.findExtrasTemplate(fareComp.id);
        // For a component with an empty id, the template's VAT rate and description are
        // overwritten on the looked-up template object with the component's own values.
        if(fareComp.id.isEmpty()) {
            //Component without template id: take VAT rate and description from the component
            extrasTemplate.vat_rate = fareComp.vat_rate;
            extrasTemplate.desc = fareComp.desc;
        }

        FareLine fareLine = new FareLine(fareComp, extrasTemplate,paymentState.tariff_id,clientStatus.discountRate,fareCalculator);
        // The FareLine gets the same change callback, so edits made through it notify the same
        // listener.
        fareLine.setListener(onChanged);
        return fareLine;
    }



    public FareLine editFareComponentByType(FareComponentTypes type) {

        for(FareComponent fareComp : clientStatus.fareComps) {
            // Compares ids without regard to case and uses the first match. The template is then
            // looked up by the type's id, not by the component's own id.
            if(fareComp.id.equalsIgnoreCase(type.id)) {

                ExtrasTemplate extrasTemplate = fareCalculator.findExtrasTemplate(type.id);
                FareLine fareLine = new FareLine(fareComp, extrasTemplate, paymentState.tariff_id, clientStatus.discountRate, fareCalculator);
                fareLine.setListener(onChanged);
                return fareLine;
            }
        }
        return null;
    }


    public Fare buildFare() {
        Fare fare = new Fare();
        // The Fare shares the client's component list instead of copying it, so changes to
        // fare.comps change the client status, until recalculateFare swaps the list out.
        fare.comps = clientStatus.fareComps;
        fare.currency = paymentState.currency;
        fare.tariff_id = paymentState.tariff_id;
        return fare;

    }

    /* If not found returns null */
    public FareComponent findFareComponent(String id) {
        for(FareComponent fareComp :clientStatus.fareComps) {
            // Unlike editFareComponentByType, this match is case-sensitive.
            if(fareComp.id.equals(id)) {
                return fareComp;
            }
        }
        return null;
    }


    public long getJobId() {
        return paymentState.jobId;
    }


    public ArrayList<PaymentChoices.PaymentChoice> getExtrasOptions(boolean isFinal) {
        // Builds the choices from the job found by this payment's job id, the client status and
        // the driver's payment options. isFinal is passed straight through.
        return PaymentChoices.buildPaymentChoices(driverApp.getDispatchManager().getJobById(paymentState.jobId),clientStatus,driverApp.getDriverManager().getPaymentOptions(),isFinal);
    }

    public ArrayList<PaymentEntry> getPaymentEntries() {
        // Returns the live list, so callers that change it skip the change callback.
        return clientStatus.paymentComps;
    }

    public PaymentReport buildPaymentReport() {
        PaymentReport paymentReport = new PaymentReport();
        // The report shares the client's payment list, as buildFare does with the fare list.
        paymentReport.comps = clientStatus.paymentComps;
        paymentReport.currency = paymentState.currency;
        return paymentReport;
    }

    public CashierPaymentState.CashierPaymentStage getStage() {
        return clientStatus.stage;
    }

    public void changeStage(CashierPaymentState.CashierPaymentStage stage) {
        clientStatus.stage = stage;
        notifyChanged();
    }


    public boolean hasPrimaryPaymentEntry() {
        return clientStatus.hasPaymentEntry(31);
    }

    public boolean hasSecondaryPaymentEntry() {
        return clientStatus.hasPaymentEntry(30);
    }

    public boolean didPaymentTypeFail() {
        return clientStatus.failedRequestedPaymentType;
    }

    public boolean canPayZeroCompany() {
        // With the allow-zero-company setting off, this is false whatever choices exist.
        if(!paymentState.allowZeroCompanySetting) {
            return false;
        }

        // Otherwise it is true as soon as any non-final payment choice is a cash type, and false
        // if none is.
        ArrayList<PaymentChoices.PaymentChoice> options = PaymentChoices.buildPaymentChoices(driverApp.getDispatchManager().getJobById(paymentState.jobId),clientStatus,driverApp.getDriverManager().getPaymentOptions(),false);
        for(PaymentChoices.PaymentChoice paymentChoice : options) {
            if(PaymentChoices.isCashType(paymentChoice.type)){
                return true;
            }
        }
        return false;
    }


    /* Recalculates rate_charge based fare items*/
    public void recalculateFare() {
        //Retrieve fare
        Fare fare = buildFare();

        // Works on a copy, so the client's list and any Fare built from it stay unchanged until
        // the final assignment.
        ArrayList<FareComponent> fareComponents = new ArrayList<>(fare.comps);
        List<FareComponent> recalcComp = new ArrayList<>();
        //find components whose extrasTemplate has a rate_charge with rate > 0
        for(FareComponent comp : fareComponents) {
            // Marks each component whose template has a rate charge with a positive rate. A rate
            // of zero leaves the component as a plain extra.
            ExtrasTemplate extrasTemplate = fareCalculator.findExtrasTemplate(comp.id);
            if(extrasTemplate.rate_charge != null && extrasTemplate.rate_charge.rate > 0 ) {
                //Keep in a recalc list
                recalcComp.add(comp);
            }
        }

        //remove from fare all fare components with rate_charge based extra comp
        fareComponents.removeAll(recalcComp);

        //query templates for current fare
        List<ExtrasTemplate> extrasTemplates = driverApp.getDriverManager().getRateChargeTemplates(fareComponents, ExtrasTemplate.RateTarget.all);



        // Rebuilds each removed component from the template with the same id and appends it, which
        // moves the component to the end. For example, [base, X] becomes [base, X'] once X is
        // rebuilt. A removed component with no matching template is dropped.
        for(FareComponent comp : recalcComp) {
            for(ExtrasTemplate template : extrasTemplates) {
                if(Objects.equals(template.id, comp.id)) {
                    long sub = AmountFormatter.rateChargeBase(template.sub, template.vat_rate);

                    FareComponent recalculated = fareCalculator.createFareEstimate(template.id, sub, clientStatus.discountRate, paymentState.tariff_id,null).getComponent();
                    fareComponents.add(recalculated);

                    //Query for rate charges again
                    extrasTemplates = driverApp.getDriverManager().getRateChargeTemplates(fareComponents, ExtrasTemplate.RateTarget.all);
                }
            }
        }

        // Installs a new list object. Fare or PaymentReport objects built earlier still point at
        // the old list.
        clientStatus.fareComps = fareComponents;


    }

    public void removeFareComponent(FareComponent component) {
        // Removes the first equal component and then recalculates, so dependent rate charges are
        // rebuilt before listeners are notified.
        clientStatus.fareComps.remove(component);
        recalculateFare();
        notifyChanged();
    }

    public void removePaymentEntry(PaymentEntry singlePaymentEntry) {
        // Removes the first equal entry. No fare recalculation is needed, so the method only
        // notifies.
        clientStatus.paymentComps.remove(singlePaymentEntry);
        notifyChanged();
    }

}
