// Stand-in for the Play billing sample's IabHelper: billing is available but nothing is paid; only purchases a test records (recordPurchaseForTest) are owned or can be bought.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Purchases recorded by tests: {itemType, sku, developerPayload, orderId, purchaseTime}. */
	private static final List<String[]> recorded = new ArrayList<String[]>();
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The public key is ignored and no signature is checked, unlike the sample, which verifies
	 * each purchase.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/** Test entry: the user owns (and may buy) sku of itemType ("subs" or "inapp"), bought with developerPayload. */
	public static synchronized void recordPurchaseForTest(String itemType, String sku, String developerPayload) {
		// Order ids count from the list size, so an id can repeat after purchases are consumed or
		// cleared.
		recorded.add(new String[] { itemType, sku, developerPayload, "test-order-" + (recorded.size() + 1), "" + System.currentTimeMillis() });
	}

	/** Test entry: forget every recorded purchase. */
	public static synchronized void clearPurchasesForTest() {
		recorded.clear();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(ITEM_TYPE_INAPP, sku, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(ITEM_TYPE_SUBS, sku, listener, extraData);
	}

	private void launch(String itemType, String sku, final OnIabPurchaseFinishedListener listener, String extraData) {
		String[] owned = null;
		synchronized (IabHelper.class) {
			for (String[] r : recorded) if (r[1].equals(sku)) owned = r;
			if (owned != null) {
				recorded.remove(owned);
				owned = new String[] { itemType, sku, extraData, owned[3], owned[4] };
				recorded.add(owned);
			}
		}
		final Purchase info = owned == null ? null : purchase(owned);
		handler.post(new Runnable() {
			public void run() {
				if (info == null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				else listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), info);
			}
		});
	}

	/**
	 * Always false here; the sample's helper returns true for its own purchase request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				synchronized (IabHelper.class) {
					for (String[] r : recorded) inv.addPurchase(purchase(r));
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		synchronized (IabHelper.class) {
			for (Iterator<String[]> it = recorded.iterator(); it.hasNext();) if (it.next()[1].equals(purchase.getSku())) it.remove();
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	/**
	 * Does nothing here; the sample's helper unbinds the billing service.
	 */
	public void dispose() {
	}

	private Purchase purchase(String[] r) {
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", r[3]);
			o.put("packageName", context.getPackageName());
			o.put("productId", r[1]);
			o.put("purchaseTime", Long.parseLong(r[4]));
			o.put("developerPayload", r[2] == null ? "" : r[2]);
			o.put("purchaseToken", "test-token-" + r[1]);
			return new Purchase(r[0], o.toString(), "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
