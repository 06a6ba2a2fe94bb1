/*
 * Runs a new user into the Subs_Activity paywall and checks its offer text, print-subscriber
 * login, store purchase and the restore on the AmazonBuild shadow. start() clears both stores'
 * recorded purchases and starts the feed server. Each test then calls startToPaywall, which
 * launches to the tab host and waits up to 20 s for the paywall. view and tap reach the paywall's
 * views by resource name, and toast waits for a toast's text. granted asks the application for
 * download permission and blocks until either callback answers.
 */
package com.sollario.jp.subscription;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.jp.AppDriver;
import com.sollario.jp.JP_Application;
import com.sollario.jp.tabbar.JP_TabHostActivity;
import com.sollario.subscriptionsdk.PS_Misc;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import server.FeedServer;

/** A new user's subscription dialog: its offer, print-subscriber login, store purchase and (Amazon) restore. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	static final String SKU = "nc_monthly_subscription";
	private FeedServer server;
	private final AppDriver app = new AppDriver();
	private final JP_Application application = (JP_Application) RuntimeEnvironment.getApplication();
	private JP_TabHostActivity tabs;
	private Subs_Activity paywall;

	@Before
	public void start() {
		IabHelper.clearPurchasesForTest();
		PurchasingManager.clearPurchasesForTest();
		server = FeedServer.start(8089);
	}

	@After
	public void stop() {
		server.stop();
	}

	private void startToPaywall() {
		tabs = app.startToTabs();
		assertTrue(app.runUntil(() -> !AppDriver.shown(Subs_Activity.class).isEmpty(), 20000));
		// The first Subs_Activity shown is kept as paywall for every later view lookup in the
		// test.
		paywall = AppDriver.shown(Subs_Activity.class).get(0);
		assertTrue(paywall.isShowing());
	}

	private View view(String id) {
		return AppDriver.byName(paywall.getWindow().getDecorView(), id);
	}

	private void tap(String id) {
		view(id).performClick();
		app.run(300);
	}

	/** Waits for a toast with this text. */
	private void toast(String text) {
		// The text doubles as the failure message, so a missing toast names what was expected.
		assertTrue(text, app.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	private boolean granted() {
		// out[1] marks that a callback ran and out[0] that it granted access, so waiting on out[1]
		// covers both a grant and a denial; after 5 s without an answer the assert fails.
		boolean[] out = new boolean[2];
		application.requestDownloadPermission(new PS_Misc.GetAccessListener() {
			public void onAccessGranted() { out[0] = out[1] = true; }
			public void onAccessDenied() { out[1] = true; }
		});
		assertTrue(app.runUntil(() -> out[1], 5000));
		return out[0];
	}

	@Test
	public void paywallShowsTheFeedOfferAndItsButtonsAndBackClosesIt() {
		startToPaywall();
		Spanned offer = (Spanned) ((TextView) view("subs_textbox")).getText();
		assertTrue(offer.toString().startsWith("Subscribe to read every page of the Northampton Chronicle on your device."));
		// The first URLSpan in the offer is its mail link, whose URL carries the subject as a
		// query string.
		URLSpan mail = offer.getSpans(0, offer.length(), URLSpan.class)[0];
		assertEquals("mailto:digital@northamptonchronicle.example?subject=Subscription feedback for Northampton ChronicleDigital subscription", mail.getURL());
		assertEquals(View.VISIBLE, view("subs_googleplay_button").getVisibility());
		assertEquals(View.VISIBLE, view("subs_print_button").getVisibility());
		assertEquals(View.GONE, view("subs_restore_button").getVisibility());
		// Back is sent as a down and an up key event. Closing the paywall this way also finishes
		// the tab host.
		paywall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		paywall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.run(300);
		assertFalse(paywall.isShowing());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void printSubscriberLoginIsCheckedRememberedAndRecheckedAtTheNextStart() {
		server.registerPrintSubscriber("1001", "2002");
		startToPaywall();
		tap("subs_print_button");
		// The print button switches the flipper to its second child, the login form.
		assertEquals(1, ((ViewFlipper) view("subs_viewFlipper")).getDisplayedChild());
		tap("subs_submit_button");
		// An empty form gives the not-found message. A known subscriber with the wrong order
		// number gives the mismatch message, and the paywall stays open with no login.
		toast("The subscriber number was not found.");
		((EditText) view("subs_subscriber")).setText("1001");
		((EditText) view("subs_orderid")).setText("2003");
		tap("subs_submit_button");
		toast("The order number does not match the subscriber number.");
		assertTrue(paywall.isShowing());
		assertFalse(application.isPrintSubscriberLoggedIn());
		((EditText) view("subs_orderid")).setText("2002");
		tap("subs_submit_button");
		toast("Your subscription has been verified.");
		assertFalse(paywall.isShowing());
		assertTrue(application.isPrintSubscriberLoggedIn());
		// A matching pair closes the paywall, logs in and stores the subscriber number in
		// SavedPrefsFile.
		assertEquals("1001", application.getSharedPreferences("SavedPrefsFile", 0).getString("subscriberID", ""));

		application.setPrintSubscriberLoggedIn(false); // the app is started again
		AppDriver next = new AppDriver();
		assertNotNull(next.startToTabs());
		// A fresh driver's start sets the login again from the saved number. After 2 s the count
		// of shown Subs_Activity stays at one.
		assertTrue(application.isPrintSubscriberLoggedIn());
		next.run(2000);
		assertEquals(1, AppDriver.shown(Subs_Activity.class).size());
	}

	@Test
	public void purchaseFailsUnpaidAndARecordedPurchaseGrantsAccess() {
		startToPaywall();
		tap("subs_googleplay_button");
		// With nothing recorded the purchase fails, the paywall stays and permission is denied.
		toast("The purchase failed.");
		assertTrue(paywall.isShowing());
		assertFalse(granted());
		// Once a purchase is recorded with an empty payload, the same button succeeds, closes the
		// paywall and grants access.
		IabHelper.recordPurchaseForTest(IabHelper.ITEM_TYPE_SUBS, SKU, "");
		tap("subs_googleplay_button");
		toast("Thank you for subscribing.");
		assertFalse(paywall.isShowing());
		assertTrue(granted());
	}

	@Test
	@Config(shadows = AppDriver.AmazonBuild.class)
	public void restoreOnTheAmazonBuildGrantsARecordedPurchase() {
		PurchasingManager.recordPurchaseForTest(SKU, Item.ItemType.SUBSCRIPTION);
		server.recordSubscription(SKU);
		startToPaywall();
		// Under AmazonBuild the purchase button names the other store. The recorded purchase
		// grants nothing until it is restored.
		assertEquals("One month recurring subscription through the Amazon Appstore", ((TextView) view("subs_googleplay_button")).getText().toString());
		assertFalse(granted());
		tap("subs_restore_button");
		// The newest SubsVerifyDialog is the restore's spinner, and its closing marks the restore
		// as finished.
		SubsVerifyDialog spinner = AppDriver.shown(SubsVerifyDialog.class).get(AppDriver.shown(SubsVerifyDialog.class).size() - 1);
		assertTrue(app.runUntil(() -> !spinner.isShowing(), 10000));
		assertTrue(granted());
	}
}
