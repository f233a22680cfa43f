/*
 * Parses one product's detail JSON into fields. Missing text fields become "", while a missing
 * price_amount_micros becomes null.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the Play billing service lists them. mPriceAmountMicro is null when the
 * listing gives none.
 */
public class SkuDetails {

	String mSku;
	private String mPrice;
	private String mTitle;
	private String mDescription;
	String mCurrencyCode;
	Long mPriceAmountMicro;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mCurrencyCode = o.optString("price_currency_code");
		// The has check is what lets an absent amount give null instead of optLong's 0; a present
		// value that is not a number makes getLong throw JSONException.
		mPriceAmountMicro = o.has("price_amount_micros") ? o.getLong("price_amount_micros") : null;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public Long getPriceAmountMicro() {
		return mPriceAmountMicro;
	}

	public String getCurrency() {
		return mCurrencyCode;
	}

}
