package com.sollario.android.reader.framework.activities.tabs;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.downloads.PS_DownloadsTab;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.core.PS_TabInfo;
import com.sollario.subscriptionsdk.PS_Misc;

import java.util.HashMap;

/**
 * Main screen: a header above the tabs the application describes. It registers itself with the
 * application, which then runs the subscription manager on it and reports billing here.
 */
public class PS_TabHostActivity extends TabActivity implements PS_Misc.BillingReadyListener
{
	public static final String HOME_TAB = "home_tab";
	public static final String READER_TAB = "reader_tab";
	public static final String DOWNLOADS_TAB = "downloads_tab";
	public static final String ARCHIVE_TAB = "archive_tab";
	public static final String SETTINGS_TAB = "settings_tab";

	protected TabHost tabHost;
	protected boolean hasHomeTab = false;
	public boolean accessDeniedFlag = false;

	private HashMap<String, PS_TabInfo> tabInfos = new HashMap<String, PS_TabInfo>();
	private String currentTab;
	private String previousTab;
	private boolean paymentsRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_tabhost);
		tabHost = getTabHost();
		((PS_Application) getApplication()).setTabActivity(this);

		// The order matters: addTabs and the first tab read what doMoreCreating sets up.
		doMoreCreating();
		setHeaderImg();
		addTabs();
		// Tracking starts from the tab addTabs left current. previousTab stays null until the
		// first real switch.
		currentTab = tabHost.getCurrentTabTag();

		// Set only after addTabs, so selecting the first tab while tabs are added does not reach
		// changeTheTab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				changeTheTab(tabId);
			}
		});
	}

	protected void doMoreCreating()
	{
	}

	protected void setHeaderImg()
	{
	}

	protected void addTabs()
	{
	}

	/**
	 * The tag is also the tab activity's id in the local activity manager.
	 */
	protected void addTab(PS_TabInfo tabInfo)
	{
		tabInfos.put(tabInfo.TAG, tabInfo);
		TabHost.TabSpec spec = tabHost.newTabSpec(tabInfo.TAG)
				.setIndicator(tabInfo.label, getResources().getDrawable(tabInfo.icon))
				.setContent(new Intent(this, tabInfo.c));
		tabHost.addTab(spec);
	}

	protected void showHideHeader(String tag)
	{
		// Every tag shown must have been added through addTab, or get returns null here.
		findViewById(R.id.ps_tabhost_header).setVisibility(tabInfos.get(tag).showHeader ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called for every tab switch; the tab it was on is remembered for goBack.
	 */
	public void changeTheTab(String tabId)
	{
		// Reselecting the current tab keeps previousTab, so goBack never lands on the tab already
		// shown.
		if (!tabId.equals(currentTab))
		{
			previousTab = currentTab;
			currentTab = tabId;
		}
		tabHost.setCurrentTabByTag(tabId);
		showHideHeader(tabId);
	}

	/**
	 * Returns to the tab shown before the current one; with none, to the home tab if there is one,
	 * else to the archive.
	 */
	public void goBack()
	{
		// The switch fires changeTheTab, which makes the tab being left the new previousTab. Two
		// goBack calls in a row return to where they started.
		if (previousTab != null)
		{
			tabHost.setCurrentTabByTag(previousTab);
		}
		else
		{
			// Before any switch there is no history. hasHomeTab must match what addTabs added, or
			// this tag does not exist.
			tabHost.setCurrentTabByTag(hasHomeTab ? HOME_TAB : ARCHIVE_TAB);
		}
	}

	public void openArchiveTab()
	{
		tabHost.setCurrentTabByTag(ARCHIVE_TAB);
	}

	public void openDownloadsTab()
	{
		tabHost.setCurrentTabByTag(DOWNLOADS_TAB);
		((PS_DownloadsTab) getLocalActivityManager().getActivity(DOWNLOADS_TAB)).showEditionsDownloads();
	}

	public void openDownloadsTabToPages()
	{
		tabHost.setCurrentTabByTag(DOWNLOADS_TAB);
		((PS_DownloadsTab) getLocalActivityManager().getActivity(DOWNLOADS_TAB)).showPageDownloads();
	}

	/**
	 * Shows the verify spinner and verifies the subscriptions as soon as billing is ready;
	 * onSubscriptionsVerified follows.
	 */
	protected void initializePayments()
	{
		// Set before the check, so if billing is not ready yet, onBillingReady sees the flag and
		// verifies then.
		paymentsRequested = true;
		showVerifySpinner();
		// Boolean.TRUE.equals treats a null answer as not available.
		if (Boolean.TRUE.equals(((PS_Application) getApplication()).getSubscriptionManager().isBillingAvailable()))
		{
			verifySubscriptions();
		}
	}

	@Override
	public void onBillingReady(String user_id)
	{
		// Billing can become ready before payments are asked for. Then nothing is verified until
		// initializePayments runs.
		if (paymentsRequested)
		{
			verifySubscriptions();
		}
	}

	@Override
	public void onBillingNotSupported(int platform)
	{
	}

	private void verifySubscriptions()
	{
		((PS_Application) getApplication()).getSubscriptionManager().initialize(new PS_Misc.SubscriptionsVerifiedListener()
		{
			@Override
			public void onSubscriptionsVerified()
			{
				PS_TabHostActivity.this.onSubscriptionsVerified();
			}
		});
	}

	protected void showVerifySpinner()
	{
	}

	protected void onSubscriptionsVerified()
	{
	}

	protected void doDestroying()
	{
	}

	@Override
	protected void onDestroy()
	{
		doDestroying();
		PS_Application application = (PS_Application) getApplication();
		if (application.getTabActivity() == this)
		{
			application.setTabActivity(null);
		}
		super.onDestroy();
	}
}
