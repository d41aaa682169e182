package com.galveno.aflatum;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.FileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.FilesDriver.action;
import static com.galveno.aflatum.FilesDriver.dialog;
import static com.galveno.aflatum.FilesDriver.filesOfNewCase;
import static com.galveno.aflatum.FilesDriver.filesTab;
import static com.galveno.aflatum.FilesDriver.grid;
import static com.galveno.aflatum.FilesDriver.item;
import static com.galveno.aflatum.FilesDriver.latest;
import static com.galveno.aflatum.FilesDriver.names;
import static com.galveno.aflatum.FilesDriver.picture;
import static com.galveno.aflatum.FilesDriver.positive;
import static com.galveno.aflatum.FilesDriver.refreshing;
import static com.galveno.aflatum.FilesDriver.row;
import static com.galveno.aflatum.FilesDriver.sheet;
import static com.galveno.aflatum.FilesDriver.shows;
import static com.galveno.aflatum.FilesDriver.tap;
import static com.galveno.aflatum.FilesDriver.text;
import static com.galveno.aflatum.FilesDriver.touch;
import static com.galveno.aflatum.FilesDriver.upload;
import static com.galveno.aflatum.FilesDriver.uploaded;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest
{
	@After
	public void leave()
	{
		FilesDriver.leave();
	}

	/** Makes a folder from the bottom sheet in the folder shown; waits for it in the list. */
	private static void newFolder(CasesActivity cases, String name, int colour)
	{
		Dialog before = latest();
		sheet(cases, R.string.case_bottom_sheet_folder_label);
		Dialog dialog = dialog("the folder dialog", before);
		type(dialog.findViewById(R.id.editText), name);
		((Spinner) dialog.findViewById(R.id.colorView)).setSelection(colour);
		positive(dialog);
		waitFor("the folder " + name, () -> names(cases).contains(name));
	}

	@Test
	public void foldersNestRenameRecolourAndDelete() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Иванов, наследство");
		newFolder(cases, "Договоры", 1);
		assertTrue(item(cases, 0).isFolder);
		assertEquals("1e4b83", item(cases, 0).folderColor);

		tap(cases, "Договоры");
		shows(cases);
		assertEquals("/Договоры/", text(cases.findViewById(R.id.folderLevel)));
		newFolder(cases, "Сканы", 0);
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Договоры");

		Dialog before = latest();
		action(cases, "Договоры", R.id.menu_edit);
		Dialog edit = dialog("the folder dialog", before);
		assertEquals("Договоры", text(edit.findViewById(R.id.editText)));
		type(edit.findViewById(R.id.editText), "Договоры 2016");
		((Spinner) edit.findViewById(R.id.colorView)).setSelection(2);
		positive(edit);
		waitFor("the folder renamed", () -> names(cases).equals(List.of("Договоры 2016")));
		tap(cases, "Договоры 2016");
		shows(cases, "Сканы");
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Договоры 2016");
		assertEquals("2d570d", item(cases, 0).folderColor);

		before = latest();
		action(cases, "Договоры 2016", R.id.menu_delete);
		positive(dialog("the delete question", before));
		shows(cases);
	}

	@Test
	public void uploadsFromAnotherAppAndFromTheCamera() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Сидоров, залив");
		FilesHost host = new FilesHost(cases.getApplication());
		upload(cases, host.content("scan.png", picture(64, 48, Color.BLUE, "png")));
		FileInfo scan = uploaded(cases, host, "scan.png");
		assertEquals("png", scan.ext.toLowerCase());
		host.waitFor("the upload service done", () -> !host.uploading());
		assertEquals(cases.getString(R.string.completed_success_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));

		File photo = new File(cases.getCacheDir(), "IMG_0001.jpg");
		java.nio.file.Files.write(photo.toPath(), picture(80, 60, Color.GREEN, "jpg"));
		host.camera(photo);
		sheet(cases, R.string.case_bottom_sheet_scan_label);
		Intent capture = FilesHost.started(cases, MediaStore.ACTION_IMAGE_CAPTURE);
		host.takePicture();
		shadowOf(cases).receiveResult(capture, Activity.RESULT_OK, null);
		uploaded(cases, host, "IMG_0001.jpg");

		cases.onBackPressed();
		CaseDriver.listShows(cases, "Сидоров, залив");
		CaseDriver.open(cases, "Сидоров, залив");
		filesTab(cases);
		shows(cases, "IMG_0001.jpg", "scan.png");
	}

	@Test
	public void fileOverTheSizeLimitIsRefused() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Крупные файлы");
		FilesHost host = new FilesHost(cases.getApplication());
		upload(cases, host.content("video.mp4", new byte[10 * 1024 * 1024 + 1]));
		host.waitFor("the refusal", () -> names(cases).contains("video.mp4") && item(cases, 0).errId != 0);
		assertEquals(cases.getString(R.string.err_file_is_large), text(row(cases, "video.mp4").findViewById(R.id.fileError)));
		host.waitFor("the upload service done", () -> !host.uploading());
		assertEquals(cases.getString(R.string.could_not_load_file_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelInTheNotificationStopsTheUpload() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Отмена загрузки");
		FilesHost host = new FilesHost(cases.getApplication());
		upload(cases, host.content("archive.zip", new byte[8 * 1024 * 1024]));
		host.deliver();
		Notification.Action cancel = notification(cases).actions[0];
		assertEquals(cases.getString(R.string.cancel_label), String.valueOf(cancel.title));
		cancel.actionIntent.send();
		host.waitFor("the upload cancelled", () -> item(cases, 0).errId != 0);
		assertEquals(R.string.user_canceled_label, item(cases, 0).errId);
		host.waitFor("the upload service done", () -> !host.uploading());
		assertEquals(cases.getString(R.string.user_canceled_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The upload service's notification. */
	private static Notification notification(CasesActivity cases)
	{
		NotificationManager manager = (NotificationManager) cases.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Taps an item of the main screen's toolbar menu. */
	private static void toolbarMenu(CasesActivity cases, int itemId)
	{
		((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the single-choice dialog that a toolbar menu item opens. */
	private static void choose(CasesActivity cases, int itemId, int row)
	{
		Dialog before = latest();
		toolbarMenu(cases, itemId);
		AlertDialog dialog = dialog("the choice", before);
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
	}

	@Test
	public void fileListSortsFiltersSearchesSwitchesModeAndShowsPreviews() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Петров, долг");
		FilesHost host = new FilesHost(cases.getApplication());
		upload(cases, host.content("b-plan.png", picture(64, 48, new Color(0x1e4b83), "png")));
		uploaded(cases, host, "b-plan.png");
		upload(cases, host.content("a-claim.pdf", "%PDF-1.4 claim".getBytes()));
		uploaded(cases, host, "a-claim.pdf");
		upload(cases, host.content("c-notes.txt", "notes".getBytes()));
		uploaded(cases, host, "c-notes.txt");

		choose(cases, R.id.menu_files_sort, Const.EOrderSort.NAME_ASC.ordinal());
		waitFor("sorted by name", () -> names(cases).equals(List.of("a-claim.pdf", "b-plan.png", "c-notes.txt")));
		choose(cases, R.id.menu_files_filter, Const.EFilesExtFilter.IMAGES.ordinal());
		waitFor("only images", () -> names(cases).equals(List.of("b-plan.png")));
		choose(cases, R.id.menu_files_filter, Const.EFilesExtFilter.ALL.ordinal());
		waitFor("all types", () -> names(cases).size() == 3);
		MenuItem search = ((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_files_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("note", true);
		waitFor("found by name", () -> names(cases).equals(List.of("c-notes.txt")));
		View close = search.getActionView().findViewById(android.support.v7.appcompat.R.id.search_close_btn);
		click(close);
		click(close);
		waitFor("all names", () -> names(cases).size() == 3);

		toolbarMenu(cases, R.id.menu_files_view);
		waitFor("the list mode", () -> grid(cases).getNumColumns() == 1 && row(cases, "b-plan.png").getWidth() > grid(cases).getWidth() / 2);
		assertEquals(cases.getString(R.string.grid_view_label),
				String.valueOf(((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_files_view).getTitle()));
		ImageView preview = row(cases, "b-plan.png").findViewById(R.id.previewImg);
		host.waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable);
		assertEquals(0xff1e4b83, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10));
		toolbarMenu(cases, R.id.menu_files_view);
		waitFor("the grid mode", () -> grid(cases).getNumColumns() == 3);
	}

	@Test
	public void nextPageStartsAfterTheFilesNotTheFolders() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Много файлов");
		newFolder(cases, "Архив", 0);
		Connector connector = new Connector(cases);
		File file = new File(cases.getCacheDir(), "page.txt");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 100; i++)
		{
			java.nio.file.Files.write(file.toPath(), ("page " + i).getBytes());
			FileInfo info = connector.files_upload(DataStore.loadToken(cases), cases.getCurrentCaseId(), cases.getCurrentFilesTabId(), null, file);
			connector.files_set(DataStore.loadToken(cases), info.id, cases.getCurrentFilesTabId(), String.format("p%03d.txt", i));
			expected.add(String.format("p%03d.txt", i));
		}
		tap(cases, "Архив");
		shows(cases);
		click(cases.findViewById(R.id.folderLevel));
		waitFor("the first page", () -> names(cases).size() == 100 && !refreshing(cases));
		GridView grid = grid(cases);
		grid.setSelection(grid.getCount() - 1);
		waitFor("the end", () -> grid.getLastVisiblePosition() == grid.getCount() - 1);
		touch(grid, 100, grid.getHeight() - 20, 100, grid.getHeight() - 120, 100, grid.getHeight() - 220);
		waitFor("the next page", () -> names(cases).size() == 101);
		List<String> files = new ArrayList<>(names(cases).subList(1, 101));
		Collections.sort(files);
		assertEquals(expected, files);
	}

	@Test
	public void renameMoveAndDeleteAFile() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Переименование");
		FilesHost host = new FilesHost(cases.getApplication());
		newFolder(cases, "Входящие", 0);
		upload(cases, host.content("draft.txt", "claim".getBytes()));
		uploaded(cases, host, "draft.txt");

		Dialog before = latest();
		action(cases, "draft.txt", R.id.menu_edit);
		Dialog edit = dialog("the file dialog", before);
		assertEquals("draft.txt", text(edit.findViewById(R.id.editText)));
		type(edit.findViewById(R.id.editText), "claim-final.txt");
		positive(edit);
		waitFor("the file renamed", () -> names(cases).equals(List.of("Входящие", "claim-final.txt")));
		assertEquals(cases.getString(R.string.file_success_rename_label), ShadowToast.getTextOfLatestToast());

		before = latest();
		action(cases, "claim-final.txt", R.id.menu_edit);
		Dialog move = dialog("the file dialog", before);
		Spinner folders = move.findViewById(R.id.folderView);
		assertEquals("Входящие", folders.getAdapter().getItem(1));
		folders.setSelection(1);
		positive(move);
		waitFor("the file moved away", () -> names(cases).equals(List.of("Входящие")));
		tap(cases, "Входящие");
		shows(cases, "claim-final.txt");

		before = latest();
		action(cases, "claim-final.txt", R.id.menu_delete);
		positive(dialog("the delete question", before));
		shows(cases);
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Входящие");
		tap(cases, "Входящие");
		shows(cases);
	}
}
