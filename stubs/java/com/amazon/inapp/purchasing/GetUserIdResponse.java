// Stand-in for Amazon In-App Purchasing's GetUserIdResponse: the signed-in user (always signed in locally).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	/**
	 * Never FAILED here, unlike the real SDK.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() { return GetUserIdRequestStatus.SUCCESSFUL; }
	public String getUserId() { return userId; }
}
