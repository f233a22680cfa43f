package com.draderel.androidiablibrary;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to all four IabHelper callbacks itself and reports every result to Unity through
 * BRIDGE_DELEGATE_GAMEOBJECT_NAME.
 */
public class IABBridge extends BaseUnityPlugin implements IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
		IabHelper.OnConsumeFinishedListener {

	private String TAG = "IABBridge";

	/**
	 * Used both to split the lists coming from Unity and to join every message sent back. All
	 * fields are positional, so a value that itself contains ";" adds an extra field.
	 */
	private final static String SEPARATOR_CHAR = ";";
	private final static boolean DEBUG_FAIL_CONSUMES_SOMETIMES = false;

	// Unity Constants
	private static final int QUERY_INVENTORY_STATE_READY = 0;
	private static final int QUERY_INVENTORY_STATE_NORMAL = 1;
	private static final int QUERY_INVENTORY_STATE_RESTORE_PRODUCTS = 2;

	/**
	 * Passed to every launchPurchaseFlow call. onActivityResult hands all results on to the
	 * helper.
	 */
	private static final int REQUEST_CODE = 10001;

	// Unity Purchase Response

	// These values are possible to receive when a purchase fails.
	private static final int UNITY_IAP_PURCHASE_RESULT_COMPLETED = 0;
	/**
	 * Unity-side result codes, sent as the translated field of a failure message.
	 */
	private static final int UNITY_IAP_PURCHASE_RESULT_FAILED = 1;
	private static final int UNITY_IAP_PURCHASE_RESULT_CANCELED = 2;
	private static final int UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED = 3;
	private static final int UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE = 4;
	private static final int UNITY_IAP_PURCHASE_RESULT_RESTORED = 5;

	// Internal to us but still good to label
	private final static int PURCHASE_FAILED_CODE = 6;
	/**
	 * Compared with Purchase.getPurchaseState() and also used as a feedback code that routes to
	 * PurchaseRefunded.
	 */
	private final static int PURCHASE_REFUNDED_CODE = 2;
	/**
	 * Travels in the same int parameter as the helper's response codes. It must not equal any of
	 * them, or purchaseFeedbackCallToUnity would send it to the wrong Unity callback.
	 */
	private final static int PURCHASE_RESTORED_CODE = 987654321;

	// Name of the Unity GameObject that receives the callbacks from this bridge.
	private final static String BRIDGE_DELEGATE_GAMEOBJECT_NAME = "AndroidPurchaseBridge_callback";

	// These are used for the restore callback to Unity, and signifies different states of the restore operation.
	private static final int UNITY_IAP_RESTORE_RESULT_FAILED = 0;
	/**
	 * Sent as the only argument of RestoreFinished.
	 */
	private static final int UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE = 1;
	private static final int UNITY_IAP_RESTORE_RESULT_COMPLETED = 2;

	public boolean debugLogsEnabled = false;

	private IABBridge instance = null;
	/**
	 * Both flags are written only by onIabSetupFinished.
	 */
	private boolean didSetupFinish = false;
	private boolean didSetupFinishWithSuccess = false;
	private String lastProductAttemptedBought = null;
	/**
	 * Every path through purchaseFeedbackCallToUnity resets this, including purchase reports made
	 * from inventory queries.
	 */
	private boolean purchaseRequestIsInProgress = false;
	/**
	 * Maps product ID to consumable flag from the last parse. Lookups for any other ID return
	 * null.
	 */
	private Map<String, Boolean> isIABItemConsumableMap = new HashMap<String, Boolean>();
	/**
	 * READY allows a new query. NORMAL or RESTORE_PRODUCTS records which caller started it until
	 * onQueryInventoryFinished resets it.
	 */
	private int queryInventoryState = QUERY_INVENTORY_STATE_READY;

	IabHelper mHelper;
	/**
	 * When true, owned non-consumables are also reported as restored during a normal product
	 * request.
	 */
	public boolean shouldAutorestoreOnProductRequest = false;

	/**
	 * Registers with the current UnityPluginActivity, which must already exist when this runs.
	 */
	public IABBridge() {
		super();
		instance = this;

		UnityPluginActivity pluginActivity = UnityPluginActivity.getCurrent();
		pluginActivity.addPlugin(instance);
	}

	/**
	 * Initialize the Google Play Services Helper Class with the provided data.
	 * 
	 * @param key
	 * Your public key from the Google Play developer console.
	 * */
	public void init(String key) {
		logDebug(TAG, "API KEY: " + key);

		if (mHelper == null) {
			mHelper = new IabHelper(UnityPluginActivity.getCurrent(), key);

			// Add ourselves so we can listen for onActivityResult callbacks
			UnityPluginActivity pluginActivity = UnityPluginActivity.getCurrent();
			if (pluginActivity != null) {
				pluginActivity.addPlugin(instance);
				mHelper.startSetup(instance);
			} else {
				logDebug(TAG, "FATAL ERROR: Could not initialize IAB system, because the current pluginActivity is null.");
			}

			mHelper.enableDebugLogging(debugLogsEnabled);

		}

	}

	/**
	 * True only after setup succeeded and until onDestroy clears the helper.
	 */
	public boolean isIabPossible() {

		if (!didSetupFinish) {
			logDebug(TAG, "In App Billing is not possible because setup didn't finish yet.");
		} else if (!didSetupFinishWithSuccess) {
			logDebug(TAG, "In App Billing is not possible because setup didn't complete with success.");
		} else if (mHelper == null) {
			logDebug(TAG, "In App Billing is not possible because the helper class is null");
		}

		return (didSetupFinish && didSetupFinishWithSuccess && mHelper != null);
	}

	/**
	 * Rebuilds the consumable map without querying the store.
	 */
	public void forceUpdateProductList(String productIDsAsString, String productIsConsumableAsString) {

		parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);

	}

	/**
	 * Call this to request information about a set of products.
	 * 
	 * @param productIDsAsString
	 * a list of Strings, all the various product IDs you want information about
	 * */
	public void requestProductInfo(final String productIDsAsString, final String productIsConsumableAsString) {

		logDebug(TAG, "Calling requestProductInfo");

		if (queryInventoryState == QUERY_INVENTORY_STATE_READY) {
			if (isIabPossible()) {

				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						ArrayList<String> productIDsList = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
						// Set before the async query so onQueryInventoryFinished knows whether to
						// answer as a product request or a restore.
						queryInventoryState = QUERY_INVENTORY_STATE_NORMAL;
						mHelper.queryInventoryAsync(true, productIDsList, instance);
					}
				};
				UnityPluginActivity.getCurrent().runOnUiThread(runnable);

			} else {
				logDebug(TAG, "Product request failed because IAB system has not yet been initialized");
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
			}
		} else {
			logDebug(TAG, "Product request failed because queryInventoryState is in a wrong state (current state is): " + queryInventoryState);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");

		}

	}

	/**
	 * You can only do this when you don't have an ongoing purchase action, aborted if a purchase action is in progress.
	 * I.e. an Android In App Purchase interface is visible.
	 * Check: purchaseRequestIsInProgress.
	 * 
	 * Always check that a feedback is returned at the end and that the return value is what you expect to deal with.
	 * 
	 * @param productIDsAsString
	 * items to check if already owned
	 * @return false, if an internal issue prevents us from making a query
	 * */
	public boolean restoreNonConsumablePurchases(final String productIDsAsString, final String productIsConsumableAsString) {
		logDebug(TAG, "Calling restoreNonConsumablePurchases");

		if (isIabPossible()) {
			if (!purchaseRequestIsInProgress) {

				if (queryInventoryState == QUERY_INVENTORY_STATE_READY) {

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							ArrayList<String> productIDsList = parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
							// The RESTORE state makes the result report owned non-consumables and
							// send RestoreFinished instead of ProductRequestSuccessful.
							queryInventoryState = QUERY_INVENTORY_STATE_RESTORE_PRODUCTS;
							mHelper.queryInventoryAsync(true, productIDsList, instance);
							logDebug(TAG, "mHelper queryInventoryAsync called to begin restore");
						}
					};
					UnityPluginActivity.getCurrent().runOnUiThread(runnable);
					return true;

				} else {

					logDebug(TAG, "Not possible to restore because the IAB bridge is already queryring products");
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
					return false;

				}

			} else {

				logDebug(TAG, "Not possible to restore at this moment, because a purchase flow is already running");
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
				return false;
			}

		} else {

			logDebug(TAG, "Cannot restore because in app billing was not set up yet");
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
			return false;

		}

	}

	/**
	 * Call this when you want to purchase an item.
	 * You can only do this when you don't have an ongoing purchase action, aborted if a purchase action is in progress.
	 * I.e. an Android In App Purchase interface is visible.
	 * Check: purchaseRequestIsInProgress.
	 * 
	 * Always check that a feedback is returned at the end and that the return value is what you expect to deal with.
	 * 
	 * @param productID
	 * item to purchase
	 * @return false, if an internal issue prevents us from making a query, or startup didn't finish etc, true if activated buying sequence
	 * */
	public boolean startPurchase(final String productID) {
		return startPurchase(productID, null);
	}

	/**
	 * Sets the flag before any check, and each early-return path clears it again. The ownership
	 * check calls queryInventory directly on the calling thread, unlike the async calls used
	 * elsewhere.
	 */
	public boolean startPurchase(final String productID, final String cookieString) {
		if (!purchaseRequestIsInProgress) {

			purchaseRequestIsInProgress = true;

			if (isIabPossible()) {

				ArrayList<String> productIDsList = new ArrayList<String>();
				productIDsList.add(productID);

				// Check that you are not re-buying something you already own.
				Purchase existingPurchase = null;
				try {
					existingPurchase = mHelper.queryInventory(true, productIDsList).getPurchase(productID);
				}
				catch ( IabException e ) {

					logDebug(TAG, "Checking if the purchase is already in the list of purchases failed and threw exception: " + productID);
					e.printStackTrace();

					purchaseRequestIsInProgress = false;
					purchaseFeedbackCallToUnity(PURCHASE_FAILED_CODE, generatePurchaseMessage(null , productID), e.getMessage());
					return false;

				}

				// Only a product not already owned launches the store flow. An owned one is
				// reported to Unity as restored and the method returns false.
				if ( existingPurchase == null ) {

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// Set inside the runnable, so it changes only when a flow is actually
							// launched. Failure messages use it because the Purchase passed back
							// may be null.
							lastProductAttemptedBought = productID;
							logDebug(TAG, "Starting purchase for id: " + productID);
							if ( cookieString == null ) {
								mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, instance);
							}
							else {
								mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, instance, cookieString);
							}

						}
					};
					UnityPluginActivity.getCurrent().runOnUiThread(runnable);
					return true;
				}
				else {
					logDebug(TAG, "Purchase is already owned by user: " + existingPurchase.getSku() + " - purchase not initiated");
					purchaseRequestIsInProgress = false;
					purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, generatePurchaseMessage(existingPurchase, productID), "");
					return false;

				}

			} else {
				purchaseRequestIsInProgress = false;
				purchaseFeedbackCallToUnity(PURCHASE_FAILED_CODE, generatePurchaseMessage(null , productID), "IAB not initialized");
				logDebug(TAG, "ERROR: Android IAB Purchase not initialized properly");
				purchaseRequestIsInProgress = false;
				return false;
			}

		} else {
			purchaseRequestIsInProgress = false;
			logDebug(TAG, "ERROR: Android IAB Purchase is already in progress, you cannot start another purchase");
			return false;
		}

	}

	// this is called by Unity to validate and consume a purchase
	public void finishPurchase(String productId, String orderId, String purchaseToken) {
		logDebug(TAG, "Purchase of item succeded in Unity" + "productId:" + productId + " orderId: " + orderId + " purchaseToken: " + purchaseToken);

		Boolean isConsumable = isIABItemConsumableMap.get(productId);
		if (isConsumable == null) {
			logDebug(TAG, "Could not find the IAB id in the Map of IDs from Unity. Did you change or update the Map incorrectly?");
		} else if (isConsumable && ( ( orderId != null && orderId.length() > 0 ) || ( purchaseToken != null && purchaseToken.length() > 0 ) )) {
			// We have validated the purchase in Unity already at this point, we can pass on the orderId and purchaseToken.
			logDebug(TAG, "Item is consumable, passing on to consume item: " + productId);
			handleConsume(productId, orderId, purchaseToken);
		} else {
			logDebug(TAG, "Item is NOT consumable, or orderId and purchaseToken is missing, do not do anything. productId: " + productId + " orderId: " + orderId + " purchaseToken: " + purchaseToken);
		}
	}

	/**
	 * Queries the inventory again on the UI thread to get the store's current Purchase object.
	 * Consumption is skipped only when both orderId and token differ from it. Every failure here
	 * is logged only, so Unity receives no ConsumeFinished.
	 */
	private void handleConsume(final String productID, final String orderId, final String purchaseToken) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				logDebug(TAG, "Handle consume called: " + productID + " orderId: " + orderId + " purchaseToken: " + purchaseToken);

				ArrayList<String> productIDsList = new ArrayList<String>();
				productIDsList.add(productID);

				Purchase currentPurchase = null;
				try {

					logDebug(TAG, "Handle consume called 1.2");
					currentPurchase = mHelper.queryInventory(true, productIDsList).getPurchase(productID);
					logDebug(TAG, "Purchase object: " + currentPurchase);

				}
				catch ( IabException e ) {

					String purchaseMessage = generatePurchaseMessage(null, productID);
					logDebug(TAG, "Consume failed when quering the inventory and threw exception: " + purchaseMessage);
					e.printStackTrace();

				}

				if (currentPurchase != null) {
					Boolean isConsumable = isIABItemConsumableMap.get(currentPurchase.getSku());

					if (isConsumable == null) {

						String purchaseMessage = generatePurchaseMessage(null, productID);
						logDebug(TAG, "Consume failed - could not find productID in list of products transferred from Unity: " + purchaseMessage
								+ ". Did you update the item list before initiating the purchase");

					} else {

						if (isConsumable.booleanValue()) {

							if (!currentPurchase.getOrderId().equals(orderId) && !currentPurchase.getToken().equals(purchaseToken)) {
								logDebug(TAG, "IAB" + productID + " with orderId " + orderId + " and purchaseToken " + purchaseToken + " did not match the IDs in the current purchase. consume not started.");
							} else {
								mHelper.consumeAsync(currentPurchase, instance);
								logDebug(TAG, "IAB" + productID + " with orderId " + orderId + " and purchaseToken " + purchaseToken + " was sent to consumption");
							}

						} else {
							logDebug(TAG, productID + " is not consumable, and purchase should already be handled");
						}

					}

				} else {

					String purchaseMessage = generatePurchaseMessage(null, productID);
					logDebug(TAG, "Consume failed - item is not registered as purchased: " + purchaseMessage);

				 }
			}
		};
		UnityPluginActivity.getCurrent().runOnUiThread(runnable);
	}

	// Callbacks to Unity ////////////////////////////////////////////

	// Called when consumption is complete
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// On success Unity gets "orderId;token". On failure it is only logged.
		if (result.isSuccess()) {
			String purchaseMessage = generatePurchaseMessage(purchase, purchase.getSku());
			logDebug(TAG, "Consume succeded: " + purchaseMessage);
															// We pass the purchase info to Unity, not the purchase message which has some additional data.
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ConsumeFinished", purchase.getOrderId() + SEPARATOR_CHAR + purchase.getToken());

		} else {
			String purchaseMessage = generatePurchaseMessage(purchase, lastProductAttemptedBought);
			logDebug(TAG, "Consume failed: " + result + " message: " + purchaseMessage + " purchase: " + purchase);
		}
	}

	// Called when setup for In App Billing is complete
	@Override
	public void onIabSetupFinished(IabResult result) {

		// Set even on failure, so isIabPossible can tell "not finished" from "failed". Unity
		// always gets either InitSuccessful or InitFailed.
		didSetupFinish = true;

		if (result.isSuccess()) {
			didSetupFinishWithSuccess = true;
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitSuccessful", "");
			logDebug(TAG, "Success setting up In-app Billing: " + result);
		} else {
			didSetupFinishWithSuccess = false;
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitFailed", "");
			logDebug(TAG, "Problem setting up In-app Billing: " + result);
		}

	}

	/**
	 * The product message is the SKU count followed by six fields per SKU:
	 * sku;price;title;description;priceAmountMicro;currency. With two SKUs that is 1 + 2*6 = 13
	 * fields. Owned items are reported one by one as purchase callbacks before this summary is
	 * sent.
	 */
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		logDebug(TAG, "onQueryInventoryFinished: " + result + " - state: " + queryInventoryState);

		if (result.isSuccess()) {

			StringBuffer products = new StringBuffer();

			int restoredProductsCount = 0;

			// Store all the product information:
			products.append(inventory.mSkuMap.size());
			for (String sku : inventory.mSkuMap.keySet()) {
				products.append(SEPARATOR_CHAR + sku);
				products.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getPrice());
				products.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getTitle());
				products.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getDescription());
				products.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getPriceAmountMicro());
				products.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getCurrency());

				// Also handle purchases, if this is the state in question
				if (inventory.hasPurchase(sku)) {
					Purchase inventoryPurchase = inventory.getPurchase(sku);
					int inventoryPurchaseState = inventoryPurchase.getPurchaseState();
					String purchaseMessage = generatePurchaseMessage(inventoryPurchase, sku);

					Boolean isConsumable = isIABItemConsumableMap.get(sku);

					// A refunded purchase state takes precedence over consumable status and is
					// reported as refunded.
					if (inventoryPurchaseState == PURCHASE_REFUNDED_CODE) {

						purchaseFeedbackCallToUnity(PURCHASE_REFUNDED_CODE, purchaseMessage, "");

					} else {

						// An owned consumable that has not been consumed is delivered again as a
						// purchase on every inventory query. Non-consumables are reported only
						// during a restore or with autorestore on, and only these count toward
						// restoredProductsCount.
						if (isConsumable != null) {
							if (isConsumable) {

								logDebug(TAG, "Purchase of consumable succeded: " + purchaseMessage);
								purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage, "");

							} else {

								if ( queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS || shouldAutorestoreOnProductRequest ) {

									//This item is part of restored inventory
									logDebug(TAG, "Possibly restore item: " + sku);
									purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, purchaseMessage, "");
									restoredProductsCount++;

								}

							}
						} else {
							logDebug(TAG, "Item " + sku + " is not in the Map of valid IAB items from Unity (did you update that Map yet?)");
						}

					}

				}

			}

			// Check restore response, if this is relevant:
			if (queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS) {

				// Return whether restore actually restored anything:
				if (restoredProductsCount == 0) {
					logDebug(TAG, "No items to restore: " + products);
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE);
				} else {
					logDebug(TAG, "Restore made. Amount of items that were restored: " + restoredProductsCount);
					UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_COMPLETED);
				}

			} else if (queryInventoryState == QUERY_INVENTORY_STATE_NORMAL) {

				logDebug(TAG, "Product request suceeded: " + products);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestSuccessful", products.toString());

			} else {

				// This should never happen.
				logDebug(TAG, "queryInventoryState not handled - state: " + queryInventoryState);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");

			}

		} else {

			if (queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS) {
				logDebug(TAG, "Restore of products failed: " + result);
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "" + UNITY_IAP_RESTORE_RESULT_FAILED);
			} else {
				logDebug(TAG, "Product request failed: " + result.getMessage());
				UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
			}
		}

		// Reset after every branch, including failures, so the next product request or restore can
		// pass its READY check.
		queryInventoryState = QUERY_INVENTORY_STATE_READY;

	}

	// Called when a purchase has been made
	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {

		// Read before the result branches; only the already-owned path uses it.
		Boolean isProductConsumable = isIABItemConsumableMap.get(lastProductAttemptedBought);

		if (result.isSuccess()) {

			Boolean isConsumable = isIABItemConsumableMap.get(info.getSku());

			if (isConsumable == null) {
				String purchaseMessage = generatePurchaseMessage(info, info.getSku());
				logWarning(TAG, "Purchase succeded, but item was not in the map of available items from Unity: " + purchaseMessage
						+ ". Did you forget to update the list of IABs before initating the purchases?");
				purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage, "");
			} else {

				String purchaseMessage = generatePurchaseMessage(info, info.getSku());
				logDebug(TAG, "Purchase succeded: " + purchaseMessage);
				purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage, "");

			}

		} else {

			String purchaseMessage = generatePurchaseMessage(info, lastProductAttemptedBought);
			logDebug(TAG, "Purchase failed: " + IabHelper.getResponseDesc(result.mResponse) + "response code: " + result.mResponse + " purchase: " + info);

			// Work around:
			if ( result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && !isProductConsumable ) {

				// Here we redirect the issue from "this purchase already exists and you did not consume it, which is not possible for us"
				// To "the user attempted a purchase, but it is already in your list from the before - I must restore it some other way"
				purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, purchaseMessage, "");

			}
			else {
				purchaseFeedbackCallToUnity(result.getResponse(), purchaseMessage, IabHelper.getResponseDesc(result.mResponse));
			}

		}

	}

	// This comes from the JAR and the activities that have been added, we pass it on
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			logDebug(TAG, "onActivityResult handled by the In App Billing library - this should not happen!");
		}
	}

	/**
	 * Builds the purchase message always as ten SEPARATOR_CHAR-separated fields:
	 * sku;orderId;signature;payload;token;purchaseTime;purchaseState;originalJson;currency;priceAmountMicro.
	 * Null values become empty fields. With a null purchase and productID "gem" the result is
	 * "gem;;;;;;;;;" (nine separators).
	 */
	private String generatePurchaseMessage(Purchase purchase, String productID) {
		StringBuffer purchaseMessage = new StringBuffer();
		if (purchase != null) {

			if (purchase.getSku() != null) {
				purchaseMessage.append(purchase.getSku());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getOrderId() != null) {
				purchaseMessage.append(purchase.getOrderId());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getSignature() != null) {
				purchaseMessage.append(purchase.getSignature());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getDeveloperPayload() != null) {
				purchaseMessage.append(purchase.getDeveloperPayload());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getToken() != null) {
				purchaseMessage.append(purchase.getToken());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getPurchaseTime() != 0) {
				purchaseMessage.append(purchase.getPurchaseTime());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getPurchaseState() >= 0) {
				purchaseMessage.append(purchase.getPurchaseState());
			}

			purchaseMessage.append(SEPARATOR_CHAR);
			if (purchase.getOriginalJson() != null) {
				purchaseMessage.append(purchase.getOriginalJson());
			}

			// Add sku details, since this has not gotten into purchase:
			ArrayList<String> productIDsList = new ArrayList<String>();
			productIDsList.add(productID);
			SkuDetails skuDetails = null;
			try {

				// Runs a synchronous inventory query for each message built with a non-null
				// purchase. When that query fails, the catch still appends the currency and price
				// fields empty, keeping the field count.
				skuDetails = mHelper.queryInventory(true, productIDsList).getSkuDetails(productID);

				purchaseMessage.append(SEPARATOR_CHAR);
				if (skuDetails.mCurrencyCode != null) {
					purchaseMessage.append(skuDetails.mCurrencyCode);
				}

				purchaseMessage.append(SEPARATOR_CHAR);
				if (skuDetails.mPriceAmountMicro != null) {
					purchaseMessage.append(skuDetails.mPriceAmountMicro);
				}

			}
			catch ( Exception e ) {

				purchaseMessage.append(SEPARATOR_CHAR);
				purchaseMessage.append(SEPARATOR_CHAR);

				logDebug(TAG, "Could not get sku details for product id " + productID);

			}

		} else {

			purchaseMessage.append(productID);
			purchaseMessage.append(SEPARATOR_CHAR); // Order ID
			purchaseMessage.append(SEPARATOR_CHAR); // Signature
			purchaseMessage.append(SEPARATOR_CHAR); // Payload
			purchaseMessage.append(SEPARATOR_CHAR); // Purchase Token
			purchaseMessage.append(SEPARATOR_CHAR); // Purchase Time
			purchaseMessage.append(SEPARATOR_CHAR); // Purchase State 2 is refunded by the way
			purchaseMessage.append(SEPARATOR_CHAR); // originalJson
			purchaseMessage.append(SEPARATOR_CHAR); // Currency
			purchaseMessage.append(SEPARATOR_CHAR); // Price Amount Micro

		}
		return purchaseMessage.toString();
	}

	/**
	 * Always clears purchaseRequestIsInProgress first, whichever branch runs. A failure message is
	 * the ten purchase fields, then the Unity result code, the raw code and the error text. For
	 * example, not-initialized for "gem" gives "gem;;;;;;;;;;1;6;IAB not initialized".
	 */
	private void purchaseFeedbackCallToUnity(int purchaseFeedbackCode, String purchaseMessage, String errorMessage) {
		purchaseRequestIsInProgress = false;

		if (purchaseFeedbackCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {

			logDebug(TAG, "Purchase SUCCEEDED callback made to Unity: " + purchaseMessage);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchasePurchased", purchaseMessage);

		} else if (purchaseFeedbackCode == PURCHASE_RESTORED_CODE) {

			// This happens if the user attempts to purchase a non-consumable that is already owned
			logDebug(TAG, "Purchase RESTORED callback made to Unity: " + purchaseMessage);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchaseRestored", purchaseMessage);

		} else if (purchaseFeedbackCode == PURCHASE_REFUNDED_CODE) {

			// This probably is not necessary, as refunded status will show in the restore inventory function immediately
			logDebug(TAG, "Purchase REFUNDED callback made to Unity: " + purchaseMessage);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchaseRefunded", purchaseMessage);

		} else {

			StringBuffer errorCallStringBuffer = new StringBuffer();
			errorCallStringBuffer.append(purchaseMessage);
			errorCallStringBuffer.append(SEPARATOR_CHAR);
			errorCallStringBuffer.append(translatePurchaseResultToUnity(purchaseFeedbackCode));
			errorCallStringBuffer.append(SEPARATOR_CHAR);
			errorCallStringBuffer.append(purchaseFeedbackCode);
			errorCallStringBuffer.append(SEPARATOR_CHAR);
			errorCallStringBuffer.append(errorMessage);

			String failureMessage = errorCallStringBuffer.toString();

			logDebug(TAG, "Purchase FAILED callback made to Unity: " + failureMessage);
			UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchaseFailed", failureMessage);

		}
	}

	/**
	 * Unknown codes fall through to FAILED. Store-side and helper-side cancellations both map to
	 * CANCELED.
	 */
	private String translatePurchaseResultToUnity(int iabPurchaseFeedbackCode) {

		switch (iabPurchaseFeedbackCode) {
			default :
			case IabHelper.BILLING_RESPONSE_RESULT_ERROR :
				return "" + UNITY_IAP_PURCHASE_RESULT_FAILED;
			case IabHelper.BILLING_RESPONSE_RESULT_OK :
				return "" + UNITY_IAP_PURCHASE_RESULT_COMPLETED;
			case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED :
			case IabHelper.IABHELPER_USER_CANCELLED :
				return "" + UNITY_IAP_PURCHASE_RESULT_CANCELED;
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED :
				return "" + UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED;
			case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE :
				return "" + UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE;
			case PURCHASE_RESTORED_CODE :
				return "" + UNITY_IAP_PURCHASE_RESULT_RESTORED;

		}

	}

	/**
	 * Clears the map first, so it holds only the IDs of the latest call. The i-th flag belongs to
	 * the i-th ID, and the flag list must have at least as many entries as the ID list.
	 * Boolean.valueOf gives true only for "true" in any case. For example, "a;b" with "true;false"
	 * gives a=true, b=false. split drops trailing empty entries, so "a;b;" gives two IDs.
	 */
	private ArrayList<String> parseProductIDsAndConsumableStatus(String productIDsAsString, String productIsConsumableAsString) {

		isIABItemConsumableMap.clear();

		ArrayList<String> productIDsList = new ArrayList<String>(Arrays.asList(productIDsAsString.split(SEPARATOR_CHAR)));

		// Also, we are told what items are consumable and which are not.
		ArrayList<String> consumableBooleans = new ArrayList<String>(Arrays.asList(productIsConsumableAsString.split(SEPARATOR_CHAR)));

		// Now we have the whole list of products, and their consumable status next to their indexes
		// So, let's store all this to the Map for later comparison:

		int i = 0;
		for (String productID : productIDsList) {

			isIABItemConsumableMap.put(productID, Boolean.valueOf(consumableBooleans.get(i)));
			i++;
		}

		// Output for debugging:
		logDebug(TAG, "product values from Unity: " + productIDsAsString);
		logDebug(TAG, "product values after parsing on Android: " + productIDsList);
		logDebug(TAG, "product values from Unity (consumable data): " + productIsConsumableAsString);

		return productIDsList;
	}

	/**
	 * Debug output appears only when debugLogsEnabled is set. Warnings are always logged.
	 */
	private void logDebug(String tag, String message) {
		if (debugLogsEnabled) {
			Log.i(tag, message);
		}
	}

	private void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	/**
	 * Nulls the helper after disposing it, so isIabPossible returns false afterwards.
	 */
	@Override
	public void onDestroy() {
		logDebug(TAG, "onDestroy mHelper.dispose()");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

}
