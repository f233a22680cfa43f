/*
 * Parses the service's purchase JSON into fields and keeps the JSON string and the signature with
 * it. optString gives "" and optLong or optInt give 0 for a missing field, so only JSON that
 * cannot be parsed fails, with JSONException.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play billing service reports it: its JSON and that JSON's signature.
 */
public class Purchase {

	private String mOrderId;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// The exact string is kept because the signature covers these bytes, not the parsed
		// fields.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	/**
	 * 0 purchased, 1 canceled, 2 refunded.
	 */
	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}

}
