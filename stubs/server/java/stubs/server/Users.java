/*
 * Replacement server (see Server): the users.* calls and the app/version REST call.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Puts handlers for the app/version path and the users.* method names into Server's route and
 * method tables, so register must run before those tables are consulted; the handlers read the
 * call's parameters, read and change user records held in Store, and report rejected input by
 * throwing Server.Fail with a message. Sign-in is a sequence: users.auth gives a token and, when
 * the account has a phone and the device is not yet confirmed, asks for two-factor auth.
 * users.getSmsCode then stores a four-digit code on that device and sends it, and
 * users.checkSmsCode matches it, clears it and marks the device and token confirmed. app/version
 * compares the client's dotted version number by number against the minimum version.
 */
final class Users
{
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern PHONE = Pattern.compile("[0-9+()\\- ]+");

	private Users()
	{
	}

	static void register()
	{
		Server.ROUTES.put("/api/2.10/app/version", Users::appVersion);
		Server.METHODS.put("users.register", Users::registerUser);
		Server.METHODS.put("users.auth", Users::auth);
		Server.METHODS.put("users.getSmsCode", call -> sendSmsCode(call.token()));
		Server.METHODS.put("users.checkSmsCode", Users::checkSmsCode);
		Server.METHODS.put("users.passRecover", Users::passRecover);
		Server.METHODS.put("users.getBlockScreen", call -> call.put("blockScreen", call.user().optString("blockScreen", "0")));
		Server.METHODS.put("users.setBlockScreen", call -> call.user().put("blockScreen", "1".equals(call.text("blockScreen")) ? "1" : "0"));
		Server.METHODS.put("users.setPin", call -> call.user().put("pin", pin(call)));
		Server.METHODS.put("users.checkPin", Users::checkPin);
		Server.METHODS.put("users.getPinToEmail", Users::pinToEmail);
		Server.METHODS.put("users.passChange", Users::passChange);
		Server.METHODS.put("users.getSettings", call -> call.put("data", settings(call.user())));
		Server.METHODS.put("users.setDevice", Users::setDevice);
	}

	/** The app's state for its version: block 0 none, 1 out of date, 2 locked, 3 API not working (data.json "app"). */
	private static void appVersion(HttpExchange exchange, String path, Map<String, String> query) throws Exception
	{
		JSONObject app = Server.data().getJSONObject("app");
		int block = app.optInt("block");
		if (block == 0 && compareVersions(query.get("v"), app.optString("minVersion", "0")) < 0)
			block = 1;
		JSONObject data = new JSONObject().put("block", block).put("blockText", block == 0 ? "" : app.optString("blockText"));
		Server.replyResult(exchange, new JSONObject().put("data", data));
	}

	static int compareVersions(String a, String b)
	{
		String[] x = (a == null ? "0" : a).split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i)
	{
		try
		{
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	static boolean simple(String password)
	{
		return password.length() < 6 || password.chars().distinct().count() < 3;
	}

	private static void registerUser(Call call) throws Exception
	{
		String email = call.text("email");
		String name = call.text("name");
		String surname = call.text("surname");
		String password = call.text("password");
		if (!EMAIL.matcher(email).matches())
			throw new Server.Fail("email is invalid");
		if (simple(password))
			throw new Server.Fail("simple password");
		String phone = call.params.optString("phone", "");
		if (!phone.isEmpty() && !PHONE.matcher(phone).matches())
			throw new Server.Fail("phone has invalid characters");
		if (Store.userByEmail(email) != null)
			throw new Server.Fail("user already exist");
		int id = Store.nextId();
		JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", password)
				.put("name", name).put("surname", surname).put("patronymic", call.params.optString("patronymic", ""))
				.put("phone", phone).put("profession", call.params.optInt("profession"))
				.put("professionComment", call.params.optString("professionComment", ""))
				.put("pin", call.params.optString("pin", "")).put("blockScreen", "0").put("blocked", false)
				.put("devices", new JSONObject());
		Store.USERS.put(id, user);
		Cases.acceptInvites(user);
	}

	private static void auth(Call call) throws Exception
	{
		JSONObject user = Store.userByEmail(call.text("login"));
		if (user == null || !user.getString("password").equals(call.params.optString("password")))
			throw new Server.Fail("auth error");
		if (user.optBoolean("blocked"))
			throw new Server.Fail("user blocked");
		String deviceCode = call.text("deviceCode");
		JSONObject device = Store.device(user, deviceCode);
		if (device.optBoolean("blocked"))
			throw new Server.Fail("user blocked device");
		device.put("info", call.params.optString("deviceInfo"));
		// a phone on the account asks for an SMS code on each device not yet confirmed
		boolean needSms = !user.optString("phone").isEmpty() && !device.optBoolean("confirmed");
		call.put("userId", user.getInt("id")).put("token", Store.newToken(user.getInt("id"), deviceCode, !needSms))
				.put("needTwoFactAuth", needSms ? 1 : 0);
	}

	private static void sendSmsCode(Store.Token token) throws Exception
	{
		JSONObject user = Store.USERS.get(token.userId);
		// the SMS gateway needs a number to dial: a phone field with no digits is no phone
		if (user.optString("phone").replaceAll("\\D", "").isEmpty())
			throw new Server.Fail("phone not specified");
		String code = Store.digits(4);
		Store.device(user, token.deviceCode).put("smsCode", code);
		Server.send(user.getString("phone"), code);
	}

	private static void checkSmsCode(Call call) throws Exception
	{
		Store.Token token = call.token();
		JSONObject device = Store.device(Store.USERS.get(token.userId), token.deviceCode);
		String code = device.optString("smsCode", "");
		if (code.isEmpty() || !code.equals(call.params.optString("smsCode")))
			throw new Server.Fail("auth error");
		device.remove("smsCode");
		device.put("confirmed", true);
		token.smsChecked = true;
	}

	private static void passRecover(Call call) throws Exception
	{
		String email = call.text("email");
		if (!EMAIL.matcher(email).matches())
			throw new Server.Fail("email is invalid");
		JSONObject user = Store.userByEmail(email);
		if (user == null)
			throw new Server.Fail("user does not exist");
		String password = Store.newPassword();
		user.put("password", password);
		Server.send(user.getString("email"), password);
	}

	private static String pin(Call call)
	{
		String pin = call.text("pin");
		if (!pin.matches("\\d{4,}"))
			throw new Server.Fail("pin is invalid");
		return pin;
	}

	private static void checkPin(Call call) throws Exception
	{
		JSONObject user = call.user();
		String pin = user.optString("pin");
		if (pin.isEmpty() || !pin.equals(call.params.optString("pin")))
			throw new Server.Fail("auth error");
	}

	private static void pinToEmail(Call call) throws Exception
	{
		JSONObject user = call.user();
		if (user.optString("pin").isEmpty())
			throw new Server.Fail("pin is required");
		Server.send(user.getString("email"), user.getString("pin"));
	}

	private static void passChange(Call call) throws Exception
	{
		JSONObject user = call.user();
		if (!user.getString("password").equals(call.params.optString("password")))
			throw new Server.Fail("password is invalid");
		String newPassword = call.text("newPassword");
		if (simple(newPassword))
			throw new Server.Fail("simple password");
		user.put("password", newPassword);
	}

	private static void setDevice(Call call) throws Exception
	{
		JSONObject device = Store.device(call.user(), call.text("deviceCode"));
		device.put("info", call.params.optString("deviceInfo", device.optString("info")));
		device.put("pushToken", call.params.optString("pushToken", ""));
	}

	/** The profile as users.getSettings gives it; the drive figures count the user's files. */
	static JSONObject settings(JSONObject user) throws Exception
	{
		long available = Services.quota(user.getInt("id"));
		long used = Store.driveUsed(user.getInt("id"));
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		int offset = zone.getRawOffset() / 60000;
		return new JSONObject().put("id", user.getInt("id")).put("email", user.getString("email"))
				.put("name", user.getString("name")).put("surname", user.getString("surname"))
				.put("patronymic", user.optString("patronymic")).put("phone", user.optString("phone"))
				.put("driveAvailable", available).put("driveUsed", used)
				.put("driveUsedPerc", available > 0 ? (int) (used * 100 / available) : 0)
				.put("smsNotify", 0).put("emailNotify", 1).put("pushNotify", 1)
				.put("reminderSmsFlag", 0).put("reminderEmailFlag", 1).put("reminderPushFlag", 1)
				.put("timeZoneAutoDetect", 1)
				.put("timezone", new JSONObject().put("name", zone.getID())
						.put("offset", String.format(java.util.Locale.US, "%+03d:%02d", offset / 60, Math.abs(offset % 60))));
	}
}
