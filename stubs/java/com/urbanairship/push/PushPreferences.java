// Stand-in for Urban Airship's PushPreferences: the push id given when push was enabled.
package com.urbanairship.push;

public class PushPreferences {

	String pushId;

	public String getPushId() {
		return pushId;
	}
}
