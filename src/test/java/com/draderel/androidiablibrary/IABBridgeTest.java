/*
 * Drives IABBridge against a UnityGame whose billing service lists gem and sword, and checks the
 * Unity messages that each call produces, in order. Owned purchases are put straight into the
 * service's owned map and signed with the test's private key, so IabHelper's check against the
 * public key given to init passes unless a test pairs JSON with another JSON's signature.
 */
package com.draderel.androidiablibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

/**
 * Each job through IABBridge as a game joins it. Paid purchases are made here alone: the test
 * signs them with a key pair of its own, whose public half it gives to init.
 */
@RunWith(RobolectricTestRunner.class)
public class IABBridgeTest {

	private static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
			+ "\"price_currency_code\":\"USD\",\"title\":\"Gem\",\"description\":\"One gem\"}";
	private static final String SWORD = "{\"productId\":\"sword\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
			+ "\"price_currency_code\":\"USD\",\"title\":\"Sword\",\"description\":\"A sword\"}";

	private UnityGame game;
	private KeyPair keys;
	private IABBridge bridge;

	@Before
	public void setUp() throws Exception {
		game = new UnityGame(Arrays.asList(GEM, SWORD));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		bridge = new IABBridge();
	}

	private void init() throws Exception {
		// NO_WRAP base64 of the X.509 encoding, the form IabHelper decodes into an
		// X509EncodedKeySpec.
		bridge.init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Waits for one message beyond those already sent, the one that init's setup produces.
		game.await(UnityPlayer.messages.size() + 1);
	}

	private static String purchase(String sku, int state) {
		// State 0 means purchased and 2 refunded; the token is "tok-" plus the SKU, which
		// finishPurchase and the consume path match on.
		return "{\"orderId\":\"GPA.7\",\"packageName\":\"app\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,"
				+ "\"purchaseState\":" + state + ",\"developerPayload\":\"pay\",\"purchaseToken\":\"tok-" + sku + "\"}";
	}

	private String sign(String json) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private void own(String sku, int state) throws Exception {
		// The JSON is the key and its signature the value, as getPurchases hands them back in
		// parallel lists.
		game.store.owned.put(purchase(sku, state), sign(purchase(sku, state)));
	}

	/**
	 * Answers the store's purchase screen that startPurchase opened.
	 */
	private void answerScreen(int resultCode, String json, String signature) {
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
		// Taken from the last screen opened so that it equals the request code IabHelper stored.
		int requestCode = shadowOf(game.controller.get()).getLastIntentSenderRequest().requestCode;
		shadowOf(game.controller.get()).callOnActivityResult(requestCode, resultCode, data);
	}

	@Test
	public void initSetsUpBillingOrFails() throws Exception {
		assertFalse(bridge.isIabPossible());
		init();
		assertEquals("AndroidPurchaseBridge_callback", UnityPlayer.messages.get(0)[0]);
		assertEquals("InitSuccessful ", UnityGame.message(0));
		assertTrue(bridge.isIabPossible());

		// Makes bindService fail for the billing action, so the new bridge's setup fails
		// synchronously with BILLING_UNAVAILABLE and Unity gets "InitFailed".
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		IABBridge refused = new IABBridge();
		refused.init("key");
		// Message 0 is the first bridge's "InitSuccessful", so the refusal is message 1.
		assertEquals("InitFailed ", game.await(2));
		assertFalse(refused.isIabPossible());
	}

	@Test
	public void productRequestListsProductsAndReportsOwned() throws Exception {
		bridge.requestProductInfo("gem;sword", "true;false");
		// Before init, the request fails at once, with no wait.
		assertEquals("ProductRequestFailed ", UnityGame.message(0));
		init();

		own("sword", 2);
		// The second request is made while the first is still pending, and the test expects it to
		// fail at once as message 2.
		bridge.requestProductInfo("gem;sword", "true;false");
		bridge.requestProductInfo("gem", "true");
		assertEquals("ProductRequestFailed ", UnityGame.message(2));
		game.await(5);
		// The owned sword is in state 2, so it is reported as refunded, with its fields in this
		// order and the listing's currency and micros at the end.
		assertEquals("PurchaseRefunded sword;GPA.7;" + sign(purchase("sword", 2)) + ";pay;tok-sword;1700000000000;2;" + purchase("sword", 2) + ";USD;4990000",
				UnityGame.message(3));
		// 2 products follow, each as sku, price, title, description, micros and currency, in the
		// listing's order.
		assertEquals("ProductRequestSuccessful 2;gem;$0.99;Gem;One gem;990000;USD;sword;$4.99;Sword;A sword;4990000;USD", UnityGame.message(4));
	}

	@Test
	public void purchaseEndsInPurchasedFailedOrRestored() throws Exception {
		bridge.startPurchase("gem");
		assertEquals("PurchaseFailed gem;;;;;;;;;;1;6;IAB not initialized", UnityGame.message(0));
		init();

		String paid = purchase("gem", 0);
		assertTrue(bridge.startPurchase("gem", "pay"));
		answerScreen(Activity.RESULT_OK, paid, sign(paid));
		assertEquals("PurchasePurchased gem;GPA.7;" + sign(paid) + ";pay;tok-gem;1700000000000;0;" + paid + ";USD;990000", UnityGame.message(2));

		assertTrue(bridge.startPurchase("gem"));
		answerScreen(Activity.RESULT_CANCELED, null, null);
		assertEquals("PurchaseFailed gem;;;;;;;;;;2;" + IabHelper.IABHELPER_USER_CANCELLED + ";User cancelled", UnityGame.message(3));

		assertTrue(bridge.startPurchase("gem"));
		// A valid signature over other JSON fails verification, which ends as -3.
		answerScreen(Activity.RESULT_OK, paid, sign(purchase("sword", 0)));
		assertEquals("PurchaseFailed gem;;;;;;;;;;1;" + IabHelper.IABHELPER_VERIFICATION_FAILED + ";Signature verification failed",
				UnityGame.message(4));

		bridge.startPurchase("ruby");
		// ruby is not in the listing, so the service's ITEM_UNAVAILABLE (4) comes back before any
		// screen opens.
		assertEquals("PurchaseFailed ruby;;;;;;;;;;4;4;Item unavailable", UnityGame.message(5));

		own("sword", 0);
		// sword is already owned, so no screen opens, startPurchase returns false and the owned
		// purchase is reported as restored.
		assertFalse(bridge.startPurchase("sword"));
		assertTrue(UnityGame.message(6).startsWith("PurchaseRestored sword;GPA.7;"));
	}

	@Test
	public void finishPurchaseConsumesOwnedConsumable() throws Exception {
		init();
		own("gem", 0);
		bridge.forceUpdateProductList("gem", "true");
		bridge.finishPurchase("gem", "GPA.7", "tok-gem");
		assertEquals("ConsumeFinished GPA.7;tok-gem", game.await(2));
		// Consuming by token removed the purchase from the service's owned map.
		assertTrue(game.store.owned.isEmpty());
	}

	@Test
	public void restoreReportsGenuineNonConsumables() throws Exception {
		init();
		// sword's JSON paired with gem's signature fails verification, so no PurchaseRestored
		// message comes before RestoreFinished.
		game.store.owned.put(purchase("sword", 0), sign(purchase("gem", 0)));
		bridge.restoreNonConsumablePurchases("gem;sword", "true;false");
		assertEquals("RestoreFinished 1", game.await(2));

		own("sword", 0);
		bridge.restoreNonConsumablePurchases("gem;sword", "true;false");
		game.await(4);
		assertTrue(UnityGame.message(2).startsWith("PurchaseRestored sword;GPA.7;"));
		assertEquals("RestoreFinished 2", UnityGame.message(3));
	}

	@Test
	public void destroyEndsBilling() throws Exception {
		init();
		// Destroying the activity passes onDestroy to the plugins, after which billing is no
		// longer possible.
		game.controller.pause().stop().destroy();
		assertFalse(bridge.isIabPossible());
	}

}
