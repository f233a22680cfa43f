/*
 * Binds the Play billing service, then reads owned purchases, looks up product details, opens the
 * store's purchase screen and consumes purchases through it. The service connection stores the
 * binder in mService, which every later call reads, so queries, purchases and consumes must follow
 * a setup that has connected. Purchase JSON from the service becomes a Purchase only after
 * verifyPurchase checks its signature against the key given to the constructor. A purchase spans
 * two calls: launchPurchaseFlow records the request code and listener, and handleActivityResult,
 * fed the activity's result, uses them to report the outcome.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Sells in-app products through the Play billing service (version 3 of its interface). A purchase
 * that the service reports is accepted only when its signature verifies under the app's public
 * key. The async calls do their work on a worker thread and call their listener on the main
 * thread.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";

	// The Play billing service's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * The helper's own failures. Negative, so none equals a Play code or one of IABBridge's own.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1;
	public static final int IABHELPER_BAD_RESPONSE = -2;
	public static final int IABHELPER_VERIFICATION_FAILED = -3;
	public static final int IABHELPER_SEND_INTENT_FAILED = -4;
	public static final int IABHELPER_USER_CANCELLED = -5;

	// Indexed by the Play service's codes 0 to 8, then by the negated own codes 1 to 5.
	private static final String[] PLAY_DESC = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
			"Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };
	/**
	 * Slot 0 is null because code 0 belongs to PLAY_DESC; own code -3 reads OWN_DESC[3],
	 * "Signature verification failed".
	 */
	private static final String[] OWN_DESC = { null, "Remote exception", "Bad response", "Signature verification failed",
			"Send intent failed", "User cancelled" };

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mPackageName;
	private String mSignatureBase64;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean mBound = false;

	/**
	 * Set by launchPurchaseFlow, read by handleActivityResult.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey
	 * the app's base64 X.509 RSA public key from the Google Play developer console.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mPackageName = ctx.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Picks the table by sign: 7 gives "Item already owned", -5 gives "User cancelled", and 9 or
	 * -6 fall outside both tables and give "Unknown response 9" or "Unknown response -6".
	 */
	public static String getResponseDesc(int code) {
		if (code >= 0 && code < PLAY_DESC.length) {
			return PLAY_DESC[code];
		} else if (code < 0 && -code < OWN_DESC.length) {
			return OWN_DESC[-code];
		}
		return "Unknown response " + code;
	}

	/**
	 * Binds the billing service. Once connected, the listener gets whether it supports in-app
	 * products; a refused bind gives BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so that dispose can unbind this same connection.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				// The only place mService is set; queryInventory, launchPurchaseFlow and
				// consumeAsync all call through it.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Whatever code the service returns becomes the result's code, so anything
					// other than 0 makes isSuccess false for the listener.
					int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					result = new IabResult(response, "Billing v3 support for in-app products");
				}
				catch ( RemoteException e ) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// Android delivers onServiceConnected on the main thread, so the setup listener
				// runs there on success.
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// mBound stays true, so dispose still unbinds after a disconnect.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// setPackage limits the bind to the Play Store's package; bindService returns false when
		// nothing there can be bound.
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			// On this path the listener is called synchronously, before startSetup returns.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mBound) {
			// Unbinds only when the bind succeeded, so dispose after a refused or missing setup
			// just clears the fields.
			mContext.unbindService(mServiceConn);
		}
		mBound = false;
		mService = null;
		// With no listener, a late purchase result makes handleActivityResult return false.
		mPurchaseListener = null;
	}

	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded again on every check; a key or signature that is not valid base64
			// throws IllegalArgumentException, which the catch turns into false.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform's default charset, so the bytes checked are those of the
			// JSON string exactly as the service gave it.
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch ( GeneralSecurityException | IllegalArgumentException e ) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/**
	 * The owned purchases whose signatures verify and, with querySkuDetails, the details of
	 * moreSkus and of the owned SKUs.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inventory = new Inventory();
		try {
			Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
			// A failing service code is thrown as an IabException carrying that code; this method
			// does not catch it, so it reaches the caller.
			checkResponse(owned, "getPurchases");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel: entry i of the signature list signs entry i of the data
			// list.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Keyed by SKU, so when two verified purchases share a SKU, the later one
					// replaces the earlier.
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					logDebug("Purchase signature verification failed, not added: " + purchaseDataList.get(i));
				}
			}

			if (querySkuDetails) {
				// moreSkus must not be null here. Owned SKUs are appended without duplicates:
				// moreSkus [gem] with an owned sword asks for [gem, sword].
				ArrayList<String> skus = new ArrayList<String>(moreSkus);
				for (String sku : inventory.mPurchaseMap.keySet()) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
				checkResponse(details, "getSkuDetails");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails skuDetails = new SkuDetails(json);
					// mSkuMap is a LinkedHashMap, so details keep the order of DETAILS_LIST.
					inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
				}
			}
		}
		catch ( RemoteException e ) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		}
		catch ( JSONException e ) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inventory;
	}

	private void checkResponse(Bundle answer, String call) throws IabException {
		// Bundle.getInt gives 0 for a missing key, so an answer with no RESPONSE_CODE counts as
		// OK.
		int response = answer.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(new IabResult(response, call + " failed: " + getResponseDesc(response)));
		}
	}

	/**
	 * Runs queryInventory on a new thread. On failure the listener gets the exception's result and
	 * a null inventory; on success it gets code 0.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreSkus);
				}
				catch ( IabException e ) {
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				// Posted to the main looper, so the listener runs on the main thread, not on the
				// worker.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// Sends an empty developer payload.
		launchPurchaseFlow(act, sku, requestCode, listener, "");
	}

	/**
	 * Opens the store's purchase screen; its answer reaches handleActivityResult with requestCode.
	 * When the store refuses, the listener gets its code and no purchase at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			logDebug("Constructing buy intent for " + sku);
			// A code other than OK, such as 4 for an unlisted SKU or 7 for one already owned,
			// skips the screen and goes to the listener.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen opens, because its answer arrives later through
				// handleActivityResult, which matches on these two fields.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		}
		catch ( SendIntentException e ) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch ( RemoteException e ) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Reached only on failure; the listener is called at once with no purchase, and the stored
		// request code and listener are left as they were.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Hands the purchase screen's answer to the purchase listener.
	 * 
	 * @return false when requestCode is not the purchase flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or one arriving after dispose, returns false so the
		// activity can pass it elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Unknown purchase response: " + resultCode);
		} else {
			// A missing RESPONSE_CODE extra is taken as OK.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch ( JSONException e ) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// The listener stays stored, so another result with the same request code reaches it
		// again.
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The service's code is passed on unchanged, so a token the service does not
					// own gives its own failure code, not a helper code.
					int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
					result = new IabResult(response, "Consume of sku " + purchase.getSku());
				}
				catch ( RemoteException e ) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Called on the main thread with the same Purchase that was passed in.
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

}
