/*
 * Replacement server (see Server): the cases.* calls.
 */
package stubs.server;

import org.json.JSONObject;

final class Cases
{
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
}
