package com.sollario.subscriptionsdk;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;

/**
 * A store's billing, as PS_SubscriptionManager uses it. Set-up ends in
 * BillingReadyListener.onBillingReady(user) or onBillingNotSupported(platform); purchases are
 * reported to the listener the store's manager was given.
 */
public abstract class PS_BillingManager
{
	protected Activity mContext;
	protected PS_Misc.BillingReadyListener mBillingReadyListener;
	protected String mCurrentUser;

	public PS_BillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener)
	{
		mContext = context;
		mBillingReadyListener = billingReadyListener;
	}

	/** The Google billing helper, null on other stores. */
	public IabHelper getGooglePurchaseHelper()
	{
		return null;
	}

	public String getCurrentUser()
	{
		return mCurrentUser;
	}

	/**
	 * Stores with nothing to check first report ready at once, on the caller's thread.
	 * readyListener must not be null.
	 */
	public void requestProductVerify(PS_Misc.ReadyListener readyListener)
	{
		readyListener.onReady();
	}

	public abstract void requestSubscriptionPurchase(Activity activity, String sku, String pubGuid);

	public abstract void requestEditionPurchase(Activity activity, String sku, String editionGuid);

	public abstract void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener);

	/**
	 * Subclass callbacks check mBillingReadyListener for null, so a store answer that arrives
	 * after this is dropped.
	 */
	public void destroy()
	{
		mContext = null;
		mBillingReadyListener = null;
	}
}
