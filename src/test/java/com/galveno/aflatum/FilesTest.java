/*
 * Drives the files tab of a case end to end under Robolectric: folders, uploads through the upload
 * service and its notification, the list's sort, filter, search, view mode and paging, and the
 * viewer's zoom, comments, editing, sharing and printing. Each test makes a new case with
 * filesOfNewCase, then works the real activities through the static FilesDriver and AppDriver
 * helpers, waiting on conditions rather than fixed delays. A FilesHost per test supplies content
 * URIs, camera output and viewer apps, and reports whether the upload service is still busy. Every
 * dialog check reads latest() before the action that opens the dialog and passes it to
 * dialog(...), so that read has to come first.
 */
package com.galveno.aflatum;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galveno.aflatum.adapters.ColorAdapter;
import com.galveno.aflatum.adapters.CommentsListAdapter;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.FileCommentInfo;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FilesStore;
import com.galveno.aflatum.sliding.CustomViewPager;
import com.galveno.aflatum.sliding.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.text;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.FilesDriver.action;
import static com.galveno.aflatum.FilesDriver.comments;
import static com.galveno.aflatum.FilesDriver.dialog;
import static com.galveno.aflatum.FilesDriver.filesOfNewCase;
import static com.galveno.aflatum.FilesDriver.filesTab;
import static com.galveno.aflatum.FilesDriver.grid;
import static com.galveno.aflatum.FilesDriver.item;
import static com.galveno.aflatum.FilesDriver.latest;
import static com.galveno.aflatum.FilesDriver.menu;
import static com.galveno.aflatum.FilesDriver.menuShows;
import static com.galveno.aflatum.FilesDriver.names;
import static com.galveno.aflatum.FilesDriver.open;
import static com.galveno.aflatum.FilesDriver.pinch;
import static com.galveno.aflatum.FilesDriver.position;
import static com.galveno.aflatum.FilesDriver.picture;
import static com.galveno.aflatum.FilesDriver.positive;
import static com.galveno.aflatum.FilesDriver.refreshing;
import static com.galveno.aflatum.FilesDriver.row;
import static com.galveno.aflatum.FilesDriver.sheet;
import static com.galveno.aflatum.FilesDriver.shows;
import static com.galveno.aflatum.FilesDriver.tap;
import static com.galveno.aflatum.FilesDriver.touch;
import static com.galveno.aflatum.FilesDriver.upload;
import static com.galveno.aflatum.FilesDriver.uploaded;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes bitmaps decode and draw real pixels, which the colour and pixel
 * assertions rely on; the Printing shadow records the print jobs checked at the end.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilesHost.Printing.class)
public class FilesTest
{
	/** Makes a folder from the bottom sheet in the folder shown; waits for it in the list. */
	private static void newFolder(CasesActivity cases, String name, int colour)
	{
		// Read before the bottom sheet opens the dialog, so the lookup below is tied to what
		// existed before it.
		Dialog before = latest();
		sheet(cases, R.string.case_bottom_sheet_folder_label);
		Dialog dialog = dialog("the folder dialog", before);
		type(dialog.findViewById(R.id.editText), name);
		((Spinner) dialog.findViewById(R.id.colorView)).setSelection(colour);
		positive(dialog);
		// The list shows the folder only after it reloads, so this polls instead of checking at
		// once.
		waitFor("the folder " + name, () -> names(cases).contains(name));
	}

	@Test
	public void foldersNestRenameRecolourAndDelete() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Иванов, наследство");
		newFolder(cases, "Договоры", 1);
		assertTrue(item(cases, 0).isFolder);
		// The test expects colour index 1 to be saved as this hex string, with the new folder as
		// the only item at position 0.
		assertEquals("1e4b83", item(cases, 0).folderColor);

		tap(cases, "Договоры");
		shows(cases);
		// The level label shows the open folder's path with a slash on both ends.
		assertEquals("/Договоры/", text(cases.findViewById(R.id.folderLevel)));
		newFolder(cases, "Сканы", 0);
		// Tapping the level label goes up one level, back to the root.
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Договоры");

		Dialog before = latest();
		action(cases, "Договоры", R.id.menu_edit);
		Dialog edit = dialog("the folder dialog", before);
		assertEquals("Договоры", text(edit.findViewById(R.id.editText)));
		type(edit.findViewById(R.id.editText), "Договоры 2016");
		((Spinner) edit.findViewById(R.id.colorView)).setSelection(2);
		positive(edit);
		// Only one entry stays at the root, so the rename replaced the folder and did not add a
		// second one.
		waitFor("the folder renamed", () -> names(cases).equals(List.of("Договоры 2016")));
		tap(cases, "Договоры 2016");
		// The nested folder moves with the renamed parent.
		shows(cases, "Сканы");
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Договоры 2016");
		assertEquals("2d570d", item(cases, 0).folderColor);

		before = latest();
		action(cases, "Договоры 2016", R.id.menu_delete);
		// The folder still holds its subfolder, yet the root ends up empty.
		positive(dialog("the delete question", before));
		shows(cases);
	}

	@Test
	public void uploadsFromAnotherAppAndFromTheCamera() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Сидоров, залив");
		FilesHost host = new FilesHost(cases.getApplication());
		// picture(width, height, colour, format) returns the encoded bytes of a plain image of
		// that size.
		upload(cases, host, "схема-дтп.png", picture(64, 48, Color.BLUE, "png"));
		FileInfo scan = uploaded(cases, host, "схема-дтп.png");
		assertEquals("png", scan.ext.toLowerCase());
		// The upload runs in the service, so the notification is read only once the host reports
		// it idle.
		host.waitFor("the upload service done", () -> !host.uploading());
		assertEquals(cases.getString(R.string.completed_success_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));

		File photo = new File(cases.getCacheDir(), "IMG_0001.jpg");
		java.nio.file.Files.write(photo.toPath(), picture(80, 60, Color.GREEN, "jpg"));
		// The host is given the file that the camera step returns.
		host.camera(photo);
		sheet(cases, R.string.case_bottom_sheet_scan_label);
		Intent capture = FilesHost.started(cases, MediaStore.ACTION_IMAGE_CAPTURE);
		host.takePicture();
		// The result carries no data intent; the photo comes from the file given to the host.
		shadowOf(cases).receiveResult(capture, Activity.RESULT_OK, null);
		uploaded(cases, host, "IMG_0001.jpg");

		// Leaving and reopening the case shows that both uploads are still listed, in the expected
		// order.
		cases.onBackPressed();
		CaseDriver.listShows(cases, "Сидоров, залив");
		CaseDriver.open(cases, "Сидоров, залив");
		filesTab(cases);
		shows(cases, "IMG_0001.jpg", "схема-дтп.png");
	}

	@Test
	public void photoThatCannotBeReadIsUploadedWithNoPreview() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Недоснятый кадр");
		FilesHost host = new FilesHost(cases.getApplication());
		// the camera app stopped after the picture's first bytes
		File photo = new File(cases.getCacheDir(), "IMG_0002.jpg");
		java.nio.file.Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff});
		host.camera(photo);
		sheet(cases, R.string.case_bottom_sheet_scan_label);
		Intent capture = FilesHost.started(cases, MediaStore.ACTION_IMAGE_CAPTURE);
		host.takePicture();
		// an exception no one catches, on any thread, ends the app's process
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		// The default handler is swapped so an uncaught exception on any thread is recorded
		// instead of ending the process.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			shadowOf(cases).receiveResult(capture, Activity.RESULT_OK, null);
			uploaded(cases, host, "IMG_0002.jpg");
			// Once the preview's spinner is gone, the preview attempt has finished one way or the
			// other.
			host.waitFor("the preview's spinner gone", () -> !shown(row(cases, "IMG_0002.jpg").findViewById(R.id.progressPreview)));
			// An empty list means no thread threw while the unreadable photo was uploaded and
			// previewed.
			assertEquals(List.of(), crashes);
		}
		finally
		{
			// Restored in finally so later tests get the system handler back even when an
			// assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}

	@Test
	public void fileOverTheSizeLimitIsRefused() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Крупные файлы");
		FilesHost host = new FilesHost(cases.getApplication());
		// 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one byte over 10 MiB.
		upload(cases, host, "video.mp4", new byte[10 * 1024 * 1024 + 1]);
		// A nonzero errId marks the refused item, which is expected at position 0.
		host.waitFor("the refusal", () -> names(cases).contains("video.mp4") && item(cases, 0).errId != 0);
		assertEquals(cases.getString(R.string.err_file_is_large), text(row(cases, "video.mp4").findViewById(R.id.fileError)));
		host.waitFor("the upload service done", () -> !host.uploading());
		// The service's notification reports the failure rather than success.
		assertEquals(cases.getString(R.string.could_not_load_file_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void aRefusedFileKeepsItsPlaceInTheUploadsTheListShowsAgain() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Очередь загрузок");
		FilesHost host = new FilesHost(cases.getApplication());
		// the last file comes from an app that hands it over only when let
		CountDownLatch handOver = new CountDownLatch(1);
		Uri slow = Uri.parse("content://picker.example/documents/archive.zip");
		// Every read of this stream blocks on the latch, so archive.zip stays in the upload queue
		// for as long as the test needs.
		shadowOf(cases.getContentResolver()).registerInputStreamSupplier(slow, () -> new java.io.ByteArrayInputStream(new byte[1])
		{
			@Override
			public synchronized int read(byte[] b, int off, int len)
			{
				try
				{
					handOver.await();
				}
				catch (InterruptedException e)
				{
					// An interrupted wait fails the test instead of returning partial data.
					throw new AssertionError(e);
				}
				return super.read(b, off, len);
			}
		});
		// Picked in this order: an oversize video that gets refused, a small text file, then the
		// blocking archive.
		for (Uri uri : List.of(host.content("video.mp4", new byte[10 * 1024 * 1024 + 1]), host.content("act.txt", "акт".getBytes()), slow))
		{
			sheet(cases, R.string.case_bottom_sheet_upload_label);
			// Each pick goes through the ACTION_GET_CONTENT request that the sheet starts,
			// answered with that URI.
			shadowOf(cases).receiveResult(FilesHost.started(cases, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, new Intent().setData(uri));
		}
		uploaded(cases, host, "act.txt");
		// the list loaded again while the last file uploads: the service adds the files it still has
		choose(cases, R.id.menu_files_sort, Const.EOrderSort.NAME_ASC.ordinal());
		host.waitFor("the files still uploading after act.txt", () -> names(cases).indexOf("act.txt") == 0 && names(cases).contains("archive.zip"));
		// The stored file is sorted first; the refused video and the still-blocked archive follow
		// in the order they were queued.
		assertEquals(List.of("act.txt", "video.mp4", "archive.zip"), names(cases));
		// Releases the archive so its upload can finish before the test ends.
		handOver.countDown();
		host.waitFor("the upload service done", () -> !host.uploading());
	}

	@Test
	public void cancelInTheNotificationStopsTheUpload() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Отмена загрузки");
		FilesHost host = new FilesHost(cases.getApplication());
		// 8 MiB gives the upload enough time that it can still be cancelled.
		upload(cases, host, "archive.zip", new byte[8 * 1024 * 1024]);
		host.deliver();
		// The cancel button is expected as the notification's first action.
		Notification.Action cancel = notification(cases).actions[0];
		assertEquals(cases.getString(R.string.cancel_label), String.valueOf(cancel.title));
		cancel.actionIntent.send();
		host.deliver();
		host.waitFor("the upload cancelled", () -> item(cases, 0).errId != 0);
		// errId holds a string resource id, here the user-cancelled message.
		assertEquals(R.string.user_canceled_label, item(cases, 0).errId);
		host.waitFor("the upload service done", () -> !host.uploading());
		assertEquals(cases.getString(R.string.user_canceled_label), notification(cases).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The upload service's notification. */
	private static Notification notification(CasesActivity cases)
	{
		NotificationManager manager = (NotificationManager) cases.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Exactly one notification: the service shows its progress and its outcome in a single
		// one.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Taps an item of the main screen's toolbar menu. */
	private static void toolbarMenu(CasesActivity cases, int itemId)
	{
		((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
		// Runs the main looper's queued work so the menu action has taken effect on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a row of the single-choice dialog that a toolbar menu item opens. */
	private static void choose(CasesActivity cases, int itemId, int row)
	{
		Dialog before = latest();
		toolbarMenu(cases, itemId);
		AlertDialog dialog = dialog("the choice", before);
		// The row index is the enum ordinal, so this assumes the dialog lists the options in enum
		// order and that the row is laid out as a child.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(row), row, row);
	}

	@Test
	public void fileListSortsFiltersSearchesSwitchesModeAndShowsPreviews() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Петров, долг");
		FilesHost host = new FilesHost(cases.getApplication());
		upload(cases, host, "b-plan.png", picture(64, 48, new Color(0x1e4b83), "png"));
		uploaded(cases, host, "b-plan.png");
		upload(cases, host, "a-claim.pdf", "%PDF-1.4 claim".getBytes());
		uploaded(cases, host, "a-claim.pdf");
		upload(cases, host, "c-notes.txt", "notes".getBytes());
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
		// The first tap clears the query and the second closes the search view, restoring the full
		// list.
		click(close);
		click(close);
		waitFor("all names", () -> names(cases).size() == 3);

		toolbarMenu(cases, R.id.menu_files_view);
		// List mode means a single column whose rows are wider than half the grid.
		waitFor("the list mode", () -> grid(cases).getNumColumns() == 1 && row(cases, "b-plan.png").getWidth() > grid(cases).getWidth() / 2);
		// Once in list mode, the menu item offers the grid view instead.
		assertEquals(cases.getString(R.string.grid_view_label),
				String.valueOf(((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_files_view).getTitle()));
		ImageView preview = row(cases, "b-plan.png").findViewById(R.id.previewImg);
		host.waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable);
		// The preview's pixel must exactly equal the uploaded colour with full alpha.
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
		String token = DataStore.loadToken(cases);
		int caseId = cases.getCurrentCaseId();
		int tabId = cases.getCurrentFilesTabId();
		List<String> expected = new ArrayList<>();
		// The 100 uploads go straight through Connector on eight threads, skipping the UI, so they
		// are on the server before the list loads.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		for (int i = 0; i < 100; i++)
		{
			// Zero-padded names (p000 to p099) sort as text in upload order, so the expected list
			// is already sorted.
			File file = new File(cases.getCacheDir(), String.format("p%03d.txt", i));
			java.nio.file.Files.write(file.toPath(), ("page " + i).getBytes());
			expected.add(file.getName());
			pool.submit(() -> connector.files_upload(token, caseId, tabId, null, file));
		}
		pool.shutdown();
		// Waits up to 60 seconds for all uploads to finish.
		pool.awaitTermination(60, TimeUnit.SECONDS);
		// Going into the folder and back out makes the list load again from its first page.
		tap(cases, "Архив");
		shows(cases);
		click(cases.findViewById(R.id.folderLevel));
		// The first page holds 100 rows: the folder plus 99 files.
		waitFor("the first page", () -> names(cases).size() == 100 && !refreshing(cases));
		GridView grid = grid(cases);
		grid.setSelection(grid.getCount() - 1);
		waitFor("the end", () -> grid.getLastVisiblePosition() == grid.getCount() - 1);
		// A drag upward at the end of the list asks for the next page.
		touch(grid, 100, grid.getHeight() - 20, 100, grid.getHeight() - 120, 100, grid.getHeight() - 220);
		// The next page must bring exactly the one file still missing, giving 101 rows.
		waitFor("the next page", () -> names(cases).size() == 101);
		// Index 0 is the folder; sorted rows 1 to 100 must equal all 100 uploads with none missing
		// or repeated.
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
		upload(cases, host, "draft.txt", "claim".getBytes());
		uploaded(cases, host, "draft.txt");

		Dialog before = latest();
		action(cases, "draft.txt", R.id.menu_edit);
		Dialog edit = dialog("the file dialog", before);
		assertEquals("draft.txt", text(edit.findViewById(R.id.editText)));
		type(edit.findViewById(R.id.editText), "claim-final.txt");
		positive(edit);
		// Folders are listed ahead of files.
		waitFor("the file renamed", () -> names(cases).equals(List.of("Входящие", "claim-final.txt")));
		assertEquals(cases.getString(R.string.file_success_rename_label), ShadowToast.getTextOfLatestToast());

		before = latest();
		action(cases, "claim-final.txt", R.id.menu_edit);
		Dialog move = dialog("the file dialog", before);
		Spinner folders = move.findViewById(R.id.folderView);
		// Index 1 of the folder spinner is the folder; choosing it moves the file there.
		assertEquals("Входящие", folders.getAdapter().getItem(1));
		folders.setSelection(1);
		positive(move);
		// After the move, only the folder is left at the root.
		waitFor("the file moved away", () -> names(cases).equals(List.of("Входящие")));
		tap(cases, "Входящие");
		shows(cases, "claim-final.txt");

		before = latest();
		action(cases, "claim-final.txt", R.id.menu_delete);
		positive(dialog("the delete question", before));
		shows(cases);
		// The folder survives the file's deletion and is empty afterwards.
		click(cases.findViewById(R.id.folderLevel));
		shows(cases, "Входящие");
		tap(cases, "Входящие");
		shows(cases);
	}

	/** The image of the viewer's current page, once shown. */
	private static ZoomImageView image(FilesBrowsingActivity viewer)
	{
		// Waits until the pager exists, its current image is shown and the image holds a decoded
		// bitmap.
		waitFor("the image shown", () -> viewer.findViewById(R.id.viewpager) != null
				&& shown(((CustomViewPager) viewer.findViewById(R.id.viewpager)).getCurrentImageView())
				&& ((CustomViewPager) viewer.findViewById(R.id.viewpager)).getCurrentImageView().getDrawable() instanceof BitmapDrawable);
		return ((CustomViewPager) viewer.findViewById(R.id.viewpager)).getCurrentImageView();
	}

	private static Bitmap bitmap(ImageView image)
	{
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static float scale(ImageView image)
	{
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// The horizontal factor of the image matrix; 1 means one bitmap pixel per view pixel.
		return values[Matrix.MSCALE_X];
	}

	/** Colours alike but for the rounding of a 16-bit copy. */
	private static boolean near(int a, int b)
	{
		// Shifts 0, 8 and 16 compare blue, green and red, ignoring alpha; 0xff1e4b83 against
		// 0xff1f4a88 differs by 5, 1 and 1, so they count as near.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 8)
				return false;
		return true;
	}

	/** Where a pixel of the image shows in the view. */
	private static float[] onScreen(ImageView image, float x, float y)
	{
		float[] point = {x, y};
		// Maps bitmap coordinates through the current matrix into view coordinates, so touches
		// land on that pixel at any zoom or offset.
		image.getImageMatrix().mapPoints(point);
		return point;
	}

	/** Uploads a picture and waits for its preview in the list (the viewer pages the images whose preview it has). */
	private static void uploadPicture(CasesActivity cases, FilesHost host, String name, byte[] bytes)
	{
		upload(cases, host, name, bytes);
		uploaded(cases, host, name);
		ImageView preview = row(cases, name).findViewById(R.id.previewImg);
		// Waits on the host because previews arrive from background work.
		host.waitFor("the preview of " + name, () -> preview.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void openImageZoomsAndOtherTypesGoToAnotherApp() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Просмотр");
		FilesHost host = new FilesHost(cases.getApplication());
		uploadPicture(cases, host, "scan.png", picture(64, 48, Color.BLUE, "png"));
		uploadPicture(cases, host, "plan.png", picture(640, 480, new Color(0xe53935), "png"));
		byte[] act = "%PDF-1.4 act".getBytes();
		upload(cases, host, "act.pdf", act);
		uploaded(cases, host, "act.pdf");

		FilesBrowsingActivity viewer = open(cases, "scan.png");
		assertEquals(0xff0000ff, bitmap(image(viewer)).getPixel(10, 10));
		assertEquals("scan.png", String.valueOf(viewer.getTitle()));
		CustomViewPager pager = viewer.findViewById(R.id.viewpager);
		// scan.png opens as page 1, with plan.png as page 0.
		assertEquals(1, pager.getCurrentItem());
		// A drag to the right turns back to page 0.
		touch(pager, 40, 200, 120, 200, 280, 200, 280, 200);
		waitFor("the other image", () -> pager.getCurrentItem() == 0 && "plan.png".equals(String.valueOf(viewer.getTitle())));
		ZoomImageView image = image(viewer);
		assertEquals(640, bitmap(image).getWidth());
		assertEquals(0xffe53935, bitmap(image).getPixel(320, 240));
		// A 640 by 480 picture starts scaled down to fit the view.
		assertTrue(scale(image) < 1);
		touch(image, 100, 100, 100, 100);
		// The second tap completes a double tap, which zooms to 1:1.
		touch(image, 100, 100, 100, 100);
		assertEquals(1, scale(image), 0.001);
		pinch(image, 160, 150, 200, 150);
		// The pinch is expected to reach a scale of 5.
		assertEquals(5, scale(image), 0.001);
		// a drag a while later, that the pager takes over, goes to the zoomed picture of this page and leaves the pages be
		Thread.sleep(400);
		touch(pager, 200, 200, 180, 200, 140, 200, 100, 200, 100, 200);
		// Still on page 0: the drag moved the zoomed picture, not the pager.
		assertEquals(0, pager.getCurrentItem());

		// Registers an app that can view PDFs so the chooser has a target.
		host.viewer("application/pdf");
		FilesBrowsingActivity document = open(cases, "act.pdf");
		Intent[] chooser = new Intent[1];
		// The array lets the lambda keep the intent it found.
		waitFor("the chooser", () -> (chooser[0] = shadowOf(document).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The file handed to the other app holds exactly the uploaded bytes.
		assertArrayEquals(act, java.nio.file.Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void pictureTheDeviceCannotDecodeSaysSoInsteadOfLoadingOverAndOver() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Скан в TIFF");
		FilesHost host = new FilesHost(cases.getApplication());
		// The picture is encoded in a format the device is not expected to decode.
		upload(cases, host, "scan.tif", picture(64, 48, Color.GRAY, "tiff"));
		uploaded(cases, host, "scan.tif");
		// the list's next load brings the preview that the server makes of it
		choose(cases, R.id.menu_files_sort, Const.EOrderSort.NAME_ASC.ordinal());
		host.waitFor("the preview", () -> ((ImageView) row(cases, "scan.tif").findViewById(R.id.previewImg)).getDrawable() instanceof BitmapDrawable);
		FilesBrowsingActivity viewer = open(cases, "scan.tif");
		// The viewer shows the cannot-open message rather than staying on its loading state.
		waitFor("the refusal", () -> viewer.findViewById(R.id.progressLabel) != null
				&& viewer.getString(R.string.err_dont_open_file).equals(text(viewer.findViewById(R.id.progressLabel))));
	}

	@Test
	public void picturesAddedMeanwhileJoinThePagesOnTheScreensThread() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Новые снимки");
		FilesHost host = new FilesHost(cases.getApplication());
		uploadPicture(cases, host, "one.png", picture(64, 48, Color.BLUE, "png"));
		uploadPicture(cases, host, "two.png", picture(64, 48, Color.RED, "png"));
		FilesBrowsingActivity viewer = open(cases, "one.png");
		image(viewer);
		File three = new File(cases.getCacheDir(), "three.png");
		java.nio.file.Files.write(three.toPath(), picture(64, 48, Color.GREEN, "png"));
		// Uploaded directly, bypassing the viewer, which learns of the new picture only when it
		// loads more.
		new Connector(cases).files_upload(DataStore.loadToken(cases), cases.getCurrentCaseId(), cases.getCurrentFilesTabId(), null, three);
		// the swipe to the last page loads more; a finger on the pager meanwhile finds the pages it was told of
		CustomViewPager pager = viewer.findViewById(R.id.viewpager);
		touch(pager, 40, 200, 120, 200, 280, 200, 280, 200);
		// Polls for at most 50 × 20 ms = 1 second while the pager still has two pages, then goes
		// on regardless.
		for (int i = 0; i < 50 && pager.getAdapter().getCount() == 2; i++)
			Thread.sleep(20);
		// A touch on the pager after loading must see the adapter's updated count.
		touch(pager, 100, 200, 100, 200);
		waitFor("the added page", () -> pager.getAdapter().getCount() == 3);
	}

	@Test
	public void brokenOffDownloadGoesOnWhereItStopped() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Докачка");
		FilesHost host = new FilesHost(cases.getApplication());
		byte[] photo = picture(300, 200, new Color(0x2d570d), "jpg");
		uploadPicture(cases, host, "photo.jpg", photo);
		FileInfo info = item(cases, position(cases, "photo.jpg"));
		// The path where the viewer keeps a download in progress.
		File part = FilesStore.getFile(cases, cases.getCurrentCaseId(), info.tabId, info.id, info.name, info.ext, FilesStore.FILE_TYPE_IN_APP_TEMP);
		// Leaves the first half of the photo there, as if a download had broken off.
		java.nio.file.Files.write(part.toPath(), Arrays.copyOf(photo, photo.length / 2));

		FilesBrowsingActivity viewer = open(cases, "photo.jpg");
		image(viewer);
		// The stored image must equal the whole upload byte for byte.
		assertArrayEquals(photo, java.nio.file.Files.readAllBytes(FilesStore.getImageFile(cases, cases.getCurrentCaseId(), info).toPath()));
		// The partial file is gone once the download has completed.
		assertTrue(!part.exists());
	}

	@Test
	public void pageCommentsWithRepliesAndDeletion() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Комментарии");
		FilesHost host = new FilesHost(cases.getApplication());
		uploadPicture(cases, host, "page.png", picture(320, 240, Color.WHITE, "png"));
		FilesBrowsingActivity viewer = open(cases, "page.png");
		ZoomImageView image = image(viewer);

		menu(viewer, R.id.menu_comment_visible);
		waitFor("the empty comments", () -> shown(viewer.findViewById(R.id.commentEmptyLabel)));
		assertEquals(viewer.getString(R.string.comment_empty_list_label), text(viewer.findViewById(R.id.commentEmptyLabel)));
		// The action button starts a new comment, and the tap on the image places it.
		click(viewer.findViewById(R.id.actionBtn));
		float[] point = onScreen(image, 80, 60);
		// Taps bitmap pixel (80, 60), mapped to where it shows on screen.
		touch(image, point[0], point[1], point[0], point[1]);
		waitFor("the comment form", () -> shown(viewer.findViewById(R.id.comment)));
		type(viewer.findViewById(R.id.comment), "Подпись не та");
		click(viewer.findViewById(R.id.actionBtn));
		ListView list = comments(viewer);
		waitFor("the comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		FileCommentInfo comment = (FileCommentInfo) list.getAdapter().getItem(0);
		assertEquals("Подпись не та", comment.text);
		assertEquals("Иван Петров", text(list.getChildAt(0).findViewById(R.id.userName)));
		// Positions are kept in percent of the image: 80 of 320 wide and 60 of 240 high both give
		// 25.
		assertEquals(25, comment.xAxis, 0.5);
		assertEquals(25, comment.yAxis, 0.5);
		// A circle marking the comment's spot is added to the window.
		assertTrue(viewer.getWindow().getDecorView().findViewById(CommentsListAdapter.ID_CIRCLE) != null);

		reply(viewer, 0, "Исправлю");
		waitFor("the reply", () -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		// Replies to the reply through row 1, the last row of the thread.
		reply(viewer, 1, "Исправил");
		waitFor("the second reply", () -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		for (int i = 1; i < 3; i++)
			assertEquals(comment.id, ((FileCommentInfo) list.getAdapter().getItem(i)).parentId);
		assertEquals("Исправил", ((FileCommentInfo) list.getAdapter().getItem(2)).text);

		Dialog before = latest();
		click(list.getChildAt(0).findViewById(R.id.removeBtn));
		positive(dialog("the delete question", before));
		// Deleting the top comment also removes its replies, leaving the list empty.
		waitFor("no comments", () -> list.getAdapter().getCount() == 0 && shown(viewer.findViewById(R.id.commentEmptyLabel)));
	}

	/** Wholly on screen and laid out at least as large as it asks to be. */
	private static boolean whole(View view)
	{
		int width = view.getWidth();
		int height = view.getHeight();
		Rect shown = new Rect();
		// The visible part must match the full laid-out size, so nothing is clipped or offscreen.
		boolean onScreen = view.getGlobalVisibleRect(shown) && shown.width() == width && shown.height() == height;
		// Measuring with no limit yields the size the view asks for.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// measure() overwrote the measured sizes, so a new layout is requested to bring them back
		// in line with the layout.
		view.requestLayout();
		return onScreen && width >= view.getMeasuredWidth() && height >= view.getMeasuredHeight();
	}

	/** A finger's tap on the middle of the control, where the screen shows it. */
	private static void press(Activity activity, int id)
	{
		View control = activity.findViewById(id);
		int[] at = new int[2];
		// The position is the control's top-left corner in window coordinates.
		control.getLocationInWindow(at);
		float x = at[0] + control.getWidth() / 2f;
		float y = at[1] + control.getHeight() / 2f;
		// The touch goes through the decor view, so it reaches the control only if nothing covers
		// it, unlike a direct click.
		touch(activity.getWindow().getDecorView(), x, y, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers a comment with the reply button of its thread's last row. */
	private static void reply(FilesBrowsingActivity viewer, int row, String text)
	{
		Dialog before = latest();
		click(comments(viewer).getChildAt(row).findViewById(R.id.answerBtn));
		AlertDialog dialog = dialog("the reply dialog", before);
		// The reply dialog's text field is found by its class.
		AppDriver.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		positive(dialog);
	}

	@Test
	public void editImageSendShareAndPrint() throws Exception
	{
		CasesActivity cases = filesOfNewCase("Правка");
		FilesHost host = new FilesHost(cases.getApplication());
		uploadPicture(cases, host, "site.png", picture(64, 48, Color.WHITE, "png"));
		FilesBrowsingActivity viewer = open(cases, "site.png");
		ZoomImageView image = image(viewer);

		menu(viewer, R.id.menu_edit);
		waitFor("the edit bar", () -> shown(viewer.findViewById(R.id.editLayout)));
		// The picture must keep some height once the edit bar is shown.
		waitFor("the picture above the edit bar", () -> viewer.findViewById(R.id.slidingLayout).getHeight() > 0);
		for (int control : new int[] {R.id.markerBtn, R.id.penBtn, R.id.moveBtn, R.id.eyeBtn, R.id.undoBtn, R.id.redoBtn})
			assertTrue(viewer.getResources().getResourceEntryName(control), whole(viewer.findViewById(control)));
		Spinner colours = viewer.findViewById(R.id.colorView);
		View swatch = colours.getSelectedView();
		// The colour swatch must be at least 24 dp on its shorter side; at density 2 that is 48
		// pixels.
		assertTrue(whole(swatch) && Math.min(swatch.getWidth(), swatch.getHeight()) >= 24 * viewer.getResources().getDisplayMetrics().density);
		// The swatch shows the adapter's colour for the selected position.
		assertEquals(((ColorAdapter) colours.getAdapter()).getColor(colours.getSelectedItemPosition()), ((ColorDrawable) swatch.getBackground()).getColor());
		float[] from = onScreen(image, 4, 24);
		float[] to = onScreen(image, 60, 24);
		// A marker stroke along image row 24 from x 4 to x 60, through its midpoint.
		touch(image, from[0], from[1], (from[0] + to[0]) / 2, from[1], to[0], to[1]);
		int marked = bitmap(image).getPixel(32, 24);
		assertNotEquals(Color.WHITE.getRGB(), marked);
		click(viewer.findViewById(R.id.undoBtn));
		// Undo restores the white pixel, and redo below brings the mark back.
		assertEquals(Color.WHITE.getRGB(), bitmap(image).getPixel(32, 24));
		click(viewer.findViewById(R.id.redoBtn));
		assertEquals(marked, bitmap(image).getPixel(32, 24));
		// Switched with a real touch, which also checks that the button can be reached.
		press(viewer, R.id.penBtn);
		from = onScreen(image, 2, 2);
		to = onScreen(image, 2, 20);
		touch(image, from[0], from[1], to[0], to[1], to[0], to[1]);
		int pen = bitmap(image).getPixel(2, 10);
		assertNotEquals(marked, pen);
		// Pixel (12, 10), off the pen's line, keeps the marker colour, so the pen drew only along
		// its own path.
		assertEquals(marked, bitmap(image).getPixel(12, 10));
		press(viewer, R.id.moveBtn);
		float[] before = onScreen(image, 0, 0);
		touch(image, 100, 100, 160, 140, 160, 140);
		// A drag of 60 pixels right and 40 down in move mode moves the picture's origin 60 pixels
		// right, within half a pixel.
		assertEquals(before[0] + 60, onScreen(image, 0, 0)[0], 0.5);

		menu(viewer, R.id.menu_send);
		waitFor("the file sent", () -> viewer.getString(R.string.file_success_upload_label).equals(ShadowToast.getTextOfLatestToast()));
		// Once sent, the menu offers loading the stored copy again.
		waitFor("the view menu", () -> menuShows(viewer, R.id.menu_load));
		menu(viewer, R.id.menu_load);
		// The stored copy may differ slightly in colour, so near() is used instead of equality.
		waitFor("the stored edit", () -> ((ImageView) viewer.findViewById(R.id.fileImg)).getDrawable() instanceof BitmapDrawable
				&& near(bitmap(image).getPixel(32, 24), marked));
		assertTrue(near(pen, bitmap(image).getPixel(2, 10)));

		menu(viewer, R.id.menu_share);
		Intent send = FilesHost.started(viewer, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream points at a file that keeps the original name.
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("site.png", shared.getName());
		assertTrue(near(marked, BitmapFactory.decodeFile(shared.getPath()).getPixel(32, 24)));
		menu(viewer, R.id.menu_print);
		// The print shadow records one job, named after the file.
		assertEquals(List.of("site.png"), FilesHost.Printing.JOBS);
	}
}
