/*
 * Checks the Manage subscription button of the Settings tab for a user whose store purchase is
 * recorded before the app starts. start() clears the IabHelper and PurchasingManager test
 * purchases and starts the feed server on port 8089, and stop() shuts it down. Each test then
 * records its purchase and launches to the tab host. manage() switches to Settings, requires the
 * subscription section to be visible and returns the button. The Google test expects a view intent
 * for the store page. The AmazonBuild test expects the JP_ManageSubscription dialog with its text,
 * full height and a working exit.
 */
package com.sollario.jp.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.jp.AppDriver;
import com.sollario.jp.subscription.Subs_Activity;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import server.FeedServer;

/** Manage subscription in the Settings tab, for a store subscriber: the store's page on Google, the steps dialog on Amazon. */
@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionTest {
	static final String SKU = "nc_monthly_subscription";
	private FeedServer server;
	private final AppDriver app = new AppDriver();

	@Before
	public void start() {
		IabHelper.clearPurchasesForTest();
		PurchasingManager.clearPurchasesForTest();
		// The server is started after the purchase records are cleared, so each test begins with
		// no purchases on either store.
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		server.stop();
	}

	private View manage(JP_TabHostActivity tabs) {
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		app.run(300);
		View root = tabs.getCurrentActivity().getWindow().getDecorView();
		// The section must be visible for a store subscriber, unlike a print subscriber, whose
		// section is gone in SettingsTest.
		assertEquals(View.VISIBLE, AppDriver.byName(root, "subscribe_container").getVisibility());
		return AppDriver.byName(root, "manage_sub_button");
	}

	@Test
	public void onGoogleItOpensTheStorePage() {
		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, SKU, "7a3e5c10-2b4f-4d8e-9c61-0f5a8b2d4e93");
		JP_TabHostActivity tabs = app.startToTabs();
		// Waiting up to 20 s for an AlertDialog lets start-up finish. With the subscription
		// recorded, no Subs_Activity paywall may have opened by then.
		assertTrue(app.runUntil(() -> !AppDriver.shown(AlertDialog.class).isEmpty(), 20000));
		assertTrue(AppDriver.shown(Subs_Activity.class).isEmpty());
		manage(tabs).performClick();
		// The store page is never launched under Robolectric, so its intent is read back from the
		// application's queue of started activities.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.sollario.northamptonchronicle", store.getDataString());
	}

	@Test
	@Config(shadows = AppDriver.AmazonBuild.class)
	public void onAmazonItShowsTheSteps() {
		PurchasingManager.recordPurchaseForTest(SKU, Item.ItemType.SUBSCRIPTION);
		server.recordSubscription(SKU);
		JP_TabHostActivity tabs = app.startToTabs();
		// On this build the paywall still opens despite the recorded purchase. Tapping its
		// purchase button completes against the recorded item and closes it before Settings is
		// reached.
		assertTrue(app.runUntil(() -> !AppDriver.shown(Subs_Activity.class).isEmpty(), 20000));
		Subs_Activity paywall = AppDriver.shown(Subs_Activity.class).get(0);
		AppDriver.byName(paywall.getWindow().getDecorView(), "subs_googleplay_button").performClick();
		assertTrue(app.runUntil(() -> !paywall.isShowing(), 10000));
		manage(tabs).performClick();
		// The dialog is shown by work posted from the click, so 300 ms of run time passes before
		// AppDriver.dialog() is read.
		app.run(300);
		JP_ManageSubscription steps = (JP_ManageSubscription) AppDriver.dialog();
		assertTrue(steps.isShowing());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, steps.getWindow().getAttributes().height); // the whole text fits
		assertEquals("To manage your existing Amazon Appstore subscriptions, please do the following: \n\n"
				+ "open the store app, go to My apps, choose Subscriptions and select Northampton Chronicle.",
				((TextView) AppDriver.byName(steps.getWindow().getDecorView(), "subs_textview")).getText().toString());
		// The exit button dismisses the dialog at once, so no run is needed before isShowing is
		// checked.
		AppDriver.byName(steps.getWindow().getDecorView(), "subs_exit").performClick();
		assertFalse(steps.isShowing());
	}
}
