package com.ralsarex.aok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.ralsarex.aok.payment.AokPayment;
import com.unity3d.player.UnityPlayer;

import java.security.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * Collects the calls seen by the shadow, in call order.
	 */
	static String events = "";

	@Implements(FlurryAgent.class)
	public static class ShadowFlurryAgent {
		@Implementation
		protected static FlurryEventRecordStatus logEvent(String eventId, Map<String, String> parameters) {
			events += eventId + " " + parameters + "; ";
			return null;
		}

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String eventId) {
			return logEvent(eventId, null);
		}
	}

	/**
	 * keys signs the purchases the plugin should accept; its public half is what setUpPayments
	 * passes to InitPayment.
	 */
	final PlayBillingStandIn play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
	final UnityCallPlugin plugin = new UnityCallPlugin();
	final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	ActivityController<MainActivity> host;

	public PluginTest() throws Exception {
	}

	/** A fresh start of the game. */
	@Before
	public void launch() throws Exception {
		play.add("gold", "$0.99", "USD", "Gold", "Bag");
		play.add("gems", "1,09 €", "EUR", "Gems", "Box");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		// Clears the payment singleton so that a relaunch within a test starts unconfigured, as a
		// fresh process would.
		var instance = AokPayment.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UnityPlayer.messages.clear();
		host = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf((TelephonyManager) host.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
	}

	static void settle() throws Exception {
		// Waits until the main looper has been idle on 50 checks in a row, about a second, so
		// answers posted by billing worker threads are delivered.
		for (int quiet = 0; quiet < 50; quiet = shadowOf(getMainLooper()).isIdle() ? quiet + 1 : 0) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	void setUpPayments(String... productIds) throws Exception {
		// Makes the calls from a thread other than the main one and waits for it, then settles to
		// let the billing answers arrive.
		var game = new Thread(() -> {
			plugin.InitPayment(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
			plugin.getServerProductIds(productIds);
		});
		game.start();
		game.join();
		settle();
	}

	String buy(String sku) throws Exception {
		plugin.buyProduct(sku, "order-1");
		var screen = shadowOf(host.get()).getNextStartedActivityForResult();
		var result = play.purchaseScreen(screen.intent);
		shadowOf(host.get()).receiveResult(screen.intent, result.getResultCode(), result.getResultData());
		return last();
	}

	static String last() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
	}

	@Test
	public void paidSignedPurchasesAwaitConfirmation() throws Exception {
		// Before InitPayment, a purchase reports that it is not supported.
		plugin.buyProduct("gold", "order-1");
		assertEquals("not Support ", last());
		setUpPayments("gold", "gems");
		// A key the app does not know makes verification fail, so the purchase reports -1003.
		play.pay(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		assertEquals("google server response code is -1003", buy("gems"));
		// This purchase gets token-2, because the rejected one used token-1.
		play.pay(keys.getPrivate());
		String purchase = """
				{"token":"token-2","sku":"gold","orderId":"GPA.token-2"}""";
		assertEquals(purchase, buy("gold"));
		// Destroying the activity unbinds the billing service exactly once.
		host.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// After a relaunch, the unconsumed purchase is reported again as the second message, while
		// the rejected token-1 is filtered out.
		launch();
		setUpPayments("gold", "gems");
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals(purchase, last());
		// transitionFinish consumes token-2, so consuming it again gets 8, meaning not owned.
		plugin.transitionFinish();
		settle();
		assertEquals(8, play.consumePurchase(3, "", "token-2"));
	}

	/**
	 * Shadowing FlurryAgent needs its package instrumented; the shadow appends each event to
	 * events.
	 */
	@Test
	@Config(shadows = ShadowFlurryAgent.class, instrumentedPackages = "com.flurry")
	public void eventsReachFlurry() {
		plugin.SendEvent("start");
		plugin.SendEventParam("level", "level5");
		assertEquals("start null; level {level5=level5}; ", events);
	}

	/** The README's example: the game's calls; Play's stand-in answers unpaid. */
	@Test
	public void example() throws Exception {
		String[] ids = new String[25];
		Arrays.fill(ids, "unknown");
		ids[0] = "gold";
		ids[24] = "gems";
		setUpPayments(ids);
		// With no payment set, the purchase screen cancels, which is reported as -1005.
		buy("gold");
		plugin.transitionFinish();
		String device = plugin.getOsVersion() + ", " + plugin.getCountryCode(host.get()) + ", " + plugin.IsSupportGoogle();
		System.out.println("OS version, country, Google support: " + device);
		plugin.SendEvent("example_start");
		plugin.SendEventParam("example_level", "level5");
		// No shadow is active here, so Flurry itself records the event.
		assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("started"));
		assertEquals(android.os.Build.VERSION.RELEASE + ", fr, true", device);
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals("""
				[{"priceSymbol":"$","price":"$0.99","desc":"Bag","title":"Gold","currencyCode":"USD","currencySymbol":"$","sku":"gold"},\
				{"priceSymbol":"€","price":"1,09 €","desc":"Box","title":"Gems","currencyCode":"EUR","currencySymbol":"€","sku":"gems"}]""",
				UnityPlayer.messages.get(0)[2]);
		assertEquals("google server response code is -1005", last());
	}
}
