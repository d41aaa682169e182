package com.galveno.aflatum;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.galveno.aflatum.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushTest
{
	/** Logs out as a user does: Settings from the drawer, its log-out entry, and the main screen takes the result. */
	static void logOut(CasesActivity cases)
	{
		AppDriver.clickDrawerItem(cases, R.string.settings_label);
		ShadowActivity.IntentForResult request = shadowOf(cases).getNextStartedActivityForResult();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		ListView list = settings.getListView();
		Preference exit = settings.findPreference(SettingsActivity.PREF_ACCOUNT_EXIT);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == exit)
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		shadowOf(cases).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
		waitFor("the log-out", cases::isFinishing);
	}

	/** The next start of this service that the app asked for, the starts of others passed over; null when none. */
	static Intent nextStart(Class<?> service)
	{
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (service.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}
}
