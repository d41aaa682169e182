/*
 * Robolectric tests that drive the app's calendar widget and event-list widget through WidgetHost,
 * checking what they show, which activities their taps start, and how the update service behind
 * them runs. Each test registers an account, creates cases and events through a second set of
 * tokens for the same email, signs in, then places a widget and reads its views or list rows by
 * id. The private helpers turn views into strings and lists for assertions, and pick the newest
 * started activity or the sync alarms out of Robolectric's shadows. Where background work must
 * finish, a test polls with waitFor or queues a marker behind the app's single worker.
 */
package com.galveno.aflatum;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.fragments.EventsChoiserFragment;
import com.galveno.aflatum.fragments.EventsEditFragment;
import com.galveno.aflatum.fragments.EventsViewFragment;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;
import com.galveno.aflatum.provider.EventListAppWidgetProvider;
import com.galveno.aflatum.services.UpdateAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelvomex.utils.Utils;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.EventDriver.connector;
import static com.galveno.aflatum.EventDriver.day;
import static com.galveno.aflatum.EventDriver.event;
import static com.galveno.aflatum.EventDriver.newCase;
import static com.galveno.aflatum.EventDriver.otherDevice;
import static com.galveno.aflatum.EventDriver.pick;
import static com.galveno.aflatum.EventDriver.stored;
import static com.galveno.aflatum.EventDriver.toolbarMenu;
import static com.galveno.aflatum.WidgetHost.list;
import static com.galveno.aflatum.WidgetHost.tap;
import static com.galveno.aflatum.WidgetHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WidgetsTest
{
	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Whether the view and the widget's views around it are visible. */
	private static boolean visible(View view)
	{
		// Walks up from the view through each parent that is itself a View and stops at the first
		// parent that is not one. A VISIBLE child inside a GONE or INVISIBLE container therefore
		// counts as not visible.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	private static String text(View root, int id)
	{
		// A missing id gives null and a non-TextView fails the cast, so either way the test fails
		// here rather than comparing text.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The activity that a tap started last. */
	private static Intent started()
	{
		// getNextStartedActivity pops a queue. Draining the queue keeps only the newest intent, so
		// starts left over from earlier steps are not mistaken for this tap's result. The result
		// is null if nothing was started.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		for (Intent next = intent; next != null; next = shadowOf(app()).getNextStartedActivity())
			intent = next;
		return intent;
	}

	/** The days a calendar grid shows, by their number; "" for a day of another month. */
	private static List<String> days(AbsListView grid)
	{
		List<String> days = new ArrayList<>();
		// Only the children now laid out are read, in order, so an index in this list is the
		// cell's position in the grid, padding cells included.
		for (int i = 0; i < grid.getChildCount(); i++)
			days.add(text(grid.getChildAt(i), R.id.day));
		return days;
	}

	private static View cell(AbsListView grid, int day)
	{
		// A day the grid does not show gives index -1. ViewGroup.getChildAt returns null for that,
		// so the caller's findViewById then throws.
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
		// LLLL is the stand-alone month name in the default locale, which the Monday-start test
		// changes for its own run.
		return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(day.getTime());
	}

	@Test
	public void calendarWidgetShowsTheMonthAndTheEventsOfATappedDay() throws Exception
	{
		String email = Accounts.register(null);
		// The events below are created only on the service, so the app learns of them only by
		// syncing.
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Сидорова");
		event(other, caseId, "Заседание", day(10), 10);
		Calendar next = day(5);
		// Adding one month to a date on the 5th keeps the 5th, because every month has one.
		next.add(Calendar.MONTH, 1);
		event(other, caseId, "Экспертиза", next, 9);

		// placed while signed out: the app's name and a way in
		int widget = WidgetHost.place(CalendarAppWidgetProvider.class, 250, 250);
		View view = WidgetHost.view(widget);
		// Signed out, the header shows the app's name, the loading label asks for sign-in, and the
		// grid and month buttons are hidden.
		assertEquals(app().getString(R.string.app_name), text(view, R.id.monthNameLabel));
		assertEquals(app().getString(R.string.calendar_need_auth_label), text(view, R.id.loadingLabel));
		assertTrue(visible(view.findViewById(R.id.loadingLabel)));
		assertFalse(visible(view.findViewById(R.id.calendarGrid)));
		assertFalse(visible(view.findViewById(R.id.prevMonthButton)));
		tap(view.findViewById(R.id.authButton));
		assertEquals(AuthActivity.class.getName(), started().getComponent().getClassName());

		// signing in fills it: this month, its days, a mark on the day with an event
		Accounts.signIn(email);
		// The view is read again rather than reusing the signed-out one.
		view = WidgetHost.view(widget);
		assertEquals(month(day(1)), text(view, R.id.monthNameLabel));
		assertTrue(visible(view.findViewById(R.id.calendarGrid)));
		AbsListView grid = list(widget, R.id.calendarGrid);
		// Only non-blank cells are counted, so padding from neighbouring months is left out. For a
		// 30-day month this must be 30.
		assertEquals(day(1).getActualMaximum(Calendar.DAY_OF_MONTH), days(grid).stream().filter(d -> !d.isEmpty()).count());
		assertEquals(View.VISIBLE, cell(grid, 10).findViewById(R.id.ovalImage).getVisibility());
		// A day without events keeps its mark INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, cell(grid, 11).findViewById(R.id.ovalImage).getVisibility());

		// a tap on a day lists its events; a second tap opens the app's calendar on that day
		tapItem(grid, days(grid).indexOf("10"));
		assertEquals(List.of("Заседание"), names(list(widget, R.id.eventList)));
		// A fresh grid is read for the second tap.
		grid = list(widget, R.id.calendarGrid);
		tapItem(grid, days(grid).indexOf("10"));
		Intent open = started();
		// The second tap opens the app through AuthActivity. The extras name the calendar fragment
		// and the tapped day's time.
		assertEquals(AuthActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(CasesActivity.ECasesFragments.CALENDAR.ordinal(), open.getIntExtra("cases_fragment_id", -1));
		assertEquals(day(10).getTimeInMillis(), open.getLongExtra("EXTRA_EVENT_TIME", 0));

		// the next month, and back past this one
		tap(WidgetHost.view(widget).findViewById(R.id.nextMonthButton));
		assertEquals(month(next), text(WidgetHost.view(widget), R.id.monthNameLabel));
		grid = list(widget, R.id.calendarGrid);
		assertEquals(View.VISIBLE, cell(grid, 5).findViewById(R.id.ovalImage).getVisibility());
		assertEquals(View.INVISIBLE, cell(grid, 10).findViewById(R.id.ovalImage).getVisibility());
		// Two taps back: the first returns to this month, the second reaches the one before it.
		tap(WidgetHost.view(widget).findViewById(R.id.prevMonthButton));
		tap(WidgetHost.view(widget).findViewById(R.id.prevMonthButton));
		// Starting from the 1st keeps the subtraction from clamping the day. For example, 31 March
		// minus one month would give the end of February instead.
		Calendar previous = day(1);
		previous.add(Calendar.MONTH, -1);
		assertEquals(month(previous), text(WidgetHost.view(widget), R.id.monthNameLabel));
	}

	@Test
	public void calendarWeeksStartOnMondayWhereTheLocalesWeekStartsOnSunday() throws Exception
	{
		Locale locale = Locale.getDefault();
		// Locale.US starts the week on Sunday. The saved locale is put back in finally so later
		// tests keep the default.
		Locale.setDefault(Locale.US);
		try
		{
			Accounts.signIn(Accounts.register(null));
			int widget = WidgetHost.place(CalendarAppWidgetProvider.class, 250, 250);
			Calendar month = day(1);
			// The widget and the Calendar advance together, one month per tap, until a month whose
			// 1st falls on a Sunday.
			while (month.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			{
				tap(WidgetHost.view(widget).findViewById(R.id.nextMonthButton));
				month.add(Calendar.MONTH, 1);
			}
			// under Mon ... Sun, the 1st is the seventh day of the first week
			List<String> days = days(list(widget, R.id.calendarGrid));
			// Six blanks come before the 1st: with weeks running Monday to Sunday, a Sunday lands
			// in column seven.
			assertEquals(List.of("", "", "", "", "", "", "1", "2"), days.subList(0, 8));
			// The last cell is the month's last day, for example "31", so no padding follows it.
			assertEquals(String.valueOf(month.getActualMaximum(Calendar.DAY_OF_MONTH)), days.get(days.size() - 1));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	private static Calendar today()
	{
		// Built through day() so that it matches the dates the events are created with.
		return day(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}

	private static boolean doneOnService(UserTokens device, int id)
	{
		try
		{
			// Reads the event's status from the service with the other tokens, so the check does
			// not depend on the app's local store.
			return connector().events_getById(device.token, id).status;
		}
		catch (Exception e)
		{
			// Wrapping the checked exception lets this be used inside a waitFor lambda.
			throw new AssertionError(e);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eventListWidgetShowsTodayByItsSizeAndItsCheckBoxMarksAnEventDone() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Орлова");
		int call = event(other, caseId, "Звонок клиенту", today(), 9);
		Calendar tomorrow = today();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The event for tomorrow must not appear in today's list.
		event(other, caseId, "Завтрашнее", tomorrow, 10);
		Accounts.signIn(email);

		int widget = WidgetHost.place(EventListAppWidgetProvider.class, 250, 180);
		View view = WidgetHost.view(widget);
		Date now = new Date();
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now), text(view, R.id.weekLabel));
		assertEquals(new SimpleDateFormat("dd MMMM", Locale.getDefault()).format(now), text(view, R.id.dateLabel));
		AbsListView list = list(widget, R.id.eventList);
		assertEquals(List.of("Звонок клиенту"), names(list));
		assertEquals("Иск Орлова", text(list.getChildAt(0), R.id.caseName));
		// Hour 9 is shown as a one-hour span with an en dash.
		assertEquals("09:00 – 10:00", text(list.getChildAt(0), R.id.dateStart));
		// The strike-through bit is clear before the box is ticked.
		assertEquals(0, ((TextView) list.getChildAt(0).findViewById(R.id.eventName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		// the check box: done here and on the service, struck through
		tap(list.getChildAt(0).findViewById(R.id.eventDoneCheckBox));
		// The tick must reach the service, not only the widget.
		waitFor("the event done on the service", () -> doneOnService(other, call));
		assertTrue(stored(app(), "Звонок клиенту").status);
		// The list is read again, since the struck row is drawn after the tick.
		list = list(widget, R.id.eventList);
		assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, ((TextView) list.getChildAt(0).findViewById(R.id.eventName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		// one cell high: the tile, without the list; one cell wide: the box, without the date
		WidgetHost.resize(widget, 250, 40);
		view = WidgetHost.view(widget);
		assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(now), text(view, R.id.weekLabel));
		// Sizes are in dp and the measure is in pixels. At density 1.5, for example, the width
		// becomes 375 px and the height limit 60 px. An UNSPECIFIED height lets the view take its
		// natural height.
		float dp = app().getResources().getDisplayMetrics().density;
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (250 * dp), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue("the tile fits one cell", view.getMeasuredHeight() <= 40 * dp);
		// At one cell high the list is not in the layout at all.
		assertNull(view.findViewById(R.id.eventList));
		// One cell wide drops the weekday label but keeps the add button.
		WidgetHost.resize(widget, 40, 110);
		view = WidgetHost.view(widget);
		assertNull(view.findViewById(R.id.weekLabel));
		assertTrue(visible(view.findViewById(R.id.addEventButton)));
	}

	@Test
	public void eventListCheckBoxIsTakenBackWhenTheServiceRefuses() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens owner = otherDevice(Accounts.register(null));
		int caseId = newCase(owner, "Иск Белова");
		// Shares the owner's case with the user so that its event shows in the user's widget.
		connector().permissions_set(owner.token, new String[]{email}, caseId, 0, 0, 3);
		event(owner, caseId, "Чужое заседание", today(), 11);
		Accounts.signIn(email);
		int widget = WidgetHost.place(EventListAppWidgetProvider.class, 250, 180);
		AbsListView list = list(widget, R.id.eventList);
		assertEquals(List.of("Чужое заседание"), names(list));

		// the case is no longer shared with the user when the box is ticked
		connector().permissions_discard(otherDevice(email).token, caseId);
		tap(list.getChildAt(0).findViewById(R.id.eventDoneCheckBox));
		// The refusal shows the access-denied toast, then the local done status is set back to
		// false.
		waitFor("the refusal", () -> app().getString(R.string.err_access_denied).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the tick taken back", () -> !stored(app(), "Чужое заседание").status);
		assertEquals(0, ((TextView) list(widget, R.id.eventList).getChildAt(0).findViewById(R.id.eventName)).getPaintFlags()
				& Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/** The dialog fragment that the widgets' activity shows. */
	@SuppressWarnings("unchecked")
	private static <T extends DialogFragment> T dialog(AppCompatActivity activity, Class<T> type)
	{
		// A one-element array lets the lambda keep the fragment it found. The wait ends once the
		// fragment tagged "dialog" has the asked type and its view exists. isInstance is false on
		// null, so no fragment yet means keep waiting.
		DialogFragment[] shown = new DialogFragment[1];
		waitFor("the " + type.getSimpleName(), () -> type.isInstance(shown[0] = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("dialog")) && shown[0].getView() != null);
		return (T) shown[0];
	}

	@Test
	public void widgetActivityShowsATappedEventAndCreatesOneOnTheCalendarsDay() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Зуева");
		event(other, caseId, "Допрос свидетеля", today(), 12);
		Accounts.signIn(email);

		// a tap on an event of the list widget shows it, also after the screen turns
		int list = WidgetHost.place(EventListAppWidgetProvider.class, 250, 180);
		tap(list(list, R.id.eventList).getChildAt(0).findViewById(R.id.eventInfoLayout));
		// The activity is built from the intent the tap started, and setup runs it through create,
		// start and resume.
		ActivityController<AppWidgetActivity> shown = Robolectric.buildActivity(AppWidgetActivity.class, started()).setup();
		assertEquals("Допрос свидетеля", text(dialog(shown.get(), EventsViewFragment.class).getView(), R.id.name));
		// After recreate, the view fragment must be restored with the same event.
		shown.recreate();
		assertEquals("Допрос свидетеля", text(dialog(shown.get(), EventsViewFragment.class).getView(), R.id.name));

		// its add button opens an empty editor, shown again when the screen turns with the choice of its case open
		tap(WidgetHost.view(list).findViewById(R.id.addEventButton));
		ActivityController<AppWidgetActivity> blank = Robolectric.buildActivity(AppWidgetActivity.class, started()).setup();
		assertEquals("", text(dialog(blank.get(), EventsEditFragment.class).getView(), R.id.name));
		click(dialog(blank.get(), EventsEditFragment.class).getView().findViewById(R.id.caseName));
		dialog(blank.get(), EventsChoiserFragment.class);
		// The editor must come back empty even though its case chooser was open when the activity
		// was recreated.
		blank.recreate();
		assertEquals("", text(dialog(blank.get(), EventsEditFragment.class).getView(), R.id.name));

		// the calendar's add button makes an event on the day chosen there
		int calendar = WidgetHost.place(CalendarAppWidgetProvider.class, 250, 250);
		AbsListView grid = list(calendar, R.id.calendarGrid);
		// Selecting the 20th first makes that the day the add button uses.
		tapItem(grid, days(grid).indexOf("20"));
		tap(WidgetHost.view(calendar).findViewById(R.id.addEventButton));
		AppWidgetActivity creator = Robolectric.buildActivity(AppWidgetActivity.class, started()).setup().get();
		EventsEditFragment editor = dialog(creator, EventsEditFragment.class);
		type(editor.getView().findViewById(R.id.name), "Подать ходатайство");
		click(editor.getView().findViewById(R.id.caseName));
		pick(dialog(creator, EventsChoiserFragment.class).getView().findViewById(R.id.listView), "Иск Зуева");
		// Done is pressed only once the editor is the dialog again and no progress dialog is
		// showing. Otherwise the action could reach the chooser or a load still running.
		waitFor("the editor", () -> creator.getSupportFragmentManager().findFragmentByTag("dialog") == editor
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		toolbarMenu(editor, R.id.menu_done);
		waitFor("the activity to close", creator::isFinishing);
		EventInfo made = stored(app(), "Подать ходатайство");
		// The sync flag and the service lookup together show the event was saved locally and on
		// the service.
		assertTrue(made.sync);
		assertEquals("Подать ходатайство", connector().events_getById(other.token, made.id).name);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(made.dateStart);
		// Only the day of the year is compared, so the event's start hour does not matter.
		assertEquals(day(20).get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
	}

	/** The alarms that start the sync service. */
	private static List<ShadowAlarmManager.ScheduledAlarm> syncAlarms()
	{
		List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
		// Keeps alarms whose PendingIntent starts UpdateAppWidgetService. Alarms with no operation
		// or with another target are skipped.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (alarm.operation != null && shadowOf(alarm.operation).isService()
					&& UpdateAppWidgetService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				alarms.add(alarm);
		return alarms;
	}

	/** Waits until the syncs queued so far are done: they run one at a time on the app's single worker. */
	private static void queuedSyncsDone() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		// The countdown is queued behind the syncs already waiting, so it runs only after they
		// finish. The test fails if that takes more than 20 s.
		Utils.executeSingle(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The device's network goes up or down, and the system says so. */
	private static void network(boolean up)
	{
		// The network info is set before the broadcast, so receivers read the new state.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		WidgetHost.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void syncServiceRunsWhileAWidgetIsPlacedSyncsEachMinuteOnlineAndStopsOnLogOut() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Комарова");
		CasesActivity cases = Accounts.signIn(email);

		// the main screen starts it; with no widget on the home screen it stops at once
		ServiceController<UpdateAppWidgetService> idle = Robolectric.buildService(UpdateAppWidgetService.class,
				PushTest.nextStart(UpdateAppWidgetService.class)).create();
		// Started from the main screen with no widget placed, the service stops itself at once.
		assertTrue(shadowOf(idle.get()).isStoppedBySelf());
		idle.destroy();

		// a widget placed starts it, and online it syncs every 60 s
		int widget = WidgetHost.place(EventListAppWidgetProvider.class, 250, 180);
		ServiceController<UpdateAppWidgetService> service = Robolectric.buildService(UpdateAppWidgetService.class,
				PushTest.nextStart(UpdateAppWidgetService.class)).create().startCommand(0, 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		network(true);
		// Bringing the network up leaves exactly one sync alarm.
		assertEquals(1, syncAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = syncAlarms().get(0);
		// The repeat interval is in milliseconds: 60000 is 60 s.
		assertEquals(60000, alarm.interval);
		queuedSyncsDone();
		event(other, caseId, "Новое заседание", today(), 15);
		queuedSyncsDone();
		// Even after the queued syncs are drained the event is still missing, so it must arrive
		// through the alarm below.
		assertNull(stored(app(), "Новое заседание"));
		shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
		// fireAlarm only sends the PendingIntent, so the test delivers that start to the service
		// controller itself.
		service.withIntent(PushTest.nextStart(UpdateAppWidgetService.class)).startCommand(0, 2);
		waitFor("the sync", () -> stored(app(), "Новое заседание") != null);
		assertEquals(List.of("Новое заседание"), names(list(widget, R.id.eventList)));

		// offline no alarm; online again it is back
		network(false);
		// Taking the network down removes the alarm.
		assertEquals(List.of(), syncAlarms());
		network(true);
		assertEquals(1, syncAlarms().size());

		// log-out stops it
		PushTest.logOut(cases);
		// Logging out stops the service. Once the service is destroyed, no sync alarm is left.
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(UpdateAppWidgetService.class.getName(), stopped.getComponent().getClassName());
		service.destroy();
		assertEquals(List.of(), syncAlarms());
	}
}
