// Stand-in for Amazon In-App Purchasing's PurchasingManager: the user is signed in locally, nothing is paid; only purchases a test records (recordPurchaseForTest) can be bought or restored.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

	public static final String TEST_USER_ID = "amazon-test-user";
	private static final Map<String, Item.ItemType> recorded = new LinkedHashMap<String, Item.ItemType>();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static BasePurchasingObserver observer;

	private PurchasingManager() {
	}

	/** Test entry: the user has bought sku (a restore returns it unless CONSUMABLE; a purchase request for it succeeds). */
	public static synchronized void recordPurchaseForTest(String sku, Item.ItemType itemType) {
		recorded.put(sku, itemType);
	}

	/** Test entry: forget every recorded purchase. */
	public static synchronized void clearPurchasesForTest() {
		recorded.clear();
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		MAIN.post(new Runnable() {
			public void run() {
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver o = observer;
		MAIN.post(new Runnable() {
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse(TEST_USER_ID));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String id = UUID.randomUUID().toString();
		final Receipt receipt = recorded.containsKey(sku) ? new Receipt(sku, recorded.get(sku), "amazon-token-" + sku) : null;
		final BasePurchasingObserver o = observer;
		MAIN.post(new Runnable() {
			public void run() {
				o.onPurchaseResponse(new PurchaseResponse(id, TEST_USER_ID, receipt));
			}
		});
		return id;
	}

	/**
	 * The offset is ignored and every non-consumable comes back at once, where the real SDK pages
	 * from the offset.
	 */
	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		final Set<Receipt> receipts = new HashSet<Receipt>();
		for (Map.Entry<String, Item.ItemType> r : recorded.entrySet()) {
			if (r.getValue() != Item.ItemType.CONSUMABLE) receipts.add(new Receipt(r.getKey(), r.getValue(), "amazon-token-" + r.getKey()));
		}
		final BasePurchasingObserver o = observer;
		MAIN.post(new Runnable() {
			public void run() {
				o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(TEST_USER_ID, receipts));
			}
		});
		return UUID.randomUUID().toString();
	}
}
