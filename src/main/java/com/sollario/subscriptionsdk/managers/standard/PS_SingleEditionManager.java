/*
 * Tracks one-off edition purchases in the inherited map, keyed by edition guid with an empty
 * PS_SubscriptionPurchase as the value, so containsKey tells whether an edition is owned. On
 * platform 0 the inventory listener reports each inapp purchase to the server and consumes it once
 * reported. When every product has been counted, it moves on to checkExistingProducts; platform 1
 * goes there directly. On platform 1, checkExistingProducts re-sends stored single purchases. Once
 * those are settled, getSinglePurchasesFromWeb adds the editions the server knows and notifies the
 * listener.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.app.Activity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;

public class PS_SingleEditionManager extends PS_IAPSubManager{

	
	private static final long serialVersionUID = 1L;
	
	protected IabHelper.QueryInventoryFinishedListener singleInventoryQueryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			
			// A failed query skips reporting and goes straight to the stored and server purchases.
			if (result.isFailure()) {
				checkExistingProducts();
			}else{

				int count = googleProducts.size();
				
				// One count per product. Products with no purchase, subscriptions, and each
				// reported purchase all count down once, so checkExistingProducts runs after the
				// last one.
				Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {
					
					@Override
					public void onFinished() {
						checkExistingProducts();
					}
				});
				
				for (PS_SubscriptionProduct product:googleProducts) {
					String sku = product.product_id;
					
					if(inv.hasPurchase(sku)){
						Purchase purchase =  inv.getPurchase(sku);
						
						if(purchase.getItemType().equals("inapp")) {
							API_Helper.log("Purchased: " + purchase.getOriginalJson());
							
							String packageName = purchase.getPackageName();
							String SKU = purchase.getSku();
							String token = purchase.getToken();
							// The developer payload carries the edition guid that is used as the
							// map key.
							String eGuid = purchase.getDeveloperPayload();
							String orderID = purchase.getOrderId();
							
							// The edition is marked as owned before the server call returns, so it
							// stays owned in the map even if reporting fails.
							put(eGuid, new PS_SubscriptionPurchase());

							final Purchase purchaseFinal = purchase;
							API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, SKU, token, eGuid, orderID, new PS_Misc.APIFinishedListener() {

								@Override
								public void finished() {
									// The purchase is consumed only after the server has recorded
									// it; if reporting fails, it stays unconsumed and turns up
									// again in the next inventory query.
									iabHelper.consumeAsync(purchaseFinal, new IabHelper.OnConsumeFinishedListener(){

										@Override
										public void onConsumeFinished(Purchase purchase, IabResult result) {
											if(result.isFailure()){
												Log.d(TAG, "Failure consuming. Try again on app start");
											}
											else{
												Log.d(TAG, "Consumed single purchase");
											}
											
											// Counted whether consuming succeeded or not.
											semaphore.count();
											
										}
										
									});
								}

								@Override
								public void failed() {
									Log.d(TAG, "Failure consuming. Try again on app start");
									semaphore.count();
								}
							});

						}
						else{
							Log.d(TAG,"Checking Single Edition: HAS SUB");
							semaphore.count();
						}
					}
					else{
						Log.d(TAG,"Checking Single Edition: NO Purchase");
						semaphore.count();
					}
				}

			}
		}
	};

	private String bundleID;
	
	public PS_SingleEditionManager(PS_SubsDataSource dataSource, Activity context, int platform, IabHelper helper, String packageName) {
		super(dataSource, context, platform, helper);
		bundleID = packageName;
	}

	/**
	 * On platform 1 there is no inventory query; only stored purchases are re-sent and the server
	 * list is fetched.
	 */
	@Override
	protected void verifyAmazonProduct() {
		checkExistingProducts();
	}
	
	@Override
	protected IabHelper.QueryInventoryFinishedListener getInventoryListener() {
		return singleInventoryQueryListener;
	}

	protected void checkExistingProducts(){
		final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSingles();
		int count = unverifiedSubscriptions.size();
		Log.d(TAG,"Unverified count " + count);
		
		// With nothing to verify the semaphore finishes at once and fetches the web purchases
		final Semaphore semaphore = new Semaphore(count, new SemaphoreListener(){

			@Override
			public void onFinished() {
				getSinglePurchasesFromWeb();
			}
			
		});
		
		// Only platform 1 re-sends stored singles. An accepted one is deleted from the store; a
		// failed one is kept and marked owned in the map. For example, with 2 stored, one
		// finishing and one failing bring the count to 0 and start the server fetch.
		if(mPlatform == 1){
			if(count > 0){
				for(int i=0; i<unverifiedSubscriptions.size();i++){
					final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
				
					API_Helper.addAmazonSinglePurchase(mContext, bundleID, mCurrentUser, unverifiedSubscription.product_id, unverifiedSubscription.purchase_token, unverifiedSubscription.edition_guid, new PS_Misc.APIFinishedListener(){
	
						@Override
						public void finished() {
							mDataSource.deleteSinglePurchase(unverifiedSubscription.edition_guid);
							semaphore.count();
						}
						
						@Override
						public void failed() {
							TXLogger.recordActivity(mContext, "Amazon could not add: " + unverifiedSubscription.edition_guid);
							put(unverifiedSubscription.edition_guid, new PS_SubscriptionPurchase());
							semaphore.count();
						}
					});						
				}
			}
		}
	}

	/**
	 * Adds every edition guid returned by the server as owned, then notifies the listener. On
	 * failure it also notifies, and editions marked earlier stay in the map.
	 */
	private void getSinglePurchasesFromWeb() {
		API_Helper.getSinglePurchase(mContext, mCurrentUser, mPlatform, mContext.getPackageName(), new PS_Misc.GetSinglePurchasesListener(){

			@Override
			public void onSuccess(ArrayList<PS_EditionPurchase> purchases) {
				for(PS_EditionPurchase singlePurchase : purchases){
					put(singlePurchase.editionGuid, new PS_SubscriptionPurchase());
		    		Log.d(TAG, "Putting " + singlePurchase.editionGuid);
				}

				if(!isDestroyed)
					subscriptionsVerifiedListener.onSubscriptionsVerified();
			}

			@Override
			public void onFail() {
				if(!isDestroyed)
					subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		});
	}
	
	

}
