/*
 * Drives the subscription SDK from a plain Robolectric activity against the feed server on port
 * 8089, with IabHelper and PurchasingManager purchases cleared before each test. verified() builds
 * a PS_SubscriptionManager and waits for onBillingReady, then calls initialize and waits for its
 * callback. waitFor runs the main looper through a new AppDriver for up to 10 s. The tests record
 * purchases, change connectivity or go offline. They then check requestPermission, product lists,
 * requests the server received, the log and the local PS_SubsDataSource.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import com.sollario.jp.AppDriver;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.FeedServer;

/** The subscription SDK as the tab host uses it, against the feed server and the billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PS_SubscriptionManagerTest {
	/**
	 * PUB is recorded as a subscription's payload and asked for in requestPermission. EDITION is
	 * the only edition ever bought singly; OTHER_EDITION never is.
	 */
	static final String PUB = "7a3e5c10-2b4f-4d8e-9c61-0f5a8b2d4e93", SUB_SKU = "nc_monthly_subscription", EDITION_SKU = "nc_single_edition";
	static final String EDITION = "0c141127-1e2d-4a5b-9c00-000000000001", OTHER_EDITION = "0c141120-1e2d-4a5b-9c00-000000000002";

	FeedServer server;
	Activity activity;

	@Before
	public void setUp() {
		server = FeedServer.start(8089);
		IabHelper.clearPurchasesForTest();
		PurchasingManager.clearPurchasesForTest();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void waitFor(BooleanSupplier condition) {
		assertTrue("timed out", new AppDriver().runUntil(condition, 10000));
	}

	/** Created as the tab host creates it; initialize once billing is ready; wait for onSubscriptionsVerified. */
	PS_SubscriptionManager verified(int platform) throws Exception {
		final boolean[] done = new boolean[2];
		// done[0] is set by onBillingReady and done[1] by initialize's callback, and initialize
		// runs only after billing is ready. onBillingNotSupported sets nothing, so an unsupported
		// platform ends in the waitFor timeout.
		PS_SubscriptionManager manager = new PS_SubscriptionManager(activity, platform, activity.getPackageName(), false, null, new PS_Misc.BillingReadyListener() {
			public void onBillingReady(String user_id) { done[0] = true; }
			public void onBillingNotSupported(int platform) { }
		}, "public-key");
		waitFor(() -> done[0]);
		manager.initialize(() -> done[1] = true);
		waitFor(() -> done[1]);
		return manager;
	}

	@Test
	public void verificationEndsWithAndWithoutTheProducts() throws Exception {
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, verification still finishes, but with a null product list and a
		// toast beginning Could not verify subscriptions.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertNull(verified(PS_SubscriptionManager.GOOGLE).getProductList());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not verify subscriptions"));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		PS_SubscriptionManager manager = verified(PS_SubscriptionManager.GOOGLE);
		// Online, both of the server's products load with the subscription first. With no purchase
		// recorded, the publication is still refused.
		assertEquals(2, manager.getProductList().size());
		assertEquals(SUB_SKU, manager.getSubscriptionList().get(0).product_id);
		assertFalse(manager.requestPermission(PUB, ""));

		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(2, verified(PS_SubscriptionManager.GOOGLE).getProductList().size()); // the copy kept on disk
	}

	@Test
	public void accessOnlyForWhatTheStoreHasRecorded() throws Exception {
		// With nothing bought, the edition is refused.
		assertFalse(verified(PS_SubscriptionManager.GOOGLE).requestPermission(PUB, EDITION));

		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_INAPP, EDITION_SKU, EDITION);
		// Each check verifies a new manager, so it runs after the purchase recorded just before
		// it.
		PS_SubscriptionManager manager = verified(PS_SubscriptionManager.GOOGLE);
		assertTrue(manager.requestPermission(PUB, EDITION));
		// A single-edition purchase opens only the edition it was bought for.
		assertFalse(manager.requestPermission(PUB, OTHER_EDITION));

		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, SUB_SKU, PUB);
		// A subscription recorded for PUB opens an edition never bought singly, and the
		// upper-cased id still matches.
		assertTrue(verified(PS_SubscriptionManager.GOOGLE).requestPermission(PUB.toUpperCase(), OTHER_EDITION));
	}

	@Test
	public void purchaseFailsUnpaidAndIsPostedWhenPaid() throws Exception {
		PS_SubscriptionManager manager = verified(PS_SubscriptionManager.GOOGLE);
		final String[] outcome = new String[1];
		PS_Misc.PurchaseListener listener = new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() { outcome[0] = "success"; }
			public void onPurchaseFail() { outcome[0] = "fail"; }
		};
		// With nothing recorded the purchase calls onPurchaseFail and grants nothing.
		manager.requestSubscriptionPurchase(activity, SUB_SKU, PUB, listener);
		waitFor(() -> outcome[0] != null);
		assertEquals("fail", outcome[0]);
		assertFalse(manager.requestPermission(PUB, ""));

		// Once recorded, the same request succeeds and grants access. It also posts the token,
		// test-token- plus the SKU, in a purchase request the server records.
		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, SUB_SKU, "");
		outcome[0] = null;
		manager.requestSubscriptionPurchase(activity, SUB_SKU, PUB, listener);
		waitFor(() -> outcome[0] != null);
		assertEquals("success", outcome[0]);
		assertTrue(manager.requestPermission(PUB, ""));
		assertTrue(server.received("purchase").stream().anyMatch(body -> body.contains("\"purchase_token\":\"test-token-" + SUB_SKU + "\"")));
		// The token must reach the server but appear in no ShadowLog entry.
		assertTrue("no purchase token in the system log", ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("test-token-")));
	}

	@Test
	public void everyOwnedSubscriptionCountsAndAnInventoryAfterDestroyIsDropped() throws Exception {
		final String otherPub = "1b2c3d4e-0000-4000-8000-000000000002", otherSku = "nc_weekend_subscription";
		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, SUB_SKU, PUB);
		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, otherSku, otherPub);
		ArrayList<PS_SubscriptionProduct> products = new ArrayList<>();
		for (String sku : new String[] { SUB_SKU, otherSku }) {
			PS_SubscriptionProduct product = new PS_SubscriptionProduct();
			product.product_id = sku;
			products.add(product);
		}
		IabHelper helper = new IabHelper(activity, "public-key");
		final boolean[] verified = new boolean[1];
		// PS_IAPSubManager is used directly with a null first argument. After verifyProducts its
		// map has a key for each owned subscription's payload, so both publications count.
		PS_IAPSubManager subscriptions = new PS_IAPSubManager(null, activity, PS_SubscriptionManager.GOOGLE, helper);
		subscriptions.verifyProducts(() -> verified[0] = true, "user", products);
		waitFor(() -> verified[0]);
		assertTrue(subscriptions.containsKey(PUB));
		assertTrue(subscriptions.containsKey(otherPub));

		PS_IAPSubManager closed = new PS_IAPSubManager(null, activity, PS_SubscriptionManager.GOOGLE, helper);
		// This manager is destroyed before the main looper runs. Its callback throws if it is ever
		// called, and its map must stay empty.
		closed.verifyProducts(() -> { throw new AssertionError("reported after destroy"); }, "user", products);
		closed.destroy();
		// idleMainLooper runs the inventory result queued before destroy, which must be dropped.
		ShadowLooper.idleMainLooper();
		assertTrue(closed.isEmpty());
	}

	@Test
	public void overlappingProductRequestsBothAnswer() throws Exception {
		// API_URL is set from the ps_subs_api_url resource because API_Helper is called here
		// without a manager.
		API_Helper.API_URL = activity.getString(R.string.ps_subs_api_url);
		final ArrayList<String> answers = new ArrayList<>();
		PS_Misc.GetProductsListener listener = new PS_Misc.GetProductsListener() {
			public void onSuccess(ArrayList<PS_SubscriptionProduct> products) { answers.add("products"); }
			public void onFail() { answers.add("failed"); }
		};
		API_Helper.getProducts(PS_SubscriptionManager.GOOGLE, activity.getPackageName(), activity, listener);
		java.io.File feeds = new java.io.File(activity.getCacheDir(), "feeds");
		// Polls up to 100 times at 50 ms, 5 s in all, until the first request has written an
		// answer into the feeds cache dir. The second request is then sent offline.
		for (int i = 0; i < 100 && !(feeds.list() != null && feeds.list().length > 0); i++) Thread.sleep(50); // the first has its answer
		AppDriver.offline();
		API_Helper.getProducts(PS_SubscriptionManager.GOOGLE, activity.getPackageName(), activity, listener); // fails, after the first ends
		waitFor(() -> answers.size() == 2);
		assertEquals(java.util.Arrays.asList("products", "products"), answers); // the second from the copy the first kept
	}

	@Test
	public void singlePurchasesOfALongUserIdAreFoundAndRemoveAllForgetsThem() throws Exception {
		verified(PS_SubscriptionManager.GOOGLE);
		// The long id with ?, > and @ must survive both the posted purchase and the lookup that
		// finds it.
		final String user = "a.subscriber.with.a.rather.long.address?>@northamptonchronicle.example";
		server.registerSinglePayment(EDITION_SKU, "token-1");
		final String[] outcome = new String[1];
		// The payment is registered on the server first so that the posted purchase can finish.
		// The outcome is then reset for the lookup.
		API_Helper.addGoogleSinglePurchase(activity, activity.getPackageName(), user, EDITION_SKU, "token-1", EDITION, "order-1", new PS_Misc.APIFinishedListener() {
			public void finished() { outcome[0] = "posted"; }
			public void failed() { outcome[0] = "failed"; }
		});
		waitFor(() -> outcome[0] != null);
		outcome[0] = null;
		API_Helper.getSinglePurchase(activity, user, PS_SubscriptionManager.GOOGLE, activity.getPackageName(), new PS_Misc.GetSinglePurchasesListener() {
			public void onSuccess(ArrayList<PS_EditionPurchase> purchases) { outcome[0] = "found " + purchases.size(); }
			public void onFail() { outcome[0] = "failed"; }
		});
		waitFor(() -> outcome[0] != null);
		assertEquals("found 1", outcome[0]);

		// The local store is opened for the same user. One created single edition is listed, and
		// removeAll empties the list.
		PS_SubsDataSource store = new PS_SubsDataSource(activity, user);
		store.createSingleEdition(EDITION_SKU, EDITION, user, "token-1");
		assertEquals(1, store.getSingles().size());
		store.removeAll();
		assertEquals(0, store.getSingles().size());
	}

	@Test
	public void amazonRestoreReachesItsListener() throws Exception {
		PurchasingManager.recordPurchaseForTest(SUB_SKU, Item.ItemType.SUBSCRIPTION);
		server.recordSubscription(SUB_SKU);
		// On the Amazon platform a recorded purchase grants nothing after verification. Only
		// restoreTransactions grants it, once its listener has fired.
		PS_SubscriptionManager manager = verified(PS_SubscriptionManager.AMAZON);
		assertFalse(manager.requestPermission(PUB, ""));

		final boolean[] restored = new boolean[1];
		manager.restoreTransactions(() -> restored[0] = true);
		waitFor(() -> restored[0]);
		assertTrue(manager.requestPermission(PUB, ""));
	}
}
