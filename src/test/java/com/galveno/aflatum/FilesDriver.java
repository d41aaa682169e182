package com.galveno.aflatum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.galveno.aflatum.engine.FileInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The files screens as the files tests use them: a case's Files tab, its bottom sheet, action mode and viewer. */
final class FilesDriver
{
	private FilesDriver()
	{
	}

	/** A new user's new case, made with the case form, on its Files tab. */
	static CasesActivity filesOfNewCase(String name) throws Exception
	{
		CasesActivity cases = Accounts.signIn(Accounts.register(null));
		waitFor("the empty list", () -> shown(cases.findViewById(R.id.emptyListLayout)));
		click(cases.findViewById(R.id.fab));
		Dialog form = CaseDriver.dialog("the case form");
		CaseDriver.input(form.findViewById(R.id.caseName), name);
		CaseDriver.save(form);
		waitFor("the case screen", () -> shown(cases.findViewById(R.id.tabsLayout)));
		filesTab(cases);
		return cases;
	}

	/** Taps the case screen's Files tab. */
	static void filesTab(CasesActivity cases)
	{
		ViewGroup strip = (ViewGroup) ((ViewGroup) cases.findViewById(R.id.tabs)).getChildAt(0);
		click(strip.getChildAt(3));
		waitFor("the files tab", () -> shown(cases.findViewById(R.id.gridFiles)) && !refreshing(cases));
	}

	static boolean refreshing(CasesActivity cases)
	{
		return ((android.support.v4.widget.SwipeRefreshLayout) grid(cases).getParent()).isRefreshing();
	}

	/** Waits until the folder shown holds these names (an empty one shows its empty-list notice). */
	static void shows(CasesActivity cases, String... expected)
	{
		waitFor("the list of " + List.of(expected), () -> names(cases).equals(List.of(expected)) && !refreshing(cases)
				&& (expected.length > 0 || shown(cases.findViewById(R.id.emptyListLayout))));
	}

	static GridView grid(CasesActivity cases)
	{
		return cases.findViewById(R.id.gridFiles);
	}

	static FileInfo item(CasesActivity cases, int position)
	{
		return (FileInfo) grid(cases).getAdapter().getItem(position);
	}

	/** The names in the list, folders first, as shown. */
	static List<String> names(CasesActivity cases)
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid(cases).getAdapter().getCount(); i++)
			names.add(item(cases, i).name);
		return names;
	}

	static int position(CasesActivity cases, String name)
	{
		return names(cases).indexOf(name);
	}

	/** The list's row view of an item, once laid out. */
	static View row(CasesActivity cases, String name)
	{
		GridView grid = grid(cases);
		int position = position(cases, name);
		grid.setSelection(position);
		waitFor("the row of " + name, () -> grid.getChildAt(position - grid.getFirstVisiblePosition()) != null);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/** Taps a row: a folder opens, a file starts the viewer. */
	static void tap(CasesActivity cases, String name)
	{
		View row = row(cases, name);
		int position = position(cases, name);
		grid(cases).performItemClick(row, position, position);
	}

	/** Picks an item of the case's bottom sheet (the plus button) by its title. */
	static void sheet(CasesActivity cases, int title)
	{
		click(cases.findViewById(R.id.fab));
		AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < sheet.getListView().getCount(); i++)
			if (cases.getString(title).equals(String.valueOf(sheet.getListView().getItemAtPosition(i))))
			{
				shadowOf(sheet).clickOnItem(i);
				return;
			}
		throw new AssertionError("no sheet item " + cases.getString(title));
	}

	/**
	 * Uploads content that another app offers: the sheet's "file", then the picker hands it back. Picking takes the
	 * user a while: the upload service has done what it was started for before.
	 */
	static void upload(CasesActivity cases, FilesHost host, String name, byte[] bytes)
	{
		host.waitFor("the upload service idle", () -> !host.uploading());
		sheet(cases, R.string.case_bottom_sheet_upload_label);
		Intent pick = FilesHost.started(cases, Intent.ACTION_GET_CONTENT);
		shadowOf(cases).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(host.content(name, bytes)));
	}

	/** Waits until the list holds this file with its server id. */
	static FileInfo uploaded(CasesActivity cases, FilesHost host, String name)
	{
		host.waitFor(name + " uploaded", () -> position(cases, name) >= 0 && item(cases, position(cases, name)).id > 0);
		return item(cases, position(cases, name));
	}

	/** The dialog opened after the given one (or any, for null), once it shows. */
	static android.support.v7.app.AlertDialog dialog(String what, Dialog after)
	{
		waitFor(what, () -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void positive(Dialog dialog)
	{
		click(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
	}

	/** Selects a row with a long press and taps an item of the action mode's bar (or of its overflow menu). */
	static void action(CasesActivity cases, String name, int itemId)
	{
		int position = position(cases, name);
		row(cases, name);
		grid(cases).setItemChecked(position, true);
		AppDriver.waitFor("the action bar", () -> actionMenu(cases.getWindow().getDecorView(), itemId, false) != null);
		actionMenu(cases.getWindow().getDecorView(), itemId, false).performIdentifierAction(itemId, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The menu of the action mode bar shown, when it shows this item. */
	static Menu actionMenu(View root, int itemId, boolean inBar)
	{
		inBar |= root instanceof android.support.v7.widget.ActionBarContextView;
		if (inBar && root instanceof android.support.v7.widget.ActionMenuView && root.isShown())
		{
			MenuItem item = ((android.support.v7.widget.ActionMenuView) root).getMenu().findItem(itemId);
			if (item != null && item.isVisible())
				return ((android.support.v7.widget.ActionMenuView) root).getMenu();
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				Menu found = actionMenu(((ViewGroup) root).getChildAt(i), itemId, inBar);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens a file of the list in the viewer that the app starts. */
	static FilesBrowsingActivity open(CasesActivity cases, String name)
	{
		tap(cases, name);
		Intent intent = shadowOf(cases).getNextStartedActivity();
		if (intent == null || !FilesBrowsingActivity.class.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("no viewer: " + intent);
		return Robolectric.buildActivity(FilesBrowsingActivity.class, intent).setup().get();
	}

	/** Taps an item of the viewer's toolbar menu, which must be shown. */
	static void menu(FilesBrowsingActivity viewer, int itemId)
	{
		Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
		MenuItem item = menu.findItem(itemId);
		if (item == null || !item.isVisible())
			throw new AssertionError("menu item not shown: " + (item == null ? itemId : item.getTitle()));
		menu.performIdentifierAction(itemId, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static boolean menuShows(FilesBrowsingActivity viewer, int itemId)
	{
		MenuItem item = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
		return item != null && item.isVisible();
	}

	/** One finger's gesture on a view: down, moves, up. */
	static void touch(View view, float... xy)
	{
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, xy[i], xy[i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Two fingers spreading from (x, y1)/(x, y2) by d each way. */
	static void pinch(View view, float x, float y1, float y2, float d)
	{
		long time = SystemClock.uptimeMillis();
		float[][] steps = {{y1, y2}, {y1, y2}, {y1 - d, y2 + d}, {y1 - d, y2 + d}, {y1 - d, y2 + d}};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++)
		{
			int pointers = i == 0 || i == 4 ? 1 : 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
			for (int p = 0; p < pointers; p++)
			{
				properties[p] = new MotionEvent.PointerProperties();
				properties[p].id = p;
				properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[p] = new MotionEvent.PointerCoords();
				coords[p].x = x;
				coords[p].y = steps[i][p];
			}
			MotionEvent event = MotionEvent.obtain(time, time + i * 10, actions[i], pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The comment panel's list. */
	static ListView comments(FilesBrowsingActivity viewer)
	{
		return viewer.findViewById(R.id.commentList);
	}

	/** A picture of one colour, encoded as png or jpg. */
	static byte[] picture(int width, int height, Color color, String format) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static Dialog latest()
	{
		return ShadowDialog.getLatestDialog();
	}
}
