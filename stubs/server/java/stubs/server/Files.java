/*
 * Replacement server (see Server): the tabs.* (folders) and files.* calls, the multipart uploads, the downloads that
 * files.getUrlById points to, and the previews.
 *
 * Records it keeps:
 * - Store.TABS: id, parentId, caseId, type (0 folder, 1 info, 2 events, 3 files root, 4 notes), name, color,
 *   dateAdd, dateEdit, order, createdByDevice, deleted.
 * - Store.FILES: id, tabId, ownerId (the case owner, whose drive holds it), caseId, tmpId, name, fileSize, ext,
 *   previewUri ("/previews/<id>-<key>.<ext>" for an image, else "null"), editType, dateAdd, dateEdit, deleted.
 * - Store.BYTES: file id -> its bytes (the source; "copy" serves the same bytes).
 * - Store.COMMENTS: id, fileId, parentId, ownerId, userId, userName, userSurname, text, xAxis, yAxis, pageNum,
 *   dateAdd, dateEdit, deleted.
 * Reading (lists, downloads, comments) needs the case visible to the user (Cases.visible); changing folders and
 * files needs it editable (Cases.editable: its owner, or full access to it).
 * A file's size limit is data.json "files".maxFileSize ("file is too large"); its owner's drive holds
 * Services.quota bytes ("excess of the tariff quota").
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Files
{
	static final String UPLOAD = "/api/2.9.1/files/upload";
	static final String EDIT_UPLOAD = "/api/2.9.1/files/editUpload";
	static final String DOWNLOADS = "/download/";
	static final String PREVIEWS = "/previews/";
	private static final int PREVIEW_SIZE = 256;
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Download key -> the file id it opens (the links that files.getUrlById hands out). */
	private static final Map<String, Integer> LINKS = new HashMap<>();

	private Files()
	{
	}

	static void register()
	{
		Server.METHODS.put("tabs.create", Files::tabCreate);
		Server.METHODS.put("tabs.getById", call -> call.put("data", tab(call.userId(), call.number("id"), false)));
		Server.METHODS.put("tabs.edit", Files::tabEdit);
		Server.METHODS.put("tabs.delete", Files::tabDelete);
		Server.METHODS.put("files.getList", Files::list);
		Server.METHODS.put("files.set", Files::set);
		Server.METHODS.put("files.delete", Files::delete);
		Server.METHODS.put("files.getUrlById", Files::url);
		Server.METHODS.put("files.getComments", Files::comments);
		Server.METHODS.put("files.createComment", Files::commentCreate);
		Server.METHODS.put("files.updateComment", Files::commentUpdate);
		Server.METHODS.put("files.deleteComment", Files::commentDelete);
		Server.ROUTES.put(UPLOAD, (exchange, path, query) -> upload(exchange, false));
		Server.ROUTES.put(EDIT_UPLOAD, (exchange, path, query) -> upload(exchange, true));
		Server.ROUTES.put("//" + Server.HOST_FILES + DOWNLOADS, Files::download);
		Server.ROUTES.put("//" + Server.HOST_FILES + PREVIEWS, Files::preview);
	}

	// ---------------------------------------------------------------------------------------------
	// Access

	/** The case of a tab or file: seen by whoever may see it, changed by its owner or with full access to it. */
	private static JSONObject caseOf(int userId, int caseId, boolean change)
	{
		return change ? Cases.editable(userId, caseId) : Cases.visible(userId, caseId);
	}

	/** A live tab of a case the user may see (or change). */
	private static JSONObject tab(int userId, int tabId, boolean change)
	{
		JSONObject tab = Store.TABS.get(tabId);
		if (tab == null || tab.optInt("deleted") == 1)
			throw new Server.Fail("tab does not exist");
		caseOf(userId, tab.optInt("caseId"), change);
		return tab;
	}

	/** A tab that holds files: the case's files root or a folder. */
	private static JSONObject folder(int userId, int tabId, boolean change)
	{
		JSONObject tab = tab(userId, tabId, change);
		int type = tab.optInt("type");
		if (type != 0 && type != 3)
			throw new Server.Fail("tab does not exist");
		return tab;
	}

	/** A live file of a case the user may see (or change). */
	private static JSONObject file(int userId, int fileId, boolean change)
	{
		JSONObject file = Store.FILES.get(fileId);
		if (file == null || file.optInt("deleted") == 1)
			throw new Server.Fail("file does not exist");
		caseOf(userId, file.optInt("caseId"), change);
		return file;
	}

	// ---------------------------------------------------------------------------------------------
	// Folders

	private static void tabCreate(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject owner = caseOf(userId, call.number("caseId"), true);
		String name = call.text("name");
		int parentId = call.params.optInt("parentId");
		if (parentId > 0 && folder(userId, parentId, true).optInt("caseId") != owner.optInt("id"))
			throw new Server.Fail("tab does not exist");
		int count = 0;
		for (JSONObject tab : Store.TABS.values())
			if (tab.optInt("caseId") == owner.optInt("id"))
				count++;
		int id = Store.nextId();
		String now = Store.now();
		Store.TABS.put(id, new JSONObject().put("id", id).put("parentId", parentId).put("caseId", owner.optInt("id"))
				.put("type", 0).put("name", name).put("color", call.params.optString("color", "ffffff"))
				.put("dateAdd", now).put("dateEdit", now).put("order", call.params.optString("order", String.valueOf(count)))
				.put("createdByDevice", 0).put("deleted", 0));
		call.put("tabId", id);
	}

	private static void tabEdit(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject tab = folderOnly(userId, call.number("id"));
		String name = call.text("name");
		int parentId = call.params.optInt("parentId");
		if (parentId > 0)
		{
			if (folder(userId, parentId, true).optInt("caseId") != tab.optInt("caseId") || below(parentId, tab.optInt("id")))
				throw new Server.Fail("tab does not exist");
			tab.put("parentId", parentId);
		}
		tab.put("name", name).put("color", call.params.optString("color", tab.optString("color"))).put("dateEdit", Store.now());
	}

	/** Only folders are the user's to change; the case's own tabs stay. */
	private static JSONObject folderOnly(int userId, int tabId)
	{
		JSONObject tab = tab(userId, tabId, true);
		if (tab.optInt("type") != 0)
			throw new Server.Fail("access denied");
		return tab;
	}

	/** Whether tab lies inside (or is) the folder. */
	private static boolean below(int tabId, int folderId)
	{
		for (JSONObject tab = Store.TABS.get(tabId); tab != null; tab = Store.TABS.get(tab.optInt("parentId")))
			if (tab.optInt("id") == folderId)
				return true;
		return false;
	}

	/** Deletes folders with the folders and files inside them. */
	private static void tabDelete(Call call) throws Exception
	{
		int userId = call.userId();
		JSONArray ids = ids(call);
		List<JSONObject> tabs = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			tabs.add(folderOnly(userId, ids.getInt(i)));
		String now = Store.now();
		for (JSONObject folder : tabs)
		{
			for (JSONObject tab : Store.TABS.values())
				if (tab.optInt("deleted") == 0 && below(tab.optInt("id"), folder.optInt("id")))
					tab.put("deleted", 1).put("dateEdit", now);
			for (JSONObject file : Store.FILES.values())
				if (file.optInt("deleted") == 0 && below(file.optInt("tabId"), folder.optInt("id")))
					remove(file, now);
		}
	}

	private static JSONArray ids(Call call)
	{
		JSONArray ids = call.params.optJSONArray("id");
		if (ids == null || ids.length() == 0)
			throw new Server.Fail("id is required");
		return ids;
	}

	// ---------------------------------------------------------------------------------------------
	// Files

	/** A folder's files, filtered by name and extensions, sorted, one page. */
	private static void list(Call call) throws Exception
	{
		JSONObject tab = folder(call.userId(), call.number("tabId"), false);
		String name = call.params.optString("f_name", "").toLowerCase(Locale.ROOT);
		JSONArray ext = call.params.optJSONArray("f_ext");
		List<JSONObject> files = new ArrayList<>();
		for (JSONObject file : Store.FILES.values())
		{
			if (file.optInt("deleted") == 1 || file.optInt("tabId") != tab.optInt("id"))
				continue;
			if (!file.optString("name").toLowerCase(Locale.ROOT).contains(name))
				continue;
			if (ext != null && !contains(ext, file.optString("ext")))
				continue;
			files.add(file);
		}
		String order = call.params.optString("order", "dateAdd");
		Comparator<JSONObject> by;
		if ("name".equals(order))
			by = Comparator.comparing(file -> file.optString("name").toLowerCase(Locale.ROOT));
		else if ("sourceSize".equals(order))
			by = Comparator.comparingLong(file -> file.optLong("fileSize"));
		else if ("dateEdit".equals(order))
			by = Comparator.comparing(file -> file.optString("dateEdit"));
		else
			by = Comparator.comparing(file -> file.optString("dateAdd"));
		by = by.thenComparingInt(file -> file.optInt("id"));
		files.sort("desc".equalsIgnoreCase(call.params.optString("sort")) ? by.reversed() : by);
		int offset = Math.max(0, call.params.optInt("offset"));
		int limit = call.params.optInt("limit", 100);
		JSONArray page = new JSONArray();
		for (int i = offset; i < files.size() && page.length() < limit; i++)
			page.put(files.get(i));
		call.put("files", page);
	}

	private static boolean contains(JSONArray values, String value)
	{
		for (int i = 0; i < values.length(); i++)
			if (values.optString(i).equalsIgnoreCase(value))
				return true;
		return false;
	}

	/** Renames a file and moves it to another folder of its case. */
	private static void set(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject file = file(userId, call.number("id"), true);
		JSONObject tab = folder(userId, call.number("tabId"), true);
		if (tab.optInt("caseId") != file.optInt("caseId"))
			throw new Server.Fail("tab does not exist");
		file.put("name", call.text("name")).put("tabId", tab.optInt("id")).put("dateEdit", Store.now());
		call.put("id", file.optInt("id"));
	}

	private static void delete(Call call) throws Exception
	{
		int userId = call.userId();
		JSONArray ids = ids(call);
		List<JSONObject> files = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			files.add(file(userId, ids.getInt(i), true));
		String now = Store.now();
		for (JSONObject file : files)
			remove(file, now);
	}

	private static void remove(JSONObject file, String now) throws Exception
	{
		file.put("deleted", 1).put("dateEdit", now);
		Store.BYTES.remove(file.optInt("id"));
		for (JSONObject comment : Store.COMMENTS.values())
			if (comment.optInt("fileId") == file.optInt("id"))
				comment.put("deleted", 1);
	}

	/** A download link for the file ("source" or "copy"), a path on the files host. */
	private static void url(Call call) throws Exception
	{
		JSONObject file = file(call.userId(), call.number("id"), false);
		String type = call.params.optString("type", "source");
		if (!"source".equals(type) && !"copy".equals(type))
			throw new Server.Fail("type is invalid");
		String key = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		LINKS.put(key, file.optInt("id"));
		call.put("fileUrl", DOWNLOADS + key + "/" + type);
	}

	// ---------------------------------------------------------------------------------------------
	// Uploads

	/** A multipart upload: a new file in a folder, or new bytes for a file; errors answer 200 with status error. */
	private static void upload(HttpExchange exchange, boolean edit) throws Exception
	{
		String method = edit ? "files.editUpload" : "files.upload";
		JSONObject result = new JSONObject();
		try
		{
			Map<String, Object> parts = multipart(exchange);
			JSONObject params = new JSONObject();
			for (Map.Entry<String, Object> part : parts.entrySet())
				if (part.getValue() instanceof String)
					params.put(part.getKey(), part.getValue());
			Call call = new Call(method, params, exchange.getRequestURI().getPath());
			int userId = call.userId();
			Object[] content = (Object[]) parts.get("Files[file]");
			if (content == null || ((String) content[0]).isEmpty())
				throw new Server.Fail("file is invalid");
			String name = (String) content[0];
			byte[] bytes = (byte[]) content[1];
			JSONObject file;
			String now = Store.now();
			if (edit)
			{
				file = file(userId, call.number("fileId"), true);
				check(file.optInt("ownerId"), bytes.length - file.optLong("fileSize"), bytes.length);
				file.put("fileSize", bytes.length).put("dateEdit", now);
			}
			else
			{
				JSONObject owner = caseOf(userId, call.number("caseId"), true);
				JSONObject tab = folder(userId, call.number("tabId"), true);
				if (tab.optInt("caseId") != owner.optInt("id"))
					throw new Server.Fail("tab does not exist");
				check(owner.optInt("userId"), bytes.length, bytes.length);
				int id = Store.nextId();
				int dot = name.lastIndexOf('.');
				file = new JSONObject().put("id", id).put("tabId", tab.optInt("id")).put("ownerId", owner.optInt("userId"))
						.put("caseId", owner.optInt("id")).put("tmpId", 0).put("name", name).put("fileSize", bytes.length)
						.put("ext", dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT)).put("editType", "")
						.put("dateAdd", now).put("dateEdit", now).put("deleted", 0);
				Store.FILES.put(id, file);
			}
			Store.BYTES.put(file.optInt("id"), bytes);
			file.put("previewUri", image(bytes) == null ? "null"
					: PREVIEWS + file.optInt("id") + "-" + Long.toHexString(RANDOM.nextLong()) + "." + previewFormat(file));
			result = new JSONObject(file.toString()).put("status", "ok");
		}
		catch (Server.Fail e)
		{
			result = Server.error(method, e.getMessage()).getJSONObject("result");
		}
		Server.log(method + " -> " + result.optString("status") + ("ok".equals(result.optString("status")) ? "" : " " + result.optJSONArray("params")));
		Server.replyResult(exchange, result);
	}

	/** The file size limit, then the owner's drive quota for the bytes the upload adds. */
	private static void check(int ownerId, long added, long size) throws Exception
	{
		if (size > Server.data().getJSONObject("files").getLong("maxFileSize"))
			throw new Server.Fail("file is too large");
		if (Store.driveUsed(ownerId) + added > Services.quota(ownerId))
			throw new Server.Fail("excess of the tariff quota");
	}

	/** name -> text value, or for a file part name -> {filename, bytes}. */
	private static Map<String, Object> multipart(HttpExchange exchange) throws Exception
	{
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || at < 0)
			throw new Server.Fail("file is invalid");
		byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = Server.readAll(exchange.getRequestBody());
		// the first delimiter has no line break before it
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		Map<String, Object> parts = new HashMap<>();
		int start = indexOf(data, delimiter, 0);
		while (start >= 0)
		{
			int from = start + delimiter.length;
			if (from + 1 < data.length && data[from] == '-' && data[from + 1] == '-')
				break;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			int next = indexOf(data, delimiter, headersEnd < 0 ? from : headersEnd);
			if (headersEnd < 0 || next < 0)
				throw new Server.Fail("file is invalid");
			String headers = new String(data, from, headersEnd - from, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (name != null)
				parts.put(name, filename != null ? new Object[] {filename, content} : new String(content, StandardCharsets.UTF_8));
			start = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key)
	{
		int at = headers.indexOf("; " + key + "=\"");
		if (at < 0)
			return null;
		int from = at + key.length() + 4;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------------------------------------
	// Downloads and previews

	/** GET of a link from files.getUrlById; a "Range: bytes=N-[M]" request gets the part (206). */
	private static void download(HttpExchange exchange, String path, Map<String, String> query) throws Exception
	{
		String rest = path.substring(("//" + Server.HOST_FILES + DOWNLOADS).length());
		Integer id = LINKS.get(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
		JSONObject file = id == null ? null : Store.FILES.get(id);
		byte[] bytes = id == null ? null : Store.BYTES.get(id);
		if (file == null || file.optInt("deleted") == 1 || bytes == null)
		{
			Server.reply(exchange, 404, "text/plain", "file does not exist".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes="))
		{
			Server.reply(exchange, 200, "application/octet-stream", bytes);
			return;
		}
		String[] span = range.substring(6).split("-", -1);
		long first = span[0].isEmpty() ? 0 : Long.parseLong(span[0].trim());
		long last = span.length > 1 && !span[1].trim().isEmpty() ? Math.min(Long.parseLong(span[1].trim()), bytes.length - 1) : bytes.length - 1;
		if (first >= bytes.length || first > last)
		{
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			Server.reply(exchange, 416, "text/plain", new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(206, last - first + 1);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes, (int) first, (int) (last - first + 1));
		}
	}

	/** The preview of an image file, made from its bytes: fitted into PREVIEW_SIZE, in the file's format. */
	private static void preview(HttpExchange exchange, String path, Map<String, String> query) throws Exception
	{
		String uri = path.substring(("//" + Server.HOST_FILES).length());
		for (JSONObject file : Store.FILES.values())
		{
			if (file.optInt("deleted") == 0 && uri.equals(file.optString("previewUri")))
			{
				BufferedImage image = image(Store.BYTES.get(file.optInt("id")));
				if (image == null)
					break;
				double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(image.getWidth(), image.getHeight()));
				int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
				int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
				String format = previewFormat(file);
				BufferedImage small = new BufferedImage(width, height, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
				Graphics2D g = small.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, width, height, null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(small, format, out);
				Server.reply(exchange, 200, "image/" + ("png".equals(format) ? "png" : "jpeg"), out.toByteArray());
				return;
			}
		}
		Server.reply(exchange, 404, "text/plain", "file does not exist".getBytes(StandardCharsets.UTF_8));
	}

	/** jpg for JPEG files, png for the other images. */
	private static String previewFormat(JSONObject file)
	{
		String ext = file.optString("ext");
		return "jpg".equals(ext) || "jpeg".equals(ext) ? "jpg" : "png";
	}

	/** The picture in the bytes, or null when they hold none that ImageIO reads. */
	private static BufferedImage image(byte[] bytes)
	{
		try
		{
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Page comments

	/** The file's comments: each root comment (oldest first) followed by its replies. */
	private static void comments(Call call) throws Exception
	{
		JSONObject file = file(call.userId(), call.number("fileId"), false);
		List<JSONObject> roots = new ArrayList<>();
		for (JSONObject comment : Store.COMMENTS.values())
			if (live(comment, file) && comment.optInt("parentId") == 0)
				roots.add(comment);
		JSONArray list = new JSONArray();
		for (JSONObject root : roots)
		{
			list.put(root);
			for (JSONObject comment : Store.COMMENTS.values())
				if (live(comment, file) && comment.optInt("parentId") == root.optInt("id"))
					list.put(comment);
		}
		call.put("comments", list);
	}

	private static boolean live(JSONObject comment, JSONObject file)
	{
		return comment.optInt("deleted") == 0 && comment.optInt("fileId") == file.optInt("id");
	}

	/** A comment at a point of a page (x and y in percent of it), or a reply to a root comment. */
	private static void commentCreate(Call call) throws Exception
	{
		JSONObject user = call.user();
		JSONObject file = file(user.optInt("id"), call.number("fileId"), false);
		String text = call.text("text");
		int parentId = call.params.optInt("parentId");
		if (parentId > 0)
		{
			JSONObject parent = Store.COMMENTS.get(parentId);
			if (parent == null || !live(parent, file))
				throw new Server.Fail("item does not exist");
			// a reply to a reply goes to its thread's root
			if (parent.optInt("parentId") > 0)
				parentId = parent.optInt("parentId");
		}
		int id = Store.nextId();
		String now = Store.now();
		Store.COMMENTS.put(id, new JSONObject().put("id", id).put("fileId", file.optInt("id")).put("parentId", parentId)
				.put("ownerId", file.optInt("ownerId")).put("userId", user.optInt("id"))
				.put("userName", user.optString("name")).put("userSurname", user.optString("surname"))
				.put("text", text).put("xAxis", axis(call, "xAxis")).put("yAxis", axis(call, "yAxis"))
				.put("pageNum", call.params.optInt("pageNum")).put("dateAdd", now).put("dateEdit", now).put("deleted", 0));
		call.put("id", id);
	}

	private static double axis(Call call, String key)
	{
		if (!call.params.has(key))
			throw new Server.Fail(key + " is required");
		double value = call.params.optDouble(key);
		if (Double.isNaN(value))
			throw new Server.Fail(key + " is invalid");
		return value;
	}

	/** The author's comment, with its file still there. */
	private static JSONObject comment(int userId, int id)
	{
		JSONObject comment = Store.COMMENTS.get(id);
		if (comment == null || comment.optInt("deleted") == 1)
			throw new Server.Fail("item does not exist");
		file(userId, comment.optInt("fileId"), false);
		return comment;
	}

	private static void commentUpdate(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject comment = comment(userId, call.number("id"));
		if (comment.optInt("userId") != userId)
			throw new Server.Fail("access denied");
		comment.put("text", call.text("text")).put("xAxis", axis(call, "xAxis")).put("yAxis", axis(call, "yAxis"))
				.put("dateEdit", Store.now());
	}

	/** By its author or the case owner; a root comment takes its replies with it. */
	private static void commentDelete(Call call) throws Exception
	{
		int userId = call.userId();
		JSONObject comment = comment(userId, call.number("id"));
		JSONObject owner = Store.CASES.get(Store.FILES.get(comment.optInt("fileId")).optInt("caseId"));
		if (comment.optInt("userId") != userId && owner.optInt("userId") != userId)
			throw new Server.Fail("access denied");
		comment.put("deleted", 1);
		for (JSONObject reply : Store.COMMENTS.values())
			if (reply.optInt("parentId") == comment.optInt("id"))
				reply.put("deleted", 1);
	}
}
