package com.galveno.aflatum;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.UserTokens;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.waitFor;

/** The events screens and the service's other clients, as the tests of the events issue use them. */
final class EventDriver
{
	private static final ProxySelector DIRECT = ProxySelector.getDefault();

	private EventDriver()
	{
	}

	/** A sign-in of the account on another device, through the app's Connector. */
	static UserTokens otherDevice(String email) throws Exception
	{
		return connector().users_auth(email, Accounts.PASSWORD, "other-device", "another phone");
	}

	static Connector connector()
	{
		return new Connector(RuntimeEnvironment.getApplication());
	}

	/** A new case, made on the other device; its id. */
	static int newCase(UserTokens device, String name) throws Exception
	{
		return CaseDriver.createCase(device.token, name);
	}

	/** Makes an event on the other device: of type 2, its owner responsible and reminded, one reminder, an hour long. */
	static int event(UserTokens device, int caseId, String name, Calendar day, int hour) throws Exception
	{
		return connector().events_create(device.token, event(device.userId, caseId, name, day, hour), false);
	}

	static EventInfo event(int userId, int caseId, String name, Calendar day, int hour) throws Exception
	{
		EventInfo event = new EventInfo();
		event.caseId = caseId;
		event.name = name;
		event.eventTypeId = 2;
		Calendar start = (Calendar) day.clone();
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		event.dateStart = start.getTimeInMillis();
		event.dateEnd = event.dateStart + 3600000;
		event.reminders = new ArrayList<>(List.of(new Reminder(30)));
		EventUser user = new EventUser(new JSONObject().put("id", userId));
		event.responsibleUsers = new ArrayList<>(List.of(user));
		event.remindUsers = new ArrayList<>(List.of(user));
		return event;
	}

	/** A day of this month at midnight. */
	static Calendar day(int dayOfMonth)
	{
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/** Opens a screen from the main screen's navigation drawer by its item's name. */
	static void drawer(CasesActivity cases, int nameRes)
	{
		ListView list = drawerList(cases.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Nameable && ((Nameable) item).getNameRes() == nameRes)
			{
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no drawer item " + cases.getString(nameRes));
	}

	private static ListView drawerList(View view)
	{
		if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 1
				&& ((ListView) view).getAdapter().getItem(1) instanceof Nameable)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			ListView found = drawerList(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The calendar, opened from the drawer, once its first load is listed. */
	static View calendar(CasesActivity cases)
	{
		drawer(cases, R.string.calendar_label);
		Fragment[] calendar = new Fragment[1];
		waitFor("the calendar", () -> (calendar[0] = cases.getFragmentManager().findFragmentByTag("CALENDAR")) != null
				&& calendar[0].getView() != null);
		waitFor("the calendar's first load", () -> !((SwipeRefreshLayout) calendar[0].getView().findViewById(R.id.refresh)).isRefreshing());
		return calendar[0].getView();
	}

	/** The names the calendar's list holds, in order. */
	static List<String> listed(View calendar)
	{
		return names((ListView) calendar.findViewById(R.id.listEvents));
	}

	/** Pulls the list down: the refresh layout's listener, as the layout calls it at the end of the gesture. */
	static void pullToRefresh(View screen) throws Exception
	{
		SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		refresh.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	/** The event rows of the local store (DataBase), deleted ones included. */
	static List<EventInfo> stored(Context context)
	{
		List<EventInfo> rows = new ArrayList<>();
		DataBase db = DataBase.get(context);
		Cursor cursor = db.query("events", null, null, "_id ASC");
		while (cursor.moveToNext())
			rows.add(new EventInfo(cursor));
		cursor.close();
		db.close();
		return rows;
	}

	static EventInfo stored(Context context, String name)
	{
		EventInfo found = null;
		for (EventInfo row : stored(context))
			if (name.equals(row.name))
			{
				if (found != null)
					throw new AssertionError("two rows named " + name);
				found = row;
			}
		return found;
	}

	/** The dialog fragment shown last by the support fragment manager. */
	@SuppressWarnings("unchecked")
	static <T extends DialogFragment> T dialog(CasesActivity cases, Class<T> type)
	{
		DialogFragment[] shown = new DialogFragment[1];
		waitFor("the " + type.getSimpleName(), () -> type.isInstance(shown[0] = (DialogFragment) cases.getSupportFragmentManager()
				.findFragmentByTag("dialog")) && shown[0].getView() != null);
		return (T) shown[0];
	}

	/**
	 * The device loses its connection: every connection the app opens is refused, as when no network reaches the
	 * service (a proxy that nothing listens on); online() brings it back.
	 */
	static void offline()
	{
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
	}

	/**
	 * A slow network: every connection the app opens waits unanswered (a proxy that takes it and says nothing)
	 * until the returned socket is closed, when it fails as a dropped connection; online() ends it.
	 */
	static java.net.ServerSocket stalled() throws Exception
	{
		java.net.ServerSocket proxy = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return List.of(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		return proxy;
	}

	static void online()
	{
		ProxySelector.setDefault(DIRECT);
	}

	/** Taps an item of the menu of a dialog's toolbar. */
	static void toolbarMenu(DialogFragment dialog, int itemId)
	{
		android.support.v7.widget.Toolbar toolbar = dialog.getView().findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(itemId, 0);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Picks a row of a list by its text. */
	static void pick(ListView list, String text)
	{
		waitFor("a row " + text, () -> position(list, text) >= 0);
		int position = position(list, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	private static int position(ListView list, String text)
	{
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (String.valueOf(list.getAdapter().getItem(i)).equals(text))
				return i;
		return -1;
	}

	/** A day of the month drawer's table, by its date. */
	static View dayCell(View drawer, Calendar day)
	{
		View found = withTag(drawer, day.getTimeInMillis());
		if (found == null)
			throw new AssertionError("no cell for " + day.getTime());
		return found;
	}

	private static View withTag(View view, Object tag)
	{
		if (tag.equals(view.getTag()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = withTag(((ViewGroup) view).getChildAt(i), tag);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens a screen from the calendar's options menu and waits for it. */
	static View menuScreen(CasesActivity cases, int itemId, String tag)
	{
		org.robolectric.Shadows.shadowOf(cases).clickMenuItem(itemId);
		Fragment[] screen = new Fragment[1];
		waitFor(tag, () -> (screen[0] = cases.getFragmentManager().findFragmentByTag(tag)) != null && screen[0].isResumed());
		return screen[0].getView();
	}

	/** Goes back to the calendar and waits for its reload. */
	static View back(CasesActivity cases)
	{
		cases.onBackPressed();
		Fragment[] calendar = new Fragment[1];
		waitFor("the calendar's reload", () -> (calendar[0] = cases.getFragmentManager().findFragmentByTag("CALENDAR")) != null
				&& calendar[0].isResumed() && !((SwipeRefreshLayout) calendar[0].getView().findViewById(R.id.refresh)).isRefreshing());
		return calendar[0].getView();
	}

	/** Sets a date through the date picker that a tap on the label opens. */
	static void pickDate(View label, Calendar date)
	{
		click(label);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		click(dialog.getButton(Dialog.BUTTON_POSITIVE));
	}

	static void pickTime(View label, int hour, int minute)
	{
		click(label);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		click(dialog.getButton(Dialog.BUTTON_POSITIVE));
	}

	/** The positive button of the AlertDialog shown last (a confirmation). */
	static void confirm()
	{
		waitFor("a confirmation", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
	}

	/** The names of the events a list of a case's tab or of the calendar holds. */
	static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((EventInfo) list.getAdapter().getItem(i)).name);
		return names;
	}

	static List<String> names(List<EventInfo> events)
	{
		List<String> names = new ArrayList<>();
		events.forEach(event -> names.add(event.name));
		return names;
	}

	/** Taps a row of an events list by its event's name. */
	static void tap(ListView list, String name)
	{
		int position = names(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
