package com.telraro.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the in-app billing stand-in (see IabHelper): the purchases owned, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    Purchase erasePurchase(String sku) {
        return mPurchaseMap.remove(sku);
    }
}
