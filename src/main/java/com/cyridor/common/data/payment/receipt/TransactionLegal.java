package com.cyridor.common.data.payment.receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Legal (tax) data of a transaction: the taxes that apply and how a template chooses them.
 */
public class TransactionLegal {
    public enum TaxMode {
        BY_ID
    }

    public static class Tax {
        public String id;
        /** The tax rate in thousandths of a percent (24000 is 24%). */
        public long rate;
    }

    public static class TaxInfo {
        public TaxMode mode;
        public List<String> tax_ids = new ArrayList<>();
    }
}
