/*
 * Replacement server (see Server): the services.* calls over the catalogue in data.json, what each user bought, and
 * billing.checkGooglePlayPaySub.
 *
 * Store.BOUGHT: user id -> copies of catalogue services with dateStart, dateEnd (dateStart + the service's period in
 * days), active 1, boughtPrice, and purchaseToken (the store purchase they came from).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Services
{
	/** The older API path, where services.getList answers a flat list. */
	private static final String API_2_7 = "/api/2.7";

	private Services()
	{
	}

	static void register()
	{
		Server.METHODS.put("services.getList", Services::list);
		Server.METHODS.put("services.getListByToken", Services::listByToken);
		Server.METHODS.put("services.checkAccess", call -> call.put("data", allowed(call.userId(), call.text("operation")) ? 1 : 0));
		Server.METHODS.put("services.saveStat", call -> call.user());
		Server.METHODS.put("billing.checkGooglePlayPaySub", Services::checkPlaySubscription);
	}

	/**
	 * A store subscription the app reports (data = the purchase's JSON as the store gave it). The store's signature
	 * can't be checked here: the purchase is taken as the store reported it, and its service (extId = productId)
	 * counts as bought from then on, once per purchase token.
	 */
	private static void checkPlaySubscription(Call call) throws Exception
	{
		int userId = call.userId();
		call.text("signature");
		JSONObject purchase;
		try
		{
			purchase = new JSONObject(call.text("data"));
		}
		catch (org.json.JSONException e)
		{
			throw new Server.Fail("data is invalid");
		}
		if (purchase.optInt("purchaseState", -1) != 0)
			throw new Server.Fail("data is invalid");
		String token = purchase.optString("purchaseToken", "");
		if (token.isEmpty())
			throw new Server.Fail("purchaseToken is required");
		JSONObject service = null;
		for (JSONObject one : catalogue())
			if (!one.optString("extId").isEmpty() && one.optString("extId").equals(purchase.optString("productId")))
				service = one;
		if (service == null)
			throw new Server.Fail("item does not exist");
		List<JSONObject> bought = Store.BOUGHT.computeIfAbsent(userId, id -> new ArrayList<>());
		for (JSONObject one : bought)
			if (token.equals(one.optString("purchaseToken")))
				return;
		java.util.Calendar end = java.util.Calendar.getInstance();
		end.add(java.util.Calendar.DAY_OF_MONTH, service.optInt("period"));
		bought.add(new JSONObject(service.toString()).put("dateStart", Store.now()).put("dateEnd", Store.format(end.getTime()))
				.put("active", 1).put("boughtPrice", service.optString("price")).put("purchaseToken", token));
	}

	/** Every service of the catalogue, in catalogue order. */
	static List<JSONObject> catalogue() throws Exception
	{
		List<JSONObject> all = new ArrayList<>();
		JSONArray categories = Server.data().getJSONArray("services");
		for (int i = 0; i < categories.length(); i++)
		{
			JSONArray groups = categories.getJSONObject(i).getJSONArray("groups");
			for (int j = 0; j < groups.length(); j++)
			{
				JSONArray services = groups.getJSONObject(j).getJSONArray("services");
				for (int k = 0; k < services.length(); k++)
					all.add(services.getJSONObject(k));
			}
		}
		return all;
	}

	/** The active services the user bought. */
	static List<JSONObject> bought(int userId)
	{
		List<JSONObject> active = new ArrayList<>();
		String now = Store.now();
		for (JSONObject service : Store.BOUGHT.getOrDefault(userId, new ArrayList<>()))
			if (service.optString("dateEnd").compareTo(now) > 0)
				active.add(service);
		return active;
	}

	/** An operation is open to a paid account (type 1) or to one that bought a service made for that operation. */
	static boolean allowed(int userId, String operation)
	{
		for (JSONObject service : bought(userId))
			if (service.optInt("type") == 1 || operation.equals(service.optString("method")))
				return true;
		return false;
	}

	/** The drive quota: the largest diskQuota of the user's active bought services, else the free quota of "app". */
	static long quota(int userId) throws Exception
	{
		long quota = 0;
		for (JSONObject service : bought(userId))
			quota = Math.max(quota, service.optLong("diskQuota"));
		return quota > 0 ? quota : Server.data().getJSONObject("app").getLong("diskQuota");
	}

	private static void list(Call call) throws Exception
	{
		call.user();
		int type = call.params.optInt("type");
		if (call.path.endsWith(API_2_7))
		{
			JSONArray services = new JSONArray();
			for (JSONObject service : page(call, catalogue()))
				if (type <= 0 || service.optInt("type") == type)
					services.put(service);
			call.put("services", services);
			return;
		}
		String since = call.params.optString("getChangesAfterDate", "");
		boolean changed = since.isEmpty() || Server.data().getString("servicesUpdated").compareTo(since) > 0;
		call.put("categories", changed ? Server.data().getJSONArray("services") : new JSONArray());
	}

	private static void listByToken(Call call) throws Exception
	{
		int userId = call.userId();
		List<JSONObject> services = call.params.optInt("active", 1) == 1 ? bought(userId)
				: Store.BOUGHT.getOrDefault(userId, new ArrayList<>());
		call.put("services", new JSONArray(page(call, services)));
	}

	/** The limit/offset slice of a list. */
	static List<JSONObject> page(Call call, List<JSONObject> list)
	{
		int offset = Math.max(0, call.params.optInt("offset"));
		int limit = call.params.optInt("limit");
		int end = limit > 0 ? Math.min(list.size(), offset + limit) : list.size();
		return offset >= end ? new ArrayList<>() : list.subList(offset, end);
	}
}
