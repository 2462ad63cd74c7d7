package com.telraro.util;

/**
 * Part of the in-app billing stand-in (see IabHelper): one paid purchase of a SKU.
 */
public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
