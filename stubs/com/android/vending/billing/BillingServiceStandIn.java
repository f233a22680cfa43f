/*
 * Answers IabHelper's calls from its listing and from an owned map that tests fill; a buy intent
 * is given only for a listed SKU that is not owned, and consuming removes the owned entry with the
 * matching token.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service. It sells the products of its listing (SKU
 * detail JSON strings) but answers unpaid: it never creates or signs a purchase, and its purchase
 * screen is not rebuilt. The purchases it owns (purchase JSON to signature) are filled by tests
 * alone.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	public final Map<String, String> owned = new LinkedHashMap<String, String>();

	private final Context context;
	private final Map<String, String> listing = new LinkedHashMap<String, String>();

	public BillingServiceStandIn(Context context, List<String> skuDetails) {
		this.context = context;
		for (String json : skuDetails) {
			listing.put(field(json, "productId"), json);
		}
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).getString(name);
		}
		catch ( JSONException e ) {
			return null;
		}
	}

	private String ownedWith(String name, String value) {
		for (String json : owned.keySet()) {
			if (value.equals(field(json, name))) {
				return json;
			}
		}
		return null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (listing.containsKey(sku)) {
				details.add(listing.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!listing.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (ownedWith("productId", sku) != null) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		// The Play service pages owned purchases with continuationToken; this stub ignores it and
		// returns all of them in one answer.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.keySet()));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(owned.values()));
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String json = ownedWith("purchaseToken", purchaseToken);
		if (json == null) {
			return ITEM_NOT_OWNED;
		}
		owned.remove(json);
		return OK;
	}

}
