package com.draderel.androidiablibrary;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SKU details and the verified purchases that one inventory query found. mSkuMap keeps the
 * store's order.
 */
public class Inventory {

	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

}
