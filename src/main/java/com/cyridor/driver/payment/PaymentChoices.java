package com.cyridor.driver.payment;

import android.content.Context;

import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.payment.CardPresentExtra;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.receipt.TransactionLegal;
import com.cyridor.common.data.tariff.TariffOptions;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.data.CashierPaymentInstruction;
import com.cyridor.driver.payment.data.ClientPaymentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.payment2.FareLine;

import model.Job;

import json.JsonException;
import json.JsonObject2;

import money.AmountFormatter;

import tax.TaxCalculator;

import util.ErrorLog;
import util.FareQuoteHelper;
import util.JsonMapper;

public class PaymentChoices
{
	static private HashMap<Integer, Integer>	typeLabelIds	= new HashMap<Integer, Integer>();
	final QuanetroConfiguration							quanetroConfig;
	final TaxCalculator												taxCalculator;
	

	static
	{
		typeLabelIds.put(new Integer(5), new Integer(R.string._payment_type_card_in_hand));

		typeLabelIds.put(new Integer(0), new Integer(R.string._payment_type_cash));		
		typeLabelIds.put(new Integer(999), new Integer(R.string._payment_type_not_settled));
		
		typeLabelIds.put(new Integer(20), new Integer(R.string._payment_type_app_cardpay));
		typeLabelIds.put(new Integer(10), new Integer(R.string._payment_type_account));

		typeLabelIds.put(new Integer(-1), new Integer(R.string._payment_type_skip));
		
		typeLabelIds.put(new Integer(30), new Integer(R.string._payment_type_promotions));		
		typeLabelIds.put(new Integer(31), new Integer(R.string.e_ticket));		
	}
	
	public enum PaymentType2
	{
			PRE_PAID(32, false, false, true, true),
			ACCOUNT(10, true, true, true, false),
			IN_APP_CARD(20, true, false, true, false),
			VOUCHER(30, false, false, true, false),
			ETICKET(31, false, false, true, false),
			CARD_PRESENT(5, false, false, true, false),
			CASH(0, false, true, false, false),
			NOT_SETTLED(999, false, true, false, false),
		//		Client payment skipped. (no payment)
			SKIP(-1, false, true, false, false);
		
		
		private int code;
		private boolean isElectronic, isCash, isHidden, isPrePaid;

		/**
		 * 
		 * @param code
		 * @param isElectronic - Whether an instruction of this type sets the preferred payment type
		 * @param isCash - Whether the payment method counts as cash
		 * @param isPrePaid - Whether the payment method counts as prepaid
		 * @param isHidden - Whether the payment method should be hidden from the cashier
		 */
		private PaymentType2(int code, boolean isElectronic, boolean isCash, boolean isPrePaid, boolean isHidden)
		{
			this.code = code;
			this.isElectronic = isElectronic;
			this.isCash = isCash;
			this.isPrePaid = isPrePaid;
			this.isHidden = isHidden;
		}

		/**
		 * Returns null for an unknown code; callers skip such instructions.
		 */
		public static PaymentType2 fromCode(int code)
		{
			for (PaymentType2 t : PaymentType2.values())
			{
				if (t.getCode() == code) return t;
			}
			return null;
		}
		
		public boolean isCash()
		{
			return isCash;
		}
		public int getCode()
		{
			return code;
		}
		public boolean isElectronic()
		{
			return isElectronic;
		}

		public boolean isHidden()
		{
			return isHidden;
		}
		
		public boolean isPrePaid() { return isPrePaid; }
	}
	
	public static class PaymentChoice
	{
		public int	labelId, type;

		public PaymentChoice(int labelId, int type)
		{
			this.labelId = labelId;
			this.type = type;
		}

		/**
		 * Equality uses only type and labelId, and labelId is derived from type, so contains()
		 * keeps at most one choice per type; a CashierChoice compares equal regardless of its
		 * instruction, so later instructions of the same type are dropped.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof PaymentChoice)
			{
				if(((PaymentChoice)o).type == type && ((PaymentChoice)o).labelId == labelId) return true;
			}
			return super.equals(o);
		}
	}
	
	public static class CashierChoice extends PaymentChoice
	{
		public CashierPaymentInstruction cashierInstruction;
		public CashierChoice(int labelId, int type, CashierPaymentInstruction cashierInstruction)
		{
			super(labelId, type);
			this.cashierInstruction = cashierInstruction;
		}
	}

	public PaymentChoices(QuanetroConfiguration quanetroConfig)
	{
		this.quanetroConfig = quanetroConfig;
		this.taxCalculator = new TaxCalculator(quanetroConfig.tariff_options);
	}

	/**
	 * Rounds half up to the nearest ten, e.g. 1234 to 1230, 1235 to 1240, and -1235 to -1230
	 * because Math.round rounds ties toward positive infinity.
	 */
	private static long roundToTen(long x)
	{
		return Math.round(x / 10.0) * 10;
	}

	public static FareComponent roundComponent(FareComponent comp)
	{
		FareComponent rounded = new FareComponent();
		rounded.id = comp.id;
		rounded.desc = comp.desc;
		rounded.vat_rate = comp.vat_rate;
		rounded.tot = roundToTen(comp.tot);
		rounded.sub = roundToTen(comp.sub);
		rounded.dis = roundToTen(comp.dis);
		rounded.vat = roundToTen(comp.vat);
		return rounded;
	}

	private static void addCashierChoice(ArrayList<PaymentChoice> choices, CashierPaymentInstruction instr)
	{
		// The label comes from typeLabelIds, so codes without an entry, such as 32, get the
		// invalid label.
		CashierChoice choice = new CashierChoice(getTypeLabelId(instr.paymentType), instr.paymentType, instr);
		if(!choices.contains(choice))
		{
			choices.add(choice);
		}
	}
	
	/**
	 * Adds default payment methods
	 * 
	 * @param type
	 *          Preferred payment type
	 * @param clientPaymentStatus
	 *          The payment status of a client
	 * @param choices
	 *          Choice list
	 * @param assert_one
	 *          If true, SKIP is offered when the list is empty
	 */
	private static void addDefaultChoices(int type, ClientPaymentStatus clientPaymentStatus, ArrayList<PaymentChoice> choices, boolean assert_one)
	{
		boolean hasChoices = false;
		
		for (PaymentChoice pc : choices)
		{
			if (pc.type != 30 && pc.type != 31)
			{
				hasChoices = true;
				break;
			}
		}

		if (!hasChoices)
		{
			// Only vouchers or e-tickets (or nothing) are present, so add not-settled
			addChoice(choices, 999);
		}
		
		boolean hasOtherType = false;
		for (PaymentChoice pc : choices)
		{
			if (pc.type != type)
			{
				hasOtherType = true;
				break;
			}
		}

		// When failedRequestedPaymentType is set and every choice is the preferred type, SKIP is
		// offered so the cashier can move past the failed type.
		if ((choices.size() == 0 && assert_one) || (!hasOtherType && clientPaymentStatus.failedRequestedPaymentType))
		{
			addChoice(choices, -1);
		}
	}

	private static void addChoice(ArrayList<PaymentChoice> choices, int type)
	{
		PaymentChoice choice = new PaymentChoice(getTypeLabelId(type), type);
		if(!choices.contains(choice))
		{
			choices.add(choice);
		}		
	}
	
	private static void addInstructionChoices(Job job, ClientPaymentStatus clientPaymentStatus, ArrayList<PaymentChoice> choices)
	{
		ClientPaymentInfo client = FareQuoteHelper.getClientPaymentInfo(job, clientPaymentStatus.clientId);
		
		if (client != null)
		{
			for (PaymentInstruction instruction : client.instructions)
			{
				PaymentType2 type = PaymentType2.fromCode(instruction.type);
				if (type != null)
				{
					CashierPaymentInstruction instr = CashierPaymentInstruction.fromPaymentInstruction(instruction);
					if(instr != null)
					{
						// Electronic instruction types stop being offered once an entry of that
						// type exists; non-electronic ones are offered every time, and hidden ones
						// are never offered.
						if(!type.isElectronic() || !clientPaymentStatus.hasPaymentEntry(instr.paymentType))
						{
							if (!type.isHidden())
							{
								addCashierChoice(choices, instr);
							}
						}
					}
				}
			}
		}		
	}

	private static void addOptionChoices(int type, ClientPaymentStatus clientPaymentStatus, PaymentOptions paymentOptions, ArrayList<PaymentChoice> choices)
	{
		// Non-electronic types are offered besides the preferred one only when the preferred type is cash, failed or already paid
		boolean allowOthers = type == 0 || clientPaymentStatus.failedRequestedPaymentType || clientPaymentStatus.hasPaymentEntry(type);
		
		for (PaymentType2 ct : PaymentType2.values())
		{
			// A type is offered only if the options list it with choice set, and then only if it
			// is the preferred type or, when others are allowed, is not electronic; ACCOUNT and
			// IN_APP_CARD therefore appear only as the preferred type.
			boolean choice = paymentOptions != null && paymentOptions.types != null && paymentOptions.types.get(ct.getCode()) != null && paymentOptions.types.get(ct.getCode()).choice && (ct.getCode() == type || (allowOthers && !ct.isElectronic()));
			
			if (choice)
			{
				boolean anyVoucherApplied = clientPaymentStatus.hasPaymentEntry(30) || clientPaymentStatus.hasPaymentEntry(31);
				
				// Either ACCOUNT or VOUCHER/ETICKET can be present at the same time, to apply a voucher the account must be removed
				
				
				if (ct.getCode() == 20)
				{
					// in-app card pay is only offered while not already paid that way
					
					choice = !clientPaymentStatus.hasPaymentEntry(20);
				}
				else if (ct.getCode() == 5)
				{
					// CARD_PRESENT additionally needs a processor in the type's extra JSON.
					choice = hasCardProcessor(paymentOptions.types.get(ct.getCode()));
				}
				else if (ct.getCode() == 10)
					choice = !anyVoucherApplied;
				else if (ct.getCode() == 31)
					choice = !anyVoucherApplied && !clientPaymentStatus.hasPaymentEntry(10);
				else if (ct.getCode() == 30)
					choice = !anyVoucherApplied && !clientPaymentStatus.hasPaymentEntry(10);
			}

			if (choice) addChoice(choices, ct.getCode());
		}
	}

	private static boolean hasCardProcessor(PaymentOptions.TypeSetting typeSetting)
	{
		try
		{
			// Missing settings, a missing extra or any parse failure all count as no processor;
			// failures are logged rather than thrown.
			if (typeSetting == null || typeSetting.getExtra() == null) return false;
			CardPresentExtra extra = JsonMapper.fromJson(new JsonObject2(typeSetting.getExtra()), CardPresentExtra.class);
			return (extra != null && extra.processor != null);
		}
		catch (Exception e)
		{
			ErrorLog.log(e);
		}
		return false;
	}
	
	public static String getCardPresentProcessor(DriverApp driverApp)
	{
		PaymentOptions paymentOptions = driverApp.getDriverManager().getPaymentOptions();

		if (paymentOptions != null)
		{
			PaymentOptions.TypeSetting ts = paymentOptions.types.get(5);

			if (ts != null)
			{
				try
				{
					// Only JsonException is caught here; paymentOptions.types is read without a
					// null check.
					CardPresentExtra extra = JsonMapper.fromJson(new JsonObject2(ts.getExtra()), CardPresentExtra.class);
					if (extra != null) return extra.processor;
				}
				catch (JsonException e)
				{
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public static String getCurrency(DriverApp driverApp)
	{
		// Unlike the other helpers, this dereferences the payment options without a null check, so
		// they must be loaded first.
		String currency = driverApp.getDriverManager().getPaymentOptions().currency;
		return currency == null ? "XPP" : currency;
	}
	
	/**
	 * Does a full rebuild of the payment choices: instruction choices and option choices are added,
	 * then conflicting choices are excluded and default choices are added.
	 * 
	 * @param job
	 * @param clientPaymentStatus The payment status of a client
	 * @param paymentOptions
	 * @param assert_one     If true, SKIP is kept and offered when no other choice exists
	 * @return
	 */
	static public ArrayList<PaymentChoice> buildPaymentChoices(Job job, ClientPaymentStatus clientPaymentStatus, PaymentOptions paymentOptions, boolean assert_one)
	{
		ArrayList<PaymentChoice> choices = new ArrayList<PaymentChoice>();
		int type = findPreferredType(job, clientPaymentStatus);

		addInstructionChoices(job, clientPaymentStatus, choices);
		addOptionChoices(type, clientPaymentStatus, paymentOptions, choices);
		
		// Exclusions run before defaults, so NOT_SETTLED and SKIP added by addDefaultChoices are
		// never removed; a SKIP added for a failed requested type stays even when assert_one is
		// false.
		applyExclusions(choices, assert_one);
		addDefaultChoices(type, clientPaymentStatus, choices, assert_one);		

		return choices;
	}

	static public PaymentEntry createPaymentEntry(Context context, int type, long amount, String sub_title)
	{
		PaymentEntry pe = new PaymentEntry();

		pe.type = type;
		pe.amount = amount;

		pe.desc.title = getTypeTitle(context, type);

		if (sub_title != null) pe.desc.sub_title = sub_title;

		return pe;
	}

	static public String getTypeTitle(Context context, int type)
	{
		switch (type)
		{
			case 20:
				return context.getString(R.string._payment_type_app_cardpay);

			case 0:
				return context.getString(R.string._payment_type_cash);

			case 5:
				return context.getString(R.string._payment_type_card_in_hand);
			
			case 10:
				return context.getString(R.string._payment_type_account);

			case 999:
				return context.getString(R.string._payment_type_not_settled);
			
			case 30:
				return context.getString(R.string._payment_type_promotions);
				
			case 31:
				return context.getString(R.string.e_ticket);
				
			case 32:
				return context.getString(R.string._payment_type_prepaid);
				
			default:
				return context.getString(R.string._payment_type_invalid);
		}
	}

	/**
	 * Finds the preferred payment method: the first electronic instruction of the client,
	 * otherwise the job's payment type
	 * 
	 * @param job
	 * @return
	 */
	private static int findPreferredType(Job job, ClientPaymentStatus clientPaymentStatus)
	{
		ClientPaymentInfo client = FareQuoteHelper.getClientPaymentInfo(job, clientPaymentStatus.clientId);

		if (client != null)
		{
			for (PaymentInstruction instruction : client.instructions)
			{
				PaymentType2 type = PaymentType2.fromCode(instruction.type);
				if (type != null)
				{
					CashierPaymentInstruction instr = CashierPaymentInstruction.fromPaymentInstruction(instruction);
					if(instr != null)
					{
						// Uses the same filter as addInstructionChoices; the first electronic
						// instruction wins, so instruction order decides between ACCOUNT and
						// IN_APP_CARD.
						if(type.isElectronic()) return type.getCode();
					}
				}
			}
		}
		
		// The job's own type may be any code, including one with no PaymentType2.
		return job.getPaymentInfo().paymentType;		
	}

	public static int getTypeLabelId(int type)
	{
		Integer labelId = typeLabelIds.get(new Integer(type));
		return labelId == null ? R.string._payment_type_invalid : labelId;
	}

	public static PaymentOptions.TypeSetting getTypeSetting(DriverApp driverApp, Integer type)
	{
		PaymentOptions paymentOptions = driverApp.getDriverManager().getPaymentOptions();

		PaymentOptions.TypeSetting typeSetting = paymentOptions != null ? paymentOptions.types.get(type) : null;

		// A missing setting yields a fresh default rather than null; CARD_PRESENT and IN_APP_CARD
		// also get allow_zero false.
		if (typeSetting == null)
		{
			// the payment settings is missing from the configuration
			// we return the default values here

			typeSetting = new PaymentOptions.TypeSetting();
			typeSetting.hide_fare = false;
			
			if (type.intValue() == 5 || type.intValue() == 20)
			{
				typeSetting.hide_fare = false;
				typeSetting.allow_zero = false;
			}
		}

		return typeSetting;
	}

	/**
	 * Checks if the PaymentChoice list contains a certain type
	 * 
	 * @param type    Payment type code
	 * @param choices
	 * @return
	 */
	private static boolean containsType(int type, ArrayList<PaymentChoice> choices)
	{
		for (PaymentChoice pc : choices)
		{
			if (pc.type == type) return true;
		}
		return false;
	}

	public static boolean isExtraKey(String key)
	{
		// Case-sensitive prefix match; key must not be null.
		if(key.startsWith("extra."))
		{
			return true;
		}
		return false;
	}

	/**
	 * Unknown codes count as neither prepaid nor cash.
	 */
	public static boolean isPrePaidType(int paymentType)
	{
		for (PaymentType2 t : PaymentType2.values())
		{
			if (t.getCode() == paymentType) return t.isPrePaid();
		}
		return false;
	}
	
	public static boolean isCashType(int paymentType)
	{
		for (PaymentType2 t : PaymentType2.values())
		{
			if (t.code == paymentType) return t.isCash();
		}
		return false;
	}
	public static FareComponent buildFareComponent(long cost, double vatPercentage, List<TransactionLegal.Tax> taxInfos)
	{
		FareComponent comp = new FareComponent();

		// extract the costBeforeVat from the cost, and vat as a percent of the price before vat

		long vatRate = TaxCalculator.getVatRate(taxInfos);

		double vatPercentageFactor =  AmountFormatter.toDecimal(vatRate) / 100.0;

		// with VAT e.g. 0.1 we get price without vat (1 + 0.1) i.e. price = before_vat * (1 + rate)
		// without VAT we simply get: price = before_vat + 0 * price
		// summarized: price = before_vat * (1 + (0.1 * has_vat)

		comp.sub = AmountFormatter.fromDecimal(AmountFormatter.toDecimal(cost) / (1.0 + vatPercentageFactor));
		comp.dis = AmountFormatter.percentOf(comp.sub, vatPercentage);
		// VAT is taken on the amount after dis, so tot below is rebuilt from the parts and can
		// differ from cost whenever dis is non-zero or the division rounds.
		comp.vat = AmountFormatter.rateOf(comp.sub - comp.dis, vatRate);

		// The total is rebuilt as follows

		comp.tot = comp.sub - comp.dis + comp.vat;
		comp.vat_rate = vatRate;
		
		comp.tax = new ArrayList<String>();
		for(TransactionLegal.Tax ti : taxInfos)
		{
			comp.tax.add(ti.id);
		}

		return comp;
	}

	/**
	 * Exclude conflicting payment methods
	 * Exclude vouchers and e-tickets when there is no cash or card settlement
	 * If assert_one is false, then exclude skip as a choice
	 */ 
	static private void applyExclusions(ArrayList<PaymentChoice> choices, boolean assert_one)
	{
		if(!containsType(0, choices) && !containsType(20, choices)
			&& !containsType(5, choices))
		{
			// vouchers are only kept alongside cash or card settlement
			
			removeChoice(30, choices);
			removeChoice(31, choices);
		}
		
		if(!assert_one)
		{
			removeChoice(-1, choices);
		}		
	}
	
	/**
	 * Only the first match is removed, which is enough because addChoice and addCashierChoice
	 * never store two choices with the same type.
	 */
	private static void removeChoice(int type, ArrayList<PaymentChoice> choices)
	{
		for(int n = 0; n < choices.size(); n++)
		{
			if(choices.get(n).type == type)
			{
				choices.remove(n);
				break;
			}
		}		
	}


	public FareLine createFareEstimate(String key, long cost, double vatPercentage, String value, FareQuote fareQuote)
	{
		ExtrasTemplate template;
		
		// A value of "-1" with a non-empty quote marks a flat fare: the template gets the
		// "trip.flat" description and the tax ids of every quote component, duplicates included.
		if(value.equals("-1") && fareQuote != null && fareQuote.comps != null && !fareQuote.comps.isEmpty())
		{
			// Flat value: build the template from the taxes of the fare quote components
						
			template = new ExtrasTemplate();			
			
			template.desc = findExtrasTemplate("trip.flat").desc;
			template.id = key;			
			
			if(template.taxes == null) template.taxes = new TransactionLegal.TaxInfo();
			
			for(FareComponent fc : fareQuote.comps)
			{
				template.taxes.tax_ids.addAll(fc.tax);
			}
			// BY_ID mode is set only when at least one tax id was collected.
			if(!template.taxes.tax_ids.isEmpty())
			{
				template.taxes.mode = TransactionLegal.TaxMode.BY_ID;
			}			
			
		}
		else
		{		
			template = findExtrasTemplate(key);
		}
		
		FareComponent comp = computeComponent(template, cost, vatPercentage, value);
		return new FareLine(comp, template, value, vatPercentage, this);
	}

	public ExtrasTemplate findExtrasTemplate(String key)
	{
		// Never returns null: an unknown key yields a blank template carrying the key as id.
		ExtrasTemplate template = new ExtrasTemplate();

		if (key != null)
		{
			template.id = key;
		}

		if (quanetroConfig != null && quanetroConfig.tariff_options != null && quanetroConfig.tariff_options.extras != null)
		{
			for (ExtrasTemplate extras : quanetroConfig.tariff_options.extras)
			{
				// Matching ignores case; the matched template is the configuration's own object,
				// so changes to it affect the configuration.
				if (extras.id.equalsIgnoreCase(key))
				{
					template = extras;
					break;
				}
			}
		}
		
		return template;
	}
	
	public FareComponent computeComponent(ExtrasTemplate template, long price, double vatPercentage, String label)
	{
		List<TransactionLegal.Tax> taxes = taxCalculator.getTaxes(template, label);
		
		FareComponent comp = buildFareComponent(price, vatPercentage, taxes);
		// The id is taken from the template, so an unmatched key still ends up as the component
		// id.
		comp.id = template.id;
		
		return comp;
	}
	
	
	public FareComponent computeComponentById(String key, long price, double vatPercentage, String label)
	{
		ExtrasTemplate template = findExtrasTemplate(key);
		return computeComponent(template, price, vatPercentage, label);
	}

	public long applyTax(ExtrasTemplate extrasTemplate, long price, String label)
	{
		List<TransactionLegal.Tax> taxes = taxCalculator.getTaxes(extrasTemplate, label);
		long vatRate = TaxCalculator.getVatRate(taxes);
		// Returns price plus the VAT rate of the taxes that apply to this template and label.
		return AmountFormatter.addRate(price, vatRate);
	}

}
