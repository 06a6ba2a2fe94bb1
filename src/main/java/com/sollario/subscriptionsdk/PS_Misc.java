/*
 * Callback interfaces through which the store billing managers, the legacy and login checks and
 * the subscription API report back to their callers. Of the implementations shown, Amazon sends
 * BillingReadyListener the store's user id and Google the device's first Google account name, or
 * "" when there is none. Amazon's restored receipts and subscription purchases carry a null eGuid,
 * and its revocations a null purchase token. The legacy check calls SubscriptionsVerifiedListener
 * even when it finds nothing, so a caller waiting on it is never left hanging.
 */
package com.sollario.subscriptionsdk;

import com.amazon.inapp.purchasing.Item;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

/**
 * The listener interfaces of the subscription SDK.
 */
public class PS_Misc
{
	public interface PurchaseListener
	{
		public void onPurchaseSuccess();
		public void onPurchaseFail();
	}

	public interface SubscriptionsVerifiedListener
	{
		public void onSubscriptionsVerified();
	}

	public interface TransactionRestoreListener
	{
		public void onTransactionsRestored();
	}

	public interface APIFinishedListener
	{
		public void finished();
		public void failed();
	}

	public interface ItemPurchaseListener
	{
		public void onItemRevoked(String user_id, String item_id, String purchase_token);
		public void onItemPurchased(Item.ItemType item_type, String eGuid, String user_id, String product_id, String purchase_token);
		public void onPurchaseFailed();
	}

	public interface SubsObserver
	{
		public void onSubsUpdated();
	}

	public interface BillingReadyListener
	{
		public void onBillingReady(String user_id);
		public void onBillingNotSupported(int platform);
	}

	public interface ReadyListener
	{
		public void onReady();
	}

	public interface GetProductsListener
	{
		public void onSuccess(ArrayList<PS_SubscriptionProduct> products);
		public void onFail();
	}

	public interface GetAccessListener
	{
		public void onAccessGranted();
		public void onAccessDenied();
	}

	public interface GetSinglePurchasesListener
	{
		public void onSuccess(ArrayList<PS_EditionPurchase> purchases);
		public void onFail();
	}
}
