/*
 * Keeps the current subscriptions as an insertion-ordered map from a publication key to its
 * purchase, refilled by verifyProducts. Platform 0 queries the billing inventory through IabHelper
 * and stores each subscription purchase. Platform 1 re-verifies the subscriptions stored in
 * PS_SubsDataSource with the server and updates that store. Each path ends by calling the
 * SubscriptionsVerifiedListener unless destroy() has run. Subclasses change the inventory path by
 * overriding getInventoryListener and the other path by overriding verifyAmazonProduct.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PS_IAPSubManager extends LinkedHashMap<String, PS_SubscriptionPurchase> {
	private static final long serialVersionUID = 1L;
	
	protected static String TAG = "PS_SubscriptionManager";
	
	// Key of an app-wide subscription; while present, every key counts as contained
    private static String APP_SUBSCRIPTION = "00000000-0000-0000-0000-000000000000";
    
	protected PS_SubsDataSource mDataSource; 
	protected Activity mContext;
	
	/**
	 * Selects the path in verifyProducts: 0 for the inventory query, 1 for server verification.
	 * Any other value starts neither path, and the listener is not called.
	 */
	protected int mPlatform;
	
	protected PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener;
	protected String mCurrentUser;
	
	/**
	 * Set by destroy(); the callbacks in this class check it before using the listener, context or
	 * data source.
	 */
	protected boolean isDestroyed = false;
	
	protected IabHelper iabHelper;
	protected ArrayList<PS_SubscriptionProduct> googleProducts; 
	
	/**
	 * Shared across calls; it reads googleProducts and mCurrentUser as set by the latest
	 * verifyProducts.
	 */
	protected IabHelper.QueryInventoryFinishedListener inventoryQueryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {
			
			// After destroy() the context is gone, so the inventory is left unread.
			if (!result.isFailure() && !isDestroyed) {
				
				PS_SubscriptionPurchase subPurchase;
				Purchase purchase;
				
				for (PS_SubscriptionProduct product:googleProducts) {
					String sku = product.product_id;
					// Products with no purchase in the inventory are skipped and leave the map
					// unchanged.
					if (!inv.hasPurchase(sku))
					{
						Log.d(TAG,"Checking SUBS Manager: NO Purchase");
						
						continue;
					
					}
					
				    // have subscription
					purchase = inv.getPurchase(sku);
					
					subPurchase = new PS_SubscriptionPurchase();
					subPurchase.user_id = mCurrentUser;
					subPurchase.purchase_token = purchase.getToken();
					subPurchase.product_id = purchase.getSku();
					subPurchase.package_name = purchase.getPackageName();
					subPurchase.order_id = purchase.getOrderId();
					subPurchase.purchase_time = purchase.getPurchaseTime();
				    
					// Only items of type subs are stored; one-time items found here are ignored by
					// this class.
					if(inv.getPurchase(sku).getItemType().equals("subs")) {
						API_Helper.log("Checking SUBS Manager: Has sub " + inv.getPurchase(sku).getOriginalJson());
				        
						// With a non-empty payload and the override_payload_check resource false,
						// the purchase is stored under its payload. Otherwise it goes under
						// APP_SUBSCRIPTION, which makes containsKey true for every key.
						if(!inv.getPurchase(sku).getDeveloperPayload().isEmpty() && !mContext.getResources().getBoolean(R.bool.override_payload_check)){
				    		put(inv.getPurchase(sku).getDeveloperPayload(), subPurchase);
				    		
				    		TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:finished, purchase:" +  inv.getPurchase(sku).getOriginalJson());
				    	}
						else{
				    		
							put(APP_SUBSCRIPTION, subPurchase);
				    		TXLogger.recordActivity(mContext, "retrieveGoogleV3Subscription:upgrade:finished, purchase:" +  inv.getPurchase(sku).getOriginalJson());
				    	}
				    }		
				}
				// The listener fires once after the loop, even when no product was purchased.
				if(!isDestroyed)
					subscriptionsVerifiedListener.onSubscriptionsVerified();
			} 
			else if(!isDestroyed){
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		}
	};
		
	@Override
	public boolean containsKey(Object key) {
		if(super.containsKey(APP_SUBSCRIPTION))
			return true;
		return super.containsKey(key);
	}
	
	public PS_IAPSubManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper helper){
		this.mDataSource = dataSource;
		this.mContext = context;
		this.mPlatform = platform; 
		this.iabHelper = helper;
	}
	
	/**
	 * Nulls the context and data source; pending callbacks see isDestroyed and stop before
	 * touching them.
	 */
	public void destroy(){
		isDestroyed = true;
		mContext = null;
		mDataSource = null;
	}
	
	/**
	 * Stores the listener and user first, because both paths read them from fields when results
	 * arrive.
	 */
	public void verifyProducts(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener, String currentUser, final ArrayList<PS_SubscriptionProduct> googleProducts){
		
		this.subscriptionsVerifiedListener = subscriptionsVerifiedListener;
		this.mCurrentUser = currentUser;
		
		switch(mPlatform){
			case 0:
				verifyGoogleProduct(googleProducts);
				break;
			case 1:
				verifyAmazonProduct();
				break;
		}
	}

	protected void verifyGoogleProduct(final ArrayList<PS_SubscriptionProduct> products) {
		googleProducts = products;
		// Starts the query on the UI thread. The listener comes from getInventoryListener, so a
		// subclass's override decides how results are handled.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				iabHelper.queryInventoryAsync(getInventoryListener());
			}
		});
	}

	protected IabHelper.QueryInventoryFinishedListener getInventoryListener() {
		return inventoryQueryListener;
	}
	
	protected void verifyAmazonProduct() {
		if(PS_HttpUtils.isNetworkAvailable(mContext)){
			
			// Each stored subscription needs exactly one semaphore count. For example, with 3
			// stored and 1 belonging to another user, the count drops to 2 at once, and the two
			// server replies bring it to 0, which fires the listener.
			final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSubscriptions();
			final int count = unverifiedSubscriptions.size();
			
			// With a count of 0 the constructor fires onFinished at once, so an empty store
			// notifies immediately.
			final Semaphore semaphore = new Semaphore(count, new SemaphoreListener(){

				@Override
				public void onFinished() {
					if(!isDestroyed)
						subscriptionsVerifiedListener.onSubscriptionsVerified();
				}
			});
			
			for(int i=0; i<unverifiedSubscriptions.size();i++) {
				final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
				// Only verify purchases of the current user (any user on the Google platform)
				if((unverifiedSubscription.user_id.equals(mCurrentUser)) || (mPlatform == 0)){

					API_Helper.verifyAmazonSubscription(unverifiedSubscription.product_id, unverifiedSubscription.user_id, unverifiedSubscription.purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener() {
						
						@Override
						public void onVerified(PS_SubscriptionPurchase subscription) {
							if(!isDestroyed){
								if(subscription!=null){
									// A verified subscription is stored under its publication
									// guid. The stored row is replaced only when the server
									// returns a token different from the stored one.
									put(subscription.publication_guid, subscription);
									
									if(!subscription.purchase_token.equals(unverifiedSubscription.purchase_token)){
										mDataSource.deleteSubscription(unverifiedSubscription.id);
										mDataSource.createSubscription(subscription);
									}
								}else{
									// A null result deletes the local row, and nothing is added to
									// the map for it.
									mDataSource.deleteSubscription(unverifiedSubscription.id);
								}
								
								// Counted only when not destroyed, so after destroy() the
								// semaphore does not reach onFinished.
								semaphore.count();
							}
						}
					});
				}else{
					semaphore.count();
				}
			}
		}else{
			if(!isDestroyed)
				subscriptionsVerifiedListener.onSubscriptionsVerified();
		}
	}
		
	/**
	 * A countdown counter, not a lock. Each call to count that leaves the value at or below zero
	 * calls onFinished, so callers must count exactly once per item.
	 */
	protected class Semaphore {
		
		private int count;
		private SemaphoreListener listener;
		
		public Semaphore(int count, SemaphoreListener listener){
			this.count = count;
			this.listener = listener;
			
			if(count <= 0)
				listener.onFinished();
		}
		
		public void count(){
			count --;
			
			if(count<=0 && listener !=null) listener.onFinished();
		}
		
	}
	
	protected interface SemaphoreListener{
		public void onFinished();
	}
}
