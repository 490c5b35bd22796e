/*
 * Shelf model whose JSON holds a name and an order, alongside an in-memory list of product ids.
 * loadProducts builds kcProduct objects from a JSON array, registers each with ProductsModel and
 * records its id. toJson writes only id, name and order, so the id list is not serialized.
 */
package com.fenvevo.merchant.Models;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class kcShelf extends kcEntity {

	protected List<Integer> mProductIds = new ArrayList<Integer>();

	public kcShelf(JsonObject2 json) {
		fromJson(json);
	}

	public kcShelf() {
		this(new JsonObject2());
	}

	public final void addProduct(kcProduct product) {
		if (product != null) {
			// There is no duplicate check, so adding the same product twice lists its id twice.
			mProductIds.add(product.getId());
			product.getId();
			getId();
		}
	}

	public final String getName() {
		return jsonUtil.getString(mJson, "name", "");
	}

	public final int getOrder() {
		return jsonUtil.getInt(mJson, "order");
	}

	public final List<Integer> getProductIds() {
		Objects.toString(mProductIds);
		return mProductIds;
	}

	public final void loadProducts(JsonArray2 products) {
		// Replaces the list, so ids from earlier loads or from addProduct are dropped; null
		// entries are skipped.
		mProductIds = new ArrayList<Integer>();
		if (products != null) {
			for (int i = 0; i < products.length(); ++i) {
				final JsonObject2 jProduct = (JsonObject2) jsonUtil.getObjectFrom(products, i);
				if (jProduct != null) {
					final kcProduct product = new kcProduct(jProduct);
					ProductsModel.Instance().addEntity(product);
					final int id = product.getId();
					product.getId();
					getId();
					mProductIds.add(id);
				}
			}
		}
	}

	public final boolean removeProduct(kcProduct product) {
		// indexOf takes the boxed id, while remove(int) removes by position, so only the first
		// matching entry goes.
		final int index = mProductIds.indexOf(product.getId());
		final boolean result = (index >= 0);
		if (result) {
			mProductIds.remove(index);
			product.getId();
			getId();
		}
		else {
			product.getId();
		}
		return result;
	}

	public final void setName(String name) {
		jsonUtil.setString(mJson, "name", name);
	}

	public final void setOrder(int newOrderIndex) {
		jsonUtil.setInt(mJson, "order", newOrderIndex);
	}

	@Override
	public final JsonObject2 toJson(JsonObject2 json) {
		// Fills the given object directly instead of copying mJson, so any other mJson fields are
		// left out.
		jsonUtil.setInt(json, "id", getId());
		jsonUtil.setString(json, "name", getName());
		jsonUtil.setInt(json, "order", getOrder());
		return json;
	}

	@Override
	public final String toString() {
		return getName();
	}
}
