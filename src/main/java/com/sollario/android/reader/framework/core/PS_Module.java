package com.sollario.android.reader.framework.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * View that fills a tab activity; the tab forwards its lifecycle calls to it.
 */
public class PS_Module extends FrameLayout {

	protected Context context;

	public PS_Module(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * These hooks are empty. Subclasses override only those they need.
	 */
	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
