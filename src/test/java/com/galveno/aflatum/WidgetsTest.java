package com.galveno.aflatum;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.galveno.aflatum.EventDriver.day;
import static com.galveno.aflatum.EventDriver.event;
import static com.galveno.aflatum.EventDriver.newCase;
import static com.galveno.aflatum.EventDriver.otherDevice;
import static com.galveno.aflatum.WidgetHost.list;
import static com.galveno.aflatum.WidgetHost.tap;
import static com.galveno.aflatum.WidgetHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WidgetsTest
{
	@Before
	@After
	public void freshScreens()
	{
		CasesActivity.ECasesFragments.clearFragments();
		EventDriver.online();
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Whether the view and the widget's views around it are visible. */
	private static boolean visible(View view)
	{
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The activity that a tap started last. */
	private static Intent started()
	{
		Intent intent = shadowOf(app()).getNextStartedActivity();
		for (Intent next = intent; next != null; next = shadowOf(app()).getNextStartedActivity())
			intent = next;
		return intent;
	}

	/** The days a calendar grid shows, by their number; "" for a day of another month. */
	private static List<String> days(AbsListView grid)
	{
		List<String> days = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
			days.add(text(grid.getChildAt(i), R.id.day));
		return days;
	}

	private static View cell(AbsListView grid, int day)
	{
		return grid.getChildAt(days(grid).indexOf(String.valueOf(day)));
	}

	private static List<String> names(AbsListView list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(text(list.getChildAt(i), R.id.eventName));
		return names;
	}

	private static String month(Calendar day)
	{
		return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(day.getTime());
	}

	@Test
	public void calendarWidgetShowsTheMonthAndTheEventsOfATappedDay() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Сидорова");
		event(other, caseId, "Заседание", day(10), 10);
		Calendar next = day(5);
		next.add(Calendar.MONTH, 1);
		event(other, caseId, "Экспертиза", next, 9);

		// placed while signed out: the app's name and a way in
		int widget = WidgetHost.place(CalendarAppWidgetProvider.class, 250, 250);
		View view = WidgetHost.view(widget);
		assertEquals(app().getString(R.string.app_name), text(view, R.id.monthNameLabel));
		assertEquals(app().getString(R.string.calendar_need_auth_label), text(view, R.id.loadingLabel));
		assertTrue(visible(view.findViewById(R.id.loadingLabel)));
		assertFalse(visible(view.findViewById(R.id.calendarGrid)));
		assertFalse(visible(view.findViewById(R.id.prevMonthButton)));
		tap(view.findViewById(R.id.authButton));
		assertEquals(AuthActivity.class.getName(), started().getComponent().getClassName());

		// signing in fills it: this month, its days, a mark on the day with an event
		Accounts.signIn(email);
		view = WidgetHost.view(widget);
		assertEquals(month(day(1)), text(view, R.id.monthNameLabel));
		assertTrue(visible(view.findViewById(R.id.calendarGrid)));
		AbsListView grid = list(widget, R.id.calendarGrid);
		assertEquals(day(1).getActualMaximum(Calendar.DAY_OF_MONTH), days(grid).stream().filter(d -> !d.isEmpty()).count());
		assertEquals(View.VISIBLE, cell(grid, 10).findViewById(R.id.ovalImage).getVisibility());
		assertEquals(View.INVISIBLE, cell(grid, 11).findViewById(R.id.ovalImage).getVisibility());

		// a tap on a day lists its events; a second tap opens the app's calendar on that day
		tapItem(grid, days(grid).indexOf("10"));
		assertEquals(List.of("Заседание"), names(list(widget, R.id.eventList)));
		grid = list(widget, R.id.calendarGrid);
		tapItem(grid, days(grid).indexOf("10"));
		Intent open = started();
		assertEquals(AuthActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(CasesActivity.ECasesFragments.CALENDAR.ordinal(), open.getIntExtra("cases_fragment_id", -1));
		assertEquals(day(10).getTimeInMillis(), open.getLongExtra("EXTRA_EVENT_TIME", 0));

		// the next month, and back past this one
		tap(WidgetHost.view(widget).findViewById(R.id.nextMonthButton));
		assertEquals(month(next), text(WidgetHost.view(widget), R.id.monthNameLabel));
		grid = list(widget, R.id.calendarGrid);
		assertEquals(View.VISIBLE, cell(grid, 5).findViewById(R.id.ovalImage).getVisibility());
		assertEquals(View.INVISIBLE, cell(grid, 10).findViewById(R.id.ovalImage).getVisibility());
		tap(WidgetHost.view(widget).findViewById(R.id.prevMonthButton));
		tap(WidgetHost.view(widget).findViewById(R.id.prevMonthButton));
		Calendar previous = day(1);
		previous.add(Calendar.MONTH, -1);
		assertEquals(month(previous), text(WidgetHost.view(widget), R.id.monthNameLabel));
	}
}
