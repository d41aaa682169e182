package com.galveno.aflatum;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.aflatum.engine.CaseField;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.NoteInfo;
import com.galveno.aflatum.engine.UserInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The case screens as the tests of the cases issue use them: the list, the case form, the case's tabs. */
final class CaseDriver
{
	private CaseDriver()
	{
	}

	/** Signs in and waits for the case list's first load (cases, or the empty list's hint). */
	static CasesActivity signIn(String email) throws Exception
	{
		CasesActivity cases = Accounts.signIn(email);
		waitFor("the first page of cases", () -> !names(cases).isEmpty() || shown(cases.findViewById(R.id.emptyListLayout)));
		return cases;
	}

	/** The dialog opened last, once it shows. */
	static Dialog dialog(String what)
	{
		waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static void input(View textInputLayout, String text)
	{
		((TextInputLayout) textInputLayout).getEditText().setText(text);
	}

	/** The form's row made for a case-type field (its tag is the field). */
	static ViewGroup field(View root, String attribute)
	{
		if (root.getTag() instanceof CaseField && ((CaseField) root.getTag()).attribute.equals(attribute))
			return (ViewGroup) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				ViewGroup found = field(((ViewGroup) root).getChildAt(i), attribute);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Texts of every TextView under a view, in order. */
	static List<String> texts(View root)
	{
		List<String> texts = new ArrayList<>();
		if (root instanceof TextView)
			texts.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		return texts;
	}

	/** The names of the cases the list holds. */
	static List<String> names(CasesActivity cases)
	{
		ListView list = cases.findViewById(R.id.listCases);
		List<String> names = new ArrayList<>();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof CaseInfo)
				names.add(((CaseInfo) list.getAdapter().getItem(i)).name);
		return names;
	}

	/** Waits until the list shows exactly these cases (in this order). */
	static void listShows(CasesActivity cases, String... expected)
	{
		waitFor("the list to show " + List.of(expected), () -> names(cases).equals(List.of(expected)));
	}

	/** Opens a case from the list and waits for its tabs. */
	static void open(CasesActivity cases, String name)
	{
		ListView list = cases.findViewById(R.id.listCases);
		int position = names(cases).indexOf(name);
		list.performItemClick(list.getChildAt(position), position, position);
		waitFor("the case screen of " + name, () -> shown(cases.findViewById(R.id.tabsLayout))
				&& name.equals(String.valueOf(cases.getTitle())));
	}

	/** The positive button of an AlertDialog. */
	static void save(Dialog dialog)
	{
		click(dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
	}

	/** A finger drawn down (or up) a view, in steps, as a swipe or a scroll. */
	static void drag(View view, float fromY, float toY)
	{
		long start = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 210, MotionEvent.ACTION_UP, x, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pulls the list down to refresh it. Robolectric runs the spinner's view animation but never calls its view's
	 * onAnimationEnd, where a device's drawing hands the end of the pull to the list: that call is made here.
	 */
	static void pullToRefresh(CasesActivity cases) throws Exception
	{
		ViewGroup refresh = cases.findViewById(R.id.refresh);
		drag(refresh, 10, refresh.getHeight() - 10);
		for (int i = 0; i < refresh.getChildCount(); i++)
		{
			if (refresh.getChildAt(i) instanceof android.widget.ImageView)
			{
				java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
				end.setAccessible(true);
				end.invoke(refresh.getChildAt(i));
			}
		}
	}

	/** Scrolls the list up to its end. */
	static void scrollToEnd(CasesActivity cases)
	{
		ListView list = cases.findViewById(R.id.listCases);
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		drag(list, list.getHeight() - 10, 10);
	}

	/** A sign-in token of an account on another device, for what another user does on their side. */
	static String token(String email) throws Exception
	{
		return EventDriver.otherDevice(email).token;
	}

	/** A case of the simplest type, made through the app's Connector. */
	static int createCase(String token, String name) throws Exception
	{
		CaseInfo info = new CaseInfo();
		info.name = name;
		info.upperType = 1;
		info.type = 2;
		return new Connector(RuntimeEnvironment.getApplication()).cases_create(token, info);
	}

	/** A long press on a case of the list: it is checked and the list's selection mode starts. */
	static void longPress(CasesActivity cases, String name)
	{
		ListView list = cases.findViewById(R.id.listCases);
		list.setItemChecked(names(cases).indexOf(name), true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of the selection mode's bar. */
	static void action(CasesActivity cases, int id)
	{
		View item = cases.getWindow().getDecorView().findViewById(id);
		waitFor("the action " + cases.getResources().getResourceEntryName(id), () -> shown(item));
		click(item);
	}

	/** Answers the question shown last with its positive button. */
	static void confirm(String what)
	{
		save(dialog(what));
	}

	/** The case screen's add button, then the item of its sheet with this title. */
	static void create(CasesActivity cases, int title)
	{
		View fab = cases.findViewById(R.id.tabsLayout).findViewById(R.id.fab);
		click(fab);
		android.app.AlertDialog sheet = (android.app.AlertDialog) dialog("the create sheet");
		ListView items = sheet.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (cases.getString(title).equals(String.valueOf(items.getItemAtPosition(i))))
				items.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of the popup menu shown last. */
	static void popup(int id)
	{
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a tab of the case screen's tab strip. */
	static void tab(CasesActivity cases, int position)
	{
		ViewGroup strip = (ViewGroup) ((ViewGroup) cases.findViewById(R.id.tabs)).getChildAt(0);
		click(strip.getChildAt(position));
		waitFor("the tab " + position, () -> ((android.support.v4.view.ViewPager) cases.findViewById(R.id.viewpager))
				.getCurrentItem() == position);
	}

	/** The notes the notes tab lists, as "text/colour". */
	static List<String> notes(CasesActivity cases)
	{
		ListView list = cases.findViewById(R.id.listNotes);
		List<String> notes = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof NoteInfo)
				notes.add(((NoteInfo) list.getAdapter().getItem(i)).text + "/" + ((NoteInfo) list.getAdapter().getItem(i)).color);
		return notes;
	}

	/** Waits while a list inside a pull-to-refresh layout reloads: its spinner shows, then goes. */
	static void reloaded(ListView list, String what)
	{
		android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) list.getParent();
		waitFor(what + " loading", refresh::isRefreshing);
		waitFor(what + " loaded", () -> !refresh.isRefreshing());
	}

	/** The row view of a list's item, once the list has been laid out anew (a frame passes). */
	static View row(ListView list, int position)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Who the sharing dialog lists, as "e-mail/permission". */
	static List<String> access(Dialog dialog)
	{
		ListView list = dialog.findViewById(R.id.permissionsList);
		List<String> users = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof UserInfo)
				users.add(((UserInfo) list.getAdapter().getItem(i)).email + "/" + ((UserInfo) list.getAdapter().getItem(i)).permType);
		return users;
	}

	/** The view of this id and class under a view (the sharing dialog's rows reuse the id of its e-mail field). */
	static <T extends View> T find(View root, int id, Class<T> type)
	{
		if (root.getId() == id && type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), id, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
