package com.sollario.subscriptionsdk.managers.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.json.JSON_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access through a username/password account, keyed by publication GUID. The login saved in the
 * preferences (PREFS_NAME, keys "username", "password") is checked again on every verification;
 * the answer is a JSON array of the account's subscriptions (as the subscription API gives them)
 * and edition credits (objects with a "purchase_guid"). Any other answer grants nothing.
 */
public class PS_LoginManager extends LinkedHashMap<String, PS_SubscriptionPurchase> {
	private static final long serialVersionUID = 1L;

	public static final String PREFS_NAME = "PS_LoginManager";

	protected Activity mContext;
	protected SharedPreferences mPrefs;
	protected HashSet<String> mCredits = new HashSet<String>();
	protected boolean isDestroyed = false;

	/**
	 * This must run before doLoginCheck(), which reads mPrefs and mContext. It also sets the login
	 * URL for every PS_LoginPoster.
	 */
	public void initialise(Activity context){
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
		PS_LoginPoster.URL = context.getString(R.string.ps_subs_login_url);
	}

	public void doLoginCheck(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener){
		String userName = mPrefs.getString("username", null);
		// With no saved login the check is complete at once, and nothing is granted.
		if(userName == null){
			subscriptionsVerifiedListener.onSubscriptionsVerified();
			return;
		}
		String deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing password is sent as the empty string.
		new PS_LoginPoster(userName, mPrefs.getString("password", ""), mContext.getPackageName(), deviceID, new PS_LoginPoster.HttpRetrieverListener() {

			@Override
			public void finished(String result) {
				if(isDestroyed)
					return;
				try {
					// This method only adds entries and never removes any.
					JSONArray access = new JSONArray(result);
					for(int i = 0; i < access.length(); i++){
						JSONObject item = access.getJSONObject(i);
						if(item.has("purchase_guid"))
							mCredits.add(item.getString("purchase_guid"));
						else
							put(item.optString(JSON_Helper.PUBLICATION_GUID).toLowerCase(), JSON_Helper.parseJSONSubscription(item));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			}

			@Override
			public void cancelled() {
				if(!isDestroyed)
					subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		}).execute();
	}

	public boolean containsCredit(String editionGuid){
		return mCredits.contains(editionGuid);
	}

	public void destroy(){
		isDestroyed = true;
		mContext = null;
	}
}
