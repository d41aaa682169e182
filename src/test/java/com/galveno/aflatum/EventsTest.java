/*
 * Robolectric tests of the app's events features, run end to end against the service. Each test
 * registers fresh accounts and seeds cases and events from a second signed-in device through the
 * app's Connector. It then signs in on the app and drives the calendar, its month drawer, the
 * event editor and viewer, the filter screens and a case's events tab through the EventDriver and
 * AppDriver helpers. Results are checked three ways: what a list shows, the rows of the local
 * store, and what the service returns to the other device. Going offline swaps the JVM-wide
 * default ProxySelector, so online() runs before and after every test.
 */
package com.galveno.aflatum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.fragments.CaseTabsFragment;
import com.galveno.aflatum.fragments.EventsChoiserFragment;
import com.galveno.aflatum.fragments.EventsEditFragment;
import com.galveno.aflatum.fragments.EventsViewFragment;
import com.galveno.aflatum.sliding.CalendarSlidingDrawer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.text;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.EventDriver.back;
import static com.galveno.aflatum.EventDriver.calendar;
import static com.galveno.aflatum.EventDriver.confirm;
import static com.galveno.aflatum.EventDriver.connector;
import static com.galveno.aflatum.EventDriver.day;
import static com.galveno.aflatum.EventDriver.dayCell;
import static com.galveno.aflatum.EventDriver.dialog;
import static com.galveno.aflatum.EventDriver.event;
import static com.galveno.aflatum.EventDriver.listed;
import static com.galveno.aflatum.EventDriver.menuScreen;
import static com.galveno.aflatum.EventDriver.names;
import static com.galveno.aflatum.EventDriver.newCase;
import static com.galveno.aflatum.EventDriver.otherDevice;
import static com.galveno.aflatum.EventDriver.pick;
import static com.galveno.aflatum.EventDriver.pickDate;
import static com.galveno.aflatum.EventDriver.pickTime;
import static com.galveno.aflatum.EventDriver.stored;
import static com.galveno.aflatum.EventDriver.tap;
import static com.galveno.aflatum.EventDriver.toolbarMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests share no fields and each one registers its own accounts, so no test depends on another
 * having run first.
 */
@RunWith(AppTestRunner.class)
public class EventsTest
{
	/** Each test starts and ends with the network up. */
	@Before
	@After
	public void online()
	{
		// offline() and stalled() replace the process-wide default ProxySelector. Restoring it
		// here matters because a failing assertion skips a test's own online() call, which would
		// otherwise leave every later test without a network.
		EventDriver.online();
	}

	/** Creates an event through the calendar's editor with a name and a case, and saves it. */
	private static EventsEditFragment newEvent(CasesActivity cases, View calendar, String name, String caseName)
	{
		// The fab opens the editor as a support dialog fragment under the "dialog" tag, which is
		// what dialog() waits for.
		click(calendar.findViewById(R.id.fab));
		EventsEditFragment editor = dialog(cases, EventsEditFragment.class);
		type(editor.getView().findViewById(R.id.name), name);
		click(editor.getView().findViewById(R.id.caseName));
		// Picking a case swaps the chooser in under the same "dialog" tag, so the editor is not
		// the shown dialog until the chooser closes.
		pick(dialog(cases, EventsChoiserFragment.class).getView().findViewById(R.id.listView), caseName);
		// Sending done before the editor is back under the "dialog" tag, or while a ProgressDialog
		// still shows, would act on the wrong screen. This wait holds the save until both
		// conditions clear.
		waitFor("the editor", () -> cases.getSupportFragmentManager().findFragmentByTag("dialog") == editor
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		// toolbarMenu idles the main looper, so the save's main-thread work has run before this
		// returns. The editor is returned so callers can wait on it.
		toolbarMenu(editor, R.id.menu_done);
		return editor;
	}

	/**
	 * Reads what the service itself holds, asked with the other device's token, which tells
	 * whether a change made on this device reached the service.
	 */
	private static List<String> serverNames(UserTokens device) throws Exception
	{
		List<String> names = new ArrayList<>();
		JSONArray events = connector().events_getList(device.token, null);
		for (int i = 0; i < events.length(); i++)
			names.add(events.getJSONObject(i).getString("name"));
		return names;
	}

	/**
	 * Unlike day(), which gives midnight of a day of this month, this keeps the current time of
	 * day and rolls across month ends. For example, on the 2nd, in(-3) gives the last-but-one day
	 * of the previous month.
	 */
	private static Calendar in(int days)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	@Test
	public void syncBringsEventsInAndSendsThoseMadeOffline() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		// The hearing's id is kept so the other device can delete it later while the app is not
		// looking.
		int hearing = event(other, caseId, "Заседание", day(10), 10);

		// The account is made paid before sign-in; the free-account test further down skips this
		// step to meet the limits.
		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		// The event is already in the store right after sign-in, so sign-in itself pulls events
		// from the service before any refresh.
		assertEquals(List.of("Заседание"), names(stored(cases)));
		View calendar = calendar(cases);
		assertEquals(List.of("Заседание"), listed(calendar));

		// Both this addition and the deletion happen only on the service, so the app learns of
		// them at its next sync.
		event(other, caseId, "Звонок клиенту", day(12), 9);
		connector().events_delete(other.token, new int[]{hearing});
		// Going offline before saving means the new event cannot reach the service and must be
		// kept locally.
		EventDriver.offline();
		newEvent(cases, calendar, "Подготовить отзыв", "Иск Петрова");
		waitFor("the event kept here", () -> listed(calendar).contains("Подготовить отзыв"));
		// An event that never reached the service stays unsynced with id 0, since no service id
		// exists for it yet.
		assertFalse(stored(cases, "Подготовить отзыв").sync);
		assertEquals(0, stored(cases, "Подготовить отзыв").id);

		EventDriver.online();
		// A single refresh must both fetch the other device's changes and send the event made
		// offline.
		EventDriver.pullToRefresh(calendar);
		// Compared as sets because this test makes no claim about the order of the list.
		waitFor("the sync", () -> Set.copyOf(listed(calendar)).equals(Set.of("Звонок клиенту", "Подготовить отзыв")));
		EventInfo sent = stored(cases, "Подготовить отзыв");
		assertTrue(sent.sync);
		assertEquals("Подготовить отзыв", connector().events_getById(other.token, sent.id).name);
		// A deletion seen at sync keeps the local row, flagged deleted, rather than removing it;
		// stored() reads deleted rows too.
		assertTrue(stored(cases, "Заседание").deleted);
	}

	@Test
	public void monthDrawerMarksDaysWithEventsAndATapListsTheDay() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		event(other, caseId, "Третье", day(3), 10);
		event(other, caseId, "Пятое утром", day(5), 9);
		event(other, caseId, "Пятое днём", day(5), 14);
		event(other, caseId, "Четырнадцатое", day(14), 10);
		event(other, caseId, "Двадцатое", day(20), 10);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		CalendarSlidingDrawer drawer = calendar.findViewById(R.id.calendarSlidingDrawer);
		// dayCell finds a cell by a tag equal to the day's midnight in milliseconds, which is the
		// same value day() builds.
		drawer.animateOpen();
		waitFor("the month", drawer::isOpened);
		// Days 4 and 19 have no events. The oval sits beside the day's cell under a shared parent,
		// so it is looked up from that parent: VISIBLE on a day with events, INVISIBLE otherwise.
		for (int day : new int[]{3, 4, 5, 14, 19, 20})
			assertEquals("day " + day, Set.of(3, 5, 14, 20).contains(day) ? View.VISIBLE : View.INVISIBLE,
					((View) dayCell(drawer, day(day)).getParent()).findViewById(R.id.ovalImage).getVisibility());

		ListView list = calendar.findViewById(R.id.listEvents);
		click(dayCell(drawer, day(14)));
		// The list is in date order: the 3rd at 0, the 5th's two events at 1 and 2, the 14th at 3,
		// the 20th at 4. Tapping the 14th selects position 3.
		waitFor("the 14th", () -> list.getSelectedItemPosition() == 3);
		click(dayCell(drawer, day(5)));
		// A day with two events selects its first one, position 1, not 2.
		waitFor("the 5th", () -> list.getSelectedItemPosition() == 1);
	}

	@Test
	public void monthDrawerShowsTheFirstOfAMonthBeginningOnSundayWhereWeeksStartOnSunday() throws Exception
	{
		Locale locale = Locale.getDefault();
		// Locale.US starts its weeks on Sunday, which is the case this test covers.
		Locale.setDefault(Locale.US);
		try
		{
			String email = Accounts.register(null);
			Accounts.paid(email);
			View calendar = calendar(Accounts.signIn(email));
			CalendarSlidingDrawer drawer = calendar.findViewById(R.id.calendarSlidingDrawer);
			drawer.animateOpen();
			waitFor("the month", drawer::isOpened);
			Calendar first = day(1);
			// Steps the drawer and the date forward together, one month at a time, until the shown
			// month begins on a Sunday.
			while (first.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			{
				click(drawer.findViewById(R.id.nextMonthButton));
				first.add(Calendar.MONTH, 1);
			}
			// under Mo ... Su the 1st is the last day of the first week
			View day = (View) dayCell(drawer, first).getParent();
			// The cell's parent is a week row and indexOfChild counts from 0, so 6 is the row's
			// seventh and last place.
			assertEquals(6, ((ViewGroup) day.getParent()).indexOfChild(day));
		}
		finally
		{
			// Restored in finally so that a failure cannot leave the US locale in place for later
			// tests.
			Locale.setDefault(locale);
		}
	}

	/**
	 * The address lookup goes through GeocoderShadow, and the assertions below expect the two
	 * results and the coordinates it yields.
	 */
	@Test
	@Config(shadows = GeocoderShadow.class)
	public void editorCreatesAnEventWithItsFields() throws Exception
	{
		String email = Accounts.register(null);
		String colleagueEmail = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int colleague = otherDevice(colleagueEmail).userId;
		int caseId = newCase(other, "Иск Петрова");
		// This gives the colleague a place on the case, so the case has two users for the reminder
		// and responsible lists below.
		connector().permissions_set(other.token, new String[]{colleagueEmail}, caseId, 0, 0, 3);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		click(calendar.findViewById(R.id.fab));
		EventsEditFragment editor = dialog(cases, EventsEditFragment.class);
		View form = editor.getView();
		type(form.findViewById(R.id.name), "Встреча с клиентом");
		type(form.findViewById(R.id.description), "Обсудить отзыв");
		click(form.findViewById(R.id.caseName));
		pick(dialog(cases, EventsChoiserFragment.class).getView().findViewById(R.id.listView), "Иск Петрова");
		// The reminder list is filled once a case is picked. A ", " appears only when at least two
		// names are joined, so this waits until both users are listed.
		waitFor("the case's users to be reminded", () -> text(form.findViewById(R.id.reminderUserList)).contains(", "));

		Calendar start = in(30);
		pickDate(form.findViewById(R.id.dateStart), start);
		pickTime(form.findViewById(R.id.timeStart), 14, 0);
		// With 14:00 to 16:30 the event lasts 2.5 hours, which the duration check below compares
		// within 999 ms.
		pickTime(form.findViewById(R.id.timeEnd), 16, 30);
		((AppCompatSpinner) form.findViewById(R.id.typeSpinner)).setSelection(2);
		((AppCompatSpinner) form.findViewById(R.id.importanceSpinner)).setSelection(2);

		AppCompatAutoCompleteTextView address = form.findViewById(R.id.address);
		address.requestFocus();
		type(address, "Тверская");
		// Typing starts the place search; the test waits for exactly two suggestions.
		waitFor("the places found", () -> address.getAdapter().getCount() == 2);
		address.showDropDown();
		// AutoCompleteTextView does not expose its drop-down, so its private mPopup field is read
		// by reflection.
		ListPopupWindow dropDown = ReflectionHelpers.getField(address, "mPopup");
		waitFor("the drop-down", () -> dropDown.getListView() != null && dropDown.getListView().getChildCount() == 2);
		// Choosing the first suggestion fills in the address text and its latitude and longitude.
		dropDown.performItemClick(0);

		click(form.findViewById(R.id.addReminderLabel));
		// The reminders end up as 30 and then 60 minutes; the 30 is already on the form before
		// this pick adds the hour.
		pick(ShadowDialog.getLatestDialog().findViewById(R.id.remindersList), "За 1 час");
		click(form.findViewById(R.id.addResponsibleUserLabel));
		EventsChoiserFragment users = dialog(cases, EventsChoiserFragment.class);
		ListView userList = users.getView().findViewById(R.id.listView);
		waitFor("the case's users", () -> userList.getAdapter().getCount() == 2);
		// Taps the row at position 1. After done, both users are expected among the responsible
		// users.
		userList.performItemClick(userList.getAdapter().getView(1, null, userList), 1, 1);
		toolbarMenu(users, R.id.menu_done);
		toolbarMenu(editor, R.id.menu_done);

		waitFor("the new event", () -> listed(calendar).equals(List.of("Встреча с клиентом")));
		// The account has no other events, so the new one must be the store's only row.
		assertEquals(1, stored(cases).size());
		EventInfo row = stored(cases, "Встреча с клиентом");
		EventInfo sent = connector().events_getById(other.token, row.id);
		// The same checks run on the local row and on the service's copy, so nothing may be lost
		// in either store.
		for (EventInfo event : new EventInfo[]{row, sent})
		{
			assertEquals("Обсудить отзыв", event.description);
			assertEquals(caseId, event.caseId);
			// Spinner position 2 is saved as type 3; the importance spinner's position 2 is saved
			// as importance 2.
			assertEquals(3, event.eventTypeId);
			assertEquals(2, event.importance);
			assertEquals("Москва Тверская улица, 13", event.address);
			assertEquals(55.7616, event.lat, 1e-9);
			assertEquals(37.6096, event.lng, 1e-9);
			assertEquals(2.5 * 3600000, event.dateEnd - event.dateStart, 999);
			assertEquals(List.of(30, 60), minutes(event));
			assertEquals(Set.of(other.userId, colleague), ids(event.responsibleUsers));
			assertEquals(Set.of(other.userId, colleague), ids(event.remindUsers));
		}
		Calendar saved = Calendar.getInstance();
		saved.setTimeInMillis(row.dateStart);
		// Day of year and hour are compared rather than the full time, since the start keeps
		// in(30)'s date but takes 14:00 from the time picker.
		assertEquals(start.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
		assertEquals(14, saved.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void aUserCheckedInASearchStaysCheckedAsTheSearchGoesOn() throws Exception
	{
		String email = Accounts.register(null);
		String colleagueEmail = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int colleague = otherDevice(colleagueEmail).userId;
		int caseId = newCase(other, "Иск Петрова");
		connector().permissions_set(other.token, new String[]{colleagueEmail}, caseId, 0, 0, 3);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		click(calendar.findViewById(R.id.fab));
		EventsEditFragment editor = dialog(cases, EventsEditFragment.class);
		type(editor.getView().findViewById(R.id.name), "Встреча с коллегой");
		click(editor.getView().findViewById(R.id.caseName));
		pick(dialog(cases, EventsChoiserFragment.class).getView().findViewById(R.id.listView), "Иск Петрова");
		waitFor("the case's users to be reminded", () -> text(editor.getView().findViewById(R.id.reminderUserList)).contains(", "));
		click(editor.getView().findViewById(R.id.addResponsibleUserLabel));
		EventsChoiserFragment users = dialog(cases, EventsChoiserFragment.class);
		ListView userList = users.getView().findViewById(R.id.listView);
		waitFor("the case's users", () -> userList.getAdapter().getCount() == 2);
		// The colleague's email less its last two characters narrows the search to one user.
		type(users.getView().findViewById(R.id.input), colleagueEmail.substring(0, colleagueEmail.length() - 2));
		waitFor("the colleague found", () -> userList.getAdapter().getCount() == 1);
		Object found = userList.getAdapter().getItem(0);
		userList.performItemClick(userList.getAdapter().getView(0, null, userList), 0, 0);
		// One more character runs the search again; the check below expects a different item
		// object for the same user.
		type(users.getView().findViewById(R.id.input), colleagueEmail.substring(0, colleagueEmail.length() - 1));
		// Identity comparison with != proves that the adapter holds a new object, so the checked
		// state has to follow the user and not the object.
		waitFor("the search to go on", () -> userList.getAdapter().getCount() == 1 && userList.getAdapter().getItem(0) != found);
		toolbarMenu(users, R.id.menu_done);
		toolbarMenu(editor, R.id.menu_done);
		waitFor("the new event", () -> stored(cases, "Встреча с коллегой") != null);
		assertTrue(ids(stored(cases, "Встреча с коллегой").responsibleUsers).contains(colleague));
	}

	private static List<Integer> minutes(EventInfo event)
	{
		List<Integer> minutes = new ArrayList<>();
		// Kept as a list so that the order of the reminders is checked as well.
		event.reminders.forEach(reminder -> minutes.add(reminder.minutes));
		return minutes;
	}

	private static Set<Integer> ids(List<EventUser> users)
	{
		List<Integer> ids = new ArrayList<>();
		users.forEach(user -> ids.add(user.id));
		// A set makes the comparison ignore order and any duplicate ids.
		return Set.copyOf(ids);
	}

	@Test
	public void viewShowsTheEventAndMarksItDone() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		// Built without sending it, so the description, address and coordinates can be set first;
		// the next line creates it.
		EventInfo meeting = event(other.userId, caseId, "Встреча в суде", day(20), 18);
		meeting.description = "Взять доверенность";
		meeting.address = "Тверская улица, 13";
		meeting.lat = 55.7616;
		meeting.lng = 37.6096;
		int id = connector().events_create(other.token, meeting, false);
		event(other, caseId, "Звонок", day(21), 9);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		tap(calendar.findViewById(R.id.listEvents), "Встреча в суде");
		EventsViewFragment view = dialog(cases, EventsViewFragment.class);
		View shown = view.getView();
		// The map shows only once the event's coordinates are in; the checks below wait for it.
		waitFor("the map", () -> shown(shown.findViewById(R.id.mapView)));
		assertEquals("Встреча в суде", text(shown.findViewById(R.id.name)));
		assertEquals("Взять доверенность", text(shown.findViewById(R.id.description)));
		assertEquals("Иск Петрова", text(shown.findViewById(R.id.caseName)));
		assertEquals("Тверская улица, 13", text(shown.findViewById(R.id.address)));
		// The helper's type 2 is shown by this label.
		assertEquals("Встреча", text(shown.findViewById(R.id.type)));
		assertEquals("За 30 минут", text(shown.findViewById(R.id.reminderList)));
		assertEquals(1, ((ViewGroup) shown.findViewById(R.id.responsibleList)).getChildCount());
		// An event not yet done offers the mark-made action on this button.
		assertEquals(cases.getString(R.string.event_mark_made_label), text(shown.findViewById(R.id.markButton)));

		click(shown.findViewById(R.id.markButton));
		// Marking closes the view; after that the done status must reach both the local row and
		// the service.
		waitFor("the view to close", () -> !view.isAdded());
		waitFor("the event done", () -> stored(cases, "Встреча в суде").status);
		assertTrue(connector().events_getById(other.token, id).status);

		tap(calendar.findViewById(R.id.listEvents), "Звонок");
		View call = dialog(cases, EventsViewFragment.class).getView();
		waitFor("the call", () -> text(call.findViewById(R.id.name)).equals("Звонок"));
		// The second event has no address, so both the map and the address row stay hidden.
		assertFalse(shown(call.findViewById(R.id.mapView)));
		assertFalse(shown(call.findViewById(R.id.addressLayout)));
	}

	@Test
	public void anEventWestAndSouthOfGreenwichShowsItsMapAndKeepsItsPlaceWhenEdited() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		EventInfo meeting = event(other.userId, caseId, "Встреча в Рио", day(20), 18);
		meeting.address = "Avenida Atlantica, 1702";
		// Negative latitude and longitude test that the signs survive both the map and the save.
		meeting.lat = -22.9711;
		meeting.lng = -43.1822;
		connector().events_create(other.token, meeting, false);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		tap(calendar(cases).findViewById(R.id.listEvents), "Встреча в Рио");
		View shown = dialog(cases, EventsViewFragment.class).getView();
		waitFor("the map", () -> shown(shown.findViewById(R.id.mapView)));
		waitFor("the edit button", () -> shown(shown.findViewById(R.id.fab)));
		click(shown.findViewById(R.id.fab));
		EventsEditFragment editor = dialog(cases, EventsEditFragment.class);
		// Only the name changes, so any change to the coordinates on the service would come from
		// the editor's save.
		type(editor.getView().findViewById(R.id.name), "Встреча в Рио (перенесена)");
		toolbarMenu(editor, R.id.menu_done);
		waitFor("the edit", () -> stored(cases, "Встреча в Рио (перенесена)") != null);
		EventInfo sent = connector().events_getById(other.token, stored(cases, "Встреча в Рио (перенесена)").id);
		assertEquals(-22.9711, sent.lat, 1e-9);
		assertEquals(-43.1822, sent.lng, 1e-9);
	}

	@Test
	public void eventsAreEditedDeletedAndHandledSeveralAtOnce() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		String[] names = {"Первое", "Второе", "Третье", "Четвёртое"};
		// The four events fall on days 5 to 8 at 10:00, so they list at positions 0 to 3.
		for (int i = 0; i < names.length; i++)
			event(other, caseId, names[i], day(5 + i), 10);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		ListView list = calendar.findViewById(R.id.listEvents);
		// The first event is renamed and the fourth is deleted, each through the view and then the
		// editor.
		for (String name : new String[]{"Первое", "Четвёртое"})
		{
			tap(list, name);
			EventsViewFragment view = dialog(cases, EventsViewFragment.class);
			waitFor("the edit button", () -> shown(view.getView().findViewById(R.id.fab)));
			click(view.getView().findViewById(R.id.fab));
			EventsEditFragment editor = dialog(cases, EventsEditFragment.class);
			if (name.equals("Первое"))
			{
				type(editor.getView().findViewById(R.id.name), "Первое (перенесено)");
				toolbarMenu(editor, R.id.menu_done);
			}
			else
			{
				click(editor.getView().findViewById(R.id.deleteButton));
				confirm();
			}
			// The editor must close before the next tap, or the next dialog() could return the
			// same editor.
			waitFor("the editor to close", () -> !editor.isAdded());
		}
		waitFor("the edit and the delete", () -> listed(calendar).equals(List.of("Первое (перенесено)", "Второе", "Третье")));
		assertEquals(List.of("Первое (перенесено)", "Второе", "Третье"), serverNames(other));

		// Checking a row puts the list in a choice mode whose actions appear in the activity's
		// decor view.
		list.setItemChecked(1, true);
		click(cases.getWindow().getDecorView().findViewById(R.id.menu_event_done));
		// Position 1 holds the second event; marking it done must show in the adapter's item and
		// in the store.
		waitFor("the event listed as done", () -> ((EventInfo) list.getAdapter().getItem(1)).status);
		assertTrue(stored(cases, "Второе").status);
		list.setItemChecked(1, true);
		list.setItemChecked(2, true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With positions 1 and 2 checked, one of them already done, the done action must not show.
		// idle() lets the menu update first.
		assertFalse(shown(cases.getWindow().getDecorView().findViewById(R.id.menu_event_done)));
		click(cases.getWindow().getDecorView().findViewById(R.id.menu_delete));
		confirm();
		// One delete removes both checked events, on the device and on the service.
		waitFor("the two deleted", () -> listed(calendar).equals(List.of("Первое (перенесено)")));
		assertEquals(List.of("Первое (перенесено)"), serverNames(other));
	}

	@Test
	public void doneActionFollowsTheEventLeftChecked() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		// This case is deleted after the offline event is made on it, so the service refuses that
		// event at sync.
		int closed = newCase(other, "Закрытое дело");
		event(other, caseId, "Заседание", in(1), 10);
		event(other, closed, "Последнее заседание", in(2), 10);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		EventDriver.offline();
		newEvent(cases, calendar, "Отзыв", "Закрытое дело");
		waitFor("the event kept here", () -> listed(calendar).contains("Отзыв"));
		EventDriver.online();
		connector().cases_delete(other.token, closed);
		EventDriver.pullToRefresh(calendar);
		ListView list = calendar.findViewById(R.id.listEvents);
		// A refused event stays listed, with a sync_error above zero.
		waitFor("the event the service refused", () -> ((EventInfo) list.getAdapter().getItem(names(list).indexOf("Отзыв"))).sync_error > 0);

		list.setItemChecked(names(list).indexOf("Заседание"), true);
		list.setItemChecked(names(list).indexOf("Отзыв"), true);
		// The event that could not sync is checked and then unchecked, leaving only the synced
		// one, and the done action must follow that remaining event.
		list.setItemChecked(names(list).indexOf("Отзыв"), false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(cases.getWindow().getDecorView().findViewById(R.id.menu_event_done)));
	}

	@Test
	public void filtersChangeWhatTheCalendarLists() throws Exception
	{
		String email = Accounts.register(null);
		String colleagueEmail = Accounts.register(null);
		UserTokens me = otherDevice(email);
		UserTokens colleague = otherDevice(colleagueEmail);
		int mine = newCase(me, "Иск Петрова");
		int shared = newCase(colleague, "Дело Сидорова");
		connector().permissions_set(colleague.token, new String[]{email}, shared, 0, 0, 3);
		// By date the events lie at -10, -5, +5 and +10 days, which is the list order checked
		// below.
		EventInfo done = event(me.userId, mine, "Выполнено", in(-10), 10);
		done.status = true;
		connector().events_create(me.token, done, false);
		EventInfo call = event(me.userId, mine, "Звонок", in(-5), 10);
		call.eventTypeId = 3;
		connector().events_create(me.token, call, false);
		event(me, shared, "Заседание", in(5), 10);
		event(colleague, shared, "Чужое", in(10), 10);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		View calendar = calendar(cases);
		assertEquals(List.of("Выполнено", "Звонок", "Заседание", "Чужое"), listed(calendar));
		// Each filterBy call changes only the groups it names, so every earlier choice stays in
		// force for the later calls.
		filterBy(cases, List.of("Выполнено"), R.id.statusRadioGroup, R.id.statusDoneButton);
		// Status goes back to all and the type group picks button 1003, which leaves only the
		// call.
		filterBy(cases, List.of("Звонок"), R.id.statusRadioGroup, R.id.statusAllButton, R.id.typeRadioGroup, 1003);
		// With type back to all, only the events after now remain: the two on the shared case.
		filterBy(cases, List.of("Заседание", "Чужое"), R.id.typeRadioGroup, R.id.typeAllButton, R.id.timeRadioGroup, R.id.timeFutureButton);
		// The owner filter set to other leaves only the event the colleague made.
		filterBy(cases, List.of("Чужое"), R.id.ownerRadioGroup, R.id.ownerOtherButton);
		// Owner goes back to all and responsible is set to this user, which leaves the event this
		// user made on the shared case.
		filterBy(cases, List.of("Заседание"), R.id.ownerRadioGroup, R.id.ownerAllButton, R.id.responsibleRadioGroup, R.id.responsibleMeButton);
		// Time back to all while responsible stays on this user shows this user's three events.
		filterBy(cases, List.of("Выполнено", "Звонок", "Заседание"), R.id.timeRadioGroup, R.id.timeAllButton);

		View filter = menuScreen(cases, R.id.menu_events_filter, "EVENTS_FILTER");
		waitFor("the cases to filter by", () -> shown(filter.findViewById(R.id.caseSpinner)));
		((RadioGroup) filter.findViewById(R.id.responsibleRadioGroup)).check(R.id.responsibleAllButton);
		AppCompatSpinner caseSpinner = filter.findViewById(R.id.caseSpinner);
		// The spinner is searched by its label, since the case's position in it is not fixed by
		// this test.
		for (int i = 0; i < caseSpinner.getCount(); i++)
			if (String.valueOf(caseSpinner.getItemAtPosition(i)).equals("Дело Сидорова"))
				caseSpinner.setSelection(i);
		// back() waits for the calendar's reload, so the list read next already reflects the new
		// filter.
		calendar = back(cases);
		assertEquals(List.of("Заседание", "Чужое"), listed(calendar));

		View byDate = menuScreen(cases, R.id.menu_events_filter_by_date, "EVENTS_FILTER_BY_DATE");
		waitFor("the date choices", () -> shown(byDate.findViewById(R.id.dateRangeButton)));
		((RadioGroup) byDate.findViewById(R.id.dateRadioGroup)).check(R.id.dateRangeButton);
		// From the shared case's events at +5 and +10 days, only +5 falls within the range of -7
		// to +7 days.
		pickDate(byDate.findViewById(R.id.rangeFromLabel), in(-7));
		pickDate(byDate.findViewById(R.id.rangeToLabel), in(7));
		calendar = back(cases);
		assertEquals(List.of("Заседание"), listed(calendar));
	}

	/** Opens the filter screen, checks the radio buttons given as (group, button) pairs, goes back and checks the list. */
	private static void filterBy(CasesActivity cases, List<String> expected, int... choices)
	{
		View filter = menuScreen(cases, R.id.menu_events_filter, "EVENTS_FILTER");
		waitFor("the cases to filter by", () -> shown(filter.findViewById(R.id.caseSpinner)));
		// The choices are read as (group, button) pairs, so an odd count would index past the end
		// of the array.
		for (int i = 0; i < choices.length; i += 2)
			((RadioGroup) filter.findViewById(choices[i])).check(choices[i + 1]);
		assertEquals(expected, listed(back(cases)));
	}

	/** A case's screen on its events tab, once the tab lists the case's events. */
	private static ListView caseEvents(CasesActivity cases, String caseName)
	{
		// Waits for the case to be listed before opening it, since the list fills only after
		// sign-in loads it.
		waitFor("the cases", () -> CaseDriver.names(cases).contains(caseName));
		CaseDriver.open(cases, caseName);
		ViewPager pager = cases.findViewById(R.id.viewpager);
		// The pager's index for a tab is the enum's ordinal less one.
		pager.setCurrentItem(CaseTabsFragment.ETabs.TAB_EVENTS.ordinal() - 1);
		ListView[] list = new ListView[1];
		// The wait holds until the page exists and lists at least one event, so a case with no
		// events would time out here.
		waitFor("the case's events", () -> (list[0] = eventsList(pager)) != null && !names(list[0]).isEmpty());
		return list[0];
	}

	/** The case screen's add button, then the sheet's event item: the event form. */
	private static Dialog eventForm(CasesActivity cases)
	{
		// The fab opens an AlertDialog sheet; the item whose text matches the event label opens
		// the form.
		click(cases.findViewById(R.id.fab));
		AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(sheet).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(cases.getString(R.string.case_bottom_sheet_event_label)))
				shadowOf(sheet).clickOnItem(i);
		return CaseDriver.dialog("the event form");
	}

	@Test
	public void caseEventsTabListsAddsAndEdits() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens me = otherDevice(email);
		int caseId = newCase(me, "Иск Петрова");
		int otherCase = newCase(me, "Дело Сидорова");
		event(me, caseId, "Заседание", day(10), 10);
		event(me, otherCase, "По другому делу", day(11), 10);

		Accounts.paid(email);
		CasesActivity cases = Accounts.signIn(email);
		// Only the opened case's event is listed; the other case's event stays out.
		ListView list = caseEvents(cases, "Иск Петрова");
		assertEquals(List.of("Заседание"), names(list));

		Dialog form = eventForm(cases);
		((TextInputLayout) form.findViewById(R.id.eventName)).getEditText().setText("Подать жалобу");
		CaseDriver.save(form);
		waitFor("the new event", () -> names(list).contains("Подать жалобу"));
		// An event added from a case's tab belongs to that case.
		assertEquals(caseId, stored(cases, "Подать жалобу").caseId);

		tap(list, "Заседание");
		Dialog edit = CaseDriver.dialog("the edit form");
		// The edit form is a new dialog, not the add form opened again.
		assertNotSame(form, edit);
		((TextInputLayout) edit.findViewById(R.id.eventName)).getEditText().setText("Заседание (отложено)");
		CaseDriver.save(edit);
		waitFor("the edit", () -> names(list).contains("Заседание (отложено)"));
		assertEquals(2, names(list).size());
		EventInfo edited = connector().events_getById(me.token, stored(cases, "Заседание (отложено)").id);
		assertEquals("Заседание (отложено)", edited.name);
		// Only the name changed, so the type set when the event was made, 2, must still hold on
		// the service.
		assertEquals(2, edited.eventTypeId);

		// the case screen's pages go with it: the calendar's filter is its own
		calendar(cases);
		// Opening the filter from the calendar must still work after leaving the case screen.
		menuScreen(cases, R.id.menu_events_filter, "EVENTS_FILTER");
	}

	@Test
	public void caseEventsTabSelectsTodaysEventAgainAfterAReload() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens me = otherDevice(email);
		int caseId = newCase(me, "Иск Петрова");
		event(me, caseId, "Позавчера", in(-2), 10);
		event(me, caseId, "Вчера", in(-1), 10);
		event(me, caseId, "Сегодня", in(0), 10);

		// The account is not made paid in this test.
		CasesActivity cases = Accounts.signIn(email);
		ListView list = caseEvents(cases, "Иск Петрова");
		// In date order, today's event is third, at position 2.
		waitFor("today's event", () -> list.getSelectedItemPosition() == 2);
		// An older event puts itself first, so after the reload today's event moves to position 3.
		event(me, caseId, "Три дня назад", in(-3), 10);
		// The list's parent is passed because pullToRefresh looks up R.id.refresh from the view it
		// is given.
		EventDriver.pullToRefresh((View) list.getParent());
		waitFor("today's event after the reload", () -> names(list).size() == 4 && list.getSelectedItemPosition() == 3);
	}

	private static ListView eventsList(ViewPager pager)
	{
		// A ViewPager holds only the pages it has made as children, so this returns null until the
		// events page exists.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.listEvents) != null)
				return pager.getChildAt(i).findViewById(R.id.listEvents);
		return null;
	}

	@Test
	public void freeAccountKeepsItsEventLimits() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Петрова");
		// The 100 events are spread over days 1 to 28 and hours 8 to 17. For example, i = 37 gives
		// day 10 at 15:00.
		for (int i = 0; i < 100; i++)
			event(other, caseId, "Событие " + i, day(1 + i % 28), 8 + i % 10);

		CasesActivity cases = Accounts.signIn(email);
		caseEvents(cases, "Иск Петрова");
		// All 100 events reach the store on sign-in.
		assertEquals(100, stored(cases).size());
		Dialog form = eventForm(cases);
		((TextInputLayout) form.findViewById(R.id.eventName)).getEditText().setText("Сто первое");
		CaseDriver.save(form);
		// The limit dialog is the one with a checkbox, and this waits until it shows.
		waitFor("the server's limit", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
		Dialog limit = ShadowDialog.getLatestDialog();
		assertEquals(cases.getString(R.string.dialog_limit_exceeded_for_events_list_label),
				((TextView) limit.findViewById(R.id.text)).getText().toString());
		limit.dismiss();
		// A save refused by the service keeps nothing locally.
		assertNull(stored(cases, "Сто первое"));

		// Offline the save cannot reach the service, so this second dialog, which differs from the
		// first one, comes from the app's own limit.
		EventDriver.offline();
		CaseDriver.save(form);
		waitFor("the local limit", () -> ShadowDialog.getLatestDialog() != limit && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
		assertNull(stored(cases, "Сто первое"));
		assertEquals(100, stored(cases).size());
		EventDriver.online();
		// The service still holds exactly the 100 events it was given.
		assertEquals(100, serverNames(other).size());
	}
}
