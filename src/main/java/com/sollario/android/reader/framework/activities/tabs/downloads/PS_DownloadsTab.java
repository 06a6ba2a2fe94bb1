/*
 * Activity whose whole screen is a PS_DownloadsModule: setup builds the module and sets it as the
 * content view, and the lifecycle callbacks forward to it. The null checks make callbacks that
 * arrive after onDestroy, which clears module, do nothing.
 */
package com.sollario.android.reader.framework.activities.tabs.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.sollario.android.reader.framework.activities.tabs.downloads.module.PS_DownloadsModule;
import com.sollario.android.reader.framework.core.PS_Application;

public class PS_DownloadsTab extends Activity {
	
	protected PS_DownloadsModule module;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup();
	}

	/**
	 * setUpModule must run first, because setContentView needs module assigned.
	 */
	protected void setup() {
		setUpModule();
		setContentView(module);
	}

	protected void setUpModule() {
		this.module = new PS_DownloadsModule(this, (PS_Application)getApplication());
	}

	/**
	 * Hands the back press to the parent activity, so this activity must be hosted inside one;
	 * getParent is null otherwise.
	 */
	@Override
	public void onBackPressed() {
		//Back up chain to main activity
		getParent().onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(module!=null){
			module.onResume();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(module!=null)
			module.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(module!=null){
			module.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(module!=null)
			module.onDestroy();
		module = null;
		super.onDestroy();
	}
	
	public void showPageDownloads() {
		Log.d("Jordan","Opening pages");
		module.openPages();
	}

	public void showEditionsDownloads() {
		Log.d("Jordan","Opening editions");
		module.openEditions();
	}

}
