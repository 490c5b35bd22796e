/*
 * Lazily turns the result array into kcShelf objects, each with its products loaded, and caches
 * the list in mShelves.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import json.JsonArray2;
import json.JsonObject2;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;

public class rpcEventGetShelfDetails extends rpcEvent {

    /**
     * Null until getShelves first runs, so getCount reports 0 before then.
     */
    protected ArrayList<kcShelf> mShelves = null;

    public rpcEventGetShelfDetails(JsonObject2 resultObject) {
        super(resultObject);
    }

    public int getCount() {
        return (mShelves != null) ? mShelves.size() : 0;
    }

    public ArrayList<kcShelf> getShelves() {
        if (mShelves == null) {
            mShelves = new ArrayList<kcShelf>();
            JsonArray2 results = jsonObject()
                    .optArray("result");
            // Without a result array, the empty list is cached and returned.
            if (results != null) {
                for (int i = 0; i < results.size(); ++i) {
                    JsonObject2 elem = results.getObject(i);
                    if (elem != null) {
                        // Each element is normalised before kcShelf reads it; null elements are
                        // skipped.
                        elem.normalize();
                        kcShelf shelf = new kcShelf(elem);
                        mShelves.add(shelf);
                        shelf.loadProducts(jsonUtil.getArrayObject(elem, "products"));
                    }
                }
            }
        }

        return mShelves;
    }

}
