/*
 * The module must be created and initialised before setContentView, because init inflates the
 * settings layout into it.
 */
package com.sollario.android.reader.framework.activities.tabs.settings;

import android.app.Activity;
import android.os.Bundle;

import com.sollario.android.reader.framework.activities.tabs.settings.module.PS_SettingsModule;
import com.sollario.android.reader.framework.core.PS_Application;

/**
 * Tab activity that hosts a PS_SettingsModule as its whole content view and forwards lifecycle
 * calls to it.
 */
public class PS_SettingsTab extends Activity {

	protected PS_SettingsModule module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpModule();
		module.init();
		setContentView(module);
	}

	/**
	 * Subclasses override this to supply another module. onCreate calls init on whatever this
	 * assigns, so the override must set module.
	 */
	protected void setUpModule() {
		module = new PS_SettingsModule(this, (PS_Application) getApplication());
	}

	@Override
	public void onBackPressed() {
		//Back up chain to main activity
		getParent().onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// After onDestroy, module is null, so these checks stop later lifecycle calls from
		// reaching a released module.
		if(module!=null)
			module.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(module!=null)
			module.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(module!=null)
			module.onPause();
	}

	@Override
	protected void onDestroy() {
		// The module is destroyed before the activity's own teardown, the reverse of the order in
		// which it was built.
		if(module!=null)
			module.onDestroy();
		module = null;
		super.onDestroy();
	}
}
