/*
 * Sends purchase and subscription records to a remote subscription API, and reads back single
 * purchases, verified subscriptions and product lists. Each method builds its URL from API_URL, or
 * from STAGE_API_URL when PS_SubscriptionManager.SANDBOX is true at call time, so API_URL must be
 * assigned before any production call. POST calls put a JSONObject body on PS_HttpPoster, while
 * GET calls use PS_HttpRetriever, or PS_HttpRetrieverV25 with a disk cache for products. Replies
 * are parsed by JSON_Helper into model objects and handed to caller-supplied listeners, and a
 * parse error takes the same failure path as a cancellation. The shared mutable state is the debug
 * flag and productDownloader.
 */
package com.sollario.subscriptionsdk.api;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpPoster;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;
import com.sollario.subscriptionsdk.json.JSON_Helper;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without creating instances.
 */
public class API_Helper
{
    public interface APIListener
    {
    	void onFinished();
    }
    
    /**
     * In verifyAmazonSubscription and checkLegacySubscription, null is passed here when the
     * request is cancelled, the body cannot be built or the reply is not a JSON object.
     */
    public interface VerifySubscriptionListener
    {
    	void onVerified(final PS_SubscriptionPurchase subscription);
    }
	
	/**
	 * Public and mutable, and read again on each call, so a new value applies from the next
	 * request.
	 */
	public static String API_URL; // R.string.ps_subs_api_url, set by PS_SubscriptionManager
	/**
	 * Replaces API_URL in every request method whenever SANDBOX is set.
	 */
	public static final String STAGE_API_URL = "https://stage.mobileapi.subscriptions.example/api";
	/**
	 * debug starts as false, so request URLs and bodies, which hold purchase tokens, order ids
	 * and user ids, stay out of logcat unless it is turned on while debugging.
	 */
	private static boolean debug = false;
	
	/**
	 * Appending an empty string turns a null msg into the text "null" before it reaches Log.d.
	 */
	public static void log(String msg)
    {
    	if(debug)
    		Log.d("APIHelper", msg+"");
    }
	
    /**
     * Holds the latest products request, and each getProducts call overwrites it. Callbacks never
     * read this field, only their own request holder.
     */
    private static PS_HttpRetrieverV25 productDownloader;
    
    
    /**
     * Reports a Google single purchase. The listener gets finished for any completed response, and
     * failed on cancellation or when the body cannot be built.
     */
    public static void addGoogleSinglePurchase(final Context context, String bundle_id, String mCurrentUser, String product_id, String token, String edid_guid, String orderID, final PS_Misc.APIFinishedListener listener)
    {
    	String url = API_URL + "/google/singlepayment";
    	
    	// The sandbox check runs after the production URL is built, so it simply overwrites it.
    	if(PS_SubscriptionManager.SANDBOX)
    		url = STAGE_API_URL + "/google/singlepayment";
    	
    	log(url);
        TXLogger.recordActivity(context, "addGoogleSinglePayment, url:"+url);
    	
    	try
        {
    		JSONObject postObject = new JSONObject();
    		postObject.put("bundle_id", bundle_id);
    		postObject.put("user_id", mCurrentUser);
    		postObject.put("product_id", product_id);
    		postObject.put("purchase_token", token);
    		postObject.put("purchase_guid", edid_guid);
    		postObject.put("order_id", orderID);
    		
    		TXLogger.recordActivity(context, "addGoogleSinglePayment, postObject:"+postObject.toString());
    		        	
            // log
        	log(postObject.toString());
    		
    		// The reply body is only logged and recorded, never checked, so any completed POST
    		// counts as success to the listener.
    		new PS_HttpPoster(url, postObject,  new PS_HttpPoster.HttpPosterListener(){
        		@Override
        		public void finished(String result){
        			TXLogger.recordActivity(context, "addGoogleSinglePayment:finished, result:"+result);
        			log(result);
        			listener.finished();
        		}
        		
        		@Override
        		public void cancelled(){
        			TXLogger.recordActivity(context, "addGoogleSinglePayment:cancelled");
        			listener.failed();
        		}
        	}).execute();        	
    		
        }
        catch (JSONException e)
        {
        	// Only put can throw here, before any request starts, so failed reaches the listener
        	// at once on the calling thread.
        	e.printStackTrace();
        	listener.failed();
        }
        
    }
    
    /**
     * Follows the same flow as addGoogleSinglePurchase, but sends no order_id and posts under the
     * amazon path.
     */
    public static void addAmazonSinglePurchase(final Context context, String bundle_id, String mCurrentUser, String product_id, String token, String edid_guid, final PS_Misc.APIFinishedListener listener)
    {
    	String url = API_URL + "/amazon/singlepayment";
    	
    	if(PS_SubscriptionManager.SANDBOX)
    		url = STAGE_API_URL + "/amazon/singlepayment";
    	
    	log(url);
        TXLogger.recordActivity(context, "addAmazonSinglePayment, url:"+url);
    	
    	try
        {
    		JSONObject postObject = new JSONObject();
    		postObject.put("bundle_id", bundle_id);
    		postObject.put("user_id", mCurrentUser);
    		postObject.put("product_id", product_id);
    		postObject.put("purchase_token", token);
    		postObject.put("purchase_guid", edid_guid);
    		
    		TXLogger.recordActivity(context, "addAmazonSinglePayment, postObject:"+postObject.toString());
    		        	
            // log
        	log(postObject.toString());
    		
    		new PS_HttpPoster(url, postObject,  new PS_HttpPoster.HttpPosterListener(){
        		@Override
        		public void finished(String result){
        			TXLogger.recordActivity(context, "addAmazonSinglePayment:finished, result:"+result);
        			log(result);
        			
        			listener.finished();
        		}
        		
        		@Override
        		public void cancelled(){
        			TXLogger.recordActivity(context, "addAmazonSinglePayment:cancelled");
        			listener.failed();
        		}
        	}).execute();        	
    		
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        	listener.failed();
        }
        
    }
    
    /**
     * Lists a user's single purchases for a package. mPlatform 1 selects the amazon path, and any
     * other value selects google.
     */
    public static void getSinglePurchase(final Context context, String mCurrentUser, final int mPlatform, String packageName, final PS_Misc.GetSinglePurchasesListener listener)
    {
        String platform = "google";
        if(mPlatform == 1)
        	platform = "amazon";
        
        // For example, user "a" becomes Base64 "YQ==" and then "YQ%3D%3D", so with platform 1 and
        // package p the path ends in /amazon/singlepayment/userid/YQ%3D%3D/package/p.
        String emailAddress = encodeBase64(mCurrentUser);
        
        // The user id is sent as a Base64 path segment, URL-encoded since standard Base64 may
        // contain '/', '+' and '='.
        String url = API_URL + "/"+platform+"/singlepayment/userid/" + emailAddress + "/package/" + packageName;
        
        if(PS_SubscriptionManager.SANDBOX)
        	url = STAGE_API_URL + "/"+platform+"/singlepayment/userid/" + emailAddress + "/package/" + packageName;
        
        log(url);
        TXLogger.recordActivity(context, "get"+platform+"SinglePayments, url:"+url);

        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
            	// platform is worked out again because the outer local is reassigned, so it is not
            	// effectively final and the anonymous class cannot read it.
            	String platform = "google";
                if(mPlatform == 1)
                	platform = "amazon";
            	
                try {            
                	TXLogger.recordActivity(context, "get"+platform+"SinglePayments:finished, result:"+result);
                	// The reply must be a JSON array. An object or an empty body throws and ends
                	// in onFail.
                	JSONArray jArray = new JSONArray(result);
                    ArrayList<PS_EditionPurchase> singleEdition = JSON_Helper.parseSinglePayment(jArray);
                    listener.onSuccess(singleEdition);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    TXLogger.recordActivity(context, "get"+platform+"SinglePayments:cancelled");
                    listener.onFail();
                }
            }

            @Override
            public void cancelled() {
            	String platform = "google";
                if(mPlatform == 1)
                	platform = "amazon";
            	
                // Unlike the parse-error path, onFail is called here before the activity is
                // recorded.
                listener.onFail();
                TXLogger.recordActivity(context, "get"+platform+"SinglePayments:cancelled");
            }
        }).execute();
    }

    /**
     * Registers a Google subscription. Unlike the single-purchase calls, it sends no
     * purchase_guid, and the Activity is used only as the Context for TXLogger.
     */
    public static void addGoogleSubscription(final Activity context, String packageName, String mCurrentUser, String product_id, String token, String orderID, final PS_Misc.APIFinishedListener listener)
    {
        String url = API_URL +"/google/subscription/add";
        
        if(PS_SubscriptionManager.SANDBOX)
        	url = STAGE_API_URL + "/google/subscription/add";
        
        log(url);
        TXLogger.recordActivity(context, "addGoogleV3Subscription, url:"+url);
        
        try
        {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", packageName);
            postObject.put("user_id", mCurrentUser);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", token);
            postObject.put("order_id", orderID);
            
            log(postObject.toString());
            TXLogger.recordActivity(context, "addGoogleV3Subscription, postObject:"+postObject.toString());
                        
            new PS_HttpPoster(url, postObject,  new PS_HttpPoster.HttpPosterListener(){
        		@Override
        		public void finished(String result){
        			log(result);
        			TXLogger.recordActivity(context, "addGoogleV3Subscription:finished, result:"+result);
        			listener.finished();
        		}
        		@Override
        		public void cancelled(){
        			TXLogger.recordActivity(context, "addGoogleV3Subscription:cancelled");
        			listener.failed();
        		}
        	}).execute();
        	
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.failed();
        }
    }

    /**
     * Asks the server to verify an Amazon subscription and passes the parsed result to onVerified.
     * Every path ends in exactly one onVerified call.
     */
    public static void verifyAmazonSubscription(String product_id, String user_id, String purchase_token, String bundle_id, final Context context, final VerifySubscriptionListener listener)
    {
        String url = API_URL +"/amazon/subscription";
        
        if(PS_SubscriptionManager.SANDBOX)
        	url = STAGE_API_URL + "/amazon/subscription";
        
        log(url);
        TXLogger.recordActivity(context, "verifyAmazonSubscription, url:"+url);
        
        try
        {
            JSONObject postObject = new JSONObject();
            postObject.put("bundle_id", bundle_id);
            postObject.put("user_id", user_id);
            postObject.put("product_id", product_id);
            postObject.put("purchase_token", purchase_token);
            // dev_mode is added only in sandbox, so production bodies leave the key out entirely.
            if (PS_SubscriptionManager.SANDBOX)
            	postObject.put("dev_mode", true);
            
            TXLogger.recordActivity(context, "verifyAmazonSubscription, postObject:"+postObject.toString());
                        
            log(postObject.toString());
            new PS_HttpPoster(url, postObject,  new PS_HttpPoster.HttpPosterListener(){
        		@Override
        		public void finished(String result){
        			try
                    {
        				TXLogger.recordActivity(context, "verifyAmazonSubscription:finished, result:"+result);
        				// A reply that is not a JSON object, an empty body included, throws here
        				// and is reported as onVerified(null).
        				JSONObject jsonObj = new JSONObject(result);
                        PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                        listener.onVerified(verifiedSubscription);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        listener.onVerified(null);
                    }
        		}
        		
        		@Override
        		public void cancelled(){
        			TXLogger.recordActivity(context, "verifyAmazonSubscription:cancelled");
        			listener.onVerified(null);
        		}
        	}).execute();
        	
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.onVerified(null);
        }
    }

    /**
     * Looks up a subscription tied to this device, not to a user, by putting getDeviceID's value
     * in the path. Unlike the other calls, it records nothing through TXLogger.
     */
    public static void checkLegacySubscription(String bundle_id, Context context, final VerifySubscriptionListener listener)
    {
        String url = API_URL + "/legacy/bundleid/" + bundle_id + "/deviceid/"+getDeviceID(context);

        // In sandbox, getDeviceID runs a second time, so the telephony lookups happen twice.
        if(PS_SubscriptionManager.SANDBOX)
        	url = STAGE_API_URL + "/legacy/bundleid/" + bundle_id + "/deviceid/"+getDeviceID(context);

        log(url);
        
        new PS_HttpRetriever(context, url, new PS_HttpRetriever.HttpRetrieverListener() {
            @Override
            public void finished(String result) {
                try
                {
                    JSONObject jsonObj = new JSONObject(result);
                    PS_SubscriptionPurchase verifiedSubscription = JSON_Helper.parseJSONSubscription(jsonObj);
                    listener.onVerified(verifiedSubscription);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    listener.onVerified(null);
                }
            }

            @Override
            public void cancelled() {
                listener.onVerified(null);
            }
        }).execute();
    }
    
    //used for legacy purchases
    protected static String getDeviceID(Context context)
    {
        // Derives a device identifier from the telephony device id, the SIM serial and ANDROID_ID.
        // Because String.hashCode is deterministic, the same three values always give the same id.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Prefixing with an empty string turns a null return into "null", so hashCode is never
        // called on null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The most significant half is the ANDROID_ID hash. The least significant half shifts the
        // device-id hash into the upper 32 bits and ORs in the SIM-serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }
    
    /**
     * Loads a bundle's product list through the disk cache under the "feeds" key. Platform 1
     * selects amazon, and any other value selects google.
     */
    public static void getProducts(int Platform, String bundle_id, final Context context, final PS_Misc.GetProductsListener listener) {

	  	try
	  	{
	        String platform = "google";
	        if(Platform == 1)
	        	platform = "amazon";
	        
	        String urls = API_URL +"/"+platform+"/products/bundleid/"+bundle_id;
	        
            if (PS_SubscriptionManager.SANDBOX)
                urls = STAGE_API_URL +"/"+platform+"/products/bundleid/"+bundle_id;

            log(urls);
	  		// Copied to a final local so that the callbacks can read it.
	  		final String url = urls;
	  		// Each call's callbacks reach their own downloader through request[0], so a second
	  		// getProducts call before the first finishes leaves the first one's callbacks alone.
	  		final PS_HttpRetrieverV25[] request = new PS_HttpRetrieverV25[1];
	  		productDownloader = request[0] = new PS_HttpRetrieverV25(context, url, "feeds", true /* DISK CACHE ENABLED */,  new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String result, boolean isCacheFinish)
                {
                    try
                    {
            			// Parsing comes before fileParsedCorrectly, so a body that is not a JSON
            			// array is never marked as parsed correctly.
            			JSONArray jsonObj = new JSONArray(result);
                        if(request[0] != null)
                        {
                        	// isCacheFinish is passed through unchanged, so the downloader is told
                        	// whether the parsed body came from its cache. After this, request[0]
                        	// is null, and any later finished call still reaches onSuccess but
                        	// marks nothing.
                        	request[0].fileParsedCorrectly(context, url, "feeds", isCacheFinish);
                        	request[0] = null;
                        	
                        }
                        listener.onSuccess(JSON_Helper.parseJSONProducts(jsonObj));
                    }
                    catch (JSONException e)
                    {
                    	e.printStackTrace();
                    	if(request[0] != null)
                        {
                        	request[0] = null;
                        }
                        listener.onFail();
                    }
                }

                @Override
                public void failed(DownloaderException ex)
                {
                	Log.e("devlog", "getProducts failed");
                	try{
                		// A null entry means an earlier callback has already ended this request,
                		// so no second success or failure is reported.
                		if(request[0] == null)
                			return;
                		
	                	// After a download failure, the body cached for the same url and "feeds"
	                	// key is tried as a fallback. A null means nothing is cached.
	                	String result = request[0].getFromDiskUsingUrl(context, url, "feeds");
	                	if(result != null)
	                    {
	            			JSONArray jsonObj = new JSONArray(result);
	                        if(request[0] != null)
	                        {
	                        	// true is passed because this body came from the disk cache, not
	                        	// the network.
	                        	request[0].fileParsedCorrectly(context, url, "feeds", true);
	                        	request[0] = null;
	                        }
	                        
	                        listener.onSuccess(JSON_Helper.parseJSONProducts(jsonObj));
	                        return;
	                    }
                	}
                	catch (JSONException e)
                    {
                    	e.printStackTrace();
                    }
                	
                	// Reached when there is no cached body or it did not parse; the entry is
                	// cleared before the listener is told of the failure.
                	if(request[0] != null)
                		request[0] = null;
                	listener.onFail();
                }

                // Cancellation calls neither onSuccess nor onFail, so a caller waiting for one of
                // them hears nothing.
                @Override
                public void cancelled() {
                }
            });
	  		// The timeout is set before execute, which starts the request.
	  		productDownloader.setConnectionTimeout(2500);
	  		productDownloader.execute();
	  	
	  	}
	  	catch (Exception e)
	  	{
	  		// Any exception while building or starting the request is only printed. The listener
	  		// gets neither onSuccess nor onFail.
	  		e.printStackTrace();
	  	}
    }

    // UTF-8 Base64 of the user id, URL-encoded for a path segment
    private static String encodeBase64(String currentUser)
    {
        String s;
        try
        {
            // NO_WRAP leaves out the line breaks that the default mode puts every 76 characters
            // and at the end, and the result is URL-encoded for the path. For example, "ab"
            // encodes to "YWI=" and is sent as "YWI%3D".
            s = URLEncoder.encode(Base64.encodeToString(currentUser.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            s = "";
        }
        return s;
    }
}
