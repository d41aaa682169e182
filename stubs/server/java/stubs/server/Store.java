/*
 * Replacement server (see Server): the accounts, sign-in tokens and devices it keeps, in memory.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Store
{
	/** Every call runs under this lock. */
	public static final Object LOCK = new Object();

	/** A sign-in: the user, the device it was made on, and whether the SMS step is done. */
	public static final class Token
	{
		public final int userId;
		public final String deviceCode;
		public boolean smsChecked;

		Token(int userId, String deviceCode, boolean smsChecked)
		{
			this.userId = userId;
			this.deviceCode = deviceCode;
			this.smsChecked = smsChecked;
		}
	}

	/** id -> user: id, email, password, name, surname, patronymic, phone, profession, pin, blockScreen, blocked, devices. */
	public static final Map<Integer, JSONObject> USERS = new LinkedHashMap<>();
	public static final Map<String, Token> TOKENS = new HashMap<>();
	/** The service's records, id -> record, in the shapes of its answers (cases.*, events.*, tabs.*, files.* ...). */
	public static final Map<Integer, JSONObject> CASES = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> MEMBERS = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> NOTES = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> PERMISSIONS = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> EVENTS = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> TABS = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> FILES = new LinkedHashMap<>();
	public static final Map<Integer, JSONObject> COMMENTS = new LinkedHashMap<>();
	/** file id -> its bytes. */
	public static final Map<Integer, byte[]> BYTES = new HashMap<>();
	/** user id -> the services bought (service records with dateStart, dateEnd, active, boughtPrice). */
	public static final Map<Integer, List<JSONObject>> BOUGHT = new HashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();
	private static int sNextId = 1;

	private Store()
	{
	}

	public static int nextId()
	{
		return sNextId++;
	}

	public static JSONObject userByEmail(String email)
	{
		for (JSONObject user : USERS.values())
			if (user.optString("email").equalsIgnoreCase(email))
				return user;
		return null;
	}

	/** The device entry of a user (deviceCode -> {confirmed, blocked, info, pushToken}), made on first use. */
	public static JSONObject device(JSONObject user, String deviceCode) throws JSONException
	{
		JSONObject devices = user.getJSONObject("devices");
		JSONObject device = devices.optJSONObject(deviceCode);
		if (device == null)
		{
			device = new JSONObject().put("confirmed", false).put("blocked", false);
			devices.put(deviceCode, device);
		}
		return device;
	}

	/** Bytes of the files a user owns (deleted ones not counted). */
	public static long driveUsed(int userId)
	{
		long used = 0;
		for (JSONObject file : FILES.values())
			if (file.optInt("ownerId") == userId && file.optInt("deleted") == 0)
				used += file.optLong("fileSize");
		return used;
	}

	/** Blocks a user's device, as the service's staff would: signing in from it is refused. */
	public static void blockDevice(String email, String deviceCode) throws JSONException
	{
		synchronized (LOCK)
		{
			device(userByEmail(email), deviceCode).put("blocked", true);
		}
	}

	/** The push token a user's device registered with users.setDevice: where the service sends its pushes; null when none. */
	public static String pushToken(String email, String deviceCode) throws JSONException
	{
		synchronized (LOCK)
		{
			JSONObject device = userByEmail(email).getJSONObject("devices").optJSONObject(deviceCode);
			return device == null || device.optString("pushToken").isEmpty() ? null : device.getString("pushToken");
		}
	}

	public static String newToken(int userId, String deviceCode, boolean smsChecked)
	{
		String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		TOKENS.put(token, new Token(userId, deviceCode, smsChecked));
		return token;
	}

	public static String digits(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(RANDOM.nextInt(10));
		return sb.toString();
	}

	public static String newPassword()
	{
		String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++)
			sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
		return sb.toString();
	}

	/** The service's date format, both ways. */
	public static String format(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}

	public static String now()
	{
		return format(new Date());
	}
}
