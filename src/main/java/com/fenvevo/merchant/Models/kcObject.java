/*
 * Wraps a JSON object as a model's backing store and adds an in-memory transaction:
 * begin_transaction snapshots the JSON, undo_transaction restores it, end_transaction drops it,
 * and isDirty compares the live JSON with the snapshot. Subclasses read and write fields directly
 * in mJson through jsonUtil, and toJson copies them out. A static counter issues ids for locally
 * created objects, and sortObjects orders those after objects with ids of zero or above.
 */
package com.fenvevo.merchant.Models;

import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;

import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class kcObject implements rpcProtocol, Serializable {
	public static final String ZERO_VALUE = "0";
	/**
	 * Starts at the lowest int, so issued ids stay negative for a long run and stay apart from ids
	 * of zero or above.
	 */
	private static int sUniqueObjectId = Integer.MIN_VALUE;
	protected JsonObject2 mJson = null;
	/**
	 * Non-null exactly while a transaction is pending.
	 */
	private JsonObject2 mJsonCopy = null;

	public static int getUniqueObjectId() {
		return sUniqueObjectId++;
	}

	/**
	 * Two objects recurse through isDirty. Two arrays are clean only if they have equal length and
	 * every element pair is clean, checked from the last index down. A complex value against a
	 * value of another kind is dirty, and two plain values are compared with equals. Example:
	 * [1,2] against [1,3] stops at index 1 as dirty.
	 */
	private static boolean isComplexDirty(Object json_objectA, Object json_objectB) {

		boolean result = true;

		boolean json_objectAIsObject = json_objectA instanceof JsonObject2;
		boolean json_objectAIsComplex = false;
		if (json_objectAIsObject || json_objectA instanceof JsonArray2) {
			json_objectAIsComplex = true;
		}

		boolean json_objectBIsObject = json_objectB instanceof JsonObject2;
		boolean json_objectBIsComplex = false;
		if (json_objectBIsObject || json_objectB instanceof JsonArray2) {
			json_objectBIsComplex = true;
		}

		if ((json_objectAIsComplex || json_objectBIsComplex)) {
			if (json_objectAIsObject == json_objectBIsObject) {

				if (json_objectAIsObject) {
					result = isDirty((JsonObject2) json_objectA, (JsonObject2) json_objectB);
				}
				else if (json_objectA instanceof JsonArray2 && json_objectB instanceof JsonArray2) {
					JsonArray2 array_objA = (JsonArray2) json_objectA;
					JsonArray2 array_objB = (JsonArray2) json_objectB;

					if (array_objA.length() == array_objB.length()) {
						result = false;
						int count = array_objA.length();
						while (!result && (count-- > 0)) {
							result = isComplexDirty(jsonUtil.getObjectFrom(array_objA, count), jsonUtil.getObjectFrom(array_objB, count));
						}
					}
				}
			}
		}
		else {
			result = !json_objectA.equals(json_objectB);
		}

		return result;
	}

	/**
	 * Checks one direction only: dirty when a key of A is missing from B or holds a different
	 * value, so keys found only in B go unnoticed. A null on either side gives false.
	 */
	private static boolean isDirty(JsonObject2 json_objectA, JsonObject2 json_objectB) {
		boolean bResult = false;
		boolean bothPresent = (json_objectA != null) == (json_objectB != null) && json_objectA != null;

		if (bothPresent) {
			// for all keys in json_A
			Iterator<String> keys = json_objectA.keys();
			while (!bResult && keys.hasNext()) {
				String key = keys.next();
				if (key != null) {
					if (!json_objectB.has(key)) {
						bResult = true; // not existing
					}
					else {
						bResult = isComplexDirty(jsonUtil.getRawObject(json_objectA, key), jsonUtil.getRawObject(json_objectB, key));
					}
				}
			}
		}
		return bResult;
	}

	/**
	 * Ids below zero sort after the rest, and ids ascend within each group; e.g. 5, -3, 2, -7
	 * become 2, 5, -7, -3.
	 */
	public static <T extends kcObject> void sortObjects(List<T> list) {
		Collections.sort(list, new Comparator<T>() {

			@Override
			public final int compare(T a, T b) {
				final int objAId = a.getId();
				final int objBId = b.getId();
				final boolean isObjAInTransaction = (objAId < 0);
				final boolean isObjBInTransaction = (objBId < 0);

				if (isObjAInTransaction == isObjBInTransaction) {
					return objAId - objBId;
				}
				else {
					if (isObjAInTransaction) {
						return 1;
					}
					else {
						return -1;
					}
				}
			}

		});
	}

	public static final String validate(String calledParams, String defaultValue) {
		String result = defaultValue;
		// Only null or empty is replaced, so validate(" ", "x") keeps " ".
		if (calledParams != null && !calledParams.isEmpty()) {
			result = calledParams;
		}
		return result;
	}

	public void begin_transaction() {
		mJsonCopy = null;
		if (mJson != null) {
			JsonObject2 json = null;
			try {
				// The string round-trip gives a separate copy, so later edits to mJson don't reach
				// the snapshot; a parse failure leaves an empty snapshot.
				json = new JsonObject2(mJson.toString());
			}
			catch (JsonException e) {
				json = new JsonObject2();
			}
			mJsonCopy = json;
		}
	}

	public void end_transaction() {
		mJsonCopy = null;
	}

	public void fromJson(JsonObject2 json) {
		mJson = json;
	}

	public int getId() {
		int result = 0;
		if (mJson != null) {
			result = jsonUtil.getInt(mJson, "id", 0);
		}
		return result;
	}

	public final JsonObject2 getJsonObject() {
		return mJson;
	}

	public boolean getTransactionPending() {
		return (mJsonCopy != null);
	}

	protected JsonObject2 getUndoJsonObject() {
		return mJsonCopy;
	}

	public final kcObject setId(int objId) {
		if (mJson == null) {
			mJson = new JsonObject2();
		}
		jsonUtil.setInt(mJson, "id", objId);
		return this;
	}

	public final JsonObject2 toJson() {
		return toJson(new JsonObject2());
	}

	public void undo_transaction() {
		if (mJsonCopy != null) {
			mJson = mJsonCopy;
			mJsonCopy = null;
		}
	}

	public JsonObject2 toJson(JsonObject2 json) {
		return toJson(json, null);
	}

	/**
	 * Copies each non-null top-level value not named in excludedFields into json and returns that
	 * same json; a null mJson leaves it untouched.
	 */
	protected JsonObject2 toJson(JsonObject2 json, Set<String> excludedFields) {
		if (mJson != null) {
			Iterator<String> keys = mJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (excludedFields == null || !excludedFields.contains(key)) {
					Object obj = jsonUtil.getRawObject(mJson, key);
					if (obj != null) {
						jsonUtil.setObject(json, key, obj);
					}
				}
			}
		}
		return json;
	}

	public boolean isDirty() {
		// Checking both directions catches keys added as well as removed; with no transaction the
		// snapshot is null, so the result is false.
		return (isDirty(mJson, mJsonCopy) || isDirty(mJsonCopy, mJson));
	}
}
