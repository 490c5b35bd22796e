/*
 * Shows a receipt-style list of cost lines, payment lines, spacer rows and choice rows for extras
 * or payment methods in a RecyclerView. Callers fill the private item list through setListItems,
 * addExtras, addPaymentChoices and the two update methods, and each of these ends in
 * notifyDataSetChanged so the RecyclerView re-reads the whole list. The RecyclerView then asks for
 * counts and view types, which are found by walking the list and counting only items whose
 * shouldShow() is true. The ItemType enum turns a view type back into an inflated layout and a
 * view holder built by reflection. Binding hands the item to its holder, which records itself on
 * the item, fills the views and routes taps to the listener given at construction.
 */
package com.cyridor.driver.payment.data;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.job.fare.FareComponent;
import com.cyridor.common.data.job.tariff.ExtrasTemplate;
import com.cyridor.common.data.payment.PaymentEntry;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.payment.PaymentChoices;
import com.cyridor.txconnect.connect.ui.fontmaterial.TextMaterial;

import app.payment2.FareLine;
import app.format.NumberFormats;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CostPaymentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private DriverApp mApp;
	/**
	 * Built once from the driver manager's configuration when the adapter is created;
	 * AddCostViewHolder uses it to apply tax and build fare estimates for extras rows.
	 */
	final PaymentChoices 	paymentUtils;

	private Handler mHandler;
	/**
	 * Backing list in display order, hidden items included; RecyclerView positions count only
	 * items whose shouldShow() is true, so an index here is not necessarily a list position.
	 */
	private ArrayList<ListItem> mListItems = new ArrayList<ListItem>();
	private Activity 		mParentActivity;

	/**
	 * May be null, in which case taps on rows are ignored.
	 */
	private CostPaymentRecyclerAdapterListener mListener;


	public CostPaymentRecyclerAdapter(Activity activity, CostPaymentRecyclerAdapterListener listener)
	{
		super();
		mParentActivity = activity;
		// The activity's Application must be a DriverApp, otherwise this cast throws
		// ClassCastException.
		mApp = (DriverApp) activity.getApplication();
		paymentUtils = new PaymentChoices(mApp.getDriverManager().getQuanetroConfig());
		mHandler = new Handler();
		mListener = listener;
	}

	/**
	 * Each constant ties a view-type number, used by getItemViewType and onCreateViewHolder, to a
	 * layout and a holder class. COST and ADD_COST share the cost row layout, and PAYMENT and
	 * ADD_PAYMENT share the payment row layout, so each pair of holders looks up the same view
	 * ids.
	 */
	public static enum ItemType {
		COST (0, R.layout.item_receipt_cost, CostListItemViewHolder.class),
		PAYMENT (1, R.layout.item_receipt_payment, PaymentListItemViewHolder.class),
		SPACE (2, R.layout.item_receipt_space, SpaceItemViewHolder.class),
		ADD_COST (3, R.layout.item_receipt_cost, AddCostViewHolder.class),
		ADD_PAYMENT (4, R.layout.item_receipt_payment, AddPaymentViewHolder.class);

		private int itemId;
		private int layoutResourceId;
		private Class<?> viewHolderClass;

		private ItemType(int itemId, int layoutResourceId, Class<?> viewHolderClass)
		{
			this.itemId = itemId;
			this.layoutResourceId = layoutResourceId;
			this.viewHolderClass = viewHolderClass;
		}

		public int getItemId()
		{
			return itemId;
		}

		// View holders are inner classes, so their constructors take the adapter as first argument
		@SuppressWarnings("unchecked")
		public RecyclerView.ViewHolder getViewHolder(CostPaymentRecyclerAdapter parent, ViewGroup viewGroup)
		{
			// Stays null if any reflective step below fails, and onCreateViewHolder then returns
			// that null.
			RecyclerView.ViewHolder viewHolder = null;

			try {
				// getConstructor finds only public constructors, so any new holder class must keep
				// a public constructor taking the adapter and a View.
				Constructor<RecyclerView.ViewHolder> constructor = (Constructor<RecyclerView.ViewHolder>) viewHolderClass.getConstructor(CostPaymentRecyclerAdapter.class, View.class);

				// attachToRoot is false because the RecyclerView attaches item views itself; the
				// parent is still passed so the layout's root layout params are resolved against
				// it.
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResourceId,
						viewGroup, false);

				viewHolder = constructor.newInstance(parent, view);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			return viewHolder;
		}
	}

	/**
	 * Base for one row. Each subclass sets type in its constructor, and that type decides the
	 * layout and holder used for the row.
	 */
	public static abstract class ListItem {
		/**
		 * Field initializers run before a subclass constructor body, so this call sees subclass
		 * fields still unset; overrides must not depend on them. Every subclass in this file
		 * returns a constant true.
		 */
		private boolean showing = shouldShow();
		protected ItemType type;
		private CostPaymentRecyclerAdapter mAdapter;

		public ListItem(CostPaymentRecyclerAdapter adapter)
		{
			mAdapter = adapter;
		}

		/**
		 * Set in ListItemViewHolder.onBind to the holder that last bound this item.
		 */
		private ListItemViewHolder viewHolder;

		public void setViewHolder(ListItemViewHolder lholder)
		{
			viewHolder = lholder;
		}

		/**
		 * Called from the click listener that onBind installs; forwards this item to the adapter's
		 * listener when one is set.
		 */
		public void onClick()
		{
			if (mAdapter.getListener() != null)
			{
				mAdapter.getListener().onClickItem(this);
			}
		}

		public abstract boolean isClickable();

		/**
		 * Decides whether the row takes a RecyclerView position; getItemCount, getItemViewType and
		 * getListItemAtPosition call it on every pass.
		 */
		public abstract boolean shouldShow();

		/**
		 * The stored flag is synced only in notifyItemChanged. Counting and position lookup call
		 * shouldShow() directly, so this flag does not change what is displayed.
		 */
		public boolean isShowing()
		{
			return showing;
		}

		public void setShowing(boolean showing)
		{
			this.showing = showing;
		}

		/**
		 * Hook called by addListItem after insertion and by subscribeAll; empty in the base class.
		 */
		public void subscribe()
		{

		}

		/**
		 * Hook called by removeListItem before removal and by unsubscribeAll; empty in the base
		 * class.
		 */
		public void unsubscribe()
		{

		}

		public ItemType getListItemType()
		{
			return type;
		}
	}

	public static class CostListItem extends ListItem
	{
		protected FareComponent fareComponent;
		protected ExtrasTemplate extrasTemplate;

		public CostListItem(CostPaymentRecyclerAdapter adapter, FareComponent fareComponent, ExtrasTemplate extrasTemplate)
		{
			super(adapter);
			this.fareComponent = fareComponent;
			this.extrasTemplate = extrasTemplate;
			type = ItemType.COST;
		}

		public FareComponent getFareComponent() {
			return fareComponent;
		}

		@Override
		public boolean shouldShow()
		{
			return true;
		}

		/**
		 * Two cost items are equal when their fare components are equal. contains and
		 * notifyItemChanged in updateFareComponents use this to match a freshly built item against
		 * the one already listed. Any other case falls back to Object identity.
		 */
		public boolean equals(Object object)
		{
			if (object instanceof CostListItem) {
				CostListItem listItem = (CostListItem) object;

				if (listItem.fareComponent.equals(fareComponent)) {
					return true;
				}
			}
			return super.equals(object);
		}

		@Override
		public boolean isClickable()
		{
			return false;
		}
	}

	public static class AddCostListItem extends ListItem
	{
		protected final ExtrasTemplate extrasTemplate;
		/**
		 * Passed to applyTax and createFareEstimate when the row is bound.
		 */
		protected final String tariffId;

		public AddCostListItem(CostPaymentRecyclerAdapter adapter, ExtrasTemplate extrasTemplate, String tariffId)
		{
			super(adapter);
			this.extrasTemplate = extrasTemplate;
			this.tariffId = tariffId;
			type = ItemType.ADD_COST;
		}

		public ExtrasTemplate getExtrasTemplate()
		{
			return extrasTemplate;
		}

		@Override
		public boolean shouldShow()
		{
			return true;
		}

		@Override
		public boolean isClickable()
		{
			return false;
		}
	}

	public static class PaymentListItem extends ListItem
	{
		protected PaymentEntry paymentEntry;


		public PaymentListItem(CostPaymentRecyclerAdapter adapter, PaymentEntry paymentEntry)
		{
			super(adapter);
			this.paymentEntry = paymentEntry;
			type = ItemType.PAYMENT;
		}

		public PaymentEntry getPaymentEntry() {
			return paymentEntry;
		}

		@Override
		public boolean shouldShow()
		{
			return true;
		}

		/**
		 * Same matching rule as CostListItem, keyed on the payment entry; updatePaymentComponents
		 * depends on it to avoid duplicate rows.
		 */
		public boolean equals(Object object)
		{
			if (object instanceof PaymentListItem) {
				PaymentListItem listItem = (PaymentListItem) object;

				if (listItem.paymentEntry.equals(paymentEntry)) {
					return true;
				}
			}
			return super.equals(object);
		}

		@Override
		public boolean isClickable()
		{
			return false;
		}
	}


	public static class AddPaymentListItem extends ListItem
	{
		protected PaymentChoices.PaymentChoice paymentChoice;


		public AddPaymentListItem(CostPaymentRecyclerAdapter adapter, PaymentChoices.PaymentChoice paymentChoice)
		{
			super(adapter);
			this.paymentChoice = paymentChoice;
			type = ItemType.ADD_PAYMENT;
		}

		public PaymentChoices.PaymentChoice getPaymentChoice()
		{
			return paymentChoice;
		}

		@Override
		public boolean shouldShow()
		{
			return true;
		}

		@Override
		public boolean isClickable()
		{
			return false;
		}
	}


	public static class SpaceListItem extends ListItem
	{
		/**
		 * Applied directly as the spacer view's layout height, which Android takes in pixels.
		 */
		protected int spaceHeight;

		public SpaceListItem(CostPaymentRecyclerAdapter adapter, int spaceHeight)
		{
			super(adapter);
			this.spaceHeight = spaceHeight;
			type = ItemType.SPACE;
		}

		@Override
		public boolean shouldShow()
		{
			return true;
		}

		@Override
		public boolean isClickable()
		{
			return false;
		}
	}

	/**
	 * An inner class, so every holder carries its adapter; AddCostViewHolder relies on this to
	 * reach paymentUtils.
	 */
	public abstract class ListItemViewHolder extends RecyclerView.ViewHolder {
		public ListItemViewHolder(View view)
		{
			super(view);
		}

		/**
		 * Records the holder on the item and lets the subclass fill its views. It then replaces
		 * the click listener, so a recycled view reports taps for the item bound now rather than
		 * for an earlier one.
		 */
		public void onBind(final ListItem listItem)
		{
			listItem.setViewHolder(this);

			bind(listItem);

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					listItem.onClick();
				}
			});
		}

		/**
		 * Each implementation checks the item's class first and leaves the views untouched when it
		 * does not match.
		 */
		protected abstract void bind(ListItem listItem);
	}

	/**
	 * Counts only items whose shouldShow() is true; since every subclass here returns true, this
	 * equals the list size.
	 */
	public int getItemCount()
	{
		int count = 0;

		for (ListItem listItem : mListItems) {
			if (listItem.shouldShow()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Maps a position to the n-th shown item. For example, position 1 becomes 2; the first shown
	 * item lowers it to 1 and the second lowers it to 0, so the second shown item's type id is
	 * returned.
	 */
	public int getItemViewType(int position)
	{
		position++;

		for (ListItem listItem : mListItems) {
			if (listItem.shouldShow()) {
				position--;

				if (position == 0)
				{
					return listItem.getListItemType().getItemId();
				}
			}
		}

		// Reached when the position is past the last shown item; -1 matches no ItemType, so
		// onCreateViewHolder returns null for it.
		return -1;
	}

	public CostPaymentRecyclerAdapterListener getListener()
	{
		return mListener;
	}

	/**
	 * Same walk as getItemViewType, but it returns the item itself, or null when the position is
	 * past the last shown item.
	 */
	public ListItem getListItemAtPosition(int position)
	{
		position++;

		for (ListItem listItem : mListItems) {
			if (listItem.shouldShow()) {
				position--;

				if (position == 0)
				{
					return listItem;
				}
			}
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		ListItem listItem = getListItemAtPosition(position);

		// Holders not derived from ListItemViewHolder are skipped rather than bound.
		if (viewHolder instanceof ListItemViewHolder)
		{
			((ListItemViewHolder)viewHolder).onBind(listItem);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Finds the ItemType whose id equals viewType; the result is null when none matches or
		// when reflective creation fails.
		for (ItemType itemType : ItemType.values())
		{
			if (itemType.getItemId() == viewType)
			{
				return itemType.getViewHolder(this, viewGroup);
			}
		}

		return null;
	}


	public class CostListItemViewHolder extends ListItemViewHolder
	{
		protected TextView titleTextView;
		protected TextView subtitleTextView;
		protected TextView percentageTextView;
		protected TextView subtotalTitleTextView;
		protected TextView subtotalTextView;
		protected TextView vatTitleTextView;
		protected TextView vatTextView;
		protected TextView discountTitleTextView;
		protected TextView discountTextView;
		protected TextView totalTitleTextView;
		protected TextView totalTextView;

		public CostListItemViewHolder(View view)
		{
			super(view);

			titleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_title);
			subtitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtitle);
			percentageTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_percentage);
			subtotalTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal_title);
			subtotalTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal);
			vatTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_vat_title);
			vatTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_vat);
			discountTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_discount_title);
			discountTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_discount);
			totalTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_total_title);
			totalTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_total);
		}

		@Override
		public void bind(ListItem listItem)
		{
			if (listItem instanceof CostListItem)
			{
				CostListItem costListItem = (CostListItem)listItem;

				// Title, subtitle and amounts come from the fare component; the extras template
				// only supplies the rate.
				titleTextView.setText(costListItem.fareComponent.desc.title);
				subtitleTextView.setText(costListItem.fareComponent.desc.sub_title);

				// Hidden first so that a recycled view from a row with a rate does not keep
				// showing it.
				percentageTextView.setVisibility(View.GONE);

				if (costListItem.extrasTemplate.rate_charge.rate > 0)
				{
					percentageTextView.setVisibility(View.VISIBLE);
					// Divides by 1000, then multiplies by 100, so a rate of 150 shows as "15.00
					// %".
					percentageTextView.setText(String.format("%.2f %%", (costListItem.extrasTemplate.rate_charge.rate / 1000d) * 100d));
				}

				// The subtotal rows show only when the subtotal is positive and there is also VAT
				// or a discount. The total rows' visibility is never changed here, so they stay as
				// the layout sets them.
				subtotalTitleTextView.setVisibility(costListItem.fareComponent.sub > 0
						&&(costListItem.fareComponent.vat>0||costListItem.fareComponent.dis>0)? View.VISIBLE : View.GONE);
				subtotalTextView.setVisibility(costListItem.fareComponent.sub > 0
						&&(costListItem.fareComponent.vat>0||costListItem.fareComponent.dis>0) ? View.VISIBLE : View.GONE);
				vatTitleTextView.setVisibility(costListItem.fareComponent.vat > 0 ? View.VISIBLE : View.GONE);
				vatTextView.setVisibility(costListItem.fareComponent.vat > 0 ? View.VISIBLE : View.GONE);
				discountTitleTextView.setVisibility(costListItem.fareComponent.dis > 0 ? View.VISIBLE : View.GONE);
				discountTextView.setVisibility(costListItem.fareComponent.dis > 0 ? View.VISIBLE : View.GONE);

				subtotalTextView.setText(NumberFormats.formatTwoDecimals(costListItem.fareComponent.sub));
				vatTextView.setText(NumberFormats.formatTwoDecimals(costListItem.fareComponent.vat));
				discountTextView.setText(NumberFormats.formatTwoDecimals(costListItem.fareComponent.dis));
				totalTextView.setText(NumberFormats.formatTwoDecimals(costListItem.fareComponent.tot));
			}
		}
	}

	public class AddCostViewHolder extends ListItemViewHolder
	{
		protected TextView titleTextView;
		protected TextView subtitleTextView;
		protected TextView percentageTextView;
		protected TextView subtotalTitleTextView;
		protected TextView subtotalTextView;
		protected TextView vatTitleTextView;
		protected TextView vatTextView;
		protected TextView discountTitleTextView;
		protected TextView discountTextView;
		protected TextView totalTitleTextView;
		protected TextView totalTextView;
		protected TextMaterial pencilTextMaterial;

		public AddCostViewHolder(View view)
		{
			super(view);

			titleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_title);
			subtitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtitle);
			percentageTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_percentage);
			subtotalTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal_title);
			subtotalTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_subtotal);
			vatTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_vat_title);
			vatTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_vat);
			discountTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_discount_title);
			discountTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_discount);
			totalTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_total_title);
			totalTextView = (TextView)view.findViewById(R.id.list_item_receipt_cost_text_view_total);
			pencilTextMaterial = (TextMaterial)view.findViewById(R.id.list_item_receipt_cost_text_material_pencil);
		}

		@Override
		public void bind(final ListItem listItem)
		{
			if (listItem instanceof AddCostListItem)
			{
				AddCostListItem addCostListItem = (AddCostListItem)listItem;
				ExtrasTemplate extrasTemplate = addCostListItem.extrasTemplate;

				// Starts from the template's base amount; the value applyTax returns is what feeds
				// the estimate.
				long costSub = extrasTemplate.sub;
				// The discount is fixed at zero, so dis below is always 0, and the discount rows
				// are always hidden for extras rows.
				double discount = 0;

				costSub = paymentUtils.applyTax(extrasTemplate, costSub, addCostListItem.tariffId);

				FareLine fareEstimate = paymentUtils.createFareEstimate(extrasTemplate.id, costSub, discount, addCostListItem.tariffId, null);

				// Title and subtitle come from the estimate, not straight from the template.
				titleTextView.setText(fareEstimate.getTitle());
				subtitleTextView.setText(fareEstimate.getSubTitle());

				percentageTextView.setVisibility(View.GONE);

				if (addCostListItem.extrasTemplate.rate_charge.rate > 0)
				{
					percentageTextView.setVisibility(View.VISIBLE);
					percentageTextView.setText(String.format("%.2f %%", (addCostListItem.extrasTemplate.rate_charge.rate / 1000d) * 100d));
				}

				double dis = discount * addCostListItem.extrasTemplate.dis_mul;

				// Visibility here follows the template's base amount and VAT rate, not the
				// estimate's figures.
				subtotalTitleTextView.setVisibility(addCostListItem.extrasTemplate.sub > 0 && (addCostListItem.extrasTemplate.vat_rate > 0 || dis > 0) ? View.VISIBLE : View.GONE);
				subtotalTextView.setVisibility(addCostListItem.extrasTemplate.sub > 0 && (addCostListItem.extrasTemplate.vat_rate > 0 || dis > 0) ? View.VISIBLE : View.GONE);
				vatTitleTextView.setVisibility(addCostListItem.extrasTemplate.vat_rate > 0 ? View.VISIBLE : View.GONE);
				vatTextView.setVisibility(addCostListItem.extrasTemplate.vat_rate > 0 ? View.VISIBLE : View.GONE);
				discountTitleTextView.setVisibility(dis > 0 ? View.VISIBLE : View.GONE);
				discountTextView.setVisibility(dis > 0 ? View.VISIBLE : View.GONE);
				// A template with no positive base amount shows no total.
				totalTitleTextView.setVisibility(addCostListItem.extrasTemplate.sub > 0 ? View.VISIBLE : View.GONE);
				totalTextView.setVisibility(addCostListItem.extrasTemplate.sub > 0 ? View.VISIBLE : View.GONE);

				// Hidden for this row type, which shares its layout with cost rows.
				pencilTextMaterial.setVisibility(View.GONE);

				// With a positive base amount the rows show the estimate's amounts; otherwise the
				// VAT and discount views show rates instead.
				if (addCostListItem.extrasTemplate.sub > 0)
				{
					subtotalTextView.setText(NumberFormats.formatTwoDecimals(fareEstimate.getSub()));
					vatTextView.setText(NumberFormats.formatTwoDecimals(fareEstimate.getVat()));
					discountTextView.setText(NumberFormats.formatTwoDecimals(fareEstimate.getDiscount()));
					totalTextView.setText(NumberFormats.formatTwoDecimals(fareEstimate.getTotal()));
				}
				else
				{
					// A null Locale applies no localization, so the decimal separator is always a
					// dot. vat_rate is only divided by 1000, so 200 shows as "0.20%".
					vatTextView.setText(String.format((Locale) null, "%.2f", addCostListItem.extrasTemplate.vat_rate/1000d) + "%");
					discountTextView.setText(String.format((Locale) null, "%.2f", addCostListItem.extrasTemplate.dis_mul * 100d) + "%");
				}
			}
		}
	}

	public class PaymentListItemViewHolder extends ListItemViewHolder
	{
		protected TextView titleTextView;
		protected TextView subtitleTextView;
		protected TextView amountTextView;
		protected TextMaterial pencilTextMaterial;

		public PaymentListItemViewHolder(View view) {
			super(view);

			titleTextView = (TextView) view.findViewById(R.id.list_item_receipt_payment_title);
			subtitleTextView = (TextView) view.findViewById(R.id.list_item_receipt_payment_subtitle);
			amountTextView = (TextView) view.findViewById(R.id.list_item_receipt_payment_amount);
			pencilTextMaterial = (TextMaterial) view.findViewById(R.id.list_item_receipt_payment_pencil);
		}

		@Override
		public void bind(ListItem listItem)
		{
			if (listItem instanceof PaymentListItem)
			{
				PaymentListItem paymentListItem = (PaymentListItem)listItem;

				titleTextView.setText(paymentListItem.paymentEntry.desc.title);

				// For prepaid entries INVISIBLE hides the pencil but keeps its space in the
				// layout; other entries show it.
				pencilTextMaterial.setVisibility(PaymentChoices.isPrePaidType(paymentListItem.getPaymentEntry().type) ? View.INVISIBLE : View.VISIBLE);

				subtitleTextView.setText(paymentListItem.paymentEntry.desc.sub_title);
				amountTextView.setText(NumberFormats.formatTwoDecimals(paymentListItem.paymentEntry.amount));
			}
		}
	}

	public class AddPaymentViewHolder extends ListItemViewHolder
	{
		protected TextView titleTextView;
		protected TextView subtitleTextView;
		protected TextView amountTitleTextView;
		protected TextView amountTextView;
		protected TextMaterial pencilTextMaterial;

		public AddPaymentViewHolder(View view)
		{
			super(view);

			titleTextView = (TextView)view.findViewById(R.id.list_item_receipt_payment_title);
			subtitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_payment_subtitle);
			amountTitleTextView = (TextView)view.findViewById(R.id.list_item_receipt_payment_amount_title);
			amountTextView = (TextView)view.findViewById(R.id.list_item_receipt_payment_amount);
			pencilTextMaterial = (TextMaterial)view.findViewById(R.id.list_item_receipt_payment_pencil);
		}

		@Override
		public void bind(final ListItem listItem)
		{
			if (listItem instanceof AddPaymentListItem)
			{
				AddPaymentListItem addPaymentListItem = (AddPaymentListItem)listItem;

				// The choice supplies only the title; the subtitle is not set here.
				titleTextView.setText(addPaymentListItem.paymentChoice.labelId);

				// The pencil and both amount views are hidden for every choice row.
				pencilTextMaterial.setVisibility(View.GONE);

				amountTitleTextView.setVisibility(View.GONE);
				amountTextView.setVisibility(View.GONE);
			}
		}
	}

	public class SpaceItemViewHolder extends ListItemViewHolder
	{
		private View spaceView;

		public SpaceItemViewHolder(View view)
		{
			super(view);

			spaceView = view.findViewById(R.id.list_item_receipt_space_view);
		}

		@Override
		public void bind(ListItem listItem)
		{
			if (listItem instanceof SpaceListItem)
			{
				SpaceListItem spaceListItem = (SpaceListItem)listItem;

				// The existing layout params are edited in place, and requestLayout is needed for
				// the new height to be measured.
				ViewGroup.LayoutParams params = spaceView.getLayoutParams();

				params.height = spaceListItem.spaceHeight;

				spaceView.requestLayout();
			}
		}
	}

	/**
	 * Appends at the end, calls subscribe on the item, then redraws the whole list.
	 */
	public void addListItem(ListItem listItem)
	{
		mListItems.add(listItem);

		listItem.subscribe();

		notifyDataSetChanged();
	}

	/**
	 * Unsubscribes before removal. The removal matches with equals, so the first listed item equal
	 * to the argument is removed, which need not be the same instance.
	 */
	public void removeListItem(ListItem listItem)
	{
		listItem.unsubscribe();

		int index = mListItems.indexOf(listItem);

		mListItems.remove(listItem);

		notifyDataSetChanged();
	}

	/**
	 * Calls subscribe on every item, shown or not; unsubscribeAll is its counterpart.
	 */
	public void subscribeAll()
	{
		for (ListItem listItem : mListItems) {
			listItem.subscribe();
		}
	}

	public void unsubscribeAll()
	{
		for (ListItem listItem : mListItems) {
			listItem.unsubscribe();
		}
	}

	/**
	 * Only items equal to the argument get their showing flag resynced with shouldShow(). The
	 * listed item is kept and is not swapped for the argument, and every row is then rebound.
	 */
	public void notifyItemChanged(ListItem listItem)
	{
		for (ListItem li : mListItems)
		{
			if (li.equals(listItem))
			{
				if (li.isShowing() != li.shouldShow()) {
					li.setShowing(li.shouldShow());
				}
			}
			else
			if (li.isShowing() != li.shouldShow())
			{

			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents with the given items without calling subscribe on them. The adapter
	 * keeps its own list, so later changes to the argument list are not shown.
	 */
	public void setListItems(ArrayList<ListItem> list)
	{
		mListItems.clear();

		mListItems.addAll(list);

		notifyDataSetChanged();
	}

	/**
	 * Turns the list into a payment picker. Existing items are unsubscribed and dropped, then a
	 * 32-pixel spacer and one row per choice are appended, and each add triggers another full
	 * redraw.
	 */
	public void addPaymentChoices(ArrayList<PaymentChoices.PaymentChoice> paymentChoices)
	{
		unsubscribeAll();

		notifyDataSetChanged();
		
		mListItems.clear();

		addListItem(new SpaceListItem(this, 32));

		for (PaymentChoices.PaymentChoice paymentChoice : paymentChoices)
		{
			addListItem(new AddPaymentListItem(this, paymentChoice));	
		}
	}

	public void updateFareComponents(ArrayList<FareComponent> fareComponentList)
	{
		// Builds a fresh PaymentChoices from the current configuration for this call, shadowing
		// the field of the same name.
		PaymentChoices 	paymentUtils = new PaymentChoices(mApp.getDriverManager().getQuanetroConfig());

		for (FareComponent entry : fareComponentList)
		{
			// Looks up the template by the component's id; the cost row reads its rate when it is
			// bound.
			ExtrasTemplate extrasTemplate = paymentUtils.findExtrasTemplate(entry.id);
			
			CostListItem newCostListItem = new CostListItem(this, entry, extrasTemplate);
			
			// Relies on CostListItem.equals, so a component that is already listed is refreshed
			// rather than added twice.
			if (!mListItems.contains(newCostListItem))
			{
				addListItem(newCostListItem);
			}
			else
			{
				notifyItemChanged(newCostListItem);
			}
		}

		// The index only advances when the current item is kept
		for (int i = 0; i < mListItems.size(); )
		{
			// Removing shifts the next item into slot i, so that item is examined on the next
			// pass.
			ListItem listItem = mListItems.get(i);

			if ((listItem instanceof CostListItem))
			{
				// Drops cost rows whose fare component is not in the new list and leaves other row
				// types alone. For example, with rows [space, A, B] and a new list [A], row A is
				// kept and row B is removed.
				if (!fareComponentList.contains(((CostListItem)listItem).fareComponent))
				{
					removeListItem(listItem);
				} else
				i++;
			} else
				i++;
		}
	}

	public void updatePaymentComponents(ArrayList<PaymentEntry> paymentEntryList)
	{
		for (PaymentEntry entry : paymentEntryList)
		{
			PaymentListItem newPaymentListItem = new PaymentListItem(this, entry);

			// Same add-or-refresh pass as for fare components, matched through
			// PaymentListItem.equals.
			if (!mListItems.contains(newPaymentListItem))
			{
				addListItem(newPaymentListItem);
			}
			else
			{
				notifyItemChanged(newPaymentListItem);
			}
		}

		// The index only advances when the current item is kept
		for (int i = 0; i < mListItems.size(); )
		{
			ListItem listItem = mListItems.get(i);

			if ((listItem instanceof PaymentListItem))
			{
				// Payment rows whose entry is missing from the new list are removed; cost, spacer
				// and choice rows stay.
				if (!paymentEntryList.contains(((PaymentListItem)listItem).paymentEntry))
				{
					removeListItem(listItem);
				} else
					i++;
			} else
				i++;
		}
	}

	/**
	 * Appends without clearing: a 32-pixel spacer, then one row for each template whose id
	 * isExtraKey accepts, all sharing tariffId. An empty or fully rejected list still adds the
	 * spacer.
	 */
	public void addExtras(List<ExtrasTemplate> extrasList, String tariffId)
	{
		addListItem(new SpaceListItem(this, 32));

		for (ExtrasTemplate extrasTemplate : extrasList)
		{
			if (PaymentChoices.isExtraKey(extrasTemplate.id))
			{
				addListItem(new AddCostListItem(this, extrasTemplate, tariffId));
			}
		}
	}

	/**
	 * Receives the ListItem of any tapped row, whatever its type.
	 */
	public interface CostPaymentRecyclerAdapterListener
	{
		public abstract void onClickItem(ListItem listItem);
	}
}
