// Stand-in for Google Mobile Ads PublisherAdRequest: an empty ad request.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	public static final class Builder {
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
