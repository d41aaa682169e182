/*
 * Replacement server (see Server): one JSON-RPC call, its params, the caller and the result being built.
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public final class Call
{
	public final String method;
	public final JSONObject params;
	/** The URL path the call was posted to. */
	public final String path;
	/** The answer's "result" object; "status" is added when the call returns. */
	public final JSONObject result = new JSONObject();

	Call(String method, JSONObject params, String path)
	{
		this.method = method;
		this.params = params;
		this.path = path;
	}

	/** The sign-in the token names, whether or not its SMS step is done. */
	public Store.Token token()
	{
		Store.Token token = Store.TOKENS.get(params.optString("token"));
		if (token == null || !Store.USERS.containsKey(token.userId))
			throw new Server.Fail("token is invalid");
		return token;
	}

	/** The signed-in user; a sign-in still waiting for its SMS code is refused. */
	public JSONObject user()
	{
		Store.Token token = token();
		if (!token.smsChecked)
			throw new Server.Fail("user does not check sms");
		return Store.USERS.get(token.userId);
	}

	public int userId()
	{
		return user().optInt("id");
	}

	/** A required, non-empty text param. */
	public String text(String key)
	{
		String value = params.optString(key, "").trim();
		if (value.isEmpty() || "null".equals(value))
			throw new Server.Fail(key + " is required");
		return value;
	}

	/** A required number param. */
	public int number(String key)
	{
		if (!params.has(key))
			throw new Server.Fail(key + " is required");
		try
		{
			return params.getInt(key);
		}
		catch (JSONException e)
		{
			throw new Server.Fail(key + " is invalid");
		}
	}

	public Call put(String key, Object value) throws JSONException
	{
		result.put(key, value);
		return this;
	}
}
