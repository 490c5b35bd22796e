/*
 * Price entry stored as JSON with a "net" amount string and a "description", turned into a
 * formatted label for a VAT id and quantity using the user model's VAT math and currency. Two
 * prices are equal when net amount and description match, which kcProduct relies on to skip
 * duplicate prices and to detect edits through the price list's hash code.
 */
package com.fenvevo.merchant.Models;

import json.JsonObject2;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;

import java.math.BigDecimal;

public final class kcPrice extends kcEntity {

	private UserModel mUserModel;

	public kcPrice(String name, String priceInFractions) {
		final JsonObject2 json = new JsonObject2();
		// Takes a fresh id from the shared counter, so this price sorts after prices with ids of
		// zero or above.
		jsonUtil.setInt(json, "id", kcObject.getUniqueObjectId());
		jsonUtil.setString(json, "net", priceInFractions);
		jsonUtil.setString(json, "description", name);
		fromJson(json);
	}

	public kcPrice() {
		JsonObject2 json = new JsonObject2();
		fromJson(json);
	}

	public kcPrice(JsonObject2 json) {
		fromJson(json);
	}

	public static kcPrice newPrice() {
		return new kcPrice("", "");
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		kcPrice price = (kcPrice) o;

		if (!BigDecimalUtils.equals(getNetAmount(), price.getNetAmount()))
			return false;
		return getDescription() != null ? getDescription().equals(price.getDescription()) : price.getDescription() == null;
	}

	@Override
	public final void fromJson(JsonObject2 json) {
		super.fromJson(json);
		// Fetched again on every fromJson so labels use the current user model.
		mUserModel = CoreState.Instance().get(UserModel.class);
	}

	public final String getDescription() {
		return jsonUtil.getString(mJson, "description", "");
	}

	public final String getNet() {
		return jsonUtil.getString(mJson, "net", "");
	}

	public final BigDecimal getNetAmount() {
		final String price = getNet();
		// A blank or whitespace-only net counts as zero.
		return (price != null && !price.trim().isEmpty()) ? BackendMoneyFormatUtils.asBigDecimal(getNet()) : BigDecimal.ZERO;
	}

	final String getPriceLabel(boolean omitDescription, int vatId) {
		return getPriceLabel(omitDescription, 0, vatId);
	}

	@Override
	public final int hashCode() {
		int result = getNetAmount() != null ? getNetAmount().hashCode() : 0;
		result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
		return result;
	}

	public final boolean isZero() {
		return BigDecimalUtils.equals(getNetAmount(), BigDecimal.ZERO);
	}

	public final kcPrice setDescription(String description) {
		jsonUtil.setString(mJson, "description", description);
		return this;
	}

	public final kcPrice setNet(String price) {
		jsonUtil.setString(mJson, "net", price);
		return this;
	}

	/**
	 * A quantity of zero or below counts as one. The net times the quantity goes through the VAT
	 * calculation and is formatted in the server currency. It is then prefixed with "description,
	 * " unless that is omitted or empty. Example: description "Large" with quantity 0 gives
	 * "Large, " plus the formatted display price of one unit.
	 */
	public final String getPriceLabel(boolean omitDescription, int quantity, int vatId) {
		String result;

		// display price is calculated from the net price and the vat id
		BigDecimal bigDecNetPrice = getNetAmount() != null ? getNetAmount() : BigDecimal.ZERO;
		BigDecimal bigDecQuantity = quantity > 0 ? new BigDecimal(quantity) : BigDecimal.ONE;

		BigDecimal displayPrice = MoneyUtils.calculateDisplayPrice(bigDecNetPrice.multiply(bigDecQuantity), vatId, mUserModel);
		result = LocalMoneyFormatUtils.formatAmount(displayPrice, mUserModel.getServerCurrencyCode());

		if (!omitDescription) {
			String desc = getDescription();
			if (!desc.isEmpty()) {
				result = desc + ", " + result;
			}
		}
		return result;
	}
}
