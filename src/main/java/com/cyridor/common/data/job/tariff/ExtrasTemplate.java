/*
 * A template for an extra charge. Its rate charge targets trip, extra or all and defaults to all
 * with rate 0, alongside sub, vat_rate, optional taxes, a description, dis_mul and fixed.
 */
package com.cyridor.common.data.job.tariff;

import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.payment.receipt.TransactionLegal;

public class ExtrasTemplate {
    public String id = "";
    public RateCharge rate_charge = new RateCharge();
    public long sub;
    public long vat_rate = 0;
    public TransactionLegal.TaxInfo taxes = null;
    public FareComponent.Description desc = new FareComponent.Description();
    public double dis_mul;
    public boolean fixed;
    
    public static class RateCharge
	{
		public RateTarget target = RateTarget.all;
		public long rate = 0;
	}
	
	public enum RateTarget
	{
		trip, extra, all
	}

}
