/*
 * Replacement server (see Server): the tabs.* (folders) and files.* calls, uploads, downloads and previews.
 */
package stubs.server;

final class Files
{
	private Files()
	{
	}

	static void register()
	{
	}
}
