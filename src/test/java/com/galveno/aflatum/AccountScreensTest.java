/*
 * Robolectric tests that drive the signed-in main screen through its drawer, the services and
 * paid-account screens and the ad banner. They run against the server that AppTestRunner starts.
 * Each test registers a fresh account with Accounts.register and signs in through the launcher
 * form with Accounts.signIn. It then uses AppDriver to tap and to turn the main looper until
 * worker-thread results appear. Screens the main screen starts do not run by themselves under
 * Robolectric, so paidScreen takes the recorded intent and builds the activity from it. The last
 * test sets the static IabHelper.ownedPurchasesForTests, which the app's billing code reads, and
 * puts it back to empty in a finally block.
 */
package com.galveno.aflatum;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.util.IabHelper;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.CaseDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer, the services screens, the paid-account screen and the ad banner. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest
{
	/**
	 * The ellipsis check below reads the laid-out text line, which needs the native graphics mode
	 * to measure real text.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawerOpensItsScreensAndShowsTheDriveUsed() throws Exception
	{
		// A null phone keeps sign-in to e-mail and password alone; with a number, the launcher
		// first asks for an SMS code (see AuthActivityTest).
		CasesActivity cases = Accounts.signIn(Accounts.register(null));
		ListView drawer = Drawers.list(cases);
		// a free account: no calendar
		assertEquals(List.of(1, 3, 4, 5, 6, 7), Drawers.items(drawer));
		// Right after sign-in, row 6 reads the use label formatted with 0. The drive figures come
		// later from a worker thread, hence the wait below.
		assertTrue(texts(Drawers.row(drawer, 6)).contains(String.format(cases.getString(R.string.use_label), 0)));
		// A one-element array, because the lambda may only capture effectively final locals, yet
		// the assertion after the wait needs the view it found.
		TextView[] drive = new TextView[1];
		// ListView keeps child views only for visible rows, so the child index is the adapter
		// position minus the first visible position. The expected text ends with 100 formatted
		// with one decimal, then the megabyte label.
		waitFor("the drive figures in the drawer", () -> AppDriver.text(drive[0] = drawer.getChildAt(Drawers.position(drawer, 6) - drawer.getFirstVisiblePosition())
				.findViewById(com.mikepenz.materialdrawer.R.id.description)).endsWith(String.format("%.1f %s", 100f, cases.getString(R.string.fs_mb))));
		// the used and the available figures show whole in the drawer's width
		assertEquals(0, drive[0].getLayout().getEllipsisCount(0));

		// getNextStartedActivity removes the intent it returns, so each check below reads only the
		// intent that its own click started.
		Drawers.click(drawer, 7);
		Intent blog = shadowOf(cases).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, blog.getAction());
		assertEquals(Const.BLOG_URL, String.valueOf(blog.getData()));

		// Item 3 opens the settings screen.
		Drawers.click(drawer, 3);
		assertEquals(SettingsActivity.class.getName(), shadowOf(cases).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void servicesScreensShowTheStoredServiceList() throws Exception
	{
		CasesActivity cases = Accounts.signIn(Accounts.register(null));
		// Item 5 opens the services screen; its categories come from the server, so the test waits
		// until all five names are listed.
		Drawers.click(Drawers.list(cases), 5);
		waitFor("the categories", () -> cases.findViewById(R.id.serviceCategories) != null
				&& texts(cases.findViewById(R.id.serviceCategories)).containsAll(List.of("Аккаунт", "Профессиональный аккаунт",
						"Без рекламы", "Услуги", "SMS-напоминания")));
		ViewGroup categories = cases.findViewById(R.id.serviceCategories);
		// The loop keeps the last matching child; if no category matches, group stays null and the
		// click below throws NullPointerException.
		View group = null;
		for (int i = 0; i < categories.getChildCount(); i++)
			if (texts(categories.getChildAt(i)).contains("Профессиональный аккаунт"))
				group = categories.getChildAt(i);
		// The button opens that category's service list; the wait holds until it has exactly three
		// rows.
		click(group.findViewById(R.id.hookUpButton));
		waitFor("the group's services", () -> cases.findViewById(R.id.serviceList) != null
				&& ((ViewGroup) cases.findViewById(R.id.serviceList)).getChildCount() == 3);
		ViewGroup services = cases.findViewById(R.id.serviceList);
		// Expected name: the month label, then " (490 ", the rouble label and ")".
		String month = cases.getString(R.string.month_label) + " (490 " + cases.getString(R.string.rubl0_label) + ")";
		assertEquals(month, AppDriver.text(services.getChildAt(0).findViewById(R.id.name)));
		// The first service shows no discount.
		assertTrue(!AppDriver.shown(services.getChildAt(0).findViewById(R.id.discount)));
	}

	@Test
	public void aServiceWithoutAPeriodShowsByItsName() throws Exception
	{
		CasesActivity cases = Accounts.signIn(Accounts.register(null));
		Drawers.click(Drawers.list(cases), 5);
		waitFor("the categories", () -> cases.findViewById(R.id.serviceCategories) != null
				&& texts(cases.findViewById(R.id.serviceCategories)).contains("SMS-напоминания"));
		ViewGroup categories = cases.findViewById(R.id.serviceCategories);
		// Takes the last category, so this relies on the SMS category being listed last.
		click(categories.getChildAt(categories.getChildCount() - 1).findViewById(R.id.hookUpButton));
		waitFor("the group's services", () -> cases.findViewById(R.id.serviceList) != null
				&& ((ViewGroup) cases.findViewById(R.id.serviceList)).getChildCount() == 2);
		// With no period, the row shows the service's own name with the price in parentheses,
		// unlike the month label in the test above.
		assertEquals("Пакет из 100 SMS-напоминаний (99 " + cases.getString(R.string.rubl0_label) + ")",
				AppDriver.text(((ViewGroup) cases.findViewById(R.id.serviceList)).getChildAt(0).findViewById(R.id.name)));
	}

	@Test
	public void paidScreenPagesAndAPurchaseTheStoreDoesNotMakeLeavesTheAccountFree() throws Exception
	{
		String email = Accounts.register(null);
		CasesActivity cases = Accounts.signIn(email);
		// Item 4 opens the paid-account screen.
		Drawers.click(Drawers.list(cases), 4);
		PaidActivity paid = paidScreen(cases);
		ViewPager pages = paid.findViewById(R.id.viewpager);
		// One pager page per EProAccInfo value.
		assertEquals(PaidActivity.EProAccInfo.values().length, pages.getAdapter().getCount());
		for (int i = 0; i < pages.getAdapter().getCount(); i++)
		{
			// Jumps without smooth scrolling; page is an effectively final copy of i for the
			// lambda.
			pages.setCurrentItem(i, false);
			int page = i;
			waitFor("page " + i, () -> texts(pages).contains(paid.getString(PaidActivity.EProAccInfo.getTitle(page))));
		}
		// The purchase flow is detected by the analytics event that the app logs under the
		// "Metrica" tag.
		click(paid.findViewById(R.id.accountBtn));
		waitFor("the purchase flow", () -> ShadowLog.getLogsForTag("Metrica").stream()
				.anyMatch(log -> log.msg.equals("event: button-billing-1")));
		// The screen stays open after the purchase the store does not make.
		assertTrue(!paid.isFinishing());
		// For the stored token, the service list query must come back null.
		assertTrue(new Connector(paid).services_getListByToken(DataStore.loadToken(paid), true, 100, 0, null, null) == null);
	}

	/** The paid-account screen that the main screen started, once it shows. */
	static PaidActivity paidScreen(CasesActivity cases)
	{
		// Each turn pops one recorded intent and discards intents for other activities until the
		// PaidActivity one appears. It fails after AppDriver's 20-second limit.
		Intent[] started = new Intent[1];
		waitFor("the paid-account screen to start", () ->
		{
			started[0] = shadowOf(cases).getNextStartedActivity();
			return started[0] != null && started[0].getComponent().getClassName().equals(PaidActivity.class.getName());
		});
		// setup takes the activity through create, start and resume, so its views exist on return.
		return Robolectric.buildActivity(PaidActivity.class, started[0]).setup().get();
	}

	@Test
	public void freeAccountShowsTheAdBannerWhoseCloseButtonOffersThePaidAccount() throws Exception
	{
		CasesActivity cases = Accounts.signIn(Accounts.register(null));
		// A free account shows the ad area.
		assertTrue(AppDriver.shown(cases.findViewById(R.id.adLayout)));
		// The AdView is added to the banner layout asynchronously, so the test waits for it.
		waitFor("the banner", () -> ((ViewGroup) cases.findViewById(R.id.adBannerLayout)).getChildAt(0) instanceof AdView);
		// the ad service fills nothing here: the empty banner gives way
		View banner = ((ViewGroup) cases.findViewById(R.id.adBannerLayout)).getChildAt(0);
		waitFor("the unfilled banner hidden", () -> banner.getVisibility() == View.GONE);
		// The banner's close button starts the paid-account screen, which opens on its page about
		// ads.
		click(cases.findViewById(R.id.adCloseBtn));
		PaidActivity paid = paidScreen(cases);
		ViewPager pages = paid.findViewById(R.id.viewpager);
		waitFor("the page about ads", () -> pages.getCurrentItem() == PaidActivity.EProAccInfo.AD.ordinal());
	}

	@Test
	public void aSubscriptionTheStoreOwnsMakesTheAccountPaid() throws Exception
	{
		String email = Accounts.register(null);
		// Set before sign-in, so that the app's billing check during sign-in finds the
		// subscription and reports it to the service.
		IabHelper.ownedPurchasesForTests = List.of(Accounts.subscription(email));
		try
		{
			CasesActivity cases = Accounts.signIn(email);
			// A paid account hides the ad area and stores the paid flag.
			assertTrue(!AppDriver.shown(cases.findViewById(R.id.adLayout)));
			assertTrue(DataStore.loadPaidAccount(cases));
		}
		finally
		{
			// Reset in finally so later tests in the run see no owned purchase.
			IabHelper.ownedPurchasesForTests = java.util.Collections.emptyList();
		}
		// the service now knows the subscription: the next start has the calendar and the paid drive quota
		CasesActivity cases = Accounts.casesFrom(Robolectric.buildActivity(AuthActivity.class).setup().get());
		ListView drawer = Drawers.list(cases);
		// Item 2 now appears and item 4, the paid-account entry, is gone.
		assertEquals(List.of(1, 2, 3, 5, 6, 7), Drawers.items(drawer));
		// The drive row ends with 10 formatted with one decimal, then the gigabyte label.
		assertTrue(texts(Drawers.row(drawer, 6)).stream().anyMatch(text -> text.endsWith(String.format("%.1f %s", 10f, cases.getString(R.string.fs_gb)))));
		Drawers.click(drawer, 2);
		// Item 2 adds the calendar fragment, tagged with its enum name.
		waitFor("the calendar", () -> cases.getFragmentManager().findFragmentByTag(CasesActivity.ECasesFragments.CALENDAR.name()) != null);
	}
}
