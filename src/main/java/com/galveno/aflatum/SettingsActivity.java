/*
 * Builds and runs the app's settings screen from a preference resource and keeps a few items in
 * step with stored data. onCreate fills in summaries for the account email, time zone, cache size
 * and app version, and registers this activity as the click and change listener. Clicks clear the
 * cache folders or leave with a result code that asks the caller to finish. Turning screen
 * blocking on or off is only applied once the PIN dialog reports the positive button. The static
 * savePref and loadPref read and write the default shared preferences by value type.
 */
package com.galveno.aflatum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.UserInfo;

import java.io.File;

import ru.pelvomex.utils.Utils;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static final String PREF_APP_VERSION = "PREF_APP_VERSION";
	public static final String PREF_CLEAR_CACHE = "PREF_CLEAR_CACHE";
	public static final String PREF_BLOCKED_SCREEN = "PREF_BLOCKED_SCREEN";
	public static final String PREF_CHANGE_PIN_CODE = "PREF_CHANGE_PIN_CODE";
	public static final String PREF_ACCOUNT_EXIT = "PREF_ACCOUNT_EXIT";
	public static final String PREF_TIMEZONE = "PREF_TIMEZONE";

	/**
	 * Fetched once in onCreate; the same folders are both measured by updateCacheSize and emptied
	 * by a clear-cache click.
	 */
	private File[] mCacheFolders;

	private Preference mPrefClearCache;
	private CheckBoxPreference mPrefBlockedScreen;
	private PinCodeDialogPreference mPrefChangePinCode;
	private Preference mPrefTimeZone;

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.reportEvent("screen-settings");
		// The action bar home button only exists from API 11, and enabling it as a clickable
		// button is done only from API 14.
		if (Utils.isAPI11plus()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			if (Utils.isAPI14plus()) {
				getActionBar().setHomeButtonEnabled(true);
			}
		}

		UserInfo ui = DataStore.loadUserInfo(this);
		addPreferencesFromResource(R.xml.common_preferences);
		Preference prefAccountExit = findPreference(PREF_ACCOUNT_EXIT);
		prefAccountExit.setSummary(ui.email);
		prefAccountExit.setOnPreferenceClickListener(this);

		mPrefBlockedScreen = (CheckBoxPreference) findPreference(PREF_BLOCKED_SCREEN);
		mPrefBlockedScreen.setOnPreferenceChangeListener(this);

		mPrefChangePinCode = (PinCodeDialogPreference) findPreference(PREF_CHANGE_PIN_CODE);
		// The PIN item starts enabled only when screen blocking is checked; onPreferenceChange
		// keeps the two in step afterwards.
		mPrefChangePinCode.setEnabled(mPrefBlockedScreen.isChecked());

		mPrefTimeZone = findPreference(PREF_TIMEZONE);
		// Builds a summary such as a name "UTC" with offset "+00:00" giving "UTC (+00:00)"; with
		// no time zone the summary is left as it is.
		if (ui.timezone != null) {
			mPrefTimeZone.setSummary(ui.timezone.name.concat(" (")
					.concat(ui.timezone.offset).concat(")"));
		}

		mCacheFolders = Const.getCacheFolders(this);

		mPrefClearCache = findPreference(PREF_CLEAR_CACHE);
		mPrefClearCache.setOnPreferenceClickListener(this);

		// Must run after mCacheFolders and mPrefClearCache are set, since it reads both.
		updateCacheSize();

		// If the package info lookup fails, the exception is swallowed and the version summary is
		// left unchanged.
		try {
			Preference prefVersionApp = findPreference(PREF_APP_VERSION);
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			prefVersionApp.setSummary(pInfo.versionName);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = false;
		String key = preference.getKey();
		if (key.equals(PREF_CLEAR_CACHE)) {
			// Returns false for any other key so the framework's default click handling still
			// applies.
			for (File folder : mCacheFolders) {
				Utils.clearDirectory(folder);
			}
			// Clearing the cache also wipes the private "tabs" preference file, then the size
			// summary is recomputed so it shows the new, smaller total.
			SharedPreferences pref = getSharedPreferences("tabs",
					Context.MODE_PRIVATE);
			pref.edit().clear().commit();
			updateCacheSize();
			handled = true;
		} else if (key.equals(PREF_ACCOUNT_EXIT)) {
			// Hands the caller a dedicated result code instead of RESULT_OK, so the caller can
			// tell an account exit apart from an ordinary back press.
			setResult(CasesActivity.RESULT_ACTIVITY_FINISH);
			finish();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, final Object value) {
		boolean handled = false;
		String key = preference.getKey();

		if (key.equals(PREF_BLOCKED_SCREEN)) {

			// Returning false rejects the checkbox change for now, so the box keeps its old state
			// until the PIN dialog confirms.
			handled = false;

			// The PIN dialog reports its outcome through this handler; only BUTTON_POSITIVE
			// applies the requested value to both the checkbox and the PIN item, and any other
			// outcome leaves them untouched.
			Handler h = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					try {
						if (msg.what == DialogInterface.BUTTON_POSITIVE) {
							mPrefBlockedScreen.setChecked((Boolean) value);
							mPrefChangePinCode.setEnabled((Boolean) value);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			// The requested new checked state is passed along so the PIN item receives it together
			// with the handler that applies it.
			mPrefChangePinCode.showDialog((Boolean) value, h);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// Routing the home button through onBackPressed gives it the same RESULT_OK result as the
		// hardware back key.
		if (item.getItemId() == android.R.id.home) {
			// это кнопка назад
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, null);
		super.onBackPressed();
	}

	/**
	 * A null value removes the key, Boolean and String values are stored, and any other type
	 * writes nothing although apply is still called.
	 */
	public static void savePref(Context ctx, String key, Object value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		}
		editor.apply();
	}

	/**
	 * The stored type is chosen from the type of defaultValue; with a null default, or one that is
	 * neither Boolean nor String, the default is returned without reading storage.
	 */
	public static Object loadPref(Context ctx, String key, Object defaultValue) {
		Object obj = defaultValue;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (defaultValue instanceof Boolean) {
			obj = settings.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof String) {
			obj = settings.getString(key, (String) defaultValue);
		}
		return obj;
	}

	private void updateCacheSize() {
		long size = 0;
		for (File folder : mCacheFolders) {
			size += Utils.getFolderSize(folder);
		}
		// Bytes are divided by 1048576 (1024 × 1024) to give megabytes, so 3145728 bytes shows as
		// "3.00"; the decimal separator follows the default locale.
		mPrefClearCache.setSummary(String.format("%s %.2f %s",
				getString(R.string.pref_clear_cache_descr), size / 1048576F,
				getString(R.string.mb_label)));
	}
}
