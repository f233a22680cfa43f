import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.draderel.androidiablibrary.IABBridge;
import com.draderel.androidiablibrary.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does a Unity game's part, as its C# scripts would, against the Play billing stand-in built from
 * the listing file (one SKU detail JSON a line). Every Unity message is printed as it comes.
 * Run: mvn -B -q -Pexample test [-Dkey=...] [-Dproducts=a;b] [-Dconsumable=true;false] [-Dbuy=a]
 * [-Dstore=file] [-Ddebug=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() throws Exception {
		boolean debug = Boolean.getBoolean("debug");
		if (debug) {
			ShadowLog.stream = System.out;
		}
		String products = System.getProperty("products", "coins;shield");
		String consumable = System.getProperty("consumable", "true;false");
		UnityGame game = new UnityGame(Files.readAllLines(Paths.get(System.getProperty("store", "example/listing.txt"))));

		IABBridge bridge = new IABBridge();
		bridge.debugLogsEnabled = debug;
		bridge.init(System.getProperty("key", ""));
		game.await(1);
		System.out.println("isIabPossible() after init: " + bridge.isIabPossible());

		bridge.requestProductInfo(products, consumable);
		game.await(2);

		bridge.startPurchase(System.getProperty("buy", "coins"));
		ShadowActivity.IntentSenderRequest screen = shadowOf(game.controller.get()).getLastIntentSenderRequest();
		if (screen != null) {
			// The store's purchase screen is open: the player backs out without paying.
			shadowOf(game.controller.get()).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		}
		game.await(3);

		bridge.restoreNonConsumablePurchases(products, consumable);
		game.await(4);

		game.controller.pause().stop().destroy();
		System.out.println("isIabPossible() after destroy: " + bridge.isIabPossible());
	}

}
