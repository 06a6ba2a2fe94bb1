/*
 * Google Play side of the store billing, built on IabHelper: the constructor starts the helper's
 * set-up and, once it succeeds, takes the user from the device's accounts and reports ready.
 * Purchases go through the helper's purchase flows with one request code and the listener given at
 * construction, and the helper itself is exposed for callers that need it directly. A restore
 * needs no store request, so it completes at once.
 */
package com.sollario.subscriptionsdk.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

/**
 * Google Play billing through IabHelper. The user is the device's Google account; the publication
 * or edition GUID goes with each purchase as its developer payload.
 */
public class PS_GoogleBillingManager extends PS_BillingManager
{
	/**
	 * Request code that both purchase flows are launched with; the purchase result returns to the
	 * activity under this code.
	 */
	private static final int RC_REQUEST = 10001;

	private IabHelper mHelper;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;

	public PS_GoogleBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, String publicKey, IabHelper.OnIabPurchaseFinishedListener purchaseListener)
	{
		super(context, billingReadyListener);
		mPurchaseListener = purchaseListener;
		mHelper = new IabHelper(context, publicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				// Set-up can finish after destroy has cleared the listener; the result is then
				// ignored.
				if(mBillingReadyListener == null)
					return;
				if(result.isFailure())
				{
					mBillingReadyListener.onBillingNotSupported(PS_SubscriptionManager.GOOGLE);
					return;
				}
				// The first Google account on the device is taken as the user; with no account the
				// user becomes "", and billing is still reported ready.
				Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
				mCurrentUser = accounts.length > 0 ? accounts[0].name : "";
				mBillingReadyListener.onBillingReady(mCurrentUser);
			}
		});
	}

	@Override
	public IabHelper getGooglePurchaseHelper()
	{
		return mHelper;
	}

	@Override
	public void requestSubscriptionPurchase(Activity activity, String sku, String pubGuid)
	{
		// The publication GUID goes in as the developer payload, so the purchase carries it back.
		mHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseListener, pubGuid);
	}

	@Override
	public void requestEditionPurchase(Activity activity, String sku, String editionGuid)
	{
		mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseListener, editionGuid);
	}

	/** Google purchases come back with the inventory on every verification; nothing to fetch. */
	@Override
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener)
	{
		transactionRestoreListener.onTransactionsRestored();
	}

	@Override
	public void destroy()
	{
		super.destroy();
		// super.destroy runs first, so mBillingReadyListener is already null if a set-up callback
		// is still pending when the helper is disposed.
		mHelper.dispose();
	}
}
