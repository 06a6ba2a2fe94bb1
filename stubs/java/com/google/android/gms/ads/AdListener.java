// Stand-in for Google Mobile Ads AdListener: callbacks for an ad request (the stand-in only ever reports no fill).
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
