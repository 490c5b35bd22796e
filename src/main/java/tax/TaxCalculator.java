package tax;

import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.payment.receipt.TransactionLegal;
import com.cyridor.common.data.tariff.TariffOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the taxes a fare line pays: the template names them by id (TaxMode.BY_ID) among the
 * taxes the tariff options define; their rates (thousandths of a percent) add up to the VAT rate.
 */
public class TaxCalculator {
    private final TariffOptions options;

    public TaxCalculator(TariffOptions options) {
        this.options = options;
    }

    /** The taxes of template; the tariff (label) does not change them. */
    public List<TransactionLegal.Tax> getTaxes(ExtrasTemplate template, String label) {
        List<TransactionLegal.Tax> taxes = new ArrayList<>();
        if (template == null || template.taxes == null || options == null || options.taxes == null) {
            return taxes;
        }
        if (template.taxes.mode == TransactionLegal.TaxMode.BY_ID) {
            for (TransactionLegal.Tax tax : options.taxes) {
                if (template.taxes.tax_ids.contains(tax.id)) {
                    taxes.add(tax);
                }
            }
        }
        return taxes;
    }

    public List<TransactionLegal.Tax> lookupTax(ExtrasTemplate template, String label) {
        return getTaxes(template, label);
    }

    public static long getVatRate(List<TransactionLegal.Tax> taxes) {
        long rate = 0;
        for (TransactionLegal.Tax tax : taxes) {
            rate += tax.rate;
        }
        return rate;
    }

    public static long getRate(List<TransactionLegal.Tax> taxes) {
        return getVatRate(taxes);
    }
}
