/*
 * Replacement server (see Server): the events.* calls and the event-type icons.
 *
 * Store.EVENTS holds id -> event: id, caseId, userId (its owner), tabId, name, description, address, lat, lng,
 * dateStart, dateEnd, dateAdd, dateEdit ("yyyy-MM-dd HH:mm:ss"), allDay, androidEventId, importance (0-4),
 * eventTypeId, status, deleted (0/1), reminders [{r_time, r_sms, r_mail, r_push}], remindUsers and
 * responsibleUsers (arrays of user ids). Answers add caseName and give the users as objects (see user()).
 * A deleted event is kept with deleted 1, so that getChangesAfterDate can tell a device about it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Events
{
	static final String ICONS = "/icons/event_type_";
	static final String DATES_DO_NOT_MATCH = "field values do not match. Required: [dateEnd > dateStart]";

	private Events()
	{
	}

	static void register()
	{
		Server.ROUTES.put(ICONS, Events::icon);
		Server.METHODS.put("events.getEventTypes", Events::eventTypes);
		Server.METHODS.put("events.getList", Events::list);
		Server.METHODS.put("events.getById", Events::getById);
		Server.METHODS.put("events.create", Events::create);
		Server.METHODS.put("events.edit", Events::edit);
		Server.METHODS.put("events.delete", Events::delete);
		Server.METHODS.put("events.getUsersWithPermissions", Events::usersWithPermissions);
	}

	private static void eventTypes(Call call) throws Exception
	{
		call.user();
		JSONArray types = new JSONArray();
		JSONArray data = Server.data().getJSONArray("eventTypes");
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject type = new JSONObject(data.getJSONObject(i).toString());
			type.put("icon", "https://service.example" + ICONS + type.getInt("id") + ".png");
			type.remove("color");
			types.put(type);
		}
		call.put("eventTypes", types);
	}

	/** An event type's icon: a plain disc in the type's colour. */
	private static void icon(HttpExchange exchange, String path, Map<String, String> query) throws Exception
	{
		int id = Integer.parseInt(path.substring(ICONS.length()).replace(".png", ""));
		JSONArray data = Server.data().getJSONArray("eventTypes");
		for (int i = 0; i < data.length(); i++)
		{
			if (data.getJSONObject(i).getInt("id") == id)
			{
				BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				g.setColor(new Color(Integer.parseInt(data.getJSONObject(i).getString("color"), 16)));
				g.fillOval(4, 4, 40, 40);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				Server.reply(exchange, 200, "image/png", out.toByteArray());
				return;
			}
		}
		Server.reply(exchange, 404, "text/plain", new byte[0]);
	}

	/** Whether the user may see the events of a case: the owner, or anyone it is shared with. */
	static boolean canSee(int userId, JSONObject event)
	{
		if (event.optInt("userId") == userId)
			return true;
		return Cases.access(userId, event.optInt("caseId")) != null;
	}

	/** The user's events; with getChangesAfterDate only those changed since then, deleted ones included. */
	private static void list(Call call) throws Exception
	{
		int userId = call.userId();
		String since = call.params.optString("getChangesAfterDate", "");
		JSONArray events = new JSONArray();
		for (JSONObject event : Store.EVENTS.values())
		{
			if (!canSee(userId, event))
				continue;
			if (!since.isEmpty() && event.getString("dateEdit").compareTo(since) <= 0)
				continue;
			if (since.isEmpty() && event.optInt("deleted") == 1)
				continue;
			events.put(answer(event));
		}
		call.put("events", events);
	}

	private static void getById(Call call) throws Exception
	{
		call.put("data", answer(visible(call.userId(), call.number("id"))));
	}

	/** A new event in a case the user can see; a free account may own freeEventsLimit events at most. */
	private static void create(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject event = new JSONObject().put("id", 0).put("userId", userId).put("tabId", 0);
		fill(call, userId, event);
		if (!paid(userId) && owned(userId) >= Server.data().getInt("freeEventsLimit"))
			throw new Server.Fail("free events limit exceeded");
		int id = Store.nextId();
		String now = Store.now();
		event.put("id", id).put("deleted", 0).put("dateAdd", now).put("dateEdit", now);
		Store.EVENTS.put(id, event);
		call.put("eventId", id);
	}

	private static void edit(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject event = visible(userId, call.number("id"));
		JSONObject changed = new JSONObject(event.toString());
		fill(call, userId, changed);
		changed.put("deleted", 0).put("dateEdit", Store.now());
		Store.EVENTS.put(changed.getInt("id"), changed);
	}

	/** Deletes all the events named, or none when one of them can't be deleted. */
	private static void delete(Call call) throws Exception
	{
		int userId = call.userId();
		JSONArray ids = call.params.optJSONArray("id");
		if (ids == null || ids.length() == 0)
			throw new Server.Fail("id is required");
		List<JSONObject> events = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			events.add(visible(userId, ids.optInt(i)));
		String now = Store.now();
		for (JSONObject event : events)
			event.put("deleted", 1).put("dateEdit", now);
	}

	/** The users who can see a case (its owner and those it is shared with), searched by name or e-mail. */
	private static void usersWithPermissions(Call call) throws Exception
	{
		int userId = call.userId();
		if (!"case".equals(call.text("itemType")))
			throw new Server.Fail("itemType is invalid");
		int caseId = call.number("itemId");
		caseFor(userId, caseId);
		String term = call.params.optString("term", "").trim().toLowerCase(Locale.ROOT);
		JSONArray users = new JSONArray();
		for (int id : members(caseId))
		{
			JSONObject user = user(id);
			String text = (user.optString("name") + " " + user.optString("surname") + " " + user.optString("patronymic")
					+ " " + user.optString("email")).toLowerCase(Locale.ROOT);
			if (term.isEmpty() || text.contains(term))
				users.put(user);
		}
		call.put("users", users);
	}

	/** An event that exists and that the user may see. */
	private static JSONObject visible(int userId, int id)
	{
		JSONObject event = Store.EVENTS.get(id);
		if (event == null || event.optInt("deleted") == 1)
			throw new Server.Fail("event does not exist");
		if (!canSee(userId, event))
			throw new Server.Fail("access denied");
		return event;
	}

	/** The case of an event: it must exist, and the user must see it. */
	private static JSONObject caseFor(int userId, int caseId)
	{
		JSONObject found = Store.CASES.get(caseId);
		if (found == null || found.optInt("deleted") == 1)
			throw new Server.Fail("case does not exist");
		if (Cases.access(userId, caseId) == null)
			throw new Server.Fail("access denied");
		return found;
	}

	/** The ids of the case's owner and of the users it is shared with. */
	private static Set<Integer> members(int caseId)
	{
		Set<Integer> ids = new LinkedHashSet<>();
		JSONObject found = Store.CASES.get(caseId);
		if (found != null && Store.USERS.containsKey(found.optInt("userId")))
			ids.add(found.optInt("userId"));
		for (JSONObject permission : Store.PERMISSIONS.values())
			if (permission.optInt("caseId") == caseId && Store.USERS.containsKey(permission.optInt("userId")))
				ids.add(permission.optInt("userId"));
		return ids;
	}

	/** Checks the fields that create and edit send and writes them into the event. */
	private static void fill(Call call, int userId, JSONObject event) throws Exception
	{
		int caseId = call.number("caseId");
		caseFor(userId, caseId);
		String name = call.text("name");
		String start = date(call, "dateStart");
		String end = date(call, "dateEnd");
		if (end.compareTo(start) <= 0)
			throw new Server.Fail(DATES_DO_NOT_MATCH);
		int type = call.number("eventTypeId");
		if (!eventType(type))
			throw new Server.Fail("eventTypeId is invalid");
		int importance = call.params.optInt("importance", 0);
		if (importance < 0 || importance > 4)
			throw new Server.Fail("importance is invalid");
		JSONArray reminders = new JSONArray();
		JSONArray sent = call.params.optJSONArray("reminders");
		for (int i = 0; sent != null && i < sent.length(); i++)
		{
			JSONObject reminder = sent.optJSONObject(i);
			if (reminder == null || reminder.optInt("r_time", -1) < 0)
				throw new Server.Fail("reminders is invalid");
			reminders.put(new JSONObject().put("r_time", reminder.getInt("r_time"))
					.put("r_sms", reminder.optInt("r_sms") == 1 ? 1 : 0).put("r_mail", reminder.optInt("r_mail") == 1 ? 1 : 0)
					.put("r_push", reminder.optInt("r_push") == 1 ? 1 : 0));
		}
		Set<Integer> members = members(caseId);
		event.put("caseId", caseId).put("name", name)
				.put("description", call.params.optString("description", ""))
				.put("address", call.params.optString("address", ""))
				.put("lat", call.params.optDouble("lat", 0)).put("lng", call.params.optDouble("lng", 0))
				.put("dateStart", start).put("dateEnd", end)
				.put("allDay", call.params.optInt("allDay") == 1 ? 1 : 0)
				.put("androidEventId", call.params.optLong("androidEventId", 0))
				.put("importance", importance).put("eventTypeId", type)
				.put("status", call.params.optInt("status") == 1 ? 1 : 0)
				.put("reminders", reminders)
				.put("remindUsers", userIds(call, "remindUsers", members))
				.put("responsibleUsers", userIds(call, "responsibleUsers", members));
	}

	/** A required date param in the service's format. */
	private static String date(Call call, String key)
	{
		String text = call.text(key);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setLenient(false);
		try
		{
			return Store.format(format.parse(text));
		}
		catch (ParseException e)
		{
			throw new Server.Fail(key + " is invalid");
		}
	}

	/** Ids of users who can see the case; anyone else is refused. */
	private static JSONArray userIds(Call call, String key, Set<Integer> members)
	{
		JSONArray ids = new JSONArray();
		JSONArray sent = call.params.optJSONArray(key);
		for (int i = 0; sent != null && i < sent.length(); i++)
		{
			int id = sent.optInt(i);
			if (!members.contains(id))
				throw new Server.Fail(key + " is invalid");
			ids.put(id);
		}
		return ids;
	}

	private static boolean eventType(int id) throws Exception
	{
		JSONArray types = Server.data().getJSONArray("eventTypes");
		for (int i = 0; i < types.length(); i++)
			if (types.getJSONObject(i).getInt("id") == id && types.getJSONObject(i).optInt("active") == 1)
				return true;
		return false;
	}

	/** A paid account: an active service of type 1 (see Services.allowed). */
	private static boolean paid(int userId)
	{
		for (JSONObject service : Services.bought(userId))
			if (service.optInt("type") == 1)
				return true;
		return false;
	}

	/** The events a user owns, deleted ones not counted. */
	private static int owned(int userId)
	{
		int count = 0;
		for (JSONObject event : Store.EVENTS.values())
			if (event.optInt("userId") == userId && event.optInt("deleted") == 0)
				count++;
		return count;
	}

	/** An event as the answers give it: with its case's name and its users as objects. */
	private static JSONObject answer(JSONObject event) throws Exception
	{
		JSONObject answer = new JSONObject(event.toString());
		JSONObject found = Store.CASES.get(event.optInt("caseId"));
		answer.put("caseName", found == null ? "" : found.optString("name"));
		for (String key : new String[]{"remindUsers", "responsibleUsers"})
		{
			JSONArray users = new JSONArray();
			JSONArray ids = event.optJSONArray(key);
			for (int i = 0; ids != null && i < ids.length(); i++)
				if (Store.USERS.containsKey(ids.optInt(i)))
					users.put(user(ids.optInt(i)));
			answer.put(key, users);
		}
		return answer;
	}

	/** A user as events show one. */
	private static JSONObject user(int id) throws Exception
	{
		JSONObject user = Store.USERS.get(id);
		boolean push = false;
		JSONObject devices = user.optJSONObject("devices");
		for (String code : devices == null ? new ArrayList<String>() : new ArrayList<>(devices.keySet()))
			push |= !devices.getJSONObject(code).optString("pushToken").isEmpty();
		return new JSONObject().put("id", id).put("name", user.optString("name")).put("surname", user.optString("surname"))
				.put("patronymic", user.optString("patronymic")).put("phone", user.optString("phone"))
				.put("email", user.optString("email")).put("avatarPreview", user.optString("avatarPreview"))
				.put("canGetEmail", 1).put("canGetSms", user.optString("phone").isEmpty() ? 0 : 1)
				.put("canGetPush", push ? 1 : 0);
	}
}
