package com.galveno.aflatum;

import android.app.Activity;
import android.content.Intent;

import com.android.util.IabHelper;
import com.android.util.Purchase;
import com.galveno.aflatum.engine.Billing;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.RegisterData;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.galveno.aflatum.AppDriver.click;
import static com.galveno.aflatum.AppDriver.shown;
import static com.galveno.aflatum.AppDriver.type;
import static com.galveno.aflatum.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Accounts on the replacement server, and signing in as a user does. */
final class Accounts
{
	static final String PASSWORD = "Secret-42";
	private static final AtomicInteger COUNT = new AtomicInteger();

	private Accounts()
	{
	}

	/** A new account registered through the app's Connector; its e-mail is returned. */
	static String register(String phone) throws Exception
	{
		RegisterData data = new RegisterData();
		data.email = "user" + System.nanoTime() + "-" + COUNT.incrementAndGet() + "@mail.example";
		data.name = "Иван";
		data.surname = "Петров";
		data.phone = phone;
		data.password = PASSWORD;
		data.profession = RegisterData.EProfession.LAWYER;
		new Connector(RuntimeEnvironment.getApplication()).users_register(data);
		return data.email;
	}

	/** The store's record of a monthly paid-account subscription, which only test code hands to the billing stand-in. */
	static Purchase subscription(String email) throws Exception
	{
		String data = new JSONObject().put("productId", "pro_month").put("purchaseState", 0)
				.put("purchaseToken", "token-" + email).toString();
		return new Purchase("pro_month", 0, "", data, "signature");
	}

	/**
	 * Makes the account paid: while the billing stand-in owns its subscription, the app's own
	 * Billing.sendPurchaseInfo reports it to the service, as it does at sign-in.
	 */
	static void paid(String email) throws Exception
	{
		IabHelper.ownedPurchasesForTests = List.of(subscription(email));
		try
		{
			Billing.sendPurchaseInfo(RuntimeEnvironment.getApplication(), new Connector(RuntimeEnvironment.getApplication()),
					EventDriver.otherDevice(email));
		}
		finally
		{
			IabHelper.ownedPurchasesForTests = Collections.emptyList();
		}
	}

	/** Opens the launcher and signs in on its form. */
	static Activity openSignIn(String email, String password)
	{
		Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		waitFor("the sign-in form", () -> shown(auth.findViewById(R.id.enterBtn)));
		type(auth.findViewById(R.id.email), email);
		type(auth.findViewById(R.id.password), password);
		click(auth.findViewById(R.id.enterBtn));
		return auth;
	}

	/** Signs in on the form and opens the main screen that the launcher starts. */
	static CasesActivity signIn(String email) throws Exception
	{
		Activity auth = openSignIn(email, PASSWORD);
		return casesFrom(auth);
	}

	/** The main screen, once the launcher has started it. */
	static CasesActivity casesFrom(Activity auth)
	{
		return casesControllerFrom(auth).get();
	}

	/** The main screen's lifecycle, once the launcher has started it. */
	static ActivityController<CasesActivity> casesControllerFrom(Activity auth)
	{
		Intent[] started = new Intent[1];
		waitFor("the main screen to start", () ->
		{
			started[0] = shadowOf(auth).getNextStartedActivity();
			return started[0] != null && started[0].getComponent().getClassName().equals(CasesActivity.class.getName());
		});
		ActivityController<CasesActivity> cases = Robolectric.buildActivity(CasesActivity.class, started[0]).setup();
		AppDriver.waitFor("the main screen", () -> cases.get().findViewById(R.id.content_frame) != null);
		return cases;
	}
}
