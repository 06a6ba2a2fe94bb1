/*
 * Settings tab that installs a JP_SettingsModule, built with this activity and its application, as
 * its module.
 */
package com.sollario.jp.settings;

import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.core.PS_Application;

public class JP_Settings extends PS_SettingsTab{
	
	@Override
	public void setUpModule( )
	{
		module = new JP_SettingsModule(this, (PS_Application) getApplication());
	}

}
