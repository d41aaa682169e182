package com.galveno.aflatum;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.TabInfo;
import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.fragments.EventsViewFragment;
import com.galveno.aflatum.services.RegistrationIntentService;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import ru.pelvomex.utils.Utils;
import stubs.server.Store;

import static com.galveno.aflatum.AppDriver.waitFor;
import static com.galveno.aflatum.EventDriver.day;
import static com.galveno.aflatum.EventDriver.event;
import static com.galveno.aflatum.EventDriver.newCase;
import static com.galveno.aflatum.EventDriver.otherDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PushTest
{
	/** Logs out as a user does: Settings from the drawer, its log-out entry, and the main screen takes the result. */
	static void logOut(CasesActivity cases)
	{
		Drawers.click(Drawers.list(cases), 3); // Settings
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
			if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Runs a start of the push registration service as Android would, and waits until its worker is done. */
	private static void run(Intent start)
	{
		ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class, start).create()
				.startCommand(0, 1);
		waitFor("the registration service", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	private static String pushToken() throws Exception
	{
		return InstanceID.getInstance(app()).getToken(app().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
	}

	@Test
	public void signInRegistersThePushTokenAndLogOutDeletesIt() throws Exception
	{
		String email = Accounts.register(null);
		String device = Utils.getUniqueDeviceID(app());
		CasesActivity cases = Accounts.signIn(email);
		Intent register = nextStart(RegistrationIntentService.class);
		assertEquals(RegistrationIntentService.ACTION_GET_TOKEN, register.getAction());
		run(register);
		String first = pushToken();
		assertEquals(first, Store.pushToken(email, device));

		// sent once: the main screen's next start does not send it again
		RegistrationIntentService.start(cases, false);
		assertNull(nextStart(RegistrationIntentService.class));

		// log-out deletes it here; the next sign-in registers a new one
		logOut(cases);
		Intent delete = nextStart(RegistrationIntentService.class);
		assertEquals(RegistrationIntentService.ACTION_DELETE_TOKEN, delete.getAction());
		run(delete);
		Accounts.signIn(email);
		run(nextStart(RegistrationIntentService.class));
		assertNotEquals(first, pushToken());
		assertEquals(pushToken(), Store.pushToken(email, device));
	}

	/**
	 * A push message as the push service hands it over: a broadcast to the push receiver, which starts the app's
	 * service that the manifest declares for that action; that service shows it. The notification shown is returned.
	 */
	private static Notification push(String groupId, String head, String message) throws Exception
	{
		while (shadowOf(app()).getNextStartedService() != null)
			continue;
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.setComponent(new ComponentName(app(), GcmReceiver.class)).putExtra("from", app().getString(R.string.gcm_defaultSenderId))
				.putExtra("groupId", groupId).putExtra("head", head).putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app()).getNextStartedService();
		ServiceInfo listener = app().getPackageManager().resolveService(new Intent(start.getAction()).setPackage(start.getPackage()), 0)
				.serviceInfo;
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(listener.name);
		Robolectric.buildService(type, start).create().startCommand(0, 1);
		return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
	}

	/** Taps the notification; the activity it starts. */
	private static Intent tap(Notification notification) throws Exception
	{
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void pushMessagesAreNotifiedAndATapOpensTheirScreen() throws Exception
	{
		String email = Accounts.register(null);
		UserTokens other = otherDevice(email);
		int caseId = newCase(other, "Иск Лебедева");
		int eventId = event(other, caseId, "Заседание по иску", day(12), 10);
		Accounts.signIn(email);

		// an event's reminder: the event, in the widgets' activity
		Notification reminder = push("eventReminder_" + eventId, "Напоминание", "Заседание через час");
		assertEquals("Напоминание", reminder.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Заседание через час", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		AppWidgetActivity shown = Robolectric.buildActivity(AppWidgetActivity.class, tap(reminder)).setup().get();
		waitFor("the event", () -> shown.getSupportFragmentManager().findFragmentByTag("dialog") instanceof EventsViewFragment
				&& shown.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
		assertEquals("Заседание по иску", AppDriver.text(shown.getSupportFragmentManager().findFragmentByTag("dialog").getView()
				.findViewById(R.id.name)));

		// news of a case, of a folder or of an event in it: the case's screen, through the sign-in
		int folderId = 0;
		for (TabInfo tab : new Connector(app()).cases_getById(other.token, caseId).tabsList)
			if (tab.type == 3)
				folderId = tab.id;
		for (String groupId : new String[]{"case_" + caseId, "tab_" + folderId, "event_" + eventId})
		{
			Notification news = push(groupId, null, "Изменения в деле");
			assertEquals(app().getString(R.string.gcm_title), news.extras.getString(Notification.EXTRA_TITLE));
			Intent open = tap(news);
			assertEquals(AuthActivity.class.getName(), open.getComponent().getClassName());
			CasesActivity cases = Accounts.casesFrom(Robolectric.buildActivity(AuthActivity.class, open).setup().get());
			waitFor("the case's screen for " + groupId, () ->
			{
				Fragment screen = cases.getFragmentManager().findFragmentByTag(CasesActivity.ECasesFragments.CASE_TABS.name());
				return screen != null && screen.isResumed() && screen.getArguments().getInt(CasesActivity.EXTRA_CASE_ID) == caseId;
			});
			CasesActivity.ECasesFragments.clearFragments(); // the next tap starts the app anew
		}
	}

	@Test
	public void aPushMessagesGroupNamesTheScreenToOpen() throws Exception
	{
		assertNull("a message without text is not shown", push("eventReminder_3", "Напоминание", ""));
		// the plain ones first: the notifications reuse one PendingIntent, and Robolectric's FLAG_UPDATE_CURRENT
		// keeps old extras that Android would drop
		String[][] groups = {{"cases_5", null}, {"", null}, {"tab_7", "cases_tab_id"}, {"note_8", "cases_note_id"}, {"file_9", "cases_file_id"},
				{"file_comment_9", "cases_file_id"}};
		for (String[] group : groups)
		{
			Intent open = tap(push(group[0], "Дело", "Новое в деле"));
			assertEquals(AuthActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(group[0], group[1], open.getStringExtra(CasesActivity.EXTRA_PARAM_NAME));
			assertEquals(group[0], group[1] == null ? 0 : Integer.parseInt(group[0].substring(group[0].lastIndexOf('_') + 1)),
					open.getIntExtra(CasesActivity.EXTRA_PARAM_ID, 0));
		}
	}
}
