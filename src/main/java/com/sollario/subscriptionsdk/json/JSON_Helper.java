/*
 * Converts between the SDK's purchase and product models and org.json objects. parseSubscription
 * and parseJSONSubscription map a subscription purchase to and from a flat object using the shared
 * key constants. parseJSONProducts and parseSinglePayment turn server arrays into model lists. The
 * array parsers work element by element, so one element that is not an object is logged and
 * skipped while the rest are kept. Missing keys do not throw here: the opt getters give empty
 * strings, zero or false instead.
 */
package com.sollario.subscriptionsdk.json;

import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON_Helper {

	/**
	 * Keys shared by parseSubscription and parseJSONSubscription; the purchase token is written
	 * and read under GOOGLE_TOKEN.
	 */
	public static String ID = "id";
	public static String PRODUCT_ID = "product_id";
	public static String GOOGLE_TOKEN = "google_token";
	public static String PUBLICATION_GUID = "publication_guid";
	public static String PUBLICATION_NAME = "publication_name";
	public static String EXPIRY = "expiry";
	public static String USER_ID = "user_id";
	
	/**
	 * Builds a new object with one key per purchase field. If any put throws, the half-built
	 * object is dropped and null is returned, so callers must check for null.
	 */
	public static JSONObject parseSubscription(PS_SubscriptionPurchase thisSub){
		JSONObject subscription = null;
		try {
			subscription = new JSONObject();
			subscription.put(ID, thisSub.id);
			subscription.put(PRODUCT_ID, thisSub.product_id);
			subscription.put(GOOGLE_TOKEN, thisSub.purchase_token);
			subscription.put(PUBLICATION_GUID, thisSub.publication_guid);
			subscription.put(PUBLICATION_NAME, thisSub.publication_name);
			subscription.put(EXPIRY, thisSub.expiry);
			subscription.put(USER_ID, thisSub.user_id);
			
		} catch (JSONException e) {
			subscription = null;
			e.printStackTrace();
		}

		
		return subscription;
	}
	
	
	/**
	 * Reads back every key that parseSubscription writes except ID, so the returned purchase keeps
	 * its default id. A missing key becomes an empty string rather than null.
	 */
	public static PS_SubscriptionPurchase parseJSONSubscription(JSONObject thisSub){
		PS_SubscriptionPurchase thisSubsciption = new PS_SubscriptionPurchase();
		
		thisSubsciption.product_id = thisSub.optString(PRODUCT_ID);
		thisSubsciption.purchase_token = thisSub.optString(GOOGLE_TOKEN);
		
		thisSubsciption.expiry = thisSub.optString(EXPIRY);
		thisSubsciption.publication_guid = thisSub.optString(PUBLICATION_GUID);
		thisSubsciption.publication_name = thisSub.optString(PUBLICATION_NAME);
		thisSubsciption.user_id = thisSub.optString(USER_ID);
		return thisSubsciption;
	}
	
	
	public static ArrayList<PS_SubscriptionProduct> parseJSONProducts(JSONArray json){
		ArrayList<PS_SubscriptionProduct> products = new ArrayList<PS_SubscriptionProduct>();
		
		// Runs i from 0 to length-1; an empty array gives an empty list.
		for(int i = 0; i<=json.length()-1;i++){
			try {
				PS_SubscriptionProduct product = new PS_SubscriptionProduct();
				// getJSONObject throws when the element is not an object; the catch below then
				// drops only that element and the loop goes on.
				JSONObject jsonProduct = json.getJSONObject(i);
				
				if(jsonProduct !=null){
					product.BundleID = jsonProduct.optString("BundleID");
					product.Guid = jsonProduct.optString("Guid");
					product.Name = jsonProduct.optString("Name");
					product.application_id = jsonProduct.optInt("application_id");
					product.id = jsonProduct.optInt("id");
					product.platform_id = jsonProduct.optInt("platform_id");
					product.platform_name = jsonProduct.optString("platform_name");
					product.product_id = jsonProduct.optString("product_id");
					product.publication_id = jsonProduct.optInt("publication_id");
					product.publication_name = jsonProduct.optString("publication_name");
					product.is_parent = jsonProduct.optBoolean("is_parent");
					
					product.weekly = jsonProduct.optBoolean("weekly");
					product.bi_weekly = jsonProduct.optBoolean("bi_weekly");
					product.monthly = jsonProduct.optBoolean("monthly");
					product.bi_monthly = jsonProduct.optBoolean("bi_monthly");
					product.quarterly = jsonProduct.optBoolean("quarterly");
					product.semi_annually = jsonProduct.optBoolean("semi_annually");
					product.annually = jsonProduct.optBoolean("annually");
					// The singlepayment flag is read from the key singleproduct, and entitlement
					// is read from one_off.
					product.singlepayment = jsonProduct.optBoolean("singleproduct");
					product.display_price = jsonProduct.optString("display_price");
					product.entitlement = jsonProduct.optBoolean("one_off");
					
					// Each weekday flagged true marks the product as a special payment and is
					// added to dayOfWeek in Monday-to-Sunday order. For example,
					// {"friday":true,"sunday":true} gives dayOfWeek [friday, sunday].
					String[] allDays =  new String[]{"monday","tuesday","wednesday","thursday","friday","saturday","sunday"};
					for(String thisDay:allDays)
						if(jsonProduct.optBoolean(thisDay)) {
							product.specialpayment = true;
							product.dayOfWeek.add(thisDay);
						}
					
					// Entitlement takes precedence. one_off true gives ENTITLEMENT whatever
					// singleproduct says; singleproduct true with one_off false gives CONSUMBLE;
					// neither gives SUBSCRIPTION.
					if(!product.entitlement && product.singlepayment)
						product.item_type = PS_SubscriptionManager.CONSUMBLE;
					else if(product.entitlement) 
						product.item_type = PS_SubscriptionManager.ENTITLEMENT;
					else
						product.item_type = PS_SubscriptionManager.SUBSCRIPTION;
					
					products.add(product);
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		return products;
		
	}


	public static ArrayList<PS_EditionPurchase> parseSinglePayment(JSONArray jArray){
		ArrayList<PS_EditionPurchase> purchases = new ArrayList<PS_EditionPurchase>();
		
		for(int i = 0; i<=jArray.length()-1;i++){
			try {
				PS_EditionPurchase purchase = new PS_EditionPurchase();
				JSONObject jsonPurchase = jArray.getJSONObject(i);

				if(jsonPurchase !=null){
					
					// The server's user_id field is stored as the email address, and purchase_guid
					// as the edition guid that PS_SingleEditionManager uses as a map key.
					purchase.emailAddress = jsonPurchase.optString("user_id");
					purchase.token = jsonPurchase.optString("token");
					purchase.productId = jsonPurchase.optString("product_id");
					purchase.editionGuid = jsonPurchase.optString("purchase_guid");

					purchases.add(purchase);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		
		return purchases;
	}
	
}
