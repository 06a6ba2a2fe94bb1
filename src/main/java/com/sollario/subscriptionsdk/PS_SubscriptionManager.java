/*
 * Runs in-app billing on either Google or Amazon behind one object. The constructor picks a
 * store-specific billing manager and wraps the caller's ready listener. When billing reports a
 * user, the wrapper builds the data source and the legacy, login, subscription and single-edition
 * managers. initialize(listener) then verifies with the store, downloads the product list and runs
 * a chain of checks one at a time, each callback setting a flag and re-entering initialize() until
 * the listener fires. Purchases store one current purchase listener; the store listeners record
 * the purchase locally, report it to the server and then call that listener, skipping state
 * updates once destroy() has set isDestroyed.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.legacy.PS_LegacyManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.managers.standard.PS_SingleEditionManager;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.Set;

public class PS_SubscriptionManager
{	
	/**
	 * Platform codes accepted by the constructor; any other value leaves mBillingManager null, so
	 * methods that dereference it would fail.
	 */
	public final static int GOOGLE=0;
	public final static int AMAZON=1;
	public static boolean SANDBOX = false;
	
	private static String TAG = PS_SubscriptionManager.class.getSimpleName();
	
	/**
	 * downloadProducts compares product item_type only with SUBSCRIPTION; every other type,
	 * consumable or entitlement, lands in singleProducts.
	 */
	public static String SUBSCRIPTION="subscription";
	public static String CONSUMBLE="consumable";
	public static String ENTITLEMENT="entitlement";
	
	/**
	 * Three states: null until the billing manager answers, then true on ready or false on not
	 * supported; getBillingManager treats null like false.
	 */
	private Boolean mBillingAvailable;
	private int mPlatform;
	private String mBundleID;
	private Activity mContext;
	/**
	 * Set from the ready callback, refreshed from the billing manager on each initialize() pass,
	 * and filled on an Amazon purchase if still null.
	 */
	private String mCurrentUser;
	
	private PS_BillingManager mBillingManager;
	private PS_IAPSubManager mIAPSubManager;
	private PS_SingleEditionManager mSingleEditionsManager;
	private PS_LegacyManager mLegacyManager;
	private PS_LoginManager mLoginManager;
	private PS_SubsDataSource mDataSource;
	
	/**
	 * Only one listener is held; each purchase request overwrites it, so a result for an earlier
	 * request is reported to the latest listener.
	 */
	private PS_Misc.PurchaseListener mCurrentPurchaseListener;
	private PS_Misc.SubscriptionsVerifiedListener mSubscriptionsVerifiedListener;
	private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
/**
 * Stays null until a product download succeeds; getProducts uses null to decide whether to ask the
 * server.
 */
protected ArrayList<PS_SubscriptionProduct> purchaseProducts;
protected ArrayList<PS_SubscriptionProduct> subscriptionProducts = new ArrayList<PS_SubscriptionProduct>();
protected ArrayList<PS_SubscriptionProduct> singleProducts = new ArrayList<PS_SubscriptionProduct>();
	
	/**
	 * Counts Amazon subscription verifications in flight; when it drops to zero during a restore,
	 * the restore listener fires once and is cleared.
	 */
	private int mOutstandingRequests = 0;
	/**
	 * Each Check flag marks one finished step of the initialize() chain; mSkipLegacy and
	 * skipSinglePayments, set by the constructor, let steps be bypassed without running them.
	 */
	private boolean mLegacyCheck=false;
	private boolean mSubcheck=false;
	private boolean mSingleCheck=false;
	private boolean mLoginCheck=false;
	private boolean mSkipLegacy=false;
	private boolean skipSinglePayments=false;
	/**
	 * Instantiated by reflection in onBillingIntialized, so it needs an accessible no-argument
	 * constructor and must be a PS_LoginManager.
	 */
	protected Class mLoginManagerClass = PS_LoginManager.class;
	
	/**
	 * Fired when Google in-app purchase is finished
	 */
	private IabHelper.OnIabPurchaseFinishedListener mGooglePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener(){
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase only notifies the listener; no manager or server call is touched.
			if(result.isFailure())
			{
				if(mCurrentPurchaseListener != null)
				{
					mCurrentPurchaseListener.onPurchaseFail();
				}
			}
			else if(!isDestroyed)
			{
				
				// The success path runs only while not destroyed, so after destroy() nothing is
				// stored and the purchase listener is not called.
				final String packageName = purchase.getPackageName();
				final String SKU = purchase.getSku();

				final String token = purchase.getToken();
				final String eGuid = purchase.getDeveloperPayload();
				final String orderID = purchase.getOrderId();
				final long purchaseTime = purchase.getPurchaseTime();
				PS_SubscriptionPurchase subPurchase = new PS_SubscriptionPurchase();
				subPurchase.user_id = mCurrentUser;
				subPurchase.purchase_token = token;
				subPurchase.product_id = SKU;
				subPurchase.package_name = packageName;
				subPurchase.order_id = orderID;
				subPurchase.purchase_time = purchaseTime;

				// "subs" is the item type for Google subscriptions; any other type is handled as a
				// single edition keyed by the developer payload.
				if (purchase.getItemType().equals("subs"))
				{
					
					mIAPSubManager.put(purchase.getDeveloperPayload(), subPurchase);
					// Both outcomes report success, because the purchase was already put into the
					// subscription manager before the server call.
					API_Helper.addGoogleSubscription(mContext, packageName, mCurrentUser, SKU, token, orderID, new PS_Misc.APIFinishedListener(){

						@Override
						public void finished() {
							doSuccessfulPurchase();
						}

						@Override
						public void failed() {
							doSuccessfulPurchase();
						}
						
					});
				} 
				else
				{
					API_Helper.log("Purchased: " + purchase.getOriginalJson());
					
					// Recorded locally before the server call so requestPermission grants the
					// edition at once, whatever the server answers.
					mSingleEditionsManager.put(eGuid, subPurchase);
					API_Helper.addGoogleSinglePurchase(mContext, packageName, mCurrentUser, SKU, token, eGuid, orderID, new PS_Misc.APIFinishedListener(){

						@Override
						public void finished() {
							// The purchase is consumed only after the server accepted it; Google
							// requires a managed item to be consumed before the same SKU can be
							// bought again.
							mBillingManager.getGooglePurchaseHelper().consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){

								@Override
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									if (result.isFailure()) {
										TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed, purchase:"+purchase.getOriginalJson());
										Log.d(TAG,"Failure consuming. Try again on app start");
									}
									else
									{
										TXLogger.recordActivity(mContext, "consumeGooglePurchase:finished, purchase:"+purchase.getOriginalJson());
										Log.d(TAG,"Consumed single purchase");
									}
									
									doSuccessfulPurchase();
								}
								
							});
						}
						
						@Override
						public void failed(){
							// On server failure the purchase is not consumed and stays owned at
							// the store, yet success is still reported since the edition is held
							// locally.
							Log.d(TAG,"Failure consuming. Try again on app start");
							TXLogger.recordActivity(mContext, "consumeGooglePurchase:failed");
							doSuccessfulPurchase();
						}
						
					});
					
				}
			}
		}
	};
	
	/**
	 * Fired when Amazon in-app purchase is finished
	 */
	private PS_Misc.ItemPurchaseListener mAmazonItemPurchaseListener = new PS_Misc.ItemPurchaseListener() {
		
		@Override
		public void onItemRevoked(String user_id, String item_id,
				String purchase_token) {
			// A revocation only deletes the stored row for that token; the in-memory managers keep
			// their entries.
			if(purchase_token != null)
			{
				if(mDataSource != null) mDataSource.deleteSubscriptionByToken(purchase_token);
			}
			
		}
		
		@Override
		public void onItemPurchased(Item.ItemType item_type, final String eGuid,
				final String user_id, final String product_id, final String purchase_token) {
			if(!isDestroyed)
			{
				if(mCurrentUser == null) mCurrentUser = mBillingManager.getCurrentUser();
				if(item_type == Item.ItemType.CONSUMABLE)
				{
					
					// An empty purchase record is enough here; the single-edition manager only
					// needs the eGuid key to show ownership.
					mSingleEditionsManager.put(eGuid, new PS_SubscriptionPurchase());
					
					API_Helper.addAmazonSinglePurchase(mContext, mBundleID, user_id, product_id, purchase_token, eGuid,new PS_Misc.APIFinishedListener(){
	
						@Override
						public void finished() {
							doSuccessfulPurchase();
						}

						@Override
						public void failed() {
							doSuccessfulPurchase();
							// When the server call fails the edition is saved in the local data
							// source with its token, after success has already been reported.
							if(mDataSource != null) mDataSource.createSingleEdition(product_id, eGuid, user_id, purchase_token);
						}
						
					});
					
				}
				else
				{
					// Stored first with empty fields so hasUnverifiedSubscription can see it while
					// verification is pending; a verified result replaces it.
					if(mDataSource != null) mDataSource.createSubscription(product_id, purchase_token,"", "", user_id, "");
					
					// Incremented before the async call so a restore in progress waits for this
					// verification too.
					mOutstandingRequests++;
					
					API_Helper.verifyAmazonSubscription(product_id, user_id, purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener(){

						@Override
						public void onVerified(PS_SubscriptionPurchase subscription) 
						{
							if(!isDestroyed)
							{
								if(subscription != null)
								{
									//valid
									if(mDataSource != null)
									{
										// Delete then create replaces the provisional row from
										// above with the verified record.
										mDataSource.deleteSubscriptionByToken(subscription.purchase_token);
										mDataSource.createSubscription(subscription);
									}
									
									// Only purchases by the current user enter the in-memory map;
									// another user's subscription is kept only in the data source.
									if(mCurrentUser.equals(user_id)) mIAPSubManager.put(subscription.publication_guid, subscription);
									
									notifyObservers();
									doSuccessfulPurchase();
								}
								else
								{
									//invalid
									mDataSource.deleteSubscriptionByToken(purchase_token);
									if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseFail();
								}
								
								// Decremented whether the subscription proved valid or not, so the
								// restore listener is not left waiting.
								mOutstandingRequests--;
								if(mTransactionRestoreListener != null && mOutstandingRequests <= 0)
								{
									mTransactionRestoreListener.onTransactionsRestored();
									mTransactionRestoreListener = null;
								}
								
							}
							
						}
						
					});
				}
			}

		}
		@Override
		public void onPurchaseFailed() {
			if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseFail();
		}
		
		
	};
	
	private ArrayList<PS_Misc.SubsObserver> mObservers = new ArrayList<PS_Misc.SubsObserver>();
	private boolean isDestroyed = false;

	/**
	 * Same as the full constructor with single-payment checks enabled.
	 */
	public PS_SubscriptionManager(final Activity context, int platform, String bundleID, boolean skipLegacy, Class loginManagerClass, final PS_Misc.BillingReadyListener billingReadyListener, String publicKey)
	{
		this(context, platform, bundleID, skipLegacy, false, loginManagerClass, billingReadyListener, publicKey);
		
	}
	
	public PS_SubscriptionManager(final Activity context, int platform, String bundleID, boolean skipLegacy, boolean skipSinglePayments, Class loginManagerClass, final PS_Misc.BillingReadyListener billingReadyListener, String publicKey)
	{
		mSkipLegacy = skipLegacy;
		this.skipSinglePayments = skipSinglePayments;
		mContext = context;
		mPlatform=platform;
		mBundleID=bundleID;
		// API_URL is static, so every new instance sets the server address for all API_Helper
		// calls from the string resource.
		API_Helper.API_URL = context.getString(R.string.ps_subs_api_url);
		// Availability is recorded and the managers are built before the caller's listener runs,
		// so the caller can use them inside onBillingReady.
		PS_Misc.BillingReadyListener thisBillingReaderListener = new PS_Misc.BillingReadyListener(){

			@Override
			public void onBillingReady(String user_id) {
				mBillingAvailable=true;
				onBillingIntialized(user_id);
				if(billingReadyListener != null) billingReadyListener.onBillingReady(user_id);
			}

			@Override
			public void onBillingNotSupported(int platform) {
				mBillingAvailable = false;
				// Reports this manager's platform code rather than the argument passed in.
				if(billingReadyListener != null) billingReadyListener.onBillingNotSupported(mPlatform);
			}
			
		};
		
		// Null keeps the default PS_LoginManager class.
		if(loginManagerClass != null) mLoginManagerClass = loginManagerClass;
		switch(mPlatform)
		{
			case GOOGLE:
				mBillingManager = new PS_GoogleBillingManager(context, thisBillingReaderListener, publicKey, mGooglePurchaseListener);
				break;
			case AMAZON:
				mBillingManager = new PS_AmazonBillingManager(context, thisBillingReaderListener, mAmazonItemPurchaseListener);
				break;
			default:
				break;
		}
	}
	
	public PS_LoginManager getLoginManager()
	{
		return mLoginManager;
	}
	
	public Boolean isBillingAvailable()
	{
		return mBillingAvailable;
	}
	
	/**
	 * The data source is created first because the subscription and single-edition managers take
	 * it as input.
	 */
	private void onBillingIntialized(String user_id)
	{
		this.mCurrentUser = user_id;
		mDataSource = new PS_SubsDataSource(mContext, mCurrentUser);
		 
		try {
			mLoginManager = (PS_LoginManager) mLoginManagerClass.newInstance();
			mLoginManager.initialise(mContext);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		mLegacyManager = new PS_LegacyManager(mContext, mBundleID);
		
		mIAPSubManager = new PS_IAPSubManager(mDataSource, mContext, this.mPlatform, mBillingManager.getGooglePurchaseHelper());
		mSingleEditionsManager = new PS_SingleEditionManager(mDataSource, mContext, mPlatform, mBillingManager.getGooglePurchaseHelper(), mBundleID);  
	}
	
	/**
	 * Needs billing to be ready first, since the chain uses the managers built in
	 * onBillingIntialized.
	 */
	public void initialize(PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener)
	{
		mSubscriptionsVerifiedListener = subscriptionsVerifiedListener;
		mBillingManager.requestProductVerify(new PS_Misc.ReadyListener(){

			@Override
			public void onReady() {
				downloadProducts();
			}
		
		});
		
		
		
	}
	
	protected void downloadProducts()
	{
		getProducts(new PS_Misc.GetProductsListener(){

			@Override
			public void onSuccess(ArrayList<PS_SubscriptionProduct> products) {
				// Sorting appends to the lists, so each call adds entries next to what a previous
				// download left there.
				purchaseProducts = products;
				for(PS_SubscriptionProduct prod : products){
					 if(prod.item_type.equals(SUBSCRIPTION)){
						 subscriptionProducts.add(prod);
					 }else{
						 singleProducts.add(prod);
					 }
				 }
				// Starts the verification chain only after products are known, since the
				// subscription and edition checks receive purchaseProducts.
				initialize();
	
			}

			@Override
			public void onFail() {
				// On failure the checks are skipped and the verified listener still fires, so the
				// caller is not left waiting; a toast tells the user.
				if(!isDestroyed) 
				{
					if(mContext != null) Toast.makeText(mContext, "Could not verify subscriptions at this time. Please reload the app to try again", Toast.LENGTH_LONG).show();
					mSubscriptionsVerifiedListener.onSubscriptionsVerified();
				}
				
			}
			
		});
	}
	
	/**
	 * Example: with mSkipLegacy false and all flags false, the first pass runs the legacy check;
	 * its callback sets mLegacyCheck and re-enters, the second pass verifies subscriptions, and so
	 * on until the fifth pass calls the listener.
	 */
	protected void initialize()
	{
		if(!isDestroyed)
		{
			mCurrentUser = mBillingManager.getCurrentUser();
			
			if(!mLegacyCheck && !mSkipLegacy)
			{
				mLegacyManager.doLegacyCheck(new PS_Misc.SubscriptionsVerifiedListener(){
	
					@Override
					public void onSubscriptionsVerified() {
						mLegacyCheck = true;
						initialize();
					}
					
				});
			}
			else if(!mSubcheck)
			{
	
				mIAPSubManager.verifyProducts(new PS_Misc.SubscriptionsVerifiedListener(){
	
					@Override
					public void onSubscriptionsVerified() {
						mSubcheck = true;
						initialize();
					}
					
				}, mCurrentUser, purchaseProducts);
			}
			else if(!mSingleCheck && !skipSinglePayments)
			{
				
				// Single editions are verified only when no subscriptions are held; otherwise the
				// step is marked done without a check.
				if(mIAPSubManager.isEmpty())
				{
					mSingleEditionsManager.verifyProducts(new PS_Misc.SubscriptionsVerifiedListener(){
						
						@Override
						public void onSubscriptionsVerified() {
							mSingleCheck = true;
							initialize();
						}
						
					}, mCurrentUser, purchaseProducts);
				}
				else
				{
					mSingleCheck = true;
					initialize();
				}
				
			}
			else if(!mLoginCheck)
			{
				mLoginManager.doLoginCheck(new PS_Misc.SubscriptionsVerifiedListener(){
					
					@Override
					public void onSubscriptionsVerified() {
						mLoginCheck = true;
						initialize();
					}
					
				});
			}
			else
			{
				// Once every flag is set, any later call to initialize() fires the listener again
				// at once.
				mSubscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		}
		
	}
	
	public boolean doesAppUseSubscription()
	{
		return mIAPSubManager != null && !mIAPSubManager.isEmpty();
	}
	
	public boolean doesAppHaveSinglePurchases()
	{
		return mSingleEditionsManager != null && !mSingleEditionsManager.isEmpty();
	}
	
	public Set<String> getPurchasedEditions()
	{
		// Null before billing is ready or after destroy().
		return mSingleEditionsManager != null ? mSingleEditionsManager.keySet() : null;
	}
	
	/**
	 * Notifies the current purchase listener that the purchase succeeded
	 */
	protected void doSuccessfulPurchase()
	{
		if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseSuccess();

	}
	
	/**
	 * With no billing manager nothing happens and the listener is never called.
	 */
	public void requestSubscriptionPurchase(Activity context, String itemId, String pubGuid, PS_Misc.PurchaseListener purchaseListener)
	{
		if(mBillingManager != null)
		{
			mCurrentPurchaseListener = purchaseListener;
			mBillingManager.requestSubscriptionPurchase(context, itemId, pubGuid);
		}
	}
	
	public void requestSinglePurchase(Activity context, String itemId, String editionGuid, PS_Misc.PurchaseListener purchaseListener)
	{
		if(mBillingManager != null)
		{
			mCurrentPurchaseListener = purchaseListener;
			mBillingManager.requestEditionPurchase(context, itemId, editionGuid);
		}
	}
	
	public void clearPurchaseListener()
	{
		mCurrentPurchaseListener = null;
	}
	
	/**
	 * When the store reports restoration, mSubcheck is set so a later initialize() skips
	 * subscription verification; the null check matters because the Amazon verification path may
	 * already have fired and cleared the listener.
	 */
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener)
	{
		if(mBillingManager != null)
		{
			mTransactionRestoreListener = transactionRestoreListener;
			mBillingManager.restoreTransactions(new PS_Misc.TransactionRestoreListener(){
				
				@Override
				public void onTransactionsRestored() {
					if(!isDestroyed)
					{
						mSubcheck = true;
						if(mTransactionRestoreListener != null) 
						{
							mTransactionRestoreListener.onTransactionsRestored();
							mTransactionRestoreListener = null;
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Checks to see if particular edition is included in subscription
	 */
	
	public void requestPermission(String publicationGuid, String editionGuid, PS_Misc.GetAccessListener getAccessListener)
	{
		// Publication guids are lowercased before lookup while edition guids are compared as
		// given; the sources are tried in order and the first match grants access. All managers
		// must exist, so call this only after billing is ready.
		publicationGuid = publicationGuid.toLowerCase();
		if(mLegacyManager.containsKey(publicationGuid)) getAccessListener.onAccessGranted();
		else if(mIAPSubManager.containsKey(publicationGuid)) getAccessListener.onAccessGranted();
		else if(mLoginManager.containsKey(publicationGuid)) getAccessListener.onAccessGranted();
		else if(mLoginManager.containsCredit(editionGuid)) getAccessListener.onAccessGranted();
		else if(mSingleEditionsManager.containsKey(editionGuid)) getAccessListener.onAccessGranted();
		else getAccessListener.onAccessDenied();
	}
	
	public boolean requestPermission(String publicationGuid, String editionGuid)
	{
		publicationGuid = publicationGuid.toLowerCase();
		// The same checks as the callback version, short-circuiting on the first source that holds
		// the key.
		return mLegacyManager.containsKey(publicationGuid) || mIAPSubManager.containsKey(publicationGuid) || mLoginManager.containsKey(publicationGuid) || mLoginManager.containsCredit(editionGuid) || mSingleEditionsManager.containsKey(editionGuid);
	}
	
	public boolean isEditionPurchased(String editionGuid)
	{
		// Only edition-level sources are consulted; a publication subscription does not count
		// here.
		return mLoginManager.containsCredit(editionGuid) || mSingleEditionsManager.containsKey(editionGuid);
	}
	
	public void addObserver(PS_Misc.SubsObserver observer)
	{
		mObservers.add(observer);
	}
	
	/**
	 * Reached from Amazon verification and simulatePuchase, so Google purchases do not reach
	 * observers.
	 */
	private void notifyObservers()
	{
		for (PS_Misc.SubsObserver observer : mObservers) observer.onSubsUpdated(); 	
	}
	
	public void simulatePuchase(String item_id, String purchase_token)
	{
		// Uses the fixed user id "testuser" and only updates the in-memory map; nothing is written
		// to the data source.
		API_Helper.verifyAmazonSubscription(item_id, "testuser", purchase_token, mContext.getPackageName(), mContext, new API_Helper.VerifySubscriptionListener(){

			@Override
			public void onVerified(PS_SubscriptionPurchase subscription) 
			{	
				if(subscription != null)
				{
					//valid
					mIAPSubManager.put(subscription.publication_guid, subscription);
					notifyObservers();
				}		
			}
			
		});
	}
	
	public void getProducts(PS_Misc.GetProductsListener listener){
		// A cached list is returned synchronously; otherwise the server result goes straight to
		// the listener and only downloadProducts stores it.
		if(purchaseProducts != null){
			listener.onSuccess(purchaseProducts);
		}else{
			
		API_Helper.getProducts(mPlatform, this.mBundleID, this.mContext, listener);
		}
	}
	
	public ArrayList<PS_SubscriptionProduct> getProductList(){
		 return purchaseProducts != null ? purchaseProducts : null;
	}
	public ArrayList<PS_SubscriptionProduct> getSubscriptionList(){
		 return subscriptionProducts != null ? subscriptionProducts : null;
	}
	public ArrayList<PS_SubscriptionProduct> getSingleProductList(){
		 return singleProducts != null ? singleProducts : null;
	}
	
	public PS_IAPSubManager getSubsManager() {
		return mIAPSubManager;
	}
	
	public PS_SingleEditionManager getSingleEditionManager(){
		return mSingleEditionsManager;
	}
	
	/**
	 * Returns null both while availability is unknown and when billing is not supported.
	 */
	public PS_BillingManager getBillingManager() {
		// Billing availability stays unknown (null) until the billing manager reports back
		if(Boolean.TRUE.equals(isBillingAvailable()))
			return mBillingManager;
		else
			return null;
		
	}
	
	public void destroy()
	{
		// Setting isDestroyed first makes pending callbacks that check it stop; registered
		// observers are kept.
		isDestroyed = true;
		mContext = null;
		if(mBillingManager != null) mBillingManager.destroy();
		mBillingManager = null;
		if(mDataSource != null) mDataSource.destroy();
		mDataSource = null;
		if(mLegacyManager != null) mLegacyManager.destroy();
		mLegacyManager = null;
		if(mLoginManager != null) mLoginManager.destroy();
		mLoginManager = null;
		if(mIAPSubManager != null) mIAPSubManager.destroy();
		mIAPSubManager = null;
		if(mSingleEditionsManager != null) mSingleEditionsManager.destroy();
		mSingleEditionsManager = null;
		mSubscriptionsVerifiedListener = null;
		mTransactionRestoreListener = null;
	}

	public boolean hasUnverifiedSubscription() {
		boolean hasPendingPurchase = false;
		// A separate data source with an empty user reads rows of every user, including
		// provisional Amazon rows; it is closed on both branches.
		PS_SubsDataSource dataSource = new PS_SubsDataSource(mContext, "");
		IndexedHashMap<String, PS_SubscriptionPurchase> subs = dataSource.getAllSubscriptionsMapAnyUser();
		
		if(subs.size() > 0){
			hasPendingPurchase = true;
			dataSource.destroy();
		}else{
			dataSource.destroy();
		}
		
		return hasPendingPurchase;
	}
}
