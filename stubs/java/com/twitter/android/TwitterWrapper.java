// Stand-in for the Twitter sign-in and posting wrapper: sign-in succeeds locally (no network) and each post is kept in POSTS for tests to read.
package com.twitter.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TwitterWrapper {

	public interface OnCompletionListener {
		void finished();
	}

	/** The text of every post, in order. */
	public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());
	private OnCompletionListener listener;

	public TwitterWrapper(Context context, boolean fullScreen, String consumerKey, String consumerSecret) {
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.listener = listener;
	}

	public void post(Context context, String text) {
		POSTS.add(text);
		if (listener != null) listener.finished();
	}
}
