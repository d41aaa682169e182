/*
 * Robolectric tests of the launcher screen AuthActivity, against the server that AppTestRunner
 * starts and keeps for the whole run. They cover sign-in, registration, password restore, SMS
 * device confirmation, sign-in by stored token, the app-block dialogs and a blocked device. The
 * tests read the server's side effects through stubs.server: Server.outbox gives what was last
 * sent to a phone or e-mail, and Server.outboxCount gives how many messages went there.
 * Server.setAppBlock and Store.blockDevice set up blocking. E-mails carry System.nanoTime so that
 * accounts from different tests never collide. The block mode is reset in a finally block so later
 * tests start unblocked.
 */
package com.galveno.aflatum;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Spinner;

import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.RegisterData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.pelvomex.utils.Utils;
import stubs.server.Server;
import stubs.server.Store;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.find;
import static com.galveno.aflatum.AppDriver.findText;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.text;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AuthActivityTest
{
	/**
	 * Builds and resumes the launcher, then waits for the sign-in button, since the form appears
	 * only after the launcher's startup work.
	 */
	private static Activity launch()
	{
		Activity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		waitFor("the sign-in form", () -> shown(activity.findViewById(R.id.enterBtn)));
		return activity;
	}

	@Test
	public void launcherShowsSignInOnNewInstall()
	{
		Activity activity = launch();
		assertTrue(shown(activity.findViewById(R.id.email)));
		assertTrue(shown(activity.findViewById(R.id.password)));
		assertTrue(shown(activity.findViewById(R.id.regLabel)));
		assertTrue(shown(activity.findViewById(R.id.restorePassLabel)));
	}

	/**
	 * The spinner is set by enum ordinal, which relies on the spinner listing professions in
	 * EProfession order. The register button is clicked last.
	 */
	private static void fillRegistration(Activity activity, String email, String surname)
	{
		type(activity.findViewById(R.id.email), email);
		type(activity.findViewById(R.id.password), Accounts.PASSWORD);
		type(activity.findViewById(R.id.surname), surname);
		type(activity.findViewById(R.id.firstName), "Анна");
		((Spinner) activity.findViewById(R.id.profession)).setSelection(RegisterData.EProfession.BARRISTER.ordinal());
		click(activity.findViewById(R.id.regBtn));
	}

	@Test
	public void registerThenTheSameEmailIsRefused()
	{
		// A nanoTime-based e-mail keeps this account new, since the server keeps accounts for the
		// whole run.
		String email = "reg" + System.nanoTime() + "@mail.example";
		Activity activity = launch();
		click(activity.findViewById(R.id.regLabel));
		waitFor("the registration form", () -> shown(activity.findViewById(R.id.regBtn)));
		fillRegistration(activity, email, "Сидорова");
		waitFor("back on the sign-in form", () -> shown(activity.findViewById(R.id.enterBtn)));
		// A successful registration returns to the sign-in form and shows the success toast.
		assertEquals(activity.getString(R.string.reg_success_result), ShadowToast.getTextOfLatestToast());

		click(activity.findViewById(R.id.regLabel));
		waitFor("the registration form", () -> shown(activity.findViewById(R.id.regBtn)));
		// The same e-mail a second time is refused by the server, and the error shows under the
		// e-mail field.
		fillRegistration(activity, email, "Сидорова");
		waitFor("the e-mail error", () -> shown(activity.findViewById(R.id.emailError)));
		assertEquals(activity.getString(R.string.err_user_already_exist), text(activity.findViewById(R.id.emailError)));
	}

	@Test
	public void registrationWithoutSurnameIsRefusedOnTheForm()
	{
		String email = "nosurname" + System.nanoTime() + "@mail.example";
		Activity activity = launch();
		click(activity.findViewById(R.id.regLabel));
		waitFor("the registration form", () -> shown(activity.findViewById(R.id.regBtn)));
		fillRegistration(activity, email, "");
		// The surname error shows with no wait, because the check runs on the form itself.
		assertTrue(shown(activity.findViewById(R.id.surnameError)));
		// no call was made: the form is not locked for one
		assertTrue(activity.findViewById(R.id.regBtn).isEnabled());
		assertTrue(activity.findViewById(R.id.email).isEnabled());
	}

	@Test
	public void signInRunsBootstrapAndOpensCasesWithTheUsersName() throws Exception
	{
		String email = Accounts.register(null);
		CasesActivity cases = Accounts.signIn(email);
		DrawerLayout drawer = find(cases.getWindow().getDecorView(), DrawerLayout.class);
		// Opens the drawer without animation; the expected header is the first name and surname
		// that Accounts.register sends.
		drawer.openDrawer(Gravity.LEFT, false);
		waitFor("the user's name in the drawer header", () -> findText(drawer, "Иван Петров") != null);
	}

	@Test
	public void wrongPasswordShowsTheSignInError() throws Exception
	{
		String email = Accounts.register(null);
		// The wrong password shows the invalid-field error and leaves the sign-in button in place.
		Activity auth = Accounts.openSignIn(email, "wrong-password");
		waitFor("the sign-in error", () -> shown(auth.findViewById(R.id.emailPassError)));
		assertEquals(auth.getString(R.string.err_field_is_invalid2), text(auth.findViewById(R.id.emailPassError)));
		assertNotNull(auth.findViewById(R.id.enterBtn));
	}

	@Test
	public void smsStepConfirmsTheDeviceWithTheServersCode() throws Exception
	{
		// The phone number is built from nanoTime, so each run uses a fresh one; for example, a
		// remainder of 234567 gives "+7 900 1234567".
		String phone = "+7 900 " + (1000000 + (int) (System.nanoTime() % 8999999));
		String email = Accounts.register(phone);
		Activity auth = Accounts.openSignIn(email, Accounts.PASSWORD);
		waitFor("the SMS code form", () -> shown(auth.findViewById(R.id.smsCode)));
		String first = Server.outbox(phone);
		assertNotNull(first);

		// Types whichever of "0000" and "1111" differs from the code the server sent, so the first
		// attempt is always wrong.
		type(auth.findViewById(R.id.smsCode), "0000".equals(first) ? "1111" : "0000");
		click(auth.findViewById(R.id.enterBtn));
		waitFor("the wrong-code error", () -> shown(auth.findViewById(R.id.smsCodeError)));
		assertEquals(auth.getString(R.string.err_invalid_code), text(auth.findViewById(R.id.smsCodeError)));

		// "repeat" shows once the countdown ends; it asks the server for a new code
		click(auth.findViewById(R.id.repeatLabel));
		// A count of 2 means the second code has arrived; outbox then gives that code.
		waitFor("a new code", () -> Server.outboxCount(phone) == 2);
		type(auth.findViewById(R.id.smsCode), Server.outbox(phone));
		click(auth.findViewById(R.id.enterBtn));
		Accounts.casesFrom(auth);

		// the device is confirmed now: after logging out, the next sign-in asks for no code
		AuthActivity.start(RuntimeEnvironment.getApplication(), true);
		Activity again = Accounts.openSignIn(email, Accounts.PASSWORD);
		Accounts.casesFrom(again);
		// The count stays 2, which shows the second sign-in sent no new SMS.
		assertEquals(2, Server.outboxCount(phone));
	}

	@Test
	public void smsCodeThatCannotBeSentLeavesTheDeviceSignedOut() throws Exception
	{
		// a phone field with no number in it: two-factor sign-in, but no SMS can go to it
		String email = Accounts.register("-");
		Activity auth = Accounts.openSignIn(email, Accounts.PASSWORD);
		waitFor("the sign-in error", () -> shown(auth.findViewById(R.id.emailPassError)));
		// A number that cannot take an SMS gives the phone-not-specified error, stores no token
		// and starts no screen.
		assertEquals(auth.getString(R.string.err_phone_not_specified), text(auth.findViewById(R.id.emailPassError)));
		assertNull(DataStore.loadToken(auth));
		assertNull(shadowOf(auth).getNextStartedActivity());
	}

	@Test
	public void restoreSetsANewPasswordThatSignsIn() throws Exception
	{
		String email = Accounts.register(null);
		Activity auth = launch();
		// The e-mail is typed on the sign-in form before the restore link is clicked; the restore
		// button is pressed without typing it again.
		type(auth.findViewById(R.id.email), email);
		click(auth.findViewById(R.id.restorePassLabel));
		waitFor("the restore form", () -> shown(auth.findViewById(R.id.restoreBtn)));
		click(auth.findViewById(R.id.restoreBtn));
		waitFor("back on the sign-in form", () -> shown(auth.findViewById(R.id.enterBtn)));
		assertEquals(auth.getString(R.string.restore_success_label), ShadowToast.getTextOfLatestToast());

		// The server's message to the e-mail carries the new password, which must sign in.
		String password = Server.outbox(email);
		type(auth.findViewById(R.id.email), email);
		type(auth.findViewById(R.id.password), password);
		click(auth.findViewById(R.id.enterBtn));
		Accounts.casesFrom(auth);
	}

	@Test
	public void restoreForAnUnknownEmailShowsItsError()
	{
		// The nanoTime-based e-mail belongs to no account, so the restore is refused with the
		// unknown-user error.
		Activity auth = launch();
		type(auth.findViewById(R.id.email), "nobody" + System.nanoTime() + "@mail.example");
		click(auth.findViewById(R.id.restorePassLabel));
		waitFor("the restore form", () -> shown(auth.findViewById(R.id.restoreBtn)));
		click(auth.findViewById(R.id.restoreBtn));
		waitFor("the e-mail error", () -> shown(auth.findViewById(R.id.emailError)));
		assertEquals(auth.getString(R.string.err_user_dont_exist), text(auth.findViewById(R.id.emailError)));
	}

	@Test
	public void nextStartSignsInWithTheStoredToken() throws Exception
	{
		Accounts.signIn(Accounts.register(null));
		Activity next = Robolectric.buildActivity(AuthActivity.class).setup().get();
		CasesActivity cases = Accounts.casesFrom(next);
		// The extra defaults to true, so a missing extra fails the test as well as a true one.
		assertFalse(cases.getIntent().getBooleanExtra(AuthActivity.EXTRA_ENTER_PASS, true));
	}

	@Test
	public void eventTypeIconsLoadedAgainADayLaterStayWhole() throws Exception
	{
		Accounts.signIn(Accounts.register(null));
		// Records the size of the first event-type icon file, then moves the last-check time two
		// days back so that the next start downloads the icons again.
		File icon = Const.getFolderInAppEventTypeIcon(RuntimeEnvironment.getApplication()).listFiles()[0];
		long size = icon.length();
		// a day later the next start loads the event types and their icons again
		DataStore.saveTimeCheckedCasesTypeLastUpdated(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		Accounts.casesFrom(Robolectric.buildActivity(AuthActivity.class).setup().get());
		// An equal size after the second download means the rewritten file is whole.
		assertEquals(size, icon.length());
	}

	/**
	 * Waits until the latest dialog is showing and contains the given message, then returns it.
	 */
	private static Dialog blockDialog(Activity auth, int messageId)
	{
		String message = auth.getString(messageId);
		waitFor("the version dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void versionDialogLetsTheUserGoOnOnlyWhenOutOfDate() throws Exception
	{
		String email = Accounts.register(null);
		try
		{
			// Block mode 1 brings the out-of-date dialog; its negative button lets sign-in go on
			// to the main screen.
			Server.setAppBlock(1, "");
			Activity auth = Accounts.openSignIn(email, Accounts.PASSWORD);
			AlertDialog outOfDate = (AlertDialog) blockDialog(auth, R.string.dialog_block_app_out_of_date);
			click(outOfDate.getButton(DialogInterface.BUTTON_NEGATIVE));
			Accounts.casesFrom(auth);

			// Mode 2 brings the locked dialog with no negative button. Once the progress view is
			// gone, no screen has been started.
			Server.setAppBlock(2, "");
			Activity locked = Robolectric.buildActivity(AuthActivity.class).setup().get();
			AlertDialog lockedDialog = (AlertDialog) blockDialog(locked, R.string.dialog_block_app_locked);
			assertFalse(shown(lockedDialog.getButton(DialogInterface.BUTTON_NEGATIVE)));
			waitFor("a while", () -> !shown(locked.findViewById(R.id.progressLayout)));
			assertNull(shadowOf(locked).getNextStartedActivity());

			// Mode 3 brings the API-not-working dialog. The block is lifted before its positive
			// button is clicked, so the retry reaches the main screen.
			Server.setAppBlock(3, "");
			Activity down = Robolectric.buildActivity(AuthActivity.class).setup().get();
			AlertDialog downDialog = (AlertDialog) blockDialog(down, R.string.dialog_block_api_not_work_label);
			Server.setAppBlock(0, "");
			click(downDialog.getButton(DialogInterface.BUTTON_POSITIVE));
			Accounts.casesFrom(down);
		}
		finally
		{
			// Resets the server's block mode even when an assertion fails, so other tests start
			// unblocked.
			Server.setAppBlock(0, "");
		}
	}

	@Test
	public void blockedDeviceGetsTheSupportScreen() throws Exception
	{
		String email = Accounts.register(null);
		// Blocks this emulated device's ID for the account on the server side, before sign-in.
		Store.blockDevice(email, Utils.getUniqueDeviceID(RuntimeEnvironment.getApplication()));
		Activity auth = Accounts.openSignIn(email, Accounts.PASSWORD);
		waitFor("the support screen", () -> shown(auth.findViewById(R.id.writeBtn)));
		assertEquals(auth.getString(R.string.err_device_blocked), ShadowToast.getTextOfLatestToast());
		click(auth.findViewById(R.id.writeBtn));
		// The chooser is recorded on the application's shadow, not the activity's. Its wrapped
		// e-mail intent must mention the account's e-mail.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertTrue(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(email));
	}
}
