package com.galveno.aflatum;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AuthActivityTest
{
	@Test
	public void launcherShowsSignInOnNewInstall()
	{
		Activity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		waitFor("the sign-in form", () -> shown(activity.findViewById(R.id.enterBtn)));
		assertTrue(shown(activity.findViewById(R.id.email)));
		assertTrue(shown(activity.findViewById(R.id.password)));
		assertTrue(shown(activity.findViewById(R.id.regLabel)));
		assertTrue(shown(activity.findViewById(R.id.restorePassLabel)));
	}

	@Test
	public void signInRunsBootstrapAndOpensCases() throws Exception
	{
		String email = Accounts.register(null);
		CasesActivity cases = Accounts.signIn(email);
		assertTrue(cases != null);
	}
}
