/*
 * Product model that keeps its prices both in the "prices" JSON array and as a sorted list of
 * kcPrice objects. fromJson and undo_transaction rebuild the list from JSON, while toJson writes
 * the list back into mJson before copying fields out, so list edits reach the JSON only on
 * serialization. Transactions add a hash of the price list to the base snapshot, and
 * updatePriceAttributes uses the snapshot's VAT id to recompute net prices when the VAT id
 * changes. Colors are stored as indexes into a fixed palette.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Color;
import android.text.TextUtils;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class kcProduct extends kcEntity {

	/**
	 * Indexed by color_id; index 0 is fully transparent, so color 0 means no color.
	 */
	protected static final int[] RGB_COLORS = new int[] {
		Color.argb(0, 0, 0, 0), Color.rgb(228, 0, 102), Color.rgb(137, 0, 57), Color.rgb(181, 0, 23), Color.rgb(242, 128, 25),
		Color.rgb(208, 220, 27), Color.rgb(123, 189, 49), Color.rgb(11, 87, 42), Color.rgb(20, 154, 138), Color.rgb(34, 31, 127),
		Color.rgb(82, 25, 126), Color.rgb(102, 102, 102), Color.rgb(163, 163, 163)
	};

	public static int getTotalColors() {
		return RGB_COLORS.length;
	}

	private boolean mIsCustomItem;

	/**
	 * Stands in for the snapshot VAT id in getVatId(true); begin_transaction and end_transaction
	 * clear it.
	 */
	private Integer mOldVatIdOverride;

	private List<kcPrice> mPrices;

	/**
	 * Since kcPrice hashes its net and description, adding, removing or editing a price in place
	 * changes the list hash and makes isDirty true.
	 */
	private int mPricesHashcode;

	/**
	 * Field initializers run before the constructor body, so this is set by the time fromJson
	 * runs.
	 */
	private UserModel mUserModel = CoreState.Instance().get(UserModel.class);

	public kcProduct(JsonObject2 json) {
		fromJson(json);
	}

	public kcProduct() {
		this(new JsonObject2());
	}

	private void loadPricesFromJson() {
		// parse prices
		mPrices = new ArrayList<kcPrice>();
		JsonArray2 jPrices = jsonUtil.getArrayObject(mJson, "prices");
		for (int i = 0; i < jPrices.length(); ++i) {
			JsonObject2 jPrice = (JsonObject2) jsonUtil.getObjectFrom(jPrices, i);
			kcPrice price = new kcPrice(jPrice);
			mPrices.add(price);
		}
		sortObjects(mPrices);
	}

	public static kcProduct newProduct(int vatId) {
		kcProduct product = new kcProduct();
		product.setId(getUniqueObjectId());
		product.setVatId(vatId);
		return product;
	}

	public static int translateRgbColor(int colorId) {
		// Wraps any id into the palette, e.g. -15 gives 15 % 13 = 2.
		int index = Math.abs(colorId) % getTotalColors();

		return RGB_COLORS[index];
	}

	public final boolean addPrice(kcPrice price) {
		boolean result = false;

		if (price != null) {

			price.getId();

			// Duplicates are judged by kcPrice.equals, so an equal price isn't added again, yet
			// any non-null price still returns true.
			if (!mPrices.contains(price)) {
				mPrices.add(price);
			}
			result = true;
		}

		return result;
	}

	@Override
	public final void begin_transaction() {
		super.begin_transaction();

		mOldVatIdOverride = null;
		mPricesHashcode = mPrices.hashCode();
	}

	@Override
	public final void end_transaction() {
		super.end_transaction();

		mOldVatIdOverride = null;
		mPricesHashcode = mPrices.hashCode();
	}

	@Override
	public final void fromJson(JsonObject2 json) {
		super.fromJson(json);
		loadPricesFromJson();
	}

	public final int getColor() {
		return jsonUtil.getInt(mJson, "color_id");
	}

	public final String getImageUrl() {
		String imageUrl = jsonUtil.getString(mJson, "image_url");
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = null;
		}
		return imageUrl;
	}

	public final BigDecimal getNetBalance(int index) {
		final kcPrice price = getPriceFrom(index);
		// An out-of-range index or a null conversion result gives zero.
		BigDecimal priceInFractions = price != null ? BackendMoneyFormatUtils.asBigDecimal(price.getNet()) : BigDecimal.ZERO;

		if (priceInFractions == null) {
			priceInFractions = BigDecimal.ZERO;
		}

		return priceInFractions;
	}

	public final kcPrice getPrice(int id) {
		final List<kcPrice> prices = getPrices();

		kcPrice result = null;
		// Linear search by id; null when nothing matches.
		for (kcPrice price : prices) {
			if (price.getId() == id) {
				result = price;
				break;
			}
		}

		return result;
	}

	public final kcPrice getPriceFrom(int index) {
		final List<kcPrice> prices = getPrices();
		kcPrice price = null;
		if ((index >= 0) && (index < prices.size())) {
			price = prices.get(index);
		}
		return price;
	}

	public final int getPriceIdFrom(int index) {
		int priceId = 0;
		kcPrice price = getPriceFrom(index);
		if (price != null) {
			priceId = price.getId();
		}
		return priceId;
	}

	public final String getPriceLabel(final int priceToShowIndex, boolean omitDescription) {
		String price = "";

		final kcPrice priceToShow = getPriceFrom(priceToShowIndex);
		if (priceToShow != null) {
			price = priceToShow.getPriceLabel(omitDescription, getVatId());
		}

		return price;
	}

	public final String getPriceLabelOnly(final int priceToShowIndex) {
		String priceLabelOnly = "";

		final kcPrice priceToShow = getPriceFrom(priceToShowIndex);
		if (priceToShow != null) {
			priceLabelOnly = priceToShow.getDescription();
		}

		return priceLabelOnly;
	}

	public final String[] getPriceLabels() {
		final List<kcPrice> prices = getPrices();
		String[] priceLabels = new String[prices.size()];
		int counter = 0;
		for (final kcPrice price : prices) {
			priceLabels[counter] = price.getPriceLabel(false, getVatId());
			counter++;
		}
		return priceLabels;
	}

	public final List<kcPrice> getPrices() {
		return mPrices;
	}

	public final int getRgbColor() {
		int result = 0;
		// Zero for custom items, new products (id zero or below) and color 0; otherwise the
		// palette color.
		if (!isCustomItem()) {
			if (!isNewProduct() && getColor() != 0) {
				result = translateRgbColor(getColor());
			}
		}
		return result;
	}

	public final kcShelf getShelf() {
		return mUserModel.getShelvesModel().getShelf(getShelfId());
	}

	public final int getShelfId() {
		return jsonUtil.getInt(mJson, "shelf_id");
	}

	public final String getSubtitle() {
		String result = jsonUtil.getString(mJson, "subtitle");
		if (result == null) {
			result = "";
		}
		return result;
	}

	public final String getTitle() {
		String result = jsonUtil.getString(mJson, "title");
		if (result == null) {
			result = "";
		}
		return result.trim();
	}

	public final int getVatId() {
		return getVatId(false);
	}

	public final boolean hasColor() {
		return (getColor() != 0);
	}

	public final boolean hasMultipleItems() {
		return (getPrices() != null && getPrices().size() > 1);
	}

	public final boolean hasPrice() {
		return !getPrices().isEmpty();
	}

	public final boolean hasSingleItem() {
		return (getPrices() != null && getPrices().size() == 1);
	}

	public final boolean isCustomItem() {
		return mIsCustomItem;
	}

	@Override
	public final boolean isDirty() {
		// Dirty if the price list hash changed since the transaction began or the base JSON
		// differs from its snapshot.
		return ((mPricesHashcode != mPrices.hashCode()) || super.isDirty());
	}

	public final boolean isNewProduct() {
		return (getId() <= 0);
	}

	public final void overrideOldVatId(int oldVatId) {
		mOldVatIdOverride = oldVatId;
	}

	public final boolean removePrice(kcPrice price) {
		boolean result = false;

		// Returns true whether or not the price was in the list.
		mPrices.remove(price);
		price.getId();
		result = true;

		return result;
	}

	public final kcProduct setColor(int color) {
		// Stores the wrapped index, e.g. 14 becomes 1.
		jsonUtil.setInt(mJson, "color_id", (Math.abs(color) % getTotalColors()));
		return this;
	}

	public final kcProduct setImageUrl(String url) {
		jsonUtil.setString(mJson, "image_url", url);
		return this;
	}

	public final void setIsCustomItem(boolean isCustomItem) {
		mIsCustomItem = isCustomItem;
	}

	public final kcProduct setShelfId(int shelfId) {
		jsonUtil.setInt(mJson, "shelf_id", shelfId);
		return this;
	}

	public final kcProduct setSubtitle(String subtitle) {
		jsonUtil.setString(mJson, "subtitle", subtitle);
		return this;
	}

	public final kcProduct setTitle(String title) {
		jsonUtil.setString(mJson, "title", title);
		return this;
	}

	public final kcProduct setVatId(int vatId) {
		jsonUtil.setInt(mJson, "vat_id", vatId);
		return this;

	}

	@Override
	public final JsonObject2 toJson(JsonObject2 json) {
		// Zero prices are dropped, and the rebuilt array is written into mJson itself, so after
		// this call mJson no longer holds them either.
		JsonArray2 jPrices = new JsonArray2();
		for (kcPrice price : mPrices) {
			if (!price.isZero()) {
				JsonObject2 jPrice = price.toJson();
				jPrices.put(jPrice);
			}
		}
		jsonUtil.setObject(mJson, "prices", jPrices);

		return toJson(json, null);
	}

	@Override
	public final void undo_transaction() {
		super.undo_transaction();
		// Rebuilds the kcPrice list from the restored JSON so it matches the snapshot.
		loadPricesFromJson();
	}

	/**
	 * Runs only while a transaction is pending. A null old VAT id falls back to the override or
	 * the snapshot, and a null new one to the current JSON. When they differ, each net becomes a
	 * display price under the old VAT. If the including-VAT setting is on and the old id is 0 or
	 * the new one isn't, that is turned back into a net under the new VAT, keeping the shown
	 * price. Otherwise the display price itself becomes the net, stored as a high-precision
	 * string.
	 */
	public final void updatePriceAttributes(Integer oldVatId, Integer newVatId) {

		if (getUndoJsonObject() != null) {
			int oldVatIdActual = (oldVatId != null) ? oldVatId : getVatId(true);
			int newVatIdActual = (newVatId != null) ? newVatId : getVatId();

			if (newVatIdActual != oldVatIdActual) {
				boolean vatInSetting = mUserModel.getServerSetting_IncludingVat();

				List<kcPrice> productPrices = getPrices();
				for (kcPrice price : productPrices) {
					// price has net value --> calculate according to vat
					final BigDecimal priceNet = price.getNetAmount();

					// display price is calculated from net price and the old vat id
					BigDecimal displayPrice = MoneyUtils.calculateDisplayPrice(priceNet, oldVatIdActual, mUserModel);

					if (oldVatIdActual == 0) {
						if (vatInSetting) {
							// price has no vat value, shown with vat in setting, according to new vat
							// calculate the new net price
							displayPrice = MoneyUtils.calculateNetPrice(displayPrice, newVatIdActual, mUserModel);
						}
					}
					else if (newVatIdActual != 0 && vatInSetting) {
						// price has vat value, shown with vat in setting and new vat id set
						// calculate the new net price
						displayPrice = MoneyUtils.calculateNetPrice(displayPrice, newVatIdActual, mUserModel);
					}

					final String newNet = BackendMoneyFormatUtils.formatAmountToHighPrecision(displayPrice);
					price.setNet(newNet);
				}
			}
		}
	}

	public final int getVatId(boolean undo) {
		// With undo it prefers the override, then the snapshot's vat_id; without undo it reads the
		// current JSON.
		return (undo && mOldVatIdOverride != null) ? mOldVatIdOverride : jsonUtil.getInt((undo) ? getUndoJsonObject() : mJson, "vat_id");
	}
}
