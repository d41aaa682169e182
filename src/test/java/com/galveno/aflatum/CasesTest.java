/*
 * Robolectric tests that drive the case screens through CaseDriver's helpers on a w360dp-h640dp
 * screen, each starting from freshly registered accounts. A test usually seeds data straight
 * through the app's Connector, pulls the list to refresh so the screen picks that data up, then
 * acts through the UI and checks both the views and, via Connector or the stub Server's outbox,
 * what the service stored or mailed. Dialogs and toasts are read as the latest ones Robolectric's
 * shadows recorded, so each check follows the step that opened them. EventDriver switches the
 * network off, stalls it or restores it.
 */
package com.galveno.aflatum;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;

import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EPermissionType;

import org.junit.Test;

import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.CaseDriver.dialog;
import static com.galveno.aflatum.CaseDriver.field;
import static com.galveno.aflatum.CaseDriver.input;
import static com.galveno.aflatum.CaseDriver.save;
import static com.galveno.aflatum.CaseDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a common phone's screen (360 dp wide), where the selection bar shows three actions. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CasesTest
{
	@Test
	public void createdCaseShowsItsFieldsAndEditsStay() throws Exception
	{
		// A new account per test keeps the list down to the cases the test makes itself, which the
		// exact-list checks below rely on.
		CasesActivity cases = CaseDriver.signIn(Accounts.register(null));
		click(cases.findViewById(R.id.fab));
		Dialog form = dialog("the case form");
		save(form);
		// An empty name is refused in the form itself: the dialog stays open and the name's input
		// layout carries the error.
		assertTrue(form.isShowing());
		assertEquals(cases.getString(R.string.err_enter_case_name_label),
				String.valueOf(((TextInputLayout) form.findViewById(R.id.caseName)).getError()));

		input(form.findViewById(R.id.caseName), "Петров против Сидорова");
		((Spinner) form.findViewById(R.id.caseUpperTypeSpinner)).setSelection(1);
		// Choosing an upper type rebuilds the type-specific rows, so this waits until the row
		// tagged with the "article" field exists; field() returns null before then and the lookups
		// below would throw.
		waitFor("the criminal case's fields", () -> field(form.findViewById(R.id.fieldsLayout), "article") != null);
		input(field(form.findViewById(R.id.fieldsLayout), "court").findViewById(R.id.inputField), "Басманный суд");
		// Court is filled but article is left empty, so the save is refused with the
		// required-field toast and the form stays open.
		save(form);
		waitFor("the refusal", () -> cases.getString(R.string.err_field_is_required).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isShowing());
		input(field(form.findViewById(R.id.fieldsLayout), "article").findViewById(R.id.inputField), "ст. 159");
		((Spinner) field(form.findViewById(R.id.fieldsLayout), "measure").findViewById(R.id.spinner)).setSelection(2);
		save(form);
		// The third save goes through, the form closes and the new case's tabs replace the list.
		waitFor("the case screen", () -> AppDriver.shown(cases.findViewById(R.id.tabsLayout)));
		waitFor("the info tab", () -> texts(cases.findViewById(R.id.fieldsLayout)).contains("Басманный суд"));
		// The info tab shows the spinner choices as their labels, not their positions.
		assertTrue(texts(cases.findViewById(R.id.fieldsLayout)).containsAll(List.of("Уголовное", "Защита", "ст. 159", "Домашний арест")));
		assertEquals("Петров против Сидорова", String.valueOf(cases.getTitle()));

		shadowOf(cases).clickMenuItem(R.id.menu_edit);
		Dialog edit = dialog("the edit form");
		// dialog() returns the latest showing dialog, so this proves the edit form is a new dialog
		// and not the case form left over.
		assertTrue(edit != form);
		// The edit form fills its rows after opening; typing before the court row exists would hit
		// a null from field().
		waitFor("the stored court", () -> field(edit.findViewById(R.id.fieldsLayout), "court") != null);
		input(edit.findViewById(R.id.caseName), "Петров против Сидорова и др.");
		input(field(edit.findViewById(R.id.fieldsLayout), "court").findViewById(R.id.inputField), "Мещанский суд");
		save(edit);
		waitFor("the edited info", () -> texts(cases.findViewById(R.id.fieldsLayout)).contains("Мещанский суд"));
		// Back to the list, then reopening the case, checks that the rename reached the list and
		// that the edited values come back from storage.
		cases.onBackPressed();
		CaseDriver.listShows(cases, "Петров против Сидорова и др.");
		CaseDriver.open(cases, "Петров против Сидорова и др.");
		waitFor("the stored info", () -> texts(cases.findViewById(R.id.fieldsLayout)).containsAll(List.of("Мещанский суд", "ст. 159")));
	}

	/**
	 * 101 cases make one full page of 100 plus one more, so reaching the list's end must fetch a
	 * second page.
	 */
	@Test
	public void listLoadsTheNextPageAtItsEndAndRefreshes() throws Exception
	{
		CasesActivity cases = CaseDriver.signIn(Accounts.register(null));
		Connector connector = new Connector(cases);
		String token = DataStore.loadToken(cases);
		java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
		// Eight threads create the cases at once; each task captures its own CaseInfo, and the
		// zero-padded names ("Дело 000" to "Дело 100") are all distinct.
		for (int i = 0; i < 101; i++)
		{
			CaseInfo info = new CaseInfo();
			info.name = String.format("Дело %03d", i);
			info.upperType = 1;
			info.type = 2;
			pool.submit(() -> connector.cases_create(token, info));
		}
		pool.shutdown();
		pool.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS);
		// The list loaded before the cases existed, so it is refreshed to fetch them.
		CaseDriver.pullToRefresh(cases);

		waitFor("the first page", () -> CaseDriver.names(cases).size() == 100);
		// on a slow network, a tap on the row that shows the next page loading opens nothing
		java.net.ServerSocket slow = EventDriver.stalled();
		CaseDriver.scrollToEnd(cases);
		ListView list = cases.findViewById(R.id.listCases);
		// The footer row is the next page's loading indicator.
		waitFor("the next page loading", () -> list.getFooterViewsCount() == 1);
		list.setSelection(99);
		// With the last case in view, position 100 is the footer row, one past the hundred cases.
		android.view.View loading = CaseDriver.row(list, 100);
		// A drag that starts and ends at the same point is a tap on the loading row.
		CaseDriver.drag(list, loading.getTop() + loading.getHeight() / 2f, loading.getTop() + loading.getHeight() / 2f);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		slow.close();
		EventDriver.online();
		// Releasing the stall makes this load fail, and the footer goes without adding any case.
		waitFor("the failed load's end", () -> list.getFooterViewsCount() == 0);
		assertEquals(100, CaseDriver.names(cases).size());
		CaseDriver.scrollToEnd(cases);
		waitFor("the next page", () -> CaseDriver.names(cases).size() == 101);
		// Distinct names prove the second page added the last case without repeating any from the
		// first.
		assertEquals(101, new java.util.HashSet<>(CaseDriver.names(cases)).size());
	}

	/**
	 * Three cases are made in the order Альфа, Бета, Гамма, and Бета is hidden, which files it
	 * under the archive filter.
	 */
	@Test
	public void searchSortAndFilterChangeTheList() throws Exception
	{
		CasesActivity cases = CaseDriver.signIn(Accounts.register(null));
		Connector connector = new Connector(cases);
		String token = DataStore.loadToken(cases);
		for (String name : new String[] {"Альфа", "Бета", "Гамма"})
		{
			CaseInfo info = new CaseInfo();
			info.name = name;
			info.upperType = 1;
			info.type = 2;
			int id = connector.cases_create(token, info);
			if (name.equals("Бета"))
				connector.cases_setVisibility(token, id, false);
		}
		CaseDriver.pullToRefresh(cases);
		// The default order puts the newest case first.
		CaseDriver.listShows(cases, "Гамма", "Бета", "Альфа");

		shadowOf(cases).clickMenuItem(R.id.menu_sort);
		AlertDialog sort = (AlertDialog) dialog("the sort choice");
		// The item is picked by the enum's ordinal, so the sort dialog's items must follow
		// EOrderSort's order.
		sort.getListView().performItemClick(null, Const.EOrderSort.NAME_ASC.ordinal(), 0);
		CaseDriver.listShows(cases, "Альфа", "Бета", "Гамма");

		Spinner filter = cases.findViewById(R.id.spinnerToolbar);
		// The filter spinner is likewise set by ECasesFilter ordinals.
		filter.setSelection(Const.ECasesFilter.ARCHIVE.ordinal());
		CaseDriver.listShows(cases, "Бета");
		filter.setSelection(Const.ECasesFilter.ACTIVE.ordinal());
		CaseDriver.listShows(cases, "Альфа", "Гамма");

		MenuItem search = ((Toolbar) cases.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("ам", true);
		CaseDriver.listShows(cases, "Гамма");
	}

	/**
	 * Another account shares its case with this one before sign-in, so the list mixes an own case
	 * and a shared one.
	 */
	@Test
	public void archiveRestoreDeleteAndLeaveASharedCase() throws Exception
	{
		String email = Accounts.register(null);
		String other = CaseDriver.token(Accounts.register(null));
		int theirs = CaseDriver.createCase(other, "Чужое дело");
		new Connector(RuntimeEnvironment.getApplication()).permissions_set(other, new String[] {email}, theirs, 0, 0, 0);
		CasesActivity cases = CaseDriver.signIn(email);
		CaseDriver.createCase(DataStore.loadToken(cases), "Моё дело");
		Spinner filter = cases.findViewById(R.id.spinnerToolbar);
		// Changing the filter reloads the list, which also brings in the own case made after the
		// first load; being newer, it comes first.
		filter.setSelection(Const.ECasesFilter.ACTIVE.ordinal());
		CaseDriver.listShows(cases, "Моё дело", "Чужое дело");

		CaseDriver.longPress(cases, "Моё дело");
		CaseDriver.action(cases, R.id.menu_archive);
		// Archiving moves the own case out of the active filter into the archive filter.
		CaseDriver.listShows(cases, "Чужое дело");
		filter.setSelection(Const.ECasesFilter.ARCHIVE.ordinal());
		CaseDriver.listShows(cases, "Моё дело");
		CaseDriver.longPress(cases, "Моё дело");
		// Restoring from the archive leaves the archive filter empty.
		CaseDriver.action(cases, R.id.menu_inbox);
		CaseDriver.listShows(cases);

		filter.setSelection(Const.ECasesFilter.ALL.ordinal());
		CaseDriver.listShows(cases, "Моё дело", "Чужое дело");
		CaseDriver.longPress(cases, "Моё дело");
		CaseDriver.action(cases, R.id.menu_delete);
		// On the own case, delete asks the delete question and removes it.
		CaseDriver.confirm("the delete question");
		CaseDriver.listShows(cases, "Чужое дело");
		CaseDriver.longPress(cases, "Чужое дело");
		CaseDriver.action(cases, R.id.menu_delete);
		// On the shared case the same action asks the leave question instead, and only ends this
		// account's access: the owner still lists the case below.
		CaseDriver.confirm("the leave question");
		CaseDriver.listShows(cases);
		// A refresh shows the empty list's hint, so the removals hold on the service too, not just
		// in the loaded list.
		CaseDriver.pullToRefresh(cases);
		waitFor("the empty list", () -> AppDriver.shown(cases.findViewById(R.id.emptyListLayout)));
		assertEquals(1, new Connector(RuntimeEnvironment.getApplication()).cases_getList(other, 100, 0, null, null, null, null, 0).size());
	}

	@Test
	public void membersAreAddedEditedRemovedAndTheClientDataMailed() throws Exception
	{
		String email = Accounts.register(null);
		CasesActivity cases = CaseDriver.signIn(email);
		CaseInfo info = new CaseInfo();
		info.name = "Иск о взыскании";
		info.upperType = 1;
		info.type = 1;
		// The court is stored in the case's JSON, so the info tab and the mailed client data can
		// show it.
		info.getJson().put("court", "Тверской суд");
		new Connector(cases).cases_create(DataStore.loadToken(cases), info);
		CaseDriver.pullToRefresh(cases);
		CaseDriver.listShows(cases, "Иск о взыскании");
		CaseDriver.open(cases, "Иск о взыскании");
		waitFor("the info tab", () -> texts(cases.findViewById(R.id.fieldsLayout)).contains("Тверской суд"));

		CaseDriver.create(cases, R.string.case_bottom_sheet_member_label);
		Dialog member = dialog("the member form");
		// the e-mail field asks for an address's keyboard
		assertEquals(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
				((TextInputLayout) field(member.findViewById(R.id.fieldsLayout), "email").findViewById(R.id.inputField)).getEditText().getInputType());
		// Saving the empty member form keeps it open and marks the full-name row as not filled.
		save(member);
		TextInputLayout fullName = field(member.findViewById(R.id.fieldsLayout), "fullName").findViewById(R.id.inputField);
		assertEquals(cases.getString(R.string.err_field_is_not_filled), String.valueOf(fullName.getError()));
		input(fullName, "Иванов Иван");
		input(field(member.findViewById(R.id.fieldsLayout), "phone").findViewById(R.id.inputField), "+7 900 111-22-33");
		save(member);
		// The accepted save clears the earlier error.
		assertNull(fullName.getError());
		waitFor("the member", () -> texts(cases.findViewById(R.id.fieldsLayout)).contains("Иванов Иван"));

		// With a single member, the first menu button under the member list is that member's.
		click(cases.findViewById(R.id.memberList).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_edit);
		Dialog edit = dialog("the member edit form");
		assertTrue(edit != member);
		input(field(edit.findViewById(R.id.fieldsLayout), "phone").findViewById(R.id.inputField), "+7 900 444-55-66");
		save(edit);
		waitFor("the edited member", () -> texts(cases.findViewById(R.id.fieldsLayout)).contains("+7 900 444-55-66"));

		shadowOf(cases).clickMenuItem(R.id.menu_send);
		// The send action mails the client data to the signed-in address; the stub server's outbox
		// holds the text, which must include both the case's court and the member.
		waitFor("the client's data by mail", () -> Server.outbox(email) != null);
		assertTrue(Server.outbox(email).contains("Тверской суд"));
		assertTrue(Server.outbox(email).contains("Иванов Иван"));

		click(cases.findViewById(R.id.memberList).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_delete);
		CaseDriver.confirm("the remove question");
		waitFor("the member gone", () -> !texts(cases.findViewById(R.id.fieldsLayout)).contains("Иванов Иван"));
	}

	@Test
	public void notesAreListedAddedWithAColourEditedAndDeleted() throws Exception
	{
		CasesActivity cases = CaseDriver.signIn(Accounts.register(null));
		// The first note is made through Connector with colour 0 before the screen loads, to test
		// that stored notes are listed.
		int caseId = CaseDriver.createCase(DataStore.loadToken(cases), "Дело с заметками");
		new Connector(cases).cases_noteCreate(DataStore.loadToken(cases), caseId, "Первая заметка", 0);
		CaseDriver.pullToRefresh(cases);
		CaseDriver.listShows(cases, "Дело с заметками");
		CaseDriver.open(cases, "Дело с заметками");
		// Tab 2 is the notes tab, the one that holds listNotes.
		CaseDriver.tab(cases, 2);
		waitFor("the stored note", () -> CaseDriver.notes(cases).equals(List.of("Первая заметка/0")));

		CaseDriver.create(cases, R.string.case_bottom_sheet_note_label);
		Dialog note = dialog("the note form");
		input(note.findViewById(R.id.note), "Позвонить судье");
		((Spinner) note.findViewById(R.id.colorSpinner)).setSelection(2);
		save(note);
		// The new note is listed above the stored one.
		waitFor("the new note", () -> CaseDriver.notes(cases).equals(List.of("Позвонить судье/2", "Первая заметка/0")));

		ListView list = cases.findViewById(R.id.listNotes);
		// Row 1 is the stored note, below the new one.
		click(CaseDriver.row(list, 1).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_edit);
		Dialog edit = dialog("the note edit form");
		assertTrue(edit != note);
		input(edit.findViewById(R.id.note), "Первая заметка, исправленная");
		((Spinner) edit.findViewById(R.id.colorSpinner)).setSelection(3);
		save(edit);
		// Saving the edit reloads the notes list, so this waits for its spinner to show and go
		// before reading the notes.
		CaseDriver.reloaded(list, "the notes after the edit");
		// Compared as sets, so the check holds whatever order the reload gives.
		waitFor("the edited note", () -> new java.util.HashSet<>(CaseDriver.notes(cases)).equals(java.util.Set.of("Первая заметка, исправленная/3", "Позвонить судье/2")));

		// The row is found by the note's index, so the right note's menu is used after the reload.
		click(CaseDriver.row(list, CaseDriver.notes(cases).indexOf("Позвонить судье/2")).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_delete);
		CaseDriver.confirm("the delete question");
		waitFor("the note gone", () -> CaseDriver.notes(cases).equals(List.of("Первая заметка, исправленная/3")));
		// Only one note is left on the service as well.
		assertEquals(1, new Connector(cases).cases_noteGetList(DataStore.loadToken(cases), caseId, 100, 0, null, null).size());
	}

	@Test
	public void sharingGrantsListsAndRemovesAccessAndInvitesUnknownAddresses() throws Exception
	{
		String owner = Accounts.register(null);
		String colleague = Accounts.register(null);
		CasesActivity cases = CaseDriver.signIn(owner);
		CaseDriver.createCase(DataStore.loadToken(cases), "Общее дело");
		CaseDriver.pullToRefresh(cases);
		CaseDriver.listShows(cases, "Общее дело");
		CaseDriver.open(cases, "Общее дело");
		shadowOf(cases).clickMenuItem(R.id.menu_permissions);
		Dialog share = dialog("the sharing dialog");
		// find() needs the class too, since the sharing rows reuse the e-mail field's id.
		TextInputLayout email = CaseDriver.find(share.getWindow().getDecorView(), R.id.email, TextInputLayout.class);
		waitFor("the owner", () -> CaseDriver.access(share).equals(List.of(owner + "/OWNER")));

		input(email, colleague);
		((Spinner) share.findViewById(R.id.permTypeSpinner)).setSelection(EPermissionType.COMMENT.ordinal());
		click(share.findViewById(R.id.addButton));
		waitFor("the colleague", () -> CaseDriver.access(share).equals(List.of(owner + "/OWNER", colleague + "/COMMENT")));
		ListView users = share.findViewById(R.id.permissionsList);
		click(CaseDriver.row(users, 1).findViewById(R.id.menuBtn));
		// Editing a row loads its e-mail and permission into the form at the top; adding again
		// then replaces that user's access, and the list keeps two rows.
		CaseDriver.popup(R.id.menu_edit);
		assertEquals(colleague, email.getEditText().getText().toString());
		Spinner type = share.findViewById(R.id.permTypeSpinner);
		assertEquals(EPermissionType.COMMENT.ordinal(), type.getSelectedItemPosition());
		type.setSelection(EPermissionType.FULL_ACCESS.ordinal());
		click(share.findViewById(R.id.addButton));
		waitFor("the colleague's access changed", () -> CaseDriver.access(share).equals(List.of(owner + "/OWNER", colleague + "/FULL_ACCESS")));

		String stranger = "nobody" + System.nanoTime() + "@mail.example";
		input(email, stranger);
		click(share.findViewById(R.id.addButton));
		// An address with no account gets an invitation: a toast, and a mail naming the case in
		// that address's outbox.
		waitFor("the invitation", () -> cases.getString(R.string.err_send_invite).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Server.outbox(stranger).contains("Общее дело"));
		input(email, stranger);
		click(share.findViewById(R.id.addButton));
		// A second invitation to the same address is refused with an error on the e-mail field.
		waitFor("the second invitation refused", () -> email.getError() != null);
		assertEquals(cases.getString(R.string.err_invite_already_exist), String.valueOf(email.getError()));

		Connector connector = new Connector(cases);
		String token = CaseDriver.token(colleague);
		// The colleague's own list, read with their token, holds the case marked as shared.
		List<CaseInfo> seen = connector.cases_getList(token, 100, 0, null, null, null, null, Connector.SHARED_MIXED);
		assertEquals("Общее дело", seen.get(0).name);
		assertTrue(seen.get(0).shared);

		// a removal the service doesn't get (no connection) leaves the colleague listed
		EventDriver.offline();
		click(CaseDriver.row(users, 1).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_remove);
		// The end of the failed removal is taken as the moment the dialog opened last stops
		// showing; only then is the network restored.
		waitFor("the removal's end", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		EventDriver.online();
		assertEquals(List.of(owner + "/OWNER", colleague + "/FULL_ACCESS"), CaseDriver.access(share));
		click(CaseDriver.row(users, 1).findViewById(R.id.menuBtn));
		CaseDriver.popup(R.id.menu_remove);
		waitFor("the colleague removed", () -> CaseDriver.access(share).equals(List.of(owner + "/OWNER")));
		// The successful removal leaves the colleague's list empty on the service too.
		assertEquals(0, connector.cases_getList(token, 100, 0, null, null, null, null, Connector.SHARED_MIXED).size());
	}
}
