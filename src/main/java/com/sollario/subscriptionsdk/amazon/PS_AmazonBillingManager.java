/*
 * Amazon Appstore side of the store billing: the purchasing observer registered in the constructor
 * drives set-up (SDK available, then a user-id request, then a ready or not-supported callback)
 * and receives every purchase and purchase-updates response. An edition purchase stores its
 * request id so the response can be matched back to the edition GUID; a subscription purchase
 * stores nothing. A restore asks for all purchase updates from the beginning. After destroy clears
 * the listeners, each observer callback checks them first and drops late responses.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import java.util.HashMap;

/**
 * Amazon Appstore billing through PurchasingManager. Purchases and restored receipts go to the
 * ItemPurchaseListener; an edition purchase is matched to its edition GUID by its request id.
 * A restore is reported at once when it brought no subscription; otherwise the subscription
 * manager reports it when the subscriptions have been verified.
 */
public class PS_AmazonBillingManager extends PS_BillingManager
{
	/**
	 * Receives purchases, restored receipts and revoked SKUs; null after destroy.
	 */
	private PS_Misc.ItemPurchaseListener mItemPurchaseListener;
	/**
	 * Set only while a restore is pending, and cleared after the first purchase-updates response.
	 */
	private PS_Misc.TransactionRestoreListener mRestoreListener;
	/**
	 * Maps a purchase request id to its edition GUID, from requestEditionPurchase until the
	 * matching response arrives.
	 */
	private HashMap<String, String> mEditionRequests = new HashMap<String, String>();

	public PS_AmazonBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener)
	{
		super(context, billingReadyListener);
		mItemPurchaseListener = itemPurchaseListener;
		// Every store answer arrives through this one observer, so all the state it reads lives in
		// the fields above.
		PurchasingManager.registerObserver(new BasePurchasingObserver(context)
		{
			@Override
			public void onSdkAvailable(boolean isSandboxMode)
			{
				// Set-up is not finished until the user id comes back, so onBillingReady waits for
				// it.
				PurchasingManager.initiateGetUserIdRequest();
			}

			@Override
			public void onGetUserIdResponse(GetUserIdResponse response)
			{
				// A null listener means destroy has already run.
				if(mBillingReadyListener == null)
					return;
				if(response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
				{
					// The user id is stored before the callback so getCurrentUser is already valid
					// inside it.
					mCurrentUser = response.getUserId();
					mBillingReadyListener.onBillingReady(mCurrentUser);
				}
				else
					mBillingReadyListener.onBillingNotSupported(PS_SubscriptionManager.AMAZON);
			}

			@Override
			public void onPurchaseResponse(PurchaseResponse response)
			{
				// The entry is removed before the listener check so the map does not keep it after
				// destroy; a subscription request has no entry and yields null.
				String editionGuid = mEditionRequests.remove(response.getRequestId());
				if(mItemPurchaseListener == null)
					return;
				if(response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
				{
					Receipt receipt = response.getReceipt();
					mItemPurchaseListener.onItemPurchased(receipt.getItemType(), editionGuid, response.getUserId(), receipt.getSku(), receipt.getPurchaseToken());
				}
				else
					mItemPurchaseListener.onPurchaseFailed();
			}

			@Override
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
			{
				if(mItemPurchaseListener == null)
					return;
				// Becomes true once any restored receipt is a non-consumable, such as a
				// subscription or entitlement.
				boolean subscriptions = false;
				if(response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
				{
					for(String sku : response.getRevokedSkus())
						mItemPurchaseListener.onItemRevoked(response.getUserId(), sku, null);
					for(Receipt receipt : response.getReceipts())
					{
						subscriptions |= receipt.getItemType() != Item.ItemType.CONSUMABLE;
						mItemPurchaseListener.onItemPurchased(receipt.getItemType(), null, response.getUserId(), receipt.getSku(), receipt.getPurchaseToken());
					}
				}
				// With no subscriptions restored there is nothing left to verify, so the restore
				// is reported here; otherwise the listener is not called here. A failed request
				// also counts as nothing restored.
				if(!subscriptions && mRestoreListener != null)
					mRestoreListener.onTransactionsRestored();
				// Cleared in every case so a later purchase-updates response cannot report the
				// same restore again.
				mRestoreListener = null;
			}
		});
	}

	@Override
	public void requestSubscriptionPurchase(Activity activity, String sku, String pubGuid)
	{
		PurchasingManager.initiatePurchaseRequest(sku);
	}

	@Override
	public void requestEditionPurchase(Activity activity, String sku, String editionGuid)
	{
		// The request id that the store returns is the key that onPurchaseResponse will see.
		mEditionRequests.put(PurchasingManager.initiatePurchaseRequest(sku), editionGuid);
	}

	@Override
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener)
	{
		mRestoreListener = transactionRestoreListener;
		// Offset.BEGINNING asks for the whole purchase history, not only the updates since the
		// last request.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		mItemPurchaseListener = null;
		mRestoreListener = null;
	}
}
