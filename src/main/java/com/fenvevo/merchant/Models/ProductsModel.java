package com.fenvevo.merchant.Models;

import java.util.LinkedHashMap;
import java.util.Map;

/** The product catalogue: every product the shelves loaded, by id. */
public class ProductsModel {
    private static ProductsModel sInstance;
    private final Map<Integer, kcProduct> mProducts = new LinkedHashMap<>();

    public static synchronized ProductsModel Instance() {
        if (sInstance == null) {
            sInstance = new ProductsModel();
        }
        return sInstance;
    }

    public synchronized void addEntity(kcProduct product) {
        mProducts.put(product.getId(), product);
    }

    public synchronized kcProduct getEntity(int id) {
        return mProducts.get(id);
    }
}
