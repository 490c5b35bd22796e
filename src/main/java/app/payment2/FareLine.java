/*
 * Binds one fare component to its extras template, a rate and a reference, and keeps the
 * component's amounts current through the payment processor. The constructor fills in the
 * component's id and texts; recalculate later replaces its amounts and notifies an optional
 * listener, and the getters read straight from the component.
 */
package app.payment2;

import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareComponentTypes;
import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.driver.payment.PaymentChoices;

public class FareLine {
    final String reference;
    FareComponent component;

    ExtrasTemplate template;
    double rate;
    final PaymentChoices processor;
    Runnable listener;

    public FareLine(FareComponent component, ExtrasTemplate template, String reference, double rate, PaymentChoices processor) {
        this.reference = reference;
        this.processor = processor;

        this.component = component;
        this.template = template;
        this.rate = rate;

        // The passed component is changed in place: its id and title always come from the template
        // before the fallbacks below.
        component.id = template.id;

        component.desc.title = template.desc.title;

        if (component.desc.sub_title == null || component.desc.sub_title.isEmpty()) {
            component.desc.sub_title = template.desc.sub_title;
        }

        // Blank texts fall back to the known component type for this id; with none, a blank title
        // becomes the id, e.g. id "X" with an empty template title gives title "X".
        FareComponentTypes found = FareComponentTypes.getForId(component.id);

        if (found != null) {
            if (component.desc.title == null || component.desc.title.isEmpty()) {
                component.desc.title = found.desc.title;
            }

            if (component.desc.sub_title == null || component.desc.sub_title.isEmpty()) {
                component.desc.sub_title = found.desc.sub_title;
            }
        } else {
            if (component.desc.title == null || component.desc.title.isEmpty()) {
                component.desc.title = component.id;
            }
        }
    }

    private void copyFrom(FareComponent source) {
        component.sub = source.sub;
        component.dis = source.dis;
        component.vat = source.vat;
        component.vat_rate = source.vat_rate;
        component.tot = source.tot;
    }

    public long getDiscount() {
        return component.dis;
    }

    public FareComponent getComponent() {
        return component;
    }

    public String getSubTitle() {
        return component.desc.sub_title;
    }

    public long getSub() {
        return component.sub;
    }

    /**
     * Subtotal plus VAT, e.g. sub 1000 and vat 200 give 1200; the discount is not part of it.
     */
    public long getNetAmount() {
        return component.sub + component.vat;
    }

    public ExtrasTemplate getTemplate() {
        return template;
    }

    public String getTitle() {
        return component.desc.title;
    }

    public long getTotal() {
        return component.tot;
    }

    public long getVat() {
        return component.vat;
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public void setSubTitle(String subtitle) {
        component.desc.sub_title = subtitle;
    }

    public void recalculate(long baseAmount) {
        // The local variable shadows the field, so the result is only copied from, amounts only,
        // and getComponent keeps returning the same object.
        FareComponent component = processor.computeComponent(template, baseAmount, rate, reference);
        copyFrom(component);
        if (listener != null) {
            listener.run();
        }
    }
}
