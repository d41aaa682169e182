/*
 * Drives the settings screen as a user would, with a freshly registered account signed in to the
 * main screen. The main screen opens Settings from its drawer for a result (openSettings), a
 * SettingsActivity is built from that request, preferences are tapped, and their dialogs are
 * filled by pinDialog or passwordDialog, each waiting for the toast that answers it. Settings is
 * then closed, and its result is handed back to the main screen by hand with receiveResult.
 * leaveAndComeBack pauses and resumes the main screen to see whether it asks for the PIN.
 */
package com.galveno.aflatum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Server;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.text;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsTest
{
	/** Opens Settings from the drawer; returns the request the main screen made for it. */
	private static ShadowActivity.IntentForResult openSettings(CasesActivity cases)
	{
		// Drawer position 3 is Settings. The main screen starts it for a result, so the request is
		// read with getNextStartedActivityForResult and not with getNextStartedActivity.
		Drawers.click(Drawers.list(cases), 3);
		ShadowActivity.IntentForResult request = shadowOf(cases).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	/** Taps a preference in the settings list, as a finger does. */
	private static void tap(SettingsActivity settings, String key)
	{
		ListView list = settings.getListView();
		Object preference = settings.findPreference(key);
		// The adapter's items are the Preference objects themselves, so the match is by identity.
		// A key that the list does not show is not clicked at all.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
		waitFor("the tap", () -> true);
	}

	/** Types into the PIN dialog of the preference and presses OK; waits for the toast it answers with. */
	private static void pinDialog(SettingsActivity settings, String current, String next, int expectedToast)
	{
		// This reads the dialog that the tap on this preference opened, so tap must come before
		// it. The same dialog serves the set, change and switch-off steps.
		DialogPreference preference = (DialogPreference) settings.findPreference("PREF_CHANGE_PIN_CODE");
		AlertDialog dialog = (AlertDialog) preference.getDialog();
		type(dialog.findViewById(R.id.currentPinCode), current);
		// A null next leaves the new-PIN field untouched. This is the switch-off case, where only
		// the current PIN is typed.
		if (next != null)
			type(dialog.findViewById(R.id.newPinCode), next);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// The toast is matched against the string resource's text. For example, typing 4321 and
		// 1234 must answer with pin_codes_dont_match_label.
		String expected = settings.getString(expectedToast);
		waitFor("the PIN answer", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Leaves the app and comes back to the main screen; returns the PIN screen it asks for, if any. */
	private static Activity leaveAndComeBack(ActivityController<CasesActivity> cases)
	{
		// Drains the activities started so far, so that the intent read after resuming can only be
		// one started by the return.
		while (shadowOf(cases.get()).getNextStartedActivity() != null)
			continue;
		// Stop and then restart, start and resume replay leaving the app and coming back to it;
		// any PIN screen is the next activity started.
		cases.pause().stop();
		cases.restart().start().resume();
		Intent pin = shadowOf(cases.get()).getNextStartedActivity();
		// Nothing started means no lock is on. The first test checks this with assertNull after
		// switching the lock off.
		if (pin == null)
			return null;
		Activity auth = Robolectric.buildActivity(AuthActivity.class, pin).setup().get();
		waitFor("the PIN form", () -> shown(auth.findViewById(R.id.pinCode)));
		return auth;
	}

	@Test
	public void pinLockSetAskedOnReturnSentByMailChangedAndSwitchedOff() throws Exception
	{
		String email = Accounts.register(null);
		ActivityController<CasesActivity> cases = Accounts.casesControllerFrom(Accounts.openSignIn(email, Accounts.PASSWORD));

		ShadowActivity.IntentForResult request = openSettings(cases.get());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference("PREF_BLOCKED_SCREEN");
		tap(settings, "PREF_BLOCKED_SCREEN");
		// Different PINs (4321, then 1234) are refused and leave the box unchecked; the matching
		// pair 4321 and 4321 sets the lock.
		pinDialog(settings, "4321", "1234", R.string.pin_codes_dont_match_label);
		assertFalse(lock.isChecked());
		pinDialog(settings, "4321", "4321", R.string.set_pref_pin_code_label);
		assertTrue(lock.isChecked());
		// Back closes Settings, and the main screen receives RESULT_OK explicitly, as the two
		// activities were built separately.
		settings.onBackPressed();
		shadowOf(cases.get()).receiveResult(request.intent, Activity.RESULT_OK, null);

		// back in the app, the PIN is asked; a wrong one is refused
		Activity auth = leaveAndComeBack(cases);
		type(auth.findViewById(R.id.pinCode), "1111");
		click(auth.findViewById(R.id.enterBtn));
		waitFor("the PIN error", () -> shown(auth.findViewById(R.id.pinCodeError)));
		assertEquals(auth.getString(R.string.err_pin_is_invalid), text(auth.findViewById(R.id.pinCodeError)));
		click(auth.findViewById(R.id.sendPinCodeLabel));
		// The mailed PIN must be 4321, the one set above, which the next lines then type to get
		// in.
		waitFor("the PIN by e-mail", () -> "4321".equals(Server.outbox(email)));
		type(auth.findViewById(R.id.pinCode), "4321");
		click(auth.findViewById(R.id.enterBtn));
		waitFor("the PIN screen to close", auth::isFinishing);
		// RESULT_OK from the PIN screen is what lets the main screen carry on.
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

		// change the PIN, then switch the lock off with it
		request = openSettings(cases.get());
		settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		tap(settings, "PREF_CHANGE_PIN_CODE");
		// 9876 replaces 4321, so the switch-off dialog below must be given 9876 as its current
		// PIN.
		pinDialog(settings, "4321", "9876", R.string.change_pref_pin_code_label);
		tap(settings, "PREF_BLOCKED_SCREEN");
		pinDialog(settings, "9876", null, R.string.remove_pref_pin_code_label);
		assertFalse(((CheckBoxPreference) settings.findPreference("PREF_BLOCKED_SCREEN")).isChecked());
		settings.onBackPressed();
		shadowOf(cases.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNull(leaveAndComeBack(cases));
	}

	@Test
	public void lockedAppOpenedFromTheUploadNotificationGoesToTheSignIn() throws Exception
	{
		ActivityController<CasesActivity> cases = Accounts.casesControllerFrom(Accounts.openSignIn(Accounts.register(null), Accounts.PASSWORD));
		ShadowActivity.IntentForResult request = openSettings(cases.get());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		tap(settings, "PREF_BLOCKED_SCREEN");
		pinDialog(settings, "4321", "4321", R.string.set_pref_pin_code_label);
		settings.onBackPressed();
		shadowOf(cases.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		// The main screen is destroyed with the lock on, so the next screen starts the app anew.
		cases.pause().stop().destroy();

		// the notification of an upload still running opens the main screen with no sign-in in its intent
		CasesActivity opened = Robolectric.buildActivity(CasesActivity.class, new Intent(settings, CasesActivity.class)).setup().get();
		waitFor("the sign-in", () ->
		{
			Intent next = shadowOf(opened).getNextStartedActivity();
			return next != null && AuthActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	private static void passwordDialog(SettingsActivity settings, String current, String next, int expectedToast)
	{
		AlertDialog dialog = (AlertDialog) ((DialogPreference) settings.findPreference("PREF_CHANGE_PASSWORD")).getDialog();
		type(dialog.findViewById(R.id.currentPassword), current);
		type(dialog.findViewById(R.id.newPassword), next);
		type(dialog.findViewById(R.id.repeatPassword), next);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		String expected = settings.getString(expectedToast);
		waitFor("the password answer", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsChangePasswordClearCacheSummariesAndLogOut() throws Exception
	{
		String email = Accounts.register(null);
		ActivityController<CasesActivity> cases = Accounts.casesControllerFrom(Accounts.openSignIn(email, Accounts.PASSWORD));
		ShadowActivity.IntentForResult request = openSettings(cases.get());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();

		tap(settings, "PREF_CHANGE_PASSWORD");
		// A wrong current password is refused first. The second dialog then changes the password
		// to Another-77, which the sign-in at the end uses.
		passwordDialog(settings, "not-my-password", "Another-77", R.string.err_current_password_incorrect);
		passwordDialog(settings, Accounts.PASSWORD, "Another-77", R.string.password_successfully_changed_label);

		// a cached page of 1 MB shows in the summary, and clearing the cache removes it
		File cached = new File(Const.getFolderImageCache(settings), "page.png");
		// Writes 1 << 20 = 1048576 bytes, which is 1 MB. With %.2f and the default locale this
		// reads as 1.00, or 1,00 where a comma is the decimal separator, and the summary must
		// contain that text.
		Files.write(cached.toPath(), new byte[1 << 20]);
		// Settings is rebuilt so that the cache summary is computed after the file exists.
		settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		String cacheSummary = String.valueOf(settings.findPreference("PREF_CLEAR_CACHE").getSummary());
		assertTrue(cacheSummary, cacheSummary.contains(String.format("%.2f", 1F)));
		tap(settings, "PREF_CLEAR_CACHE");
		assertFalse(cached.exists());
		assertTrue(String.valueOf(settings.findPreference("PREF_CLEAR_CACHE").getSummary()).contains(String.format("%.2f", 0F)));
		TimeZone zone = TimeZone.getDefault();
		// The time-zone summary must begin with the default zone's ID followed by " (".
		assertTrue(String.valueOf(settings.findPreference("PREF_TIMEZONE").getSummary()).startsWith(zone.getID() + " ("));
		assertEquals("1.0", String.valueOf(settings.findPreference("PREF_APP_VERSION").getSummary()));

		// log out: back to the sign-in form, the token cleared; the new password signs in
		tap(settings, "PREF_ACCOUNT_EXIT");
		// 10 is the result code that the log-out entry sets. Passing it to the main screen makes
		// that screen finish.
		assertEquals(10, shadowOf(settings).getResultCode());
		shadowOf(cases.get()).receiveResult(request.intent, 10, null);
		assertTrue(cases.get().isFinishing());
		// After log-out the stored token loads as the empty string.
		assertEquals("", DataStore.loadToken(cases.get()));
		Intent signIn = shadowOf(cases.get()).getNextStartedActivity();
		// Other activities may have started before the sign-in, so intents are skipped until
		// AuthActivity's.
		while (!AuthActivity.class.getName().equals(signIn.getComponent().getClassName()))
			signIn = shadowOf(cases.get()).getNextStartedActivity();
		Activity auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup().get();
		waitFor("the sign-in form", () -> shown(auth.findViewById(R.id.enterBtn)));
		type(auth.findViewById(R.id.email), email);
		type(auth.findViewById(R.id.password), "Another-77");
		click(auth.findViewById(R.id.enterBtn));
		// The test ends when signing in with Another-77 reaches the main screen.
		Accounts.casesFrom(auth);
	}
}
