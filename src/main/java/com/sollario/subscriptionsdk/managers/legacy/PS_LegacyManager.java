/*
 * Looks up a subscription bought before store subscriptions existed, by bundle id through the
 * subscription API, and keeps any result in the map under its publication GUID. The check is
 * asynchronous: the listener is called once the API answers. After destroy, a late answer neither
 * changes the map nor calls the listener.
 */
package com.sollario.subscriptionsdk.managers.legacy;

import android.app.Activity;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.LinkedHashMap;

/**
 * Subscriptions bought before the store subscriptions (looked up by bundle and device), keyed by
 * publication GUID.
 */
public class PS_LegacyManager extends LinkedHashMap<String, PS_SubscriptionPurchase> {
	private static final long serialVersionUID = 1L;

	protected Activity mContext;
	protected String mBundleID;
	/**
	 * Set by destroy; the API callback checks it because the request cannot be withdrawn.
	 */
	protected boolean isDestroyed = false;

	public PS_LegacyManager(Activity context, String bundleID){
		this.mContext = context;
		this.mBundleID = bundleID;
	}

	public void doLegacyCheck(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener){
		API_Helper.checkLegacySubscription(mBundleID, mContext, new API_Helper.VerifySubscriptionListener() {

			@Override
			public void onVerified(PS_SubscriptionPurchase subscription) {
				// After destroy the answer is dropped and the listener is not called.
				if(isDestroyed)
					return;
				// A null answer means no legacy subscription; the map is left unchanged but the
				// listener is still told that the check is done.
				if(subscription != null)
					put(subscription.publication_guid, subscription);
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		});
	}

	public void destroy(){
		isDestroyed = true;
		mContext = null;
	}
}
