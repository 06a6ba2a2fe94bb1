// Stand-in for the Facebook sign-in and sharing wrapper: sign-in succeeds locally (no network) and each share is kept in SHARED for tests to read.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class FacebookWrapper {

	/** Every share, as a Bundle with "link", "picture", "name", "caption", "description". */
	public static final List<Bundle> SHARED = Collections.synchronizedList(new ArrayList<Bundle>());

	public FacebookWrapper(String appId) {
	}

	public void restoreSession(Activity activity, Bundle savedInstanceState) {
	}

	public void saveInstanceState(Bundle outState) {
	}

	public void onComplete(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void share(Context context, String link, String picture, String description, String caption) {
		share(context, link, picture, null, caption, description, false);
	}

	public void share(Context context, String link, String picture, String name, String caption, String description, boolean wvr) {
		Bundle post = new Bundle();
		post.putString("link", link);
		post.putString("picture", picture);
		post.putString("name", name);
		post.putString("caption", caption);
		post.putString("description", description);
		SHARED.add(post);
	}
}
