package com.sollario.android.reader.framework.activities.tabs.settings.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_Module;

/**
 * Settings screen: built by init(), which the settings tab calls once the module exists.
 */
public class PS_SettingsModule extends PS_Module {

	protected PS_Application application;

	public PS_SettingsModule(Context context, PS_Application application) {
		super(context);
		this.application = application;
	}

	public void init() {
		// Inflated without attaching, then added once, so root is the layout's own top view. That
		// view is handed to checkLoginState.
		View root = LayoutInflater.from(context).inflate(R.layout.ps_settings, this, false);
		addView(root);
		// The button is looked up through this module. This works only because root was added on
		// the line before.
		findViewById(R.id.storage_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This empties the cache directory only.
				application.clearData(context);
			}
		});
		checkLoginState(root);
	}

	/**
	 * Hook for showing the subscriber's login state in the settings view.
	 */
	protected void checkLoginState(View view) {
	}
}
