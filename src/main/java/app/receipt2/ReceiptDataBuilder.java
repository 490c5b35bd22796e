/*
 * Gathers vehicle, driver, job, receipt, formatted amounts, distance, duration and tariff rates
 * into one JSON object, then renders a receipt template against it. buildReceiptData fills the
 * object step by step inside one try block, so a failure logs the error and returns whatever was
 * put before it. Distance and duration come from the meter report when one exists and from the
 * job's recorded values otherwise. Tariff details are added only when the running engine is an
 * in-app metered tariff. renderTemplate resolves each template key against the object, walking
 * dotted keys through nested objects.
 */
package app.receipt2;

import android.content.Context;
import android.util.Log;

import app.jobs.JobController;
import app.jobs.SessionManager;
import json.JsonException;
import json.JsonObject2;
import model.User;
import model.Job;
import model.Vehicle;
import money.AmountFormatter;
import geo.DistanceFormat;
import util.JsonMapper;
import tax.TaxCalculator;
import app.template.TemplateEngine;
import units.DistanceUnit;
import units.UnitSystem;
import app.util2.TimeFormatter;

import com.cyridor.common.data.job.fare.Fare;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareReceipt;
import com.cyridor.common.data.payment.receipt.ReceiptTemplateVariant;
import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.PaymentChoices;

import rentenex.InAppQuanetro;
import rentenex.AbstractQuanetro;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class ReceiptDataBuilder {

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    final JobController settings;
    final SessionManager session;
    final Context context;

    public ReceiptDataBuilder(SessionManager session, JobController settings, Context context) {
        this.session = session;
        this.settings = settings;
        this.context = context;
    }

    /**
     * Uses only the run-mode counter, so wait-mode time is not part of this duration.
     */
    private void addMeterDistanceTime(FareReceipt receipt, JsonObject2 json) {
        double distance = receipt.meta.meter_report.state.mode_counters.get(CoreMeterState.Mode.run).distance / 1000.0;
        // Milliseconds are truncated to whole seconds, for example 754900 ms gives 754 s, which
        // formatDuration shows as 12 min.
        int duration = (int) (receipt.meta.meter_report.state.mode_counters.get(CoreMeterState.Mode.run).time / 1000);
        json.put("distance", formatDistance(distance));
        json.put("duration", formatDuration(duration));
    }
    /**
     * Meter data is used only when meta, meter_report and state are all non-null; otherwise the
     * job's own distance and pick-up and drop-off times are used.
     */
    private void addDistanceAndDuration(FareReceipt receipt, Job job, JsonObject2 json) {
        if(receipt.meta != null && receipt.meta.meter_report != null && receipt.meta.meter_report.state != null) {
            addMeterDistanceTime(receipt, json);
        } else {
            addEstimatedDistanceAndDuration(job, json);
        }
    }

    private void addEstimatedDistanceAndDuration(Job job, JsonObject2 json) {
        double distance = job.details.distance;
        // Drop-off minus pick-up in milliseconds, truncated to seconds; a drop-off earlier than
        // pick-up gives a negative duration.
        int duration = (int) ((job.times.dropOffTime - job.times.pickedUpTime) / 1000);
        json.put("distance", formatDistance(distance));
        json.put("duration", formatDuration(duration));
    }

    /**
     * Prints rate per distance with two decimals, for example 1.5 per 1000 gives 1.50/1000.00;
     * Locale.ROOT keeps a dot as the decimal separator.
     */
    private static String formatRate(DistanceRate rate) {
        return String.format(
                Locale.ROOT,
                "%.2f/%.2f",
                rate.mRate,
                rate.mPerDistance
        );
    }
    /**
     * A single rate prints alone. With several, every rate but the last is followed by the running
     * total of mForDistance in parentheses. Example: 2/1 for 5, then 1.5/1 for 10, then 1/1 gives
     * 2.00/1.00(5.00) 1.50/1.00(15.00) 1.00/1.00. An empty collection takes the else branch and
     * yields an empty string.
     */
    private static String formatRates(Collection<DistanceRate> rates) {
        if(rates.size() == 1) {
            return formatRate(rates.iterator().next());
        } else {
            StringBuilder builder = new StringBuilder();
            Iterator<DistanceRate> iter = rates.iterator();
            float distance = 0;
            while(iter.hasNext()) {
                DistanceRate rate = iter.next();
                builder.append(formatRate(rate));
                if(iter.hasNext()) {
                    builder.append('(');
                    distance += rate.mForDistance;
                    builder.append(String.format(Locale.ROOT, "%.2f", distance));
                    builder.append(") ");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Returns null when any link of the meta, meter_report, state chain is missing, so callers
     * need only one null test.
     */
    private static EnumMap<CoreMeterState.Mode, CoreMeterState.Counter> getModeCounters(FareReceipt receipt) {
        return receipt.meta == null ||
                receipt.meta.meter_report == null ||
                receipt.meta.meter_report.state == null ?
                null :
                receipt.meta.meter_report.state.mode_counters;
    }

    /**
     * Never throws: any exception is logged and the partly filled object is returned. Vehicle,
     * driver and tariff settings are read at call time, so they must already be loaded.
     */
    public JsonObject2 buildReceiptData(FareReceipt receipt, Job job) {
        JsonObject2 result = new JsonObject2();
        try {
            Vehicle vehicle = settings.getVehicleInfo();
            User driver = session.getDriverInfo();
            // Formats pick-up and drop-off as clock times in the default time zone.
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            result.put("vehicle", vehicle.toJson());
            result.put("driver", driver.toJson());
            result.put("job", job.toJson());
            result.put("receipt", JsonMapper.toJson(receipt));

            PaymentChoices paymentChoices = new PaymentChoices(settings.getQuanetroConfig());

            TaxCalculator taxCalculator = new TaxCalculator(settings.getQuanetroConfig().tariff_options);
            // The tax rate is looked up from the extras template of the first fare component
            // together with the fare's tariff; with no components it is 0.
            long taxRate = !receipt.fare.comps.isEmpty()
                    ? TaxCalculator.getRate(taxCalculator.lookupTax(paymentChoices.findExtrasTemplate(receipt.fare.comps.get(0).id), receipt.fare.tariff_id))
                    : 0;

            // Sub-total, tax and total come from the sum over all fare components.
            FareComponent total = Fare.getSum(receipt.fare);
            JsonObject2 format = new JsonObject2();
            format.put("date", new SimpleDateFormat(TimeFormatter.currentDatePattern.fullDatePattern).format(new Date(receipt.ts)));
            format.put("pick_up", time.format(new Date(job.times.pickedUpTime)));
            format.put("drop_off", time.format(new Date(job.times.dropOffTime)));
            format.put("sub_total", AmountFormatter.format(total.sub));
            format.put("tax", AmountFormatter.format(total.vat));
            format.put("tax_rate", AmountFormatter.format(taxRate));
            format.put("total", AmountFormatter.format(total.tot));
            addDistanceAndDuration(receipt, job, format);
            // The title comes from the first payment component only, and is empty when there are
            // none.
            format.put("payment_type", !receipt.payment.comps.isEmpty()? PaymentChoices.getTypeTitle(context, receipt.payment.comps.get(0).type) : "");
            result.put("formatted", format);

            // Tariff details are added only for an in-app engine running a StandardMeteredFormula;
            // in every other case the result has no tariff key.
            AbstractQuanetro quaneTroEngine = DriverApp.getInstance().getJobSource().getQuanetro();

            if(quaneTroEngine instanceof InAppQuanetro) {

                InAppQuanetro inAppQuanetro = (InAppQuanetro) quaneTroEngine ;
                TariffFormula tariff = inAppQuanetro.getTariff();
                StandardWaitFormula waitTariff = inAppQuanetro.getWaitTariff();
                if(tariff instanceof StandardMeteredFormula) {
                    StandardMeteredFormula standardTariff = (StandardMeteredFormula)tariff;
                    JsonObject2 quanetro = new JsonObject2();
                    quanetro.put(
                            "start",
                            String.format(Locale.ROOT, "%.2f", standardTariff.mInitialPrice)
                    );
                    quanetro.put(
                            "distance_rates",
                            formatRates(standardTariff.mDistanceRates)
                    );
                    quanetro.put(
                            "time_rate",
                            String.format(
                                    Locale.ROOT,
                                    "%.2f/%.2f",
                                    standardTariff.mTimeRate.mRate,
                                    standardTariff.mTimeRate.mPerTime
                            )
                    );
                    // N/A when there is no wait tariff; the unit length is printed as a whole
                    // number.
                    quanetro.put(
                            "wait_rate",
                            waitTariff == null ? "N/A" : String.format(Locale.ROOT, "%.2f/%d", waitTariff.mUnitPrice, waitTariff.mUnitLength)
                    );
                    quanetro.put(
                            "traffic_rate",
                            String.format(Locale.ROOT, "%.2f", standardTariff.mFreeTraffic)
                    );

                    // wait_time is added only when meter counters exist, as wait-mode time in
                    // whole seconds. A missing wait counter throws, and the catch below logs it,
                    // so the tariff object is left out.
                    EnumMap<CoreMeterState.Mode, CoreMeterState.Counter> modeCounterMap = getModeCounters(receipt);
                    if(modeCounterMap != null) {
                        CoreMeterState.Counter waitCounter = modeCounterMap.get(CoreMeterState.Mode.wait);
                        Objects.requireNonNull(waitCounter);
                        quanetro.putLong("wait_time", waitCounter.time / 1000);
                    }

                    result.put("tariff", quanetro);
                }
            }
            Log.i("ReceiptData", result.toString(2));
        } catch(Exception ex) {
            Log.e("ReceiptData", "Failed to build receipt data", ex);
        }
        return result;
    }

    /**
     * Metric output divides by 1000, for example 12340 gives 12.34 km. Imperial passes the
     * undivided value to MILE.convert instead.
     */
    String formatDistance(double distance) {
        double value = distance / 1000;
        String units = "km";
        if(DistanceFormat.getUnitSystem() == UnitSystem.IMPERIAL) {
            value = DistanceUnit.MILE.convert(distance);
            units = "mi";
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units);
    }
    /**
     * Whole minutes, rounded down, so 119 seconds gives 1 min.
     */
    String formatDuration(int seconds) {
        return String.format(Locale.ROOT, "%d min", seconds / 60);
    }
    /**
     * Returns Template missing when no template or template body is configured.
     */
    String renderTemplate(JsonObject2 json) {
        String content = "Template missing";
        ReceiptTemplateVariant receiptTemplate = settings.getReceiptTemplate();
        if(receiptTemplate != null && receiptTemplate.body != null) {
            content = TemplateEngine.create().compile(receiptTemplate.body).render(new TemplateEngine.ValueLookup() {
                @Override
                public Object get(String key) throws JsonException {
                    // The key * renders the whole data object as JSON indented by two spaces.
                    if("*".equals(key)) {
                        return json.toString(2);
                    }
                    // dotted keys walk nested objects; the last part is read as a string
                    String[] parts = key.split("\\.");
                    String objVal = "";
                    JsonObject2 parent = json;
                    // The loop stops once optObject gives null, leaving the empty default; for
                    // example formatted.total reads total from the formatted object.
                    for(int i = 0; parent != null && i < parts.length; ++i) {
                        if (i < parts.length - 1) {
                            parent = parent.optObject(parts[i]);
                        } else {
                            objVal = parent.optString(parts[i], objVal);
                        }
                    }
                    return objVal;
                }
            });
        }
        return content;
    }
}
