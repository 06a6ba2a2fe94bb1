/*
 * Downloads tab whose only change to PS_DownloadsTab is to install JP_DownloadsModule as its
 * module, bound to the running PS_Application.
 */
package com.sollario.jp.downloads;

import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.core.PS_Application;

public class JP_Downloads extends PS_DownloadsTab
{
	@Override
	protected void setUpModule()
	{
		module = new JP_DownloadsModule(this, (PS_Application) getApplication());
	}
}
