/*
 * Replacement server (see Server): the events.* calls and the event-type icons.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

final class Events
{
	static final String ICONS = "/icons/event_type_";

	private Events()
	{
	}

	static void register()
	{
		Server.ROUTES.put(ICONS, Events::icon);
		Server.METHODS.put("events.getEventTypes", Events::eventTypes);
		Server.METHODS.put("events.getList", Events::list);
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
			events.put(event);
		}
		call.put("events", events);
	}
}
