/*
 * Replacement server (see Server): the cases.* and permissions.* calls.
 *
 * Records (Store):
 * - CASES: id, userId (owner), name, caseNum, upperType, type, visibility 1/0, deleted 0/1, dateAdd, dateEdit, and
 *   the case type's field attributes as the form sent them (court, claimDate, instance ...). Answers add per
 *   caller: shared 1/0, memberCount, fileCount, lastEvent.
 * - TABS of a case: cases.create makes its four standard tabs (type 1 info, 2 events, 3 files = the root folder of
 *   its files, 4 notes): id, parentId, caseId, type, name, color, dateAdd, dateEdit, order, createdByDevice,
 *   deleted. cases.getById answers the case's tabs that are not deleted (tabs()), in id order.
 * - MEMBERS: id, caseId, userId (who added it), type (member type id), status 1 individual / 2 legal person,
 *   name, dateAdd, dateEdit, deleted, createdByDevice, and the status's field attributes.
 * - NOTES: id, caseId, userId, text, color, dateAdd, dateEdit.
 * - PERMISSIONS: id, caseId, tabId (0 = the whole case), fileId (0 = none), userId (who was given access),
 *   ownerId (who gave it), type (0 review, 1 comment, 2 download files, 3 full access), dateAdd. An e-mail without
 *   an account gets an invitation by mail instead: a record with userId 0 and invite = the e-mail, which becomes
 *   that user's permission when the address registers (acceptInvites).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Cases
{
	/** Full access: the permission type that lets another user change a case. */
	static final int FULL_ACCESS = 3;
	/** permType of the owner in permissions.get. */
	private static final int OWNER = 99;
	/** Keys of a case record that its owner's form does not set. */
	private static final String[] CASE_KEYS = {"id", "userId", "visibility", "deleted", "dateAdd", "dateEdit"};
	private static final String[] MEMBER_KEYS = {"id", "caseId", "userId", "deleted", "dateAdd", "dateEdit", "createdByDevice"};
	/** Params that are never stored as a field. */
	private static final String[] CALL_KEYS = {"token", "shared", "memberCount", "fileCount", "lastEvent"};

	private Cases()
	{
	}

	static void register()
	{
		Server.METHODS.put("cases.getTypesRelationsUpdated", call ->
		{
			call.user();
			call.put("lastUpdate", Server.data().getLong("caseTypesUpdated"));
		});
		Server.METHODS.put("cases.getTypesRelations", call ->
		{
			call.user();
			call.put("data", Server.data().getJSONArray("caseTypes"));
		});
		Server.METHODS.put("cases.getList", Cases::list);
		Server.METHODS.put("cases.create", Cases::create);
		Server.METHODS.put("cases.edit", Cases::edit);
		Server.METHODS.put("cases.getById", Cases::getById);
		Server.METHODS.put("cases.setVisibility", Cases::setVisibility);
		Server.METHODS.put("cases.delete", Cases::delete);
		Server.METHODS.put("cases.getClientToEmail", Cases::clientToEmail);
		Server.METHODS.put("cases.memberCreate", Cases::memberCreate);
		Server.METHODS.put("cases.memberEdit", Cases::memberEdit);
		Server.METHODS.put("cases.memberDeleteRelation", Cases::memberDeleteRelation);
		Server.METHODS.put("cases.noteGetList", Cases::noteList);
		Server.METHODS.put("cases.noteCreate", Cases::noteCreate);
		Server.METHODS.put("cases.noteEdit", Cases::noteEdit);
		Server.METHODS.put("cases.noteDelete", Cases::noteDelete);
		Server.METHODS.put("permissions.set", Cases::permissionSet);
		Server.METHODS.put("permissions.get", Cases::permissionGet);
		Server.METHODS.put("permissions.delete", Cases::permissionDelete);
		Server.METHODS.put("permissions.discard", Cases::permissionDiscard);
	}

	/** The case, when the user owns it or it is shared with them (a permission on it, its folder or file); else null. */
	static JSONObject access(int userId, int caseId)
	{
		JSONObject found = Store.CASES.get(caseId);
		if (found == null || found.optInt("deleted") == 1)
			return null;
		if (found.optInt("userId") == userId)
			return found;
		for (JSONObject permission : Store.PERMISSIONS.values())
			if (permission.optInt("userId") == userId && permission.optInt("caseId") == caseId)
				return found;
		return null;
	}

	/** The case the user may see, or Fail "case does not exist" / "access denied". */
	static JSONObject visible(int userId, int caseId)
	{
		JSONObject found = Store.CASES.get(caseId);
		if (found == null || found.optInt("deleted") == 1)
			throw new Server.Fail("case does not exist");
		if (access(userId, caseId) == null)
			throw new Server.Fail("access denied");
		return found;
	}

	/** The case the user may change: its owner, or full access to the whole case; else Fail. */
	static JSONObject editable(int userId, int caseId)
	{
		JSONObject found = visible(userId, caseId);
		if (found.optInt("userId") == userId)
			return found;
		for (JSONObject permission : Store.PERMISSIONS.values())
			if (permission.optInt("userId") == userId && permission.optInt("caseId") == caseId
					&& permission.optInt("tabId") == 0 && permission.optInt("fileId") == 0
					&& permission.optInt("type") == FULL_ACCESS)
				return found;
		throw new Server.Fail("access denied");
	}

	/** The case its owner asks for; others get "access denied". */
	private static JSONObject owned(int userId, int caseId)
	{
		JSONObject found = visible(userId, caseId);
		if (found.optInt("userId") != userId)
			throw new Server.Fail("access denied");
		return found;
	}

	/** The tabs of a case that are not deleted, in id order (the order Connector groups folders by). */
	static JSONArray tabs(int caseId)
	{
		JSONArray tabs = new JSONArray();
		for (JSONObject tab : Store.TABS.values())
			if (tab.optInt("caseId") == caseId && tab.optInt("deleted") == 0)
				tabs.put(tab);
		return tabs;
	}

	/** A case as a caller sees it in answers. */
	private static JSONObject answer(JSONObject found, int userId) throws Exception
	{
		int caseId = found.getInt("id");
		JSONObject answer = new JSONObject(found.toString());
		answer.put("shared", found.optInt("userId") == userId ? 0 : 1);
		int members = 0;
		for (JSONObject member : Store.MEMBERS.values())
			if (member.optInt("caseId") == caseId && member.optInt("deleted") == 0)
				members++;
		int files = 0;
		for (JSONObject file : Store.FILES.values())
			if (file.optInt("caseId") == caseId && file.optInt("deleted") == 0)
				files++;
		JSONObject last = null;
		for (JSONObject event : Store.EVENTS.values())
			if (event.optInt("caseId") == caseId && event.optInt("deleted") == 0
					&& (last == null || event.optString("dateStart").compareTo(last.optString("dateStart")) > 0))
				last = event;
		answer.put("memberCount", members).put("fileCount", files);
		if (last != null)
			answer.put("lastEvent", last);
		return answer;
	}

	/** The user's cases; shared 0 or absent own ones only, 1 only those shared with them, 2 both. */
	private static void list(Call call) throws Exception
	{
		int userId = call.userId();
		int shared = call.params.optInt("shared");
		String name = call.params.optString("f_name", "").trim().toLowerCase();
		String visibility = call.params.optString("visibility", "");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject one : Store.CASES.values())
		{
			if (access(userId, one.getInt("id")) == null)
				continue;
			boolean own = one.optInt("userId") == userId;
			if (own ? shared == 1 : shared != 1 && shared != 2)
				continue;
			if (!name.isEmpty() && !one.optString("name").toLowerCase().contains(name))
				continue;
			if (!visibility.isEmpty() && !visibility.equals(String.valueOf(one.optInt("visibility"))))
				continue;
			found.add(one);
		}
		found.sort(order(call, "dateAdd"));
		JSONArray cases = new JSONArray();
		for (JSONObject one : Services.page(call, found))
			cases.put(answer(one, userId));
		call.put("cases", cases);
	}

	/** The order and sort params as a comparator (text compare, ids breaking ties). */
	static Comparator<JSONObject> order(Call call, String byDefault)
	{
		String key = call.params.optString("order", "");
		String field = key.isEmpty() ? byDefault : key;
		Comparator<JSONObject> by = field.equals("color") ? Comparator.comparingInt((JSONObject o) -> o.optInt(field))
				: Comparator.comparing((JSONObject o) -> o.optString(field).toLowerCase());
		by = by.thenComparingInt(o -> o.optInt("id"));
		return "asc".equalsIgnoreCase(call.params.optString("sort", "desc")) ? by : by.reversed();
	}

	/** The case type of an upper type, or Fail. */
	private static JSONObject caseType(int upperType, int type) throws Exception
	{
		JSONArray uppers = Server.data().getJSONArray("caseTypes");
		for (int i = 0; i < uppers.length(); i++)
		{
			if (uppers.getJSONObject(i).getInt("id") != upperType)
				continue;
			JSONArray types = uppers.getJSONObject(i).getJSONArray("types");
			for (int j = 0; j < types.length(); j++)
				if (types.getJSONObject(j).getInt("id") == type)
					return types.getJSONObject(j);
			throw new Server.Fail("type is invalid");
		}
		throw new Server.Fail("upperType is invalid");
	}

	/** Fails "<attribute> is required" for a required field left empty, and looks into the chosen select option. */
	private static void checkFields(JSONArray fields, JSONObject values) throws Exception
	{
		for (int i = 0; i < fields.length(); i++)
		{
			JSONObject field = fields.getJSONObject(i);
			String attribute = field.getString("attribute");
			String value = values.optString(attribute, "").trim();
			if (field.optInt("required") == 1 && value.isEmpty())
				throw new Server.Fail(attribute + " is required");
			JSONArray options = field.optJSONArray("select_options");
			if (options == null || value.isEmpty())
				continue;
			boolean known = false;
			for (int j = 0; j < options.length(); j++)
			{
				if (String.valueOf(options.getJSONObject(j).getInt("value")).equals(value))
				{
					known = true;
					checkFields(options.getJSONObject(j).getJSONArray("fields"), values);
				}
			}
			if (!known)
				throw new Server.Fail(attribute + " is invalid");
		}
	}

	/** Replaces a record's field attributes with the call's params, keeping its own keys. */
	private static void setFields(JSONObject record, JSONObject params, String[] own) throws Exception
	{
		for (Iterator<String> it = record.keys(); it.hasNext(); )
		{
			String key = it.next();
			if (!contains(own, key))
				it.remove();
		}
		for (Iterator<String> it = params.keys(); it.hasNext(); )
		{
			String key = it.next();
			if (!contains(own, key) && !contains(CALL_KEYS, key))
				record.put(key, params.get(key));
		}
	}

	private static boolean contains(String[] keys, String key)
	{
		for (String one : keys)
			if (one.equals(key))
				return true;
		return false;
	}

	/** Name, number, types and the type's fields, checked and put into the case record. */
	private static void fill(Call call, JSONObject record) throws Exception
	{
		call.text("name");
		int upperType = call.number("upperType");
		JSONObject type = caseType(upperType, call.number("type"));
		checkFields(type.getJSONArray("fields"), call.params);
		setFields(record, call.params, CASE_KEYS);
		record.put("name", call.text("name")).put("caseNum", call.params.optString("caseNum", "").trim());
	}

	private static void create(Call call) throws Exception
	{
		int userId = call.userId();
		int id = Store.nextId();
		String now = Store.now();
		JSONObject record = new JSONObject().put("id", id).put("userId", userId).put("visibility", 1).put("deleted", 0)
				.put("dateAdd", now).put("dateEdit", now);
		fill(call, record);
		Store.CASES.put(id, record);
		String[] names = {"Информация", "События", "Файлы", "Заметки"};
		for (int type = 1; type <= names.length; type++)
		{
			int tabId = Store.nextId();
			Store.TABS.put(tabId, new JSONObject().put("id", tabId).put("parentId", 0).put("caseId", id).put("type", type)
					.put("name", names[type - 1]).put("color", "").put("dateAdd", now).put("dateEdit", now)
					.put("order", String.valueOf(type)).put("createdByDevice", 0).put("deleted", 0));
		}
		call.put("caseId", id);
	}

	private static void edit(Call call) throws Exception
	{
		JSONObject record = editable(call.userId(), call.number("id"));
		fill(call, record);
		record.put("dateEdit", Store.now());
	}

	private static void getById(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject found = visible(userId, call.number("id"));
		int caseId = found.getInt("id");
		JSONArray members = new JSONArray();
		for (JSONObject member : Store.MEMBERS.values())
			if (member.optInt("caseId") == caseId && member.optInt("deleted") == 0)
				members.put(member);
		call.put("case", answer(found, userId)).put("tabs", tabs(caseId)).put("members", members);
	}

	private static void setVisibility(Call call) throws Exception
	{
		JSONObject record = owned(call.userId(), call.number("id"));
		String visibility = call.text("visibility");
		if (!visibility.equals("0") && !visibility.equals("1"))
			throw new Server.Fail("visibility is invalid");
		record.put("visibility", Integer.parseInt(visibility)).put("dateEdit", Store.now());
	}

	private static void delete(Call call) throws Exception
	{
		owned(call.userId(), call.number("id")).put("deleted", 1).put("dateEdit", Store.now());
	}

	/** The case's member type (of its case type), or Fail "type is invalid". */
	private static JSONObject memberType(JSONObject found, int type) throws Exception
	{
		JSONArray members = caseType(found.getInt("upperType"), found.getInt("type")).getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			if (members.getJSONObject(i).getInt("id") == type)
				return members.getJSONObject(i);
		throw new Server.Fail("type is invalid");
	}

	/** The fields of a member's status (1 individual, 2 legal person when the type has it), or Fail. */
	private static JSONArray statusFields(JSONObject memberType, int status) throws Exception
	{
		JSONArray statuses = memberType.getJSONArray("statuses");
		if (status < 1 || status > statuses.length())
			throw new Server.Fail("status is invalid");
		return statuses.getJSONObject(status - 1).getJSONArray("fields");
	}

	/** The client's data as the case's owner would get it by mail: the case, its fields' values and its members. */
	private static void clientToEmail(Call call) throws Exception
	{
		JSONObject user = call.user();
		JSONObject found = visible(user.getInt("id"), call.number("id"));
		StringBuilder text = new StringBuilder(found.getString("name"));
		if (!found.optString("caseNum").isEmpty())
			text.append(" (").append(found.getString("caseNum")).append(")");
		JSONArray fields = caseType(found.getInt("upperType"), found.getInt("type")).getJSONArray("fields");
		appendFields(text, fields, found);
		for (JSONObject member : Store.MEMBERS.values())
		{
			if (member.optInt("caseId") != found.getInt("id") || member.optInt("deleted") == 1)
				continue;
			JSONObject type = memberType(found, member.getInt("type"));
			text.append("\n").append(type.getString("name")).append(":");
			appendFields(text, statusFields(type, Math.max(1, member.optInt("status"))), member);
		}
		Server.send(user.getString("email"), text.toString());
	}

	private static void appendFields(StringBuilder text, JSONArray fields, JSONObject values) throws Exception
	{
		for (int i = 0; i < fields.length(); i++)
		{
			JSONObject field = fields.getJSONObject(i);
			String value = values.optString(field.getString("attribute"), "");
			if (!value.isEmpty())
				text.append("\n").append(field.getString("label")).append(": ").append(value);
		}
	}

	private static void memberCreate(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject found = editable(userId, call.number("caseId"));
		int status = call.number("status");
		checkFields(statusFields(memberType(found, call.number("type")), status), call.params);
		int id = Store.nextId();
		String now = Store.now();
		JSONObject member = new JSONObject().put("id", id).put("caseId", found.getInt("id")).put("userId", userId)
				.put("deleted", 0).put("dateAdd", now).put("dateEdit", now).put("createdByDevice", 0);
		setFields(member, call.params, MEMBER_KEYS);
		member.put("name", call.params.optString("name", ""));
		Store.MEMBERS.put(id, member);
		call.put("id", id);
	}

	private static JSONObject member(int id)
	{
		JSONObject member = Store.MEMBERS.get(id);
		if (member == null || member.optInt("deleted") == 1)
			throw new Server.Fail("item does not exist");
		return member;
	}

	private static void memberEdit(Call call) throws Exception
	{
		JSONObject member = member(call.number("id"));
		JSONObject found = editable(call.userId(), member.getInt("caseId"));
		JSONObject changed = new JSONObject(call.params.toString());
		if (!changed.has("status"))
			changed.put("status", member.optInt("status", 1));
		checkFields(statusFields(memberType(found, call.number("type")), changed.getInt("status")), changed);
		setFields(member, changed, MEMBER_KEYS);
		member.put("name", changed.optString("name", "")).put("dateEdit", Store.now());
	}

	private static void memberDeleteRelation(Call call) throws Exception
	{
		JSONObject member = member(call.number("memberId"));
		int caseId = call.number("caseId");
		editable(call.userId(), caseId);
		if (member.getInt("caseId") != caseId)
			throw new Server.Fail("item does not exist");
		member.put("deleted", 1).put("dateEdit", Store.now());
	}

	private static void noteList(Call call) throws Exception
	{
		int caseId = visible(call.userId(), call.number("caseId")).getInt("id");
		List<JSONObject> notes = new ArrayList<>();
		for (JSONObject note : Store.NOTES.values())
			if (note.getInt("caseId") == caseId)
				notes.add(note);
		notes.sort(order(call, "dateEdit"));
		call.put("notes", new JSONArray(Services.page(call, notes)));
	}

	private static void noteCreate(Call call) throws Exception
	{
		int userId = call.userId();
		int caseId = editable(userId, call.number("caseId")).getInt("id");
		String text = call.text("text");
		int id = Store.nextId();
		String now = Store.now();
		Store.NOTES.put(id, new JSONObject().put("id", id).put("caseId", caseId).put("userId", userId).put("text", text)
				.put("color", call.number("color")).put("dateAdd", now).put("dateEdit", now));
		call.put("id", id);
	}

	private static JSONObject note(Call call)
	{
		JSONObject note = Store.NOTES.get(call.number("id"));
		if (note == null)
			throw new Server.Fail("item does not exist");
		editable(call.userId(), note.optInt("caseId"));
		return note;
	}

	private static void noteEdit(Call call) throws Exception
	{
		JSONObject note = note(call);
		note.put("text", call.text("text")).put("color", call.number("color")).put("dateEdit", Store.now());
	}

	private static void noteDelete(Call call) throws Exception
	{
		Store.NOTES.remove(note(call).getInt("id"));
	}

	/**
	 * Gives users (by e-mail) access to a case, one of its folders (tabId) or files (fileId), or changes the type of the
	 * access they have there; only the owner may.
	 */
	private static void permissionSet(Call call) throws Exception
	{
		int userId = call.userId();
		int caseId = owned(userId, call.number("caseId")).getInt("id");
		int tabId = call.params.optInt("tabId");
		int fileId = call.params.optInt("fileId");
		int type = call.number("type");
		if (type < 0 || type > FULL_ACCESS)
			throw new Server.Fail("type is invalid");
		if (tabId > 0)
		{
			JSONObject tab = Store.TABS.get(tabId);
			if (tab == null || tab.optInt("deleted") == 1 || tab.optInt("caseId") != caseId)
				throw new Server.Fail("tab does not exist");
		}
		if (fileId > 0)
		{
			JSONObject file = Store.FILES.get(fileId);
			if (file == null || file.optInt("deleted") == 1 || file.optInt("caseId") != caseId)
				throw new Server.Fail("file does not exist");
		}
		JSONArray emails = call.params.optJSONArray("email");
		if (emails == null || emails.length() == 0)
			throw new Server.Fail("email is required");
		List<String> addresses = new ArrayList<>();
		for (int i = 0; i < emails.length(); i++)
		{
			String email = emails.optString(i).trim();
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new Server.Fail("email is invalid");
			JSONObject user = Store.userByEmail(email);
			JSONObject given = user == null ? invite(email, caseId, tabId, fileId) : permission(user.getInt("id"), caseId, tabId, fileId);
			if (user == null && given != null && given.getInt("type") == type)
				throw new Server.Fail("invite already exist");
			if (user != null && (user.getInt("id") == userId || given != null && given.getInt("type") == type))
				throw new Server.Fail("permission has already set");
			addresses.add(email);
		}
		String name = Store.CASES.get(caseId).getString("name");
		for (String email : addresses)
		{
			JSONObject user = Store.userByEmail(email);
			JSONObject given = user == null ? invite(email, caseId, tabId, fileId) : permission(user.getInt("id"), caseId, tabId, fileId);
			if (given != null)
			{
				given.put("type", type);
				continue;
			}
			int id = Store.nextId();
			JSONObject permission = new JSONObject().put("id", id).put("caseId", caseId).put("tabId", tabId)
					.put("fileId", fileId).put("userId", user == null ? 0 : user.getInt("id")).put("ownerId", userId)
					.put("type", type).put("dateAdd", Store.now());
			if (user == null)
			{
				permission.put("invite", email);
				Server.send(email, "Вас пригласили к делу «" + name + "»: зарегистрируйтесь с этим e-mail, чтобы открыть его.");
			}
			Store.PERMISSIONS.put(id, permission);
		}
	}

	private static JSONObject invite(String email, int caseId, int tabId, int fileId)
	{
		for (JSONObject permission : Store.PERMISSIONS.values())
			if (email.equalsIgnoreCase(permission.optString("invite")) && permission.optInt("caseId") == caseId
					&& permission.optInt("tabId") == tabId && permission.optInt("fileId") == fileId)
				return permission;
		return null;
	}

	/** A new account takes over the invitations sent to its e-mail. */
	static void acceptInvites(JSONObject user) throws Exception
	{
		for (JSONObject permission : Store.PERMISSIONS.values())
		{
			if (user.getString("email").equalsIgnoreCase(permission.optString("invite")))
			{
				permission.remove("invite");
				permission.put("userId", user.getInt("id"));
			}
		}
	}

	private static JSONObject permission(int userId, int caseId, int tabId, int fileId)
	{
		for (JSONObject permission : Store.PERMISSIONS.values())
			if (permission.optInt("userId") == userId && permission.optInt("caseId") == caseId
					&& permission.optInt("tabId") == tabId && permission.optInt("fileId") == fileId)
				return permission;
		return null;
	}

	/** Who has access to a case (type "case", id = case id), a folder ("tab") or a file ("file"): the owner first. */
	private static void permissionGet(Call call) throws Exception
	{
		int userId = call.userId();
		String type = call.text("type");
		int id = call.number("id");
		String key = type.equals("case") ? "caseId" : type.equals("tab") ? "tabId" : type.equals("file") ? "fileId" : null;
		if (key == null)
			throw new Server.Fail("type is invalid");
		Map<Integer, JSONObject> items = type.equals("tab") ? Store.TABS : type.equals("file") ? Store.FILES : Store.CASES;
		JSONObject item = items.get(id);
		if (item == null)
			throw new Server.Fail(type + " does not exist");
		JSONObject found = visible(userId, type.equals("case") ? id : item.optInt("caseId"));
		JSONArray answer = new JSONArray();
		answer.put(userEntry(Store.USERS.get(found.getInt("userId")), 0, OWNER));
		Map<Integer, JSONObject> byUser = new java.util.LinkedHashMap<>();
		for (JSONObject permission : Store.PERMISSIONS.values())
		{
			if (permission.optInt(key) != id || permission.optInt("userId") == 0
					|| !type.equals("case") && permission.optInt("caseId") != found.getInt("id"))
				continue;
			int other = permission.getInt("userId");
			JSONObject entry = byUser.get(other);
			if (entry == null)
			{
				entry = userEntry(Store.USERS.get(other), permission.getInt("id"), permission.getInt("type"));
				byUser.put(other, entry);
				answer.put(entry);
			}
			if (permission.optInt("tabId") == 0 && permission.optInt("fileId") == 0)
			{
				entry.put("permId", permission.getInt("id")).put("permType", permission.getInt("type"))
						.put("fullAccessPermId", permission.getInt("id"));
			}
			else if (permission.optInt("tabId") > 0)
			{
				JSONObject tab = Store.TABS.get(permission.getInt("tabId"));
				entry.getJSONArray("tabs").put(new JSONObject().put("id", permission.getInt("id"))
						.put("tabId", permission.getInt("tabId")).put("tabName", tab == null ? "" : tab.optString("name"))
						.put("caseId", permission.getInt("caseId")));
			}
		}
		call.put("permissions", answer);
	}

	/** A user in the shape permissions.get answers (no "email" key: the client would read it as a profile). */
	private static JSONObject userEntry(JSONObject user, int permId, int permType) throws Exception
	{
		return new JSONObject().put("userId", user.getInt("id")).put("userEmail", user.getString("email"))
				.put("userName", user.optString("name")).put("userSurname", user.optString("surname"))
				.put("userPatronymic", user.optString("patronymic")).put("permId", permId).put("permType", permType)
				.put("fullAccessPermId", 0).put("tabs", new JSONArray());
	}

	/** Takes back one permission: the owner of its case, or whoever gave it. */
	private static void permissionDelete(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject permission = Store.PERMISSIONS.get(call.number("id"));
		if (permission == null)
			throw new Server.Fail("permission does not exist");
		JSONObject found = Store.CASES.get(permission.optInt("caseId"));
		if (permission.optInt("ownerId") != userId && (found == null || found.optInt("userId") != userId))
			throw new Server.Fail("access denied");
		Store.PERMISSIONS.remove(permission.getInt("id"));
	}

	/** A user gives up a case shared with them: all their permissions on it go. */
	private static void permissionDiscard(Call call) throws Exception
	{
		int userId = call.userId();
		int caseId = call.number("caseId");
		boolean any = false;
		for (Iterator<JSONObject> it = Store.PERMISSIONS.values().iterator(); it.hasNext(); )
		{
			JSONObject permission = it.next();
			if (permission.optInt("userId") == userId && permission.optInt("caseId") == caseId)
			{
				it.remove();
				any = true;
			}
		}
		if (!any)
			throw new Server.Fail("permission does not exist");
	}
}
