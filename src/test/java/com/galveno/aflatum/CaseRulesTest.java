package com.galveno.aflatum;

import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.MemberInfo;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.TabInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The service's rules that the case screens rest on, through the app's Connector: who may see and change what. */
@RunWith(AppTestRunner.class)
public class CaseRulesTest
{
	private final Connector connector = new Connector(RuntimeEnvironment.getApplication());

	private interface Action
	{
		void run() throws Exception;
	}

	private static void refused(int code, Action action) throws Exception
	{
		try
		{
			action.run();
			fail("not refused, expected " + code);
		}
		catch (ServiceException e)
		{
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void othersSeeOrChangeACaseOnlyAsTheirAccessAllows() throws Exception
	{
		String ownerEmail = Accounts.register(null);
		String readerEmail = Accounts.register(null);
		String editorEmail = Accounts.register(null);
		String owner = CaseDriver.token(ownerEmail);
		String reader = CaseDriver.token(readerEmail);
		String editor = CaseDriver.token(editorEmail);
		int caseId = CaseDriver.createCase(owner, "Дело");

		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_getById(reader, caseId));
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_noteGetList(reader, caseId, 100, 0, null, null));
		refused(ServiceException.E_CASE_DONT_EXIST, () -> connector.cases_getById(owner, caseId + 1000));

		int files = 0;
		for (TabInfo tab : connector.cases_getById(owner, caseId).tabsList)
			if (tab.type == 3)
				files = tab.id;
		int folder = files;
		refused(ServiceException.E_TAB_DOEST_EXIST, () -> connector.permissions_set(owner, new String[] {readerEmail}, caseId, folder + 1000, 0, 0));
		connector.permissions_set(owner, new String[] {readerEmail}, caseId, folder, 0, 0);
		assertEquals("Дело", connector.cases_getById(reader, caseId).name);
		refused(ServiceException.E_PERM_ALREADY_EXIST, () -> connector.permissions_set(owner, new String[] {readerEmail}, caseId, folder, 0, 0));
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_noteCreate(reader, caseId, "Заметка", 0));
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.permissions_set(reader, new String[] {editorEmail}, caseId, 0, 0, 3));

		// a file of the folder shared with a third user opens the case to them
		String fileReaderEmail = Accounts.register(null);
		File scan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.txt");
		Files.write(scan.toPath(), "скан".getBytes(StandardCharsets.UTF_8));
		FileInfo file = connector.files_upload(owner, caseId, folder, null, scan);
		connector.permissions_set(owner, new String[] {fileReaderEmail}, caseId, folder, file.id, 0);
		assertEquals("Дело", connector.cases_getById(CaseDriver.token(fileReaderEmail), caseId).name);

		connector.permissions_set(owner, new String[] {editorEmail}, caseId, 0, 0, 3);
		CaseInfo info = connector.cases_getById(editor, caseId);
		info.setJson(new JSONObject());
		info.name = "Дело (изменено)";
		assertTrue(connector.cases_edit(editor, info));
		assertEquals("Дело (изменено)", connector.cases_getById(owner, caseId).name);
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_delete(editor, caseId));
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_setVisibility(editor, caseId, false));

		assertTrue(connector.permissions_discard(reader, caseId));
		refused(ServiceException.E_ACCESS_DENIED, () -> connector.cases_getById(reader, caseId));
		refused(ServiceException.E_PERM_DONT_EXIST, () -> connector.permissions_discard(reader, caseId));
		assertTrue(connector.cases_delete(owner, caseId));
		refused(ServiceException.E_CASE_DONT_EXIST, () -> connector.cases_getById(editor, caseId));
	}

	@Test
	public void requiredFieldsOfTheTypeAndTheMembersStatusAreChecked() throws Exception
	{
		String owner = CaseDriver.token(Accounts.register(null));
		CaseInfo criminal = new CaseInfo();
		criminal.name = "Защита";
		criminal.upperType = 2;
		criminal.type = 3;
		refused(ServiceException.E_FIELD_IS_REQUIRED, () -> connector.cases_create(owner, criminal));
		criminal.getJson().put("article", "ст. 158");
		int caseId = connector.cases_create(owner, criminal);
		CaseInfo wrongType = new CaseInfo();
		wrongType.name = "Дело";
		wrongType.upperType = 1;
		wrongType.type = 3;
		refused(ServiceException.E_FIELD_IS_INVALID, () -> connector.cases_create(owner, wrongType));

		MemberInfo member = new MemberInfo();
		member.setJson(new JSONObject());
		member.type = 5;
		member.status = 1;
		refused(ServiceException.E_FIELD_IS_REQUIRED, () -> connector.cases_memberCreate(owner, caseId, member));
		member.setJson(new JSONObject().put("fullName", "Судья Петрова"));
		member.status = 2;
		refused(ServiceException.E_FIELD_IS_INVALID, () -> connector.cases_memberCreate(owner, caseId, member));
		member.status = 1;
		member.id = connector.cases_memberCreate(owner, caseId, member);
		assertEquals("Судья Петрова", connector.cases_getById(owner, caseId).membersList.get(0).getString("fullName"));
		int other = CaseDriver.createCase(owner, "Другое дело");
		refused(ServiceException.E_ITEM_NOT_EXIST, () -> connector.cases_memberDeleteRelation(owner, member.id, other));
		assertTrue(connector.cases_memberDeleteRelation(owner, member.id, caseId));
		assertNull(connector.cases_getById(owner, caseId).membersList);
	}
}
