/*
 * Runs the main screen once sign-in has supplied a user id and token. It builds the toolbar with a
 * case-filter spinner, a navigation drawer and an optional ad banner, then swaps list and detail
 * fragments into one content frame. The fragments call back into it for server work on cases,
 * members, notes, folders, files, permissions and events. Most of these calls run on a background
 * executor behind a progress dialog and report through a Handler message that carries a result id
 * or an error string id. Events are also cached in a local "events" table that syncEventList
 * pushes to and pulls from the server. A lock flag kept in DataStore is set in onStop and makes
 * onStart ask for the PIN.
 */
package com.galveno.aflatum;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ads.AdMobLoader;
import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.Billing;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.CaseUpperType;
import com.galveno.aflatum.engine.CasesFilter;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventsFilter;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FileSystemInfo;
import com.galveno.aflatum.engine.FilesFilter;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.MemberInfo;
import com.galveno.aflatum.engine.NoteInfo;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.TabInfo;
import com.galveno.aflatum.engine.UserInfo;
import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.fragments.CalendarFragment;
import com.galveno.aflatum.fragments.CaseTabsFragment;
import com.galveno.aflatum.fragments.CasesAddEditDialog2;
import com.galveno.aflatum.fragments.CasesListFragment;
import com.galveno.aflatum.fragments.EventsAddEditDialog;
import com.galveno.aflatum.fragments.EventsFilterByDateFragment;
import com.galveno.aflatum.fragments.EventsFilterFragment;
import com.galveno.aflatum.fragments.MemberAddEditDialog2;
import com.galveno.aflatum.fragments.NotesAddEditDialog;
import com.galveno.aflatum.fragments.PermissionsAddEditDialog;
import com.galveno.aflatum.fragments.ServiceCategoriesFragment;
import com.galveno.aflatum.fragments.ServiceListFragment;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;
import com.galveno.aflatum.provider.EventListAppWidgetProvider;
import com.galveno.aflatum.services.RegistrationIntentService;
import com.galveno.aflatum.services.UpdateAppWidgetService;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.StringUtils;
import ru.pelvomex.utils.Utils;

public class CasesActivity extends AppCompatActivity
		implements IActivityCallback, FragmentManager.OnBackStackChangedListener,
		AdapterView.OnItemSelectedListener {

    /**
     * Intent extras read by onCreate and startFragmentByIntent. EXTRA_FRAGMENT_ID carries an
     * ECasesFragments ordinal. EXTRA_PARAM_NAME carries one of the id keys below, matched ignoring
     * case, and EXTRA_PARAM_ID carries the id stored under that key.
     */
    public static final String EXTRA_FRAGMENT_ID = "cases_fragment_id";
    public static final String EXTRA_PARAM_ID = "cases_param_id";
    public static final String EXTRA_PARAM_NAME = "cases_param_name";
    public static final String EXTRA_TAB_PARENT_ID = "cases_tab_parent_id";
    public static final String EXTRA_APPWIDGET = "cases_appwidget";
    public static final String EXTRA_AD_ENABLE = "cases_ad_enable";
    public static final String EXTRA_ACCOUNT_ENABLE = "cases_account_enable";

	/**
	 * Keys for Bundles passed to fragments and dialogs. startFragmentByIntent also compares
	 * EXTRA_PARAM_NAME against the *_ID keys here to decide which server lookup validates the id.
	 */
	public static final String EXTRA_POSITION = "cases_position";
	public static final String EXTRA_CASE_ID = "cases_case_id";
	public static final String EXTRA_CASE_INFO = "cases_case_info";
	public static final String EXTRA_TAB_ID = "cases_tab_id";
	public static final String EXTRA_USER_INFO = "cases_user_info";
	public static final String EXTRA_EVENT_ID = "cases_event_id";
	public static final String EXTRA_FILES_LIST = "cases_files_list";
	public static final String EXTRA_EVENT_INFO = "cases_event_info";
	public static final String EXTRA_MEMBER_INFO = "cases_member_info";
	public static final String EXTRA_FILE_ID = "cases_file_id";
	public static final String EXTRA_NOTE_INFO = "cases_note_info";
	public static final String EXTRA_FILE_INFO = "cases_file_info";
	public static final String EXTRA_FILE_FILTER = "cases_file_filter";
	public static final String EXTRA_NOTE_ID = "cases_note_id";

	/**
	 * Page sizes for server list calls. getEventCaseList keeps requesting LIMIT_CASES_LIST cases
	 * per call until a page comes back short. getFilesList rounds LIMIT_FILES_LIST down to a
	 * multiple of the grid's column count.
	 */
	private static final int LIMIT_CASES_LIST = 100;
	public static final int LIMIT_FILES_LIST = 100;
	private static final int LIMIT_NOTES_LIST = 100;
	/**
	 * Drawer item identifiers. Items are found by identifier rather than by position because
	 * removeDrawerItem and addDrawerItem shift the positions at run time.
	 */
	private static final int DRAWER_ID_CASES = 1;
	private static final int DRAWER_ID_CALENDAR = 2;
	private static final int DRAWER_ID_SETTINGS = 3;
	private static final int DRAWER_ID_PAID_ACC = 4;
	private static final int DRAWER_ID_SERVICES = 5;
	private static final int DRAWER_ID_USE = 6;
	private static final int DRAWER_ID_BLOG = 7;

	/**
	 * Request codes handled in onActivityResult after Billing has had the first look at the
	 * result. RESULT_ACTIVITY_FINISH is the settings result that signs the user out.
	 */
	public static final int REQUEST_CODE_SETTINGS = 256;
	public static final int REQUEST_CODE_PIN_CODE = 258;
	public static final int REQUEST_CODE_OPEN_FILE = 259;
	public static final int REQUEST_CODE_PAID_ACCOUNT = 260;
	public static final int RESULT_ACTIVITY_FINISH = 10;

	private FragmentManager fm;
	private Drawer.Result mDrawerResult = null;
	private CasesFilter mCasesFilter = new CasesFilter();
	private EventsFilter mEventsFilter = new EventsFilter();
	/**
	 * Set by every startFragment call, including the five kinds that open dialogs. onBackPressed
	 * finishes the activity when this is CASES, and onBackStackChanged drops the toolbar elevation
	 * for CASE_TABS.
	 */
	private ECasesFragments mCurFragment;
	private Connector mConnector;
	/**
	 * When true, onStop leaves the lock flag alone. It is set before opening settings from the
	 * drawer and cleared by the matching result in onActivityResult.
	 */
	private boolean isIgnoreLocked = false;
	private boolean isOpenFile = false;
	private UserTokens mUserTokens;
	private IProfile<ProfileDrawerItem> mProfile;
	private PrimaryDrawerItem mDriveUsedDrawerItem;
	private AccountHeader.Result mHeaderResult = null;
	/**
	 * Selected tab inside the open case. onBackStackChanged resets it to 0 whenever the back stack
	 * empties.
	 */
	private int mCurCaseTab = 0;
	private int mCurrentCaseId;
	/**
	 * Case shown in the case screen. setCaseInfo also derives the parent folder id from the case's
	 * tabs.
	 */
	private CaseInfo mCaseInfo;
	/**
	 * Case types parsed once from the JSON cached in DataStore. Stays null until
	 * loadCaseUpperTypes succeeds or setCaseUpperTypes is called.
	 */
	private CaseUpperType[] mCaseUpperTypes;
	/**
	 * Depth of folder navigation inside a case. While it is above 0, onBackPressed broadcasts a
	 * files-list update instead of popping the fragment, and the toolbar home item resets it to 0
	 * first.
	 */
	private int mCurTabLevel = 0;
	/**
	 * Folder ids for the files view, where 0 means none. getFilesList returns null while the
	 * current id is 0, and decCurTabLevel moves the parent id into the current one.
	 */
	private int mCurrentFilesTabId;
	private int mParentFilesTabId;
	private AppCompatSpinner mToolbarSpinner;
	/**
	 * Static so that the instance path through getEventsList and the static callers share one
	 * guard. While one syncEventList run is in progress, every other call returns at once without
	 * syncing.
	 */
	private static final AtomicBoolean isStartEventSync = new AtomicBoolean(false);
	private AdMobLoader mAdMobLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cases_v2);

		boolean isRemoveCalendarDrawerItem = false;
		boolean isEnableAccount = false;
		boolean isEnableAD = true;

        // Sign-in passes the user id and token as extras. It may also pass the PIN state, the paid
        // flag, calendar access and whether ads are shown.
        Intent intent = getIntent();
        if (intent != null) {
			int userId = 0;
			String token = null;

			if (intent.hasExtra("auth_userId"))
				userId = intent.getIntExtra("auth_userId", 0);

			if (intent.hasExtra("auth_token"))
				token = intent.getStringExtra("auth_token");

			// Tokens are created only when both a positive user id and a token are present. Any
			// other combination leaves mUserTokens null and sends the user back to sign-in below.
			if (userId > 0 && token != null)
				mUserTokens = new UserTokens(userId, token);

			// A true auth_enter_pass means the PIN was just entered, so the lock is cleared. A
			// false value sets the lock, so onStart asks for the PIN.
			if (intent.hasExtra("auth_enter_pass"))
				setLocked(!intent.getBooleanExtra("auth_enter_pass", false));

			// The flag is saved so that createEvent's free-account cap reads the same value later.
			// When true, the paid-account drawer item is removed once the drawer is built.
			if (intent.hasExtra(EXTRA_ACCOUNT_ENABLE)) {
				isEnableAccount = intent.getBooleanExtra(EXTRA_ACCOUNT_ENABLE, false);
				DataStore.savePaidAccount(CasesActivity.this, isEnableAccount);
			}

			// Without calendar access the calendar drawer item is removed. Only a successful
			// paid-account purchase adds it back.
			if (intent.hasExtra("auth_access_calendar")) {
				isRemoveCalendarDrawerItem = !intent.getBooleanExtra("auth_access_calendar", false);
			}

			if (intent.hasExtra(EXTRA_AD_ENABLE)) {
				isEnableAD = intent.getBooleanExtra(EXTRA_AD_ENABLE, true);
			}
		}

		// Without tokens the sign-in screen is started on the single executor and none of the
		// setup below runs. fm, mConnector, mDrawerResult and mToolbarSpinner all stay null in
		// that case.
		if (mUserTokens == null) {

			Utils.executeSingle(new Runnable() {
				@Override
				public void run() {
					AuthActivity.start(CasesActivity.this, false);
				}
			});

		} else {

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			// The spinner shows Const.ECasesFilter.getNames, and onItemSelected indexes
			// ECasesFilter.values() by position, so the names must stay in enum order.
			SpinnerAdapter spinneradapter = new ArrayAdapter<>(this.getApplicationContext(),
					R.layout.toolbar_spinner_dropdown_item, Const.ECasesFilter.getNames(this));
			mToolbarSpinner = (AppCompatSpinner) toolbar.findViewById(R.id.spinnerToolbar);
			mToolbarSpinner.setAdapter(spinneradapter);
			// The selection listener is attached from a posted runnable rather than directly, so
			// it is registered only after the current UI pass that sets up the adapter.
			mToolbarSpinner.post(new Runnable() {
				@Override
				public void run() {
					mToolbarSpinner.setOnItemSelectedListener(CasesActivity.this);
				}
			});

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// The header profile is built from the user info stored locally. The avatar replaces
			// the placeholder icon later through loadHandler.
			UserInfo userInfo = DataStore.loadUserInfo(this);

			mProfile = new ProfileDrawerItem().
					withName(userInfo.name + " " + userInfo.surname).
					withEmail(userInfo.email).
					withIcon(Utils.getDrawable(getResources(), R.drawable.usericon));

			mHeaderResult = new AccountHeader()
					.withActivity(this)
					.withTextColorRes(R.color.primary_text)
					.addProfiles(mProfile)
					.withProfileImagesClickable(false)
					.withSelectionListEnabled(false)
					.withCompactStyle(true)
					.withSavedInstance(savedInstanceState)
					.build();

			// Kept in a field so that addDrawerItem can insert the same instance again after
			// removeDrawerItem has taken it out.
			mCalendarDrawerItem = new PrimaryDrawerItem()
					.withName(R.string.calendar_label)
					.withIcon(R.drawable.ic_action_events)
					.withIdentifier(DRAWER_ID_CALENDAR);

			// The storage item is disabled so it cannot be clicked and is drawn in the accent
			// color. updateDriveUsedLabel fills in its name and description.
			mDriveUsedDrawerItem = new PrimaryDrawerItem()
					.withIcon(R.drawable.ic_action_storage)
					.withIdentifier(DRAWER_ID_USE)
					.setEnabled(false)
					.withDisabledTextColor(Utils.getColor(getResources(), R.color.accent));

			mDrawerResult = new Drawer()
					.withActivity(this)
					.withToolbar(toolbar)
					.withActionBarDrawerToggle(true)
					.withDrawerWidthRes(R.dimen.drawer_width)
					.withFullscreen(false)
					.withTranslucentStatusBar(true)
					.withAccountHeader(mHeaderResult)
					.addDrawerItems(
							new PrimaryDrawerItem()
									.withName(R.string.cases_label)
									.withIcon(R.drawable.ic_action_cases)
									.withIdentifier(DRAWER_ID_CASES),

							mCalendarDrawerItem,

							new DividerDrawerItem(),

							new PrimaryDrawerItem()
									.withName(R.string.settings_label)
									.withIcon(R.drawable.ic_action_settings2)
									.withIdentifier(DRAWER_ID_SETTINGS),

							new PrimaryDrawerItem()
									.withName(R.string.paid_accounts_label)
									.withIcon(R.drawable.ic_action_paid_accounts)
									.withIdentifier(DRAWER_ID_PAID_ACC),

							new PrimaryDrawerItem()
									.withName(R.string.all_services_label)
									.withIcon(R.drawable.ic_drawer_services)
									.withIdentifier(DRAWER_ID_SERVICES),

							mDriveUsedDrawerItem,

							new DividerDrawerItem(),

							new PrimaryDrawerItem()
									.withName(R.string.blog_label)
									.withIcon(R.drawable.ic_action_blog)
									.withIdentifier(DRAWER_ID_BLOG)
					)
					.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
						                        long id, IDrawerItem drawerItem) {

							// DRAWER_ID_CASES does nothing because the case list is already the
							// root fragment. Every other handled item reselects DRAWER_ID_CASES so
							// that it stays highlighted. DRAWER_ID_USE has no case, since that
							// item is disabled.
							switch (drawerItem.getIdentifier()) {
								case DRAWER_ID_CASES:
									break;

								// Clears the current case id before showing the calendar, so the
								// calendar does not start from a case left over from earlier.
								case DRAWER_ID_CALENDAR:
									setCurrentCaseId(0);
									startFragment(ECasesFragments.CALENDAR, null, null);
									mDrawerResult.setSelectionByIdentifier(DRAWER_ID_CASES);
									break;

								// The lock is suppressed so that leaving for settings does not
								// trigger the PIN on return. onActivityResult clears the
								// suppression only on RESULT_OK.
								case DRAWER_ID_SETTINGS:
									setIgnoreLocked(true);
									startActivityForResult(new Intent(CasesActivity.this,
											SettingsActivity.class), REQUEST_CODE_SETTINGS);
									mDrawerResult.setSelectionByIdentifier(DRAWER_ID_CASES);
									break;

								case DRAWER_ID_PAID_ACC:
									PaidActivity.show(mConnector, CasesActivity.this,
											REQUEST_CODE_PAID_ACCOUNT, null, PaidActivity.EProAccInfo.TOOLS);
									mDrawerResult.setSelectionByIdentifier(DRAWER_ID_CASES);
									break;

								case DRAWER_ID_SERVICES:
									startFragment(ECasesFragments.SERVICE_CATEGORIES, null, null);
									mDrawerResult.setSelectionByIdentifier(DRAWER_ID_CASES);
									break;

								case DRAWER_ID_BLOG:
									try {
										NetworkUtils.openURL(CasesActivity.this, Const.BLOG_URL, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
									mDrawerResult.setSelectionByIdentifier(DRAWER_ID_CASES);
									break;
							}
						}
					})
					.withOnDrawerListener(new Drawer.OnDrawerListener() {

						@Override
						public void onDrawerOpened(View drawerView) {
							Utils.hideKeyboard(CasesActivity.this);
							finishActionMode();
							updateDriveUsedLabel(DataStore.loadUserInfo(CasesActivity.this));
						}

						@Override
						public void onDrawerClosed(View drawerView) {
						}

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
						}
					})
					.build();

			// While a back-stack screen has turned the drawer indicator off, the toolbar arrow
			// behaves like the back key. While the indicator is on, the click does nothing here.
			mDrawerResult.getActionBarDrawerToggle().
					setToolbarNavigationClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!mDrawerResult.getActionBarDrawerToggle().isDrawerIndicatorEnabled()) {
								onBackPressed();
							}
						}
					});

			mDrawerResult.keyboardSupportEnabled(this, true);

			// Removal happens after build because all items were added up front. removeDrawerItem
			// looks items up by identifier, so the order of these two removals does not matter.
			if (isEnableAccount)
				removeDrawerItem(DRAWER_ID_PAID_ACC);

			if (isRemoveCalendarDrawerItem)
				removeDrawerItem(DRAWER_ID_CALENDAR);

			updateDriveUsedLabel(userInfo);

			// The banner area is hidden when ads are off. initAd runs only when they are on, so
			// mAdMobLoader otherwise stays null and the lifecycle forwards skip it.
			View layout = findViewById(R.id.adLayout);
			layout.setVisibility(isEnableAD ? View.VISIBLE : View.GONE);
			if (isEnableAD) {
				initAd();
			}

			// The Handler is created on the UI thread here, so the avatar drawable delivered by
			// Utils.loadDrawable is applied to the header on that thread. Messages whose obj is
			// not a Drawable are ignored.
			Handler loadHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					try {
						if (msg.obj != null && msg.obj instanceof Drawable) {
							mProfile.setIcon((Drawable) msg.obj);
							mHeaderResult.updateProfileByIdentifier(mProfile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});
			Utils.loadDrawable(userInfo.avatarPreview, loadHandler);

			// The back-stack listener must be registered before the first startFragment, because
			// onBackStackChanged drives the home button, the spinner and the filter resets.
			fm = getFragmentManager();
			fm.addOnBackStackChangedListener(this);

			mConnector = new Connector(this);

			// CASES is committed without a back-stack entry and so becomes the root. A fragment
			// named in the intent is then resolved in the background and pushed on top of it.
			startFragment(ECasesFragments.CASES, null, null);
			startFragmentByIntent(intent);

			// Widgets, the push registration and the widget update service are refreshed each time
			// a signed-in instance is created.
			EventListAppWidgetProvider.update(this, true);
			CalendarAppWidgetProvider.update(this, true);
			RegistrationIntentService.start(this, false);
			UpdateAppWidgetService.start(this);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			// The hardware menu key opens the toolbar overflow instead of the default menu
			// handling.
			case KeyEvent.KEYCODE_MENU:
				getSupportActionBar().openOptionsMenu();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The tab level is reset before going back, so onBackPressed pops the fragment instead
			// of broadcasting a folder update. For example, at level 2 the level becomes 0 and the
			// case screen closes.
			case android.R.id.home:
				mCurTabLevel = 0;
				onBackPressed();
				break;

			case R.id.menu_help:
				break;

			case R.id.menu_sort:
				showSortDialog();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the soft keyboard each time the window regains focus.
		if (hasFocus) {
			Utils.hideKeyboard(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdMobLoader != null) {
			mAdMobLoader.resumeAd();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdMobLoader != null) {
			mAdMobLoader.pauseAd();
		}
	}

	/**
	 * The PIN screen is shown only when the lock flag is set and the blocked-screen preference is
	 * on. Its result arrives as REQUEST_CODE_PIN_CODE. Without tokens onCreate has sent the user to
	 * the sign-in, which asks for the PIN itself.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mUserTokens != null && getLocked() && (Boolean) SettingsActivity.loadPref(this, "PREF_BLOCKED_SCREEN", false)) {
			Intent intent = new Intent(this, AuthActivity.class);
			intent.putExtra("auth_token", mUserTokens.token);
			intent.putExtra("auth_fragment_id", AuthActivity.EAuthFragments.ENTER_PIN.ordinal());
			startActivityForResult(intent, REQUEST_CODE_PIN_CODE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop sets the lock unless a screen was opened with setIgnoreLocked(true). The next
		// onStart then asks for the PIN if the blocked-screen preference is on.
		if (!isIgnoreLocked) {
			setLocked(true);
		}
	}

	@Override
	public void onBackStackChanged() {
		Utils.hideKeyboard(this);
		float elevation = Utils.dipToPix(4, this);
		// An empty back stack means the case list is showing, because startFragment pushes every
		// fragment except CASES.
		boolean isMain = fm.getBackStackEntryCount() == 0;
		setVisibleHomeButton(!isMain);
		if (isMain) {
			setCurrentCaseTab(0);
			setCurrentFilesTabId(0);
			mEventsFilter = new EventsFilter();
		} else {
			mCasesFilter.name = null;
			if (mCurFragment == ECasesFragments.CASE_TABS)
				elevation = 0;
		}
		mToolbarSpinner.setVisibility(isMain ? View.VISIBLE : View.GONE);

		if (Utils.isAPI21plus()) {
			getSupportActionBar().setElevation(elevation);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled in this order: close an open drawer; finish on the case list; inside
		// nested folders, broadcast an update instead of leaving; pop the stack while the back
		// arrow is shown; otherwise use the default behaviour.
		if (mDrawerResult.getActionBarDrawerToggle().isDrawerIndicatorEnabled() && mDrawerResult.isDrawerOpen()) {
			mDrawerResult.closeDrawer();
		} else if (mCurFragment == ECasesFragments.CASES) {
			finish();
		} else if (mCurTabLevel > 0) {
			sendBroadcast(new Intent(CaseTabsFragment.ACTION_UPDATE_FILES_LIST));
		} else if (!mDrawerResult.getActionBarDrawerToggle().isDrawerIndicatorEnabled()) {
			fm.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The enum caches one fragment instance per constant across activity instances. Clearing
		// the cache makes the next activity create fresh fragments rather than reuse ones tied to
		// this activity.
		ECasesFragments.clearFragments();
        if (mAdMobLoader != null) {
            mAdMobLoader.destroyAd();
            mAdMobLoader = null;
        }
		// The shared executors and the billing helper are shut down with the activity.
		Utils.shutdownMultiExecutor();
		Utils.shutdownSingleExecutor();
		Billing.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing.resultPurchase returns true when it has consumed the result, and the activity's
		// own request codes are checked only otherwise.
		if (!Billing.resultPurchase(requestCode, resultCode, data)) {
			switch (requestCode) {
				case REQUEST_CODE_SETTINGS:
					if (resultCode == RESULT_OK) {
						setIgnoreLocked(false);
					} else if (resultCode == RESULT_ACTIVITY_FINISH) {
						// The settings screen asked to sign out. The push token is deleted, this
						// screen closes and the sign-in screen opens with its flag set to true.
						RegistrationIntentService.startDeleteToken(CasesActivity.this);
						finish();
						AuthActivity.start(CasesActivity.this, true);
					}
					break;

				case REQUEST_CODE_PIN_CODE:
					// A successful PIN entry clears the lock. Any other result finishes the
					// activity, so backing out of the PIN screen closes the app screen.
					if (resultCode == RESULT_OK) {
						setLocked(false);
					} else {
						finish();
					}
					break;

				case REQUEST_CODE_OPEN_FILE:
					if (resultCode == RESULT_OK) {
						setIgnoreLocked(false);
					}
					break;

				case REQUEST_CODE_PAID_ACCOUNT:
					// The lock suppression is cleared whatever the result. On success the paid
					// flag is saved, the banner is hidden and its loader destroyed, the calendar
					// item is put back at position 1 if it is missing, and the paid-account item
					// is removed.
					setIgnoreLocked(false);
					if (resultCode == RESULT_OK) {
						DataStore.savePaidAccount(CasesActivity.this, true);

						View view = findViewById(R.id.adLayout);
						if (view != null && view.getVisibility() == View.VISIBLE)
						    view.setVisibility(View.GONE);

                        if (mAdMobLoader != null) {
                            mAdMobLoader.destroyAd();
                            mAdMobLoader = null;
                        }

						if (mDrawerResult.getPositionFromIdentifier(DRAWER_ID_CALENDAR) < 0) {
							addDrawerItem(DRAWER_ID_CALENDAR, 1);
						}

						removeDrawerItem(DRAWER_ID_PAID_ACC);
					}
					break;

				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner position is used as an ECasesFilter ordinal. The list then reloads from
		// offset 0 with the new filter.
		mCasesFilter.filter = Const.ECasesFilter.values()[position];
		loadCases();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void loadCases() {
		// The list fragment is found by the CASES tag that startFragment gives it. If another
		// fragment has replaced it, nothing is reloaded.
		Fragment f = fm.findFragmentByTag(ECasesFragments.CASES.name());
		if (f != null && f instanceof CasesListFragment) {
			((CasesListFragment) f).loadCases(0);
		}
	}

	@Override
	public void onDialogDismiss() {
	}

	public void removeDrawerItem(int drawerItemId) {
		// Does nothing when the identifier is not in the drawer, so removing the same item twice
		// is harmless.
		int pos = mDrawerResult.getPositionFromIdentifier(drawerItemId);
		if (pos >= 0) {
			mDrawerResult.removeItem(pos);
		}
	}

	private PrimaryDrawerItem mCalendarDrawerItem;

	public void addDrawerItem(int drawerItemId, int position) {
		// Only the calendar item can be added back, because it is the only removable item kept in
		// a field. Any other identifier is ignored.
		switch (drawerItemId) {
			case DRAWER_ID_CALENDAR:
				mDrawerResult.addItem(mCalendarDrawerItem, position);
				break;
		}
	}

	private void updateDriveUsedLabel(UserInfo userInfo) {
		// The item's name is the usage percentage. Its description shows the used and available
		// sizes, each scaled by calcValueAuto into a value and a unit name.
		String driveUsedPercLabel = String.format(getString(R.string.use_label),
				userInfo.driveUsedPerc);
		FileSystemInfo.SizeAuto sa0 = FileSystemInfo.calcValueAuto(userInfo.driveUsed);
		FileSystemInfo.SizeAuto sa1 = FileSystemInfo.calcValueAuto(userInfo.driveAvailable);
		String driveUsedLabel = String.format(getString(R.string.storage_info_label),
				sa0.value, FileSystemInfo.getSizeName(this, sa0.type),
				sa1.value, FileSystemInfo.getSizeName(this, sa1.type));

		mDriveUsedDrawerItem
				.withName(driveUsedPercLabel)
				.withDescription(driveUsedLabel);

		mDrawerResult.updateItem(mDriveUsedDrawerItem);
	}

	public static void updateUserInfo(Context context, Connector connector,
	                                     String token) throws ServiceException {
        // Fetches the user's settings from the server and stores them. A null reply leaves the
        // stored info as it was. Deletes of folders and files call this so the storage figures are
        // fresh the next time the drawer opens.
        UserInfo userInfo = connector.users_getSettings(token);
        if (userInfo != null) {
	        // When the server reply has no id, the stored user id is kept so the saved record
	        // still names the signed-in user.
	        if (userInfo.id == 0) {
		        userInfo.id = DataStore.loadUserId(context);
	        }
            DataStore.saveUserInfo(context, userInfo);
        }
	}

	public void finishActionMode() {
		// Starting an action mode ends the current one. This callback refuses to create a new mode
		// by returning false from onCreateActionMode, and any mode that is returned anyway is
		// finished at once.
		ActionMode.Callback cb = new ActionMode.Callback() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		};

		ActionMode am = startActionMode(cb);
		if (am != null) {
			am.finish();
		}
	}

	private void showSortDialog() {
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The chosen index is used as an EOrderSort ordinal, so the dialog's names must be
                // listed in enum order. The list reloads from offset 0.
                mCasesFilter.sort = Const.EOrderSort.values()[which];
                loadCases();
            }
        };
        // The current sort is preselected by its ordinal, matching the index the click handler
        // maps back to an enum value.
        int selectItem = mCasesFilter.sort.ordinal();
		CharSequence[]items = Const.EOrderSort.getNames(this, 4);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(items, selectItem, ocl);
        builder.setNegativeButton(R.string.cancel_label, null);
		builder.setTitle(R.string.sort_label);
        builder.show();
	}

    public void showEmptyListLayout(int strResId, boolean isCasesFilter, boolean isMenu) {
        View rootView = findViewById(R.id.emptyListLayout);
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            TextView emptyLabel = (TextView) rootView.findViewById(R.id.emptyListLabel);
            TextView menuLabel = (TextView) rootView.findViewById(R.id.pressOnMenuLabel);
            TextView plusLabel = (TextView) rootView.findViewById(R.id.pressOnPlusLabel);
            boolean isVisibleArrowToPlus = true;
            // When called for the case list while the spinner is on ARCHIVE, the archive text is
            // shown and the arrow points at the filter instead of the plus button. Otherwise the
            // given text and the plus hint are used.
            if (isCasesFilter && mToolbarSpinner.getSelectedItemPosition() == Const.ECasesFilter.ARCHIVE.ordinal()) {
                emptyLabel.setText(R.string.cases_archive_list_empty_label);
                plusLabel.setText(R.string.change_filter_try_label);
                isVisibleArrowToPlus = false;
            } else {
                emptyLabel.setText(strResId);
                plusLabel.setText(R.string.press_on_plus_label);
            }
            menuLabel.setVisibility(isMenu ? View.VISIBLE : View.GONE);
            // The plus and filter arrows use INVISIBLE, so they keep their space in the layout and
            // exactly one of them shows. The menu arrow and the menu label are GONE unless isMenu
            // is set.
            View viewArrow = rootView.findViewById(R.id.arrowToPlus);
            viewArrow.setVisibility(isVisibleArrowToPlus ? View.VISIBLE : View.INVISIBLE);
            viewArrow = rootView.findViewById(R.id.arrowToFilter);
            viewArrow.setVisibility(isVisibleArrowToPlus ? View.INVISIBLE : View.VISIBLE);
            viewArrow = rootView.findViewById(R.id.arrowToMenu);
            viewArrow.setVisibility(isMenu ? View.VISIBLE : View.GONE);
        }
    }

    public void hideEmptyListLayout() {
        View rootView = findViewById(R.id.emptyListLayout);
        // INVISIBLE keeps the layout space, unlike GONE. The check skips the call when the view is
        // missing or already hidden.
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    private void initAd() {
        // Exceptions here are printed and swallowed, so a failing banner does not stop onCreate.
        // mAdMobLoader stays null if its constructor throws.
        try {
            mAdMobLoader = new AdMobLoader(this, (ViewGroup) findViewById(R.id.adBannerLayout), null);
            ImageView imageView = (ImageView) findViewById(R.id.adCloseBtn);
            imageView.setImageResource(Utils.isTablet(this) ? R.drawable.close_ad_button_tablet : R.drawable.close_ad);
            // The close button opens the paid-account screen. A successful purchase comes back as
            // REQUEST_CODE_PAID_ACCOUNT, which removes the banner.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaidActivity.show(mConnector, CasesActivity.this,
                            REQUEST_CODE_PAID_ACCOUNT, null, PaidActivity.EProAccInfo.AD);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public CasesFilter getCasesFilter() {
		return mCasesFilter;
	}

	public List<CaseInfo> getCasesList(int offset) throws ServiceException {
        // Loads the case types first so the list can use them. The request then uses the current
        // sort, name search and visibility filter, with shared and own cases mixed; offset is the
        // number of cases already shown.
        loadCaseUpperTypes();
		return mConnector.cases_getList(mUserTokens.token, LIMIT_CASES_LIST, offset,
				mCasesFilter.sort.order, mCasesFilter.sort.sort,
				mCasesFilter.name, mCasesFilter.filter.visibility, Connector.SHARED_MIXED);
	}

	public void createCase(final CaseInfo caseInfo, final Handler handler) {
		// The dialog cannot be cancelled by the user. It closes after the background call has sent
		// its message.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.creating_case_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					// arg1 carries the new case id from the server, or -1. On a server error, what
					// carries the error's string id and a toast shows the same text.
					message.arg1 = mConnector.cases_create(mUserTokens.token, caseInfo);
					if (message.arg1 != -1) {
                        MyApplication.reportEvent("button-addcase-true");
                    }
				} catch (ServiceException e) {
					e.printStackTrace();
					message.what = e.getMessageId();
					showToast(e.getMessageId());
                    MyApplication.reportEvent("button-addcase-false");
				}
				// The handler always gets exactly one message, on success or failure, before the
				// dialog is cancelled.
				handler.sendMessage(message);
				dialog.cancel();
			}
		});
	}

	public void editCase(final CaseInfo caseInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.editing_case_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				// The handler then gets 0 on success or the error's string id. Callers can test
				// what against 0 to tell the two apart.
				try {
					mConnector.cases_edit(mUserTokens.token, caseInfo);
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
					showToast(e.getMessageId());
				}
				dialog.dismiss();
				handler.sendEmptyMessage(id);
			}
		});
	}

	public CaseInfo getCaseById(int caseId) throws ServiceException {
		return mConnector.cases_getById(mUserTokens.token, caseId);
	}

	public void deleteCase(final CaseInfo caseInfo, final Handler handler) {
		// The confirmation dialog's text depends on whether the case is shared. A shared case
		// discards the user's own access; an owned case is deleted on the server.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
                final ProgressDialog dialog = ProgressDialog.show(CasesActivity.this,
						getString(caseInfo.shared ? R.string.deleting_access_case_label : R.string.deleting_case_label),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						try {
                            boolean isOk = false;
							// isOk becomes true only when the server reports success. A false
							// reply shows no toast and skips the local event cleanup.
							if (caseInfo.shared) {
								if (mConnector.permissions_discard(mUserTokens.token, caseInfo.id)) {
                                    showToast(R.string.case_success_access_delete_label);
                                    isOk = true;
                                }
							} else {
								if (mConnector.cases_delete(mUserTokens.token, caseInfo.id)) {
                                    showToast(R.string.case_success_delete_label);
                                    isOk = true;
                                }
							}

                            if (isOk) {
                                // Mark the case's local events as deleted so the next sync removes them
                                isOk = false;
                                // Each local event row with this case id is read, flagged deleted
                                // and unsynced, and written back by its local _id.
                                DataBase db = DataBase.get(CasesActivity.this);
                                if (db != null && db.isOpen()) {
                                    List<EventInfo>eventInfoList = null;
                                    Cursor cursor = db.query("events", "caseId" +
                                            "=" + String.valueOf(caseInfo.id), null, null);
                                    if (cursor != null) {
                                        if (cursor.getCount() > 0) {
                                            eventInfoList = new ArrayList<>(cursor.getCount());
                                            while (cursor.moveToNext()) {
                                                EventInfo eventInfo = new EventInfo(cursor);
                                                eventInfo.sync = false;
                                                eventInfo.deleted = true;
                                                eventInfoList.add(eventInfo);
                                            }
                                        }
                                        cursor.close();
                                    }

                                    // isOk is reused here and becomes true only if at least one
                                    // event row was changed. A forced sync then pushes those rows
                                    // at once.
                                    if (eventInfoList != null && !eventInfoList.isEmpty()) {
                                        for (EventInfo ei : eventInfoList) {
                                            db.update("events", "_id"+"=" + String.valueOf(ei._id), ei.toContentValues());
                                        }
                                        isOk = true;
                                    }
                                    db.close();
                                }

                                if (isOk) {
                                    syncEventList(CasesActivity.this, true);
                                }
                            }
                        } catch (ServiceException e) {
							e.printStackTrace();
							showToast(e.getMessageId());
						}
						// The handler gets 0 whether or not the delete succeeded, so callers
						// reload the list either way.
						if (handler != null)
							handler.sendEmptyMessage(0);
						dialog.dismiss();
					}
				});
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The title, message and positive button change with the shared flag, so the dialog says
		// "remove access" for shared cases and "delete" for owned ones.
		builder.setTitle(caseInfo.shared ? R.string.delete_access_case_label : R.string.delete_case_label);
		builder.setMessage(caseInfo.shared ? R.string.dialog_permissions_discard_label : R.string.dialog_case_delete_label);
		builder.setPositiveButton(caseInfo.shared ? R.string.yes_label : R.string.delete_label, listener);
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.show();
	}

	public void setVisibilityCases(final CaseInfo[] casesInfo, final boolean visibility, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(visibility ? R.string.case_moved_to_active_label :
						R.string.case_moved_to_archive_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				// Each case is updated in turn. A failure is printed and skipped without a toast,
				// and the handler gets 0 after all of them.
				for (CaseInfo caseInfo : casesInfo) {
					try {
						mConnector.cases_setVisibility(mUserTokens.token, caseInfo.id, visibility);
					} catch (ServiceException e) {
						e.printStackTrace();
					}
				}
				if (handler != null)
					handler.sendEmptyMessage(0);
				dialog.dismiss();
			}
		});
	}

	public void setVisibilityCase(final CaseInfo caseInfo, final boolean visibility, final Handler handler) {
        final ProgressDialog dialog = ProgressDialog.show(this, getString(visibility ? R.string.case_moved_to_active_label :
						R.string.case_moved_to_archive_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A toast appears only when the server returns true. The handler is told only
					// when no exception was thrown.
					if (mConnector.cases_setVisibility(mUserTokens.token, caseInfo.id, visibility)) {
						showToast(visibility ? R.string.case_move_to_active_label :
										R.string.case_move_to_archive_label);
					}
					if (handler != null)
						handler.sendEmptyMessage(0);
				} catch (ServiceException e) {
					e.printStackTrace();
					showToast(e.getMessageId());
				}
				dialog.dismiss();
			}
		});
	}

	public void sendCase(final int caseId) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Fire-and-forget: no progress dialog and no handler, only a toast on success
					// or failure.
					if (mConnector.cases_getClientToEmail(mUserTokens.token, caseId)) {
						showToast(R.string.case_success_send_label);
					}
				} catch (ServiceException e) {
					e.printStackTrace();
					showToast(e.getMessageId());
				}
			}
		});
	}

	public void createMember(final int caseId, final MemberInfo memberInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getTitle(),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
                    // A -1 result only changes the analytics event. The handler still gets 0
                    // unless an exception set the error's string id.
                    if (mConnector.cases_memberCreate(mUserTokens.token, caseId,
							memberInfo) != -1) {
                        MyApplication.reportEvent("button-addmember-true");
                    }
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
                    MyApplication.reportEvent("button-addmember-false");
				}
                // The dialog is cancelled before the handler is told, so the handler's work runs
                // with the dialog already closing.
                dialog.cancel();
				handler.sendEmptyMessage(id);
			}
		});
	}

	public void editMember(final MemberInfo memberInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getTitle(),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
					mConnector.cases_memberEdit(mUserTokens.token, memberInfo);
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
				}
				dialog.cancel();
				handler.sendEmptyMessage(id);
			}
		});
	}

	public void deleteMember(final int memberId, final int caseId, final Handler handler) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
                final ProgressDialog dialog = ProgressDialog.show(CasesActivity.this, getTitle(),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// The handler is told only when the server returns true. Errors show a
							// toast, and a false reply gives no feedback at all.
							if (mConnector.cases_memberDeleteRelation(mUserTokens.token, memberId, caseId)) {
								if (handler != null)
									handler.sendEmptyMessage(0);
							}
						} catch (ServiceException e) {
							e.printStackTrace();
							showToast(e.getMessageId());
						}
						dialog.cancel();
					}
				});
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_member_label);
		builder.setMessage(R.string.dialog_member_delete_label);
		builder.setPositiveButton(R.string.delete_label, listener);
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.show();
	}

	public EventsFilter getEventsFilter() {
		return mEventsFilter;
	}

	public List<EventInfo> getEventsList(boolean isForceSync, EventsFilter filter) throws SQLiteException {
		// The sync runs on the calling thread, so this method must not be called from the UI
		// thread. When the table already has rows and isForceSync is false, the sync returns
		// without any network call.
		syncEventList(this, isForceSync);

		// Soft-deleted rows are always left out. Each filter that is not at its default appends an
		// AND clause. For example, type 5 and case 12 give "deleted=0 AND eventTypeId=5 AND
		// caseId=12".
		StringBuilder selection = new StringBuilder("deleted" + "=0");
		String orderBy = "dateStart" + " ASC";

		if (filter != null) {
			if (filter.statusFilter != EventsFilter.STATUS_FILTER_DEFAULT)
				selection.append(" AND ").append("status").append("=")
						.append(filter.statusFilter.getValue());

			if (filter.actualFilter != EventsFilter.ACTUAL_FILTER_DEFAULT) {
				selection.append(" AND ").append("dateStart");
				// PAST and FUTURE compare dateStart with System.currentTimeMillis(), so the column
				// is treated as epoch milliseconds.
				long curTime = System.currentTimeMillis();
				switch (filter.actualFilter) {
					case PAST:
						selection.append("<").append(String.valueOf(curTime));
						break;
					case FUTURE:
						selection.append(">").append(String.valueOf(curTime));
						break;
				}
			}

			if (filter.typeIdFilter != 0) {
				selection.append(" AND ").append("eventTypeId").append("=")
				.append(String.valueOf(filter.typeIdFilter));
			}

			if (filter.ownerFilter != EventsFilter.OWNER_FILTER_DEFAULT) {
				// MY keeps events whose userId equals the signed-in user, and OTHER keeps all the
				// rest.
				selection.append(" AND ").append("userId");
				switch (filter.ownerFilter) {
					case MY:
						selection.append("=").append(String.valueOf(mUserTokens.userId));
						break;
					case OTHER:
						selection.append("<>").append(String.valueOf(mUserTokens.userId));
						break;
				}
			}

			if (filter.responsibleFilter != EventsFilter.RESPONSIBLE_FILTER_DEFAULT) {
				selection.append(" AND ").append("responsibleUsers");
				switch (filter.responsibleFilter) {
					case ME:
						// responsibleUsers holds JSON, so match the "id":<userId> fragment
						selection.append(" LIKE '%\"").append("id").append("\":")
								.append(String.valueOf(mUserTokens.userId)).append("%'");
					break;
				}
			}

			if (filter.caseIdFilter != 0) {
				selection.append(" AND ").append("caseId")
						.append("=").append(String.valueOf(filter.caseIdFilter));
			}

			if (filter.dateFilter != EventsFilter.DATE_FILTER_DEFAULT) {
				// Both bounds are parsed from "yyyy-MM-dd HH:mm:ss" strings. SQL BETWEEN includes
				// both ends.
				selection.append(" AND ").append("dateStart")
						.append(" BETWEEN ")
						.append(String.valueOf(StringUtils.parseDate(filter.dateFromFilter, "yyyy-MM-dd HH:mm:ss")))
						.append(" AND ")
						.append(String.valueOf(StringUtils.parseDate(filter.dateToFilter, "yyyy-MM-dd HH:mm:ss")));
			}
		}

		// Returns null, not an empty list, when there are no rows or the database is not open, so
		// callers must handle null.
		List<EventInfo> list = null;
		DataBase db = DataBase.get(this);
		if (db != null && db.isOpen()) {
			Cursor cursor = db.query("events", selection.toString(), null, orderBy);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					list = new ArrayList<>(cursor.getCount());
					while (cursor.moveToNext()) {
						list.add(new EventInfo(cursor));
					}
				}
				cursor.close();
			}
			db.close();
		}
		return list;
	}

	public static void syncEventList(Context context, boolean isForceSync) {
		// Only one run at a time. Because the guard is cleared in finally, the early returns
		// inside the try also release it.
		if (isStartEventSync.compareAndSet(false, true)) {
			String token;
			try {
				token = DataStore.loadToken(context);
				// Without a stored token, or without an open database, the method returns without
				// doing anything.
				if (TextUtils.isEmpty(token))
                    return;

				DataBase db = DataBase.get(context);
				if (db == null || !db.isOpen())
					return;

				Connector connector = new Connector(context);
				JSONArray jArray;

				// The change time is read before any push, so the later pull window starts from
				// the last completed pull and not from edits made during this run.
				long timeChanged = DataStore.loadTimeChangedEventList(context);
				// An empty table triggers a full download instead of a push. Rows made here before
				// any download (no change time yet) take the push and the pull below, which
				// updates rows by id, so they are not downloaded a second time.
				if (db.isTableEmpty("events")) {
					try {
						jArray = connector.events_getList(token, null);
						if (jArray != null && jArray.length() > 0) {
							db.insertEventJsonArray(jArray);
							// The newest dateEdit now in the table becomes the start of the next
							// incremental pull. An empty reply saves nothing, so the table stays
							// empty and the next call tries the full download again.
							DataStore.saveTimeChangedEventList(context, EventInfo.getLastDateEdit(db));
						}
					} catch (ServiceException e) {
						e.printStackTrace();
					}
					// The full-download path never pushes and never notifies the widgets.
					db.close();
					return;
				}

				// When the sync is not forced, it stops here with no network call, and the widgets
				// are not notified.
				if (!isForceSync) {
					db.close();
					return;
				}

				List<EventInfo> infoList = null;
				// Rows with sync=0 are either local changes or earlier failures. Every one of them
				// is retried on each forced sync.
				Cursor cursor = db.query("events", "sync" + "=0", null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						infoList = new ArrayList<>(cursor.getCount());
						while (cursor.moveToNext()) {
							infoList.add(new EventInfo(cursor));
						}
					}
					cursor.close();
				}

				if (infoList != null && !infoList.isEmpty()) {
					boolean isErrorEventsLimitExceeded = false;
					// Each row is handled by its state. Deleted rows with a server id are deleted
					// there; edited rows are sent as edits; rows without a server id are created.
					// A successful call sets sync to true.
					for (EventInfo eventInfo : infoList) {
						boolean isRemoveFromDB = false;
						// A successful server delete keeps the row, now marked deleted and synced.
						// Queries skip it because they filter on deleted=0.
						if (eventInfo.deleted) {
							if (eventInfo.id > 0) {
								try {
									if (connector.events_delete(token, new int[]{eventInfo.id})) {
										eventInfo.sync = true;
									}
								} catch (ServiceException e) {
									e.printStackTrace();
									eventInfo.sync_error = e.getCode();
									if (e.getCode() == ServiceException.E_ACCESS_DENIED) {
										isRemoveFromDB = true;
									}
								}
							} else {
								// A deleted row that never reached the server has nothing to
								// delete remotely, so it is only removed locally.
								isRemoveFromDB = true;
							}
						} else {
							if (eventInfo.id > 0) {
								try {
									if (connector.events_edit(token, eventInfo)) {
										eventInfo.sync = true;
									}
								} catch (ServiceException e) {
									e.printStackTrace();
									eventInfo.sync_error = e.getCode();
									// Both of these codes drop the local row, because the event is
									// gone or no longer editable. Other errors keep the row
									// unsynced with sync_error recorded.
									switch (e.getCode()) {
										case ServiceException.E_EVENT_DONT_EXIST:
											isRemoveFromDB = true;
											break;
										case ServiceException.E_ACCESS_DENIED:
											isRemoveFromDB = true;
											break;
									}
								}
							} else {
								// After the first create fails with code 10024 or 10033, the
								// remaining new rows skip the server call and are stamped with
								// 10033. They stay unsynced for a later run.
								if (!isErrorEventsLimitExceeded) {
									try {
										int id = connector.events_create(token, eventInfo, false);
										if (id > 0) {
											eventInfo.id = id;
											eventInfo.sync = true;
										}
									} catch (ServiceException e) {
										e.printStackTrace();
										eventInfo.sync_error = e.getCode();
										switch (e.getCode()) {
											case ServiceException.E_ACCESS_DENIED:
												isRemoveFromDB = true;
												break;
											case 10024:
											case 10033:
												isErrorEventsLimitExceeded = true;
												break;
										}
									}
								} else {
									eventInfo.sync_error = 10033;
								}
							}
						}
						// Every row is written back, successful or not, so the new id, sync flag
						// and sync_error reach the database. Only rows flagged for removal are
						// deleted.
						String where = "_id" + "=" + String.valueOf(eventInfo._id);
						if (isRemoveFromDB) {
							db.delete("events", where);
						} else {
							db.update("events", where, eventInfo.toContentValues());
						}
					}
				}

				// For example, a saved time of 12:00:00 asks for changes since 11:30:00. Rows are
				// matched on the server "id" column, so changes that are fetched again overwrite
				// rather than duplicate.
				try {
					// Fetch changes with a 30 minute overlap before the last known edit time
					jArray = connector.events_getList(token,
							StringUtils.parseDate(timeChanged - TimeUnit.MINUTES.toMillis(30), "yyyy-MM-dd HH:mm:ss"));
					// The saved time moves forward only when the reply has rows. An empty reply
					// keeps the old window for the next run.
					if (jArray != null && jArray.length() > 0) {
						db.updateEventJsonArray("id", jArray);
						DataStore.saveTimeChangedEventList(context, EventInfo.getLastDateEdit(db));
					}
				} catch (ServiceException e) {
					e.printStackTrace();
				}
				db.close();

				// The widgets are refreshed only on the forced path that reaches here.
				EventListAppWidgetProvider.notifyDataChanged(context);
				CalendarAppWidgetProvider.notifyDataChanged(context);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared on every exit path, including exceptions, so a failed run never blocks
				// later syncs.
				isStartEventSync.set(false);
			}
		}
	}

	@Override
	public void getEventCaseList(String name, Handler handler) {
		getEventCaseList(this, name, handler);
	}

	public static void getEventCaseList(final Context context, final String name, final Handler handler) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Connector connector = new Connector(context);
				String token = DataStore.loadToken(context);
				// The handler gets a list that may be empty but is never null.
				List<CaseInfo> caseInfoList = new ArrayList<>();
				try {
					CasesFilter filter = new CasesFilter();
					filter.name = name;
					int offset = 0;
					// Pages are fetched until one is short or empty. With 230 matches the offsets
					// are 0, 100 and 200, and the last page of 30 ends the loop. With exactly 200
					// matches, a third request returns nothing and ends it.
					while (true) {
						List<CaseInfo> list = connector.cases_getList(token, LIMIT_CASES_LIST, offset,
								filter.sort.order, filter.sort.sort, filter.name, filter.filter.visibility, Connector.SHARED_MIXED);
						if (list != null && !list.isEmpty()) {
							caseInfoList.addAll(list);
							// A server error stops paging. Pages already fetched are kept, and the
							// local fallback below is used only when nothing was fetched.
							if (list.size() < LIMIT_CASES_LIST)
								break;
							offset += LIMIT_CASES_LIST;
						} else {
							break;
						}
					}
				} catch (ServiceException e) {
					e.printStackTrace();
				}

				// Fall back to the case names stored with the local events
				if (caseInfoList.isEmpty()) {
					DataBase db = DataBase.get(context);
					if (db != null && db.isOpen()) {
						// Only case ids and names stored with non-deleted local events are used,
						// filtered by name when one is given.
						StringBuilder selection = new StringBuilder();
						selection.append("deleted").append("=0");
						// Single quotes in the name are doubled, so the name cannot end the SQL
						// string literal it is placed in.
						if (!TextUtils.isEmpty(name)) {
							selection.append(" AND ").append("caseName").append(" LIKE '%")
									.append(name.replace("'", "''")).append("%'");
						}

						// The rows come back ordered by case name, and each becomes a CaseInfo
						// with only its id and name set.
						Cursor cursor = db.query("events", selection.toString(),
								"caseId", "caseName" + " ASC");
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								while (cursor.moveToNext()) {
									CaseInfo ci = new CaseInfo();
									ci.id = cursor.getInt(cursor.getColumnIndex("caseId"));
									ci.name = cursor.getString(cursor.getColumnIndex("caseName"));
									caseInfoList.add(ci);
								}
							}
							cursor.close();
						}
						db.close();
					}
				}

				if (handler != null) {
					// The result list travels in obj, and what stays 0.
					Message message = new Message();
					message.obj = caseInfoList;
					handler.sendMessage(message);
				}
			}
		});
	}

	@Override
	public void createEvent(EventInfo eventInfo, Handler handler) {
		createEvent(this, eventInfo, handler);
	}

	public static void createEvent(final Context context, final EventInfo eventInfo,
	                               final Handler handler) {
		// Created on the calling thread, which shows the progress dialog, so the limit dialog is
		// posted back to that thread from the worker.
		final Handler dialogHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				try {
					showEventsLimitExceededDialog(context, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		final ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.event_create_label),
				context.getString(R.string.please_wait_label), true, false);

		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Connector connector = new Connector(context);
				String token = DataStore.loadToken(context);
				boolean isRemoveEventInfo = false;
				try {
					// A positive id marks the event as synced. Otherwise sync keeps the value the
					// caller gave it.
					int id = connector.events_create(token, eventInfo, false);
					if (id > 0) {
						eventInfo.id = id;
						eventInfo.sync = true;
					}
					MyApplication.reportEvent("button-addevent-true");
				} catch (ServiceException e) {
					e.printStackTrace();
					MyApplication.reportEvent("button-addevent-false");
					// Access denied sends the error's string id to the handler. Code 10033 opens
					// the limit dialog and code 10024 ends silently. In all three cases nothing is
					// stored locally.
					switch (e.getCode()) {
						case ServiceException.E_ACCESS_DENIED:
							if (handler != null)
								handler.sendEmptyMessage(e.getMessageId());
							dialog.cancel();
							return;

						case 10033:
							dialog.cancel();
							dialogHandler.sendEmptyMessage(0);
							return;

						case 10024:
							dialog.cancel();
							return;

						// Any other error keeps the event locally but unsynced, so a later forced
						// syncEventList pushes it.
						default:
							eventInfo.sync = false;
							break;
					}
				}

				// Nothing is stored when the database is not open, but the handler and widgets are
				// still told below.
				DataBase db = DataBase.get(context);
				if (db != null && db.isOpen()) {
					// Free accounts may keep only a limited number of unsynced local events
					if (!isRemoveEventInfo && !eventInfo.sync && !DataStore.loadPaidAccount(context)) {
						// Counts non-deleted local rows whose dateAdd is at or after a fixed
						// cutoff time. For example, 100 such rows refuse the new event, while 99
						// let it in as the 100th.
						StringBuilder selection = new StringBuilder();
						selection.append("deleted").append("=0");
						if (!TextUtils.isEmpty("2016-04-04 19:55:00")) {
							selection.append(" AND ").append("dateAdd").append(">=")
									.append(StringUtils.parseDate("2016-04-04 19:55:00", "yyyy-MM-dd HH:mm:ss"));
						}
						Cursor cursor = db.query("events",
								selection.toString(), null, null);
						if (cursor != null) {
							// Reaching the cap opens the limit dialog and skips the insert. The
							// handler then gets no message.
							if (cursor.getCount() >= 100) {
								isRemoveEventInfo = true;
							}

							cursor.close();
						}
						if (isRemoveEventInfo) {
							dialogHandler.sendEmptyMessage(0);
						}
					}

					// The add and edit times are set to now before the insert. The next
					// incremental pull uses the newest dateEdit to start its window.
					if (!isRemoveEventInfo) {
						eventInfo.dateAdd = System.currentTimeMillis();
						eventInfo.dateEdit = eventInfo.dateAdd;
						db.insert("events", eventInfo.toContentValues());
					}
					db.close();
				}

				// The handler and widgets are told only when the event was kept. The progress
				// dialog is cancelled in every case that reaches here.
				if (!isRemoveEventInfo) {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}

					EventListAppWidgetProvider.notifyDataChanged(context);
					CalendarAppWidgetProvider.notifyDataChanged(context);
				}
				dialog.cancel();
			}
		});
	}

	@Override
	public void editEvent(EventInfo eventInfo, Handler handler) {
		editEvent(this, eventInfo, true, handler);
	}

	public static void editEvent(final Context context, final EventInfo eventInfo, final boolean showProgress,
	                             final Handler handler) {
		// Background callers pass showProgress=false, which skips both the dialog and the widget
		// refresh below.
		final ProgressDialog dialog = showProgress ? ProgressDialog.show(context, context.getString(R.string.event_edit_label),
				context.getString(R.string.please_wait_label), true, false) : null;

		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Connector connector = new Connector(context);
				String token = DataStore.loadToken(context);

				// An event with a server id is edited there first. sync takes the server's boolean
				// answer.
				if (eventInfo.id > 0) {
					try {
						eventInfo.sync = connector.events_edit(token, eventInfo);
					} catch (ServiceException e) {
						e.printStackTrace();
						switch (e.getCode()) {
							// When the server no longer has the event, the id is reset to 0, so
							// the create step below uploads it again as a new event.
							case ServiceException.E_EVENT_DONT_EXIST:
								eventInfo.id = 0;
								break;
							// Access denied leaves the local row untouched and sends the error's
							// string id to the handler.
							case ServiceException.E_ACCESS_DENIED:
								handler.sendEmptyMessage(e.getMessageId());
								if (dialog != null)
									dialog.cancel();
								return;
						}
						eventInfo.sync = false;
					}
				}

				// This also covers events never uploaded before. A failed create keeps the event
				// unsynced with its error code for the next forced sync.
				if (eventInfo.id == 0) {
					try {
						int id = connector.events_create(token, eventInfo, false);
						if (id > 0) {
							eventInfo.id = id;
							eventInfo.sync = true;
						}
					} catch (ServiceException e) {
						e.printStackTrace();
						eventInfo.sync = false;
						eventInfo.sync_error = e.getCode();
					}
				}

				// The local row is overwritten by _id in every path that reaches here, so the id,
				// sync flag and error are saved.
				DataBase db = DataBase.get(context);
				if (db != null && db.isOpen()) {
					db.update("events",
							"_id" + "=" + String.valueOf(eventInfo._id), eventInfo.toContentValues());
					db.close();
				}

				// Only visible edits, the ones with showProgress, refresh the widgets.
				if (showProgress) {
					EventListAppWidgetProvider.notifyDataChanged(context);
					CalendarAppWidgetProvider.notifyDataChanged(context);
				}

				if (dialog != null)
					dialog.cancel();
				if (handler != null)
					handler.sendEmptyMessage(0);
			}
		});
	}

	@Override
	public void deleteEvents(EventInfo[] eventInfoCollection, Handler handler) {
		deleteEvents(this, eventInfoCollection, handler);
	}

	public static void deleteEvents(final Context context, final EventInfo[] eventInfoCollection, final Handler handler) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// The handler, and the widget refresh, run only after the user confirms. The
				// dialog text includes the number of events.
				final ProgressDialog dialog = ProgressDialog.show(context,
						context.getString(R.string.event_delete_label),
						context.getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						DataBase db = DataBase.get(context);
						if (db != null && db.isOpen()) {
							Connector connector = new Connector(context);
							String token = DataStore.loadToken(context);
							boolean isSuccess = false;

							for (EventInfo eventInfo : eventInfoCollection) {
								boolean isRemoveFromDB = false;
								try {
									// Events are deleted on the server one at a time, each in its
									// own request.
									if (connector.events_delete(token, new int[]{eventInfo.id})) {
										isRemoveFromDB = true;
									}
								} catch (ServiceException e) {
									e.printStackTrace();
									eventInfo.sync_error = e.getCode();
									switch (e.getCode()) {
										case ServiceException.E_EVENT_DONT_EXIST:
											isRemoveFromDB = true;
											break;

										case ServiceException.E_ACCESS_DENIED:
											break;
									}
								}

								// A confirmed server delete, or an event the server no longer has,
								// removes the row. Any other outcome, including access denied,
								// marks it deleted and unsynced so syncEventList retries later.
								if (isRemoveFromDB) {
									isSuccess = true;
									db.delete("events",
											"_id" + "=" + String.valueOf(eventInfo._id));
								} else {
									eventInfo.deleted = true;
									eventInfo.sync = false;
									db.update("events",
											"_id" + "=" + String.valueOf(eventInfo._id), eventInfo.toContentValues());
									isSuccess = true;
								}
							}
							db.close();

							// isSuccess is set on both branches, so this runs whenever the array
							// is not empty. The widgets are refreshed only when a handler was
							// given.
							if (isSuccess && handler != null) {
								handler.sendEmptyMessage(0);
								EventListAppWidgetProvider.notifyDataChanged(context);
								CalendarAppWidgetProvider.notifyDataChanged(context);
							}
						}
						dialog.cancel();
					}
				});
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.event_delete_label);
		// The count in the message is the array length, so an empty array still shows a dialog for
		// 0 events.
		builder.setMessage(String.format(context.getString(R.string.dialog_events_delete_label),
				eventInfoCollection.length));
		builder.setPositiveButton(R.string.delete_label, listener);
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.show();
	}

	@Override
	public void getEventUserList(int caseId, String query, Handler handler) {
		getEventUserList(this, caseId, query, handler);
	}

	public static void getEventUserList(final Context context, final int caseId, final String query, final Handler handler) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Connector connector = new Connector(context);
				String token = DataStore.loadToken(context);
				Message message = new Message();
				// On success obj holds the users with permissions on the case matching the query.
				// On failure obj stays null and what carries a string id.
				try {
					message.obj = connector.events_getUsersWithPermissions(token, caseId, "case", query);
				} catch (ServiceException e) {
					e.printStackTrace();
					// Access denied gets its own message for the user list rather than the server
					// error's text.
					if (e.getCode() == ServiceException.E_ACCESS_DENIED) {
						message.what = R.string.err_user_list_access_denied;
					} else {
						message.what = e.getMessageId();
					}
				}

				if (handler != null)
					handler.sendMessage(message);
			}
		});
	}

	public List<NoteInfo> getNotesList(int caseId, int offset, String order, String sort) throws ServiceException {
		// Fetches one page of LIMIT_NOTES_LIST notes from the offset, sorted as given, on the
		// calling thread.
		return mConnector.cases_noteGetList(mUserTokens.token, caseId, LIMIT_NOTES_LIST, offset, order, sort);
	}

	public void createNote(final int caseId, final NoteInfo noteInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.note_creating_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
                    // Only the note's text and color are sent. A -1 result is not treated as an
                    // error here; it only changes the analytics event.
                    if (mConnector.cases_noteCreate(mUserTokens.token, caseId,
                            noteInfo.text, noteInfo.color) != -1) {
                        MyApplication.reportEvent("button-addnote-true");
                    }
                } catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
					showToast(id);
                    MyApplication.reportEvent("button-addnote-false");
				}
				// The handler gets 0 on success or the error's string id, and that id is also
				// shown as a toast.
				dialog.cancel();
				if (handler != null)
					handler.sendEmptyMessage(id);
			}
		});
	}

	public void editNote(final NoteInfo noteInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.note_editing_label),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
					mConnector.cases_noteEdit(mUserTokens.token, noteInfo.id, noteInfo.text, noteInfo.color);
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
					showToast(id);
				}
				dialog.cancel();
				if (handler != null)
					handler.sendEmptyMessage(id);
			}
		});
	}

	public void deleteNote(final int noteId, final Handler handler) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
                final ProgressDialog dialog = ProgressDialog.show(CasesActivity.this,
                        getString(R.string.note_deleting_label),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						// The error's string id goes both to a toast and to the handler. 0 means
						// the note was deleted.
						int id = 0;
						try {
							mConnector.cases_noteDelete(mUserTokens.token, noteId);
						} catch (ServiceException e) {
							e.printStackTrace();
							id = e.getMessageId();
							showToast(e.getMessageId());
						}
						dialog.cancel();
						if (handler != null)
							handler.sendEmptyMessage(id);
					}
				});
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.note_delete_label);
		builder.setMessage(R.string.dialog_note_delete_label);
		builder.setPositiveButton(R.string.delete_label, listener);
		builder.setNegativeButton(R.string.cancel_label, null);
		builder.show();
	}

	public void createTab(final int caseId, final TabInfo tabInfo, final Handler handler) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Creates a folder under tabInfo.parentId in the case; the extra last argument
					// is passed as null.
					int tabId = mConnector.tabs_create(mUserTokens.token, tabInfo.parentId, caseId, tabInfo.name, tabInfo.color, null);
					// The handler gets the new tab id as what only on success. Failures show a
					// toast and send no message, so callers must not wait for one.
					if (tabId != -1) {
						handler.sendEmptyMessage(tabId);
                        MyApplication.reportEvent("button-addfolder-true");
                    }
				} catch (ServiceException e) {
					e.printStackTrace();
					showToast(e.getMessageId());
                    MyApplication.reportEvent("button-addfolder-false");
				}
			}
		});
	}

	public void editTab(final TabInfo tabInfo, final Handler handler) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// On success the same TabInfo goes back in obj. Errors and false replies send
					// nothing.
					if (mConnector.tabs_edit(mUserTokens.token, tabInfo)) {
						Message message = new Message();
						message.obj = tabInfo;
						handler.sendMessage(message);
					}
				} catch (ServiceException e) {
					e.printStackTrace();
					showToast(e.getMessageId());
				}
			}
		});
	}

	public void deleteTab(final FileInfo[] filesInfo, final Handler handler) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
                final ProgressDialog dialog = ProgressDialog.show(CasesActivity.this,
                        getString(R.string.folder_deleting_label),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// After a successful delete the handler is told first, then the user
							// info is refreshed for the storage figures.
							if (mConnector.tabs_delete(mUserTokens.token, filesInfo)) {
								handler.sendEmptyMessage(0);
                                updateUserInfo(CasesActivity.this,
										mConnector, mUserTokens.token);
							}
						} catch (ServiceException e) {
							e.printStackTrace();
							showToast(e.getMessageId());
						}
						dialog.cancel();
					}
				});
			}
		};

		String msg;
		// With one item its name is shown, read from filesInfo[0], so callers must pass at least
		// one item. With more, only the count is shown.
		if (filesInfo.length > 1)
			msg = String.format(getString(R.string.dialog_folders_delete_label), filesInfo.length);
		else
			msg = String.format(getString(R.string.dialog_folder_delete_label), filesInfo[0].name);

		new AlertDialog.Builder(this)
				.setTitle(R.string.folder_delete_label)
				.setMessage(msg)
				.setPositiveButton(R.string.delete_label, listener)
				.setNegativeButton(R.string.cancel_label, null)
				.show();
	}

	public List<FileInfo> getFilesList(int numColumns, int offset, FilesFilter fileFilter) throws ServiceException {
		List<FileInfo> filesList = null;
		// With no folder open (id 0) nothing is fetched and null is returned.
		int tabId = getCurrentFilesTabId();
		if (tabId != 0) {
			// Integer division keeps each page to whole grid rows. For example, 3 columns give
			// 100/3*3 = 99 files, and 1 column gives 100. numColumns must be at least 1.
			filesList = mConnector.files_getList(mUserTokens.token, tabId,
					LIMIT_FILES_LIST / numColumns * numColumns, offset,
					fileFilter.sort.order,
					fileFilter.sort.sort,
					fileFilter.name, fileFilter.filter.ext);
			// Only the first page gets folders, so they never repeat on later pages.
			if (offset == 0) {
				// Prepend the sub-folders of the current tab to the first page
				CaseInfo caseInfo = mConnector.cases_getById(mUserTokens.token, getCurrentCaseId());
				// The case is fetched again from the server, rather than read from mCaseInfo, to
				// get its current tab tree.
				List<TabInfo> tabsList = caseInfo.tabsList;
				if (tabsList != null && !tabsList.isEmpty()) {
					// Walking backward while inserting at index 0 keeps the tabs' own order ahead
					// of the files. For example, children [A, B] give B then A in front, ending as
					// [A, B, files...].
					for (int i = (tabsList.size() - 1); i >= 0; i--) {
						TabInfo tabInfo = tabsList.get(i);
						// Only plain folders, whose type is TYPE_TAB_NONE, are listed. Fixed case
						// tabs are skipped.
						if (tabInfo.type != TabInfo.TYPE_TAB_NONE) {
							continue;
						}
						// Finding the open folder records its parent, which decCurTabLevel uses to
						// move up one level.
						if (tabInfo.id == tabId) {
							setParentFilesTabId(tabInfo.newParentId);
						}
						if (tabInfo.newParentId == tabId) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.isFolder = true;
							fileInfo.id = tabInfo.id;
							fileInfo.name = tabInfo.name;
							fileInfo.folderColor = tabInfo.color;
							// Child folders become FileInfo entries with isFolder set, so the grid
							// can show them next to files.
							filesList.add(0, fileInfo);
						}
					}
				}
			}
		}
		return filesList;
	}

	public void deleteFile(final int caseId, final FileInfo[] filesInfo, final Handler handler) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
                final ProgressDialog dialog = ProgressDialog.show(CasesActivity.this,
						getString(R.string.file_deleting_label),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// On success each deleted file's stored image entry for the case is
							// removed, the handler gets 0 and the storage figures are refreshed.
							if (mConnector.files_delete(mUserTokens.token, filesInfo)) {
								for (FileInfo fileInfo : filesInfo)
									DataStore.removeImageOfList(CasesActivity.this, caseId, fileInfo.id);

								handler.sendEmptyMessage(0);
                                updateUserInfo(CasesActivity.this,
										mConnector, mUserTokens.token);
							}
						} catch (ServiceException e) {
							e.printStackTrace();
							showToast(e.getMessageId());
						}
						dialog.cancel();
					}
				});
			}
		};

		String msg;
		// As with folders, a single item's name comes from filesInfo[0], so the array must not be
		// empty.
		if (filesInfo.length > 1)
			msg = String.format(getString(R.string.dialog_files_delete_label), filesInfo.length);
		else
			msg = String.format(getString(R.string.dialog_file_delete_label), filesInfo[0].name);

		new AlertDialog.Builder(this)
				.setTitle(R.string.file_delete_label)
				.setMessage(msg)
				.setPositiveButton(R.string.delete_label, listener)
				.setNegativeButton(R.string.cancel_label, null)
				.show();
	}

	public void renameFile(final int fileId, final int tabId, final String name, final Handler handler) {
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
					// Renames the file and sets its tab in one call. A -1 result gets no toast but
					// still counts as success for the handler.
					if (mConnector.files_set(mUserTokens.token, fileId, tabId, name) != -1) {
						showToast(R.string.file_success_rename_label);
					}
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
					showToast(id);
				}
				// The handler gets 0 unless an exception supplied the error's string id.
				if (handler != null)
					handler.sendEmptyMessage(id);
			}
		});
	}

	@Override
	public List<UserInfo> getPermissionList(int caseId, String type) throws ServiceException {
		return mConnector.permissions_get(mUserTokens.token, caseId, type);
	}

	@Override
	public void setPermission(final String[] emails, final int caseId, final int tabId, final int fileId, final int accessType,
	                          final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getTitle(),
				getString(R.string.please_wait_label), true, false);
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
					// Grants one access type to every email for the case, tab or file given. The
					// handler gets 0 or the error's string id before the dialog closes.
					if (mConnector.permissions_set(mUserTokens.token, emails, caseId, tabId, fileId, accessType)) {
						MyApplication.reportEvent("button-addaccess-true");
                    }
                } catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
                    MyApplication.reportEvent("button-addaccess-false");
                }
				if (handler != null)
					handler.sendEmptyMessage(id);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void deletePermission(final UserInfo userInfo, final Handler handler) {
		final ProgressDialog dialog = ProgressDialog.show(this, getTitle(),
				getString(R.string.please_wait_label), true, false);
		// Runs on the single executor, unlike the other calls here, which use Utils.execute.
		Utils.executeSingle(new Runnable() {
			@Override
			public void run() {
				int id = 0;
				try {
					mConnector.permissions_delete(mUserTokens.token, userInfo.permId);
				} catch (ServiceException e) {
					e.printStackTrace();
					id = e.getMessageId();
					showToast(id);
				}
				if (handler != null)
					handler.sendEmptyMessage(id);
				dialog.dismiss();
			}
		});
	}

	public void startFragment(ECasesFragments pos, Bundle extras, Handler handler) {
		// Recorded for every kind, including the dialog kinds, so onBackPressed and
		// onBackStackChanged see the last one requested.
		mCurFragment = pos;
        // Five kinds open as dialogs through their own show methods and never touch the back
        // stack. Every other kind goes through the fragment transaction below.
        if (pos == ECasesFragments.ADD_EDIT_CASE) {
            CasesAddEditDialog2.show(this, extras, handler);
        } else if (pos == ECasesFragments.ADD_EDIT_MEMBER) {
			MemberAddEditDialog2.show(this, extras, handler);
        } else if (pos == ECasesFragments.ADD_EDIT_EVENT) {
		    EventsAddEditDialog.show(this, extras, handler);
        } else if (pos == ECasesFragments.ADD_EDIT_NOTE) {
            NotesAddEditDialog.show(this, extras, handler);
        } else if (pos == ECasesFragments.ADD_EDIT_PERMISSION) {
            PermissionsAddEditDialog.show(this, this, extras, handler);
        } else {
        	// getFragment returns the cached instance for this constant, so the same object can
        	// come back on a later call.
        	Fragment fragment = pos.getFragment();
			try {
				// setArguments throws IllegalStateException on a fragment that is already active.
				// The exception is caught, so the transaction goes ahead with the fragment's old
				// arguments.
				fragment.setArguments(extras);
			} catch (Exception e) {
				e.printStackTrace();
			}
            FragmentTransaction ft = fm.beginTransaction();
            // Only CASES stays off the back stack. An empty stack therefore always means the case
            // list, which onBackStackChanged relies on.
            if (pos != ECasesFragments.CASES) {
                ft.addToBackStack(pos.name());
            }
            ft.replace(R.id.content_frame, fragment, pos.name());
            ft.commit();
        }
    }

	private void startFragmentByIntent(final Intent intent) {

		if (intent != null && intent.hasExtra(EXTRA_FRAGMENT_ID)) {

			// Ordinals outside the enum map to null, and then nothing is started.
			final ECasesFragments fragmentId = ECasesFragments.
					get(intent.getIntExtra(EXTRA_FRAGMENT_ID, -1));
			if (fragmentId != null) {

				// A blocking dialog stays up while the target is checked on the server. The
				// handler dismisses it whatever the outcome.
				final ProgressDialog dialog =
						ProgressDialog.show(this, getString(R.string.app_name),
								getString(R.string.please_wait_label), true, false);

				// Created on the UI thread, so the fragment is started there once the worker sends
				// its result. An empty Bundle is passed as null arguments.
				final Handler handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						try {
							dialog.dismiss();
							if (msg.obj != null && msg.obj instanceof Bundle) {
								Bundle bundle = (Bundle) msg.obj;
								// A null obj means the target could not be confirmed, so the
								// dialog closes and no fragment opens.
								startFragment(fragmentId, bundle.isEmpty() ? null : bundle, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});

				Utils.execute(new Runnable() {
					@Override
					public void run() {
						Bundle bundle = new Bundle();
						boolean isOk = false;

						// CALENDAR and SERVICE_CATEGORIES are accepted without any lookup.
						// CALENDAR passes the event time, defaulting to 0.
						switch (fragmentId) {
							case CALENDAR:
								isOk = true;
								bundle.putLong("EXTRA_EVENT_TIME",
										intent.getLongExtra("EXTRA_EVENT_TIME", 0));
								break;

							case SERVICE_CATEGORIES:
								isOk = true;
								break;
						}

						// The id is stored under the key named in EXTRA_PARAM_NAME, then checked
						// on the server for that kind of id.
						int id = intent.getIntExtra(EXTRA_PARAM_ID, 0);
						String name = intent.getStringExtra(EXTRA_PARAM_NAME);

						// Both a name and a positive id are needed; otherwise only the fragment
						// switch above decides isOk.
						if (!TextUtils.isEmpty(name) && id > 0) {

							// For example, name cases_tab_id with id 42 and a tab found on the
							// server give {cases_tab_id: 42, cases_case_id: the tab's case}, plus
							// the parent id when it is positive.
							bundle.putInt(name, id);
							try {
								String token = mUserTokens.token;

								// A case id is accepted only when the case comes back from the
								// server.
								if (name.equalsIgnoreCase(EXTRA_CASE_ID)) {
									CaseInfo caseInfo = mConnector.cases_getById(token, id);
									if (caseInfo != null) {
										isOk = true;
									}
								} else if (name.equalsIgnoreCase(EXTRA_TAB_ID)) {
									// A found tab also supplies its case and, when it has one, its
									// parent folder, so the case screen can open on that folder.
									TabInfo tabInfo = mConnector.tab_getById(token, id);
									if (tabInfo != null) {
										isOk = true;
										bundle.putInt(EXTRA_CASE_ID, tabInfo.caseId);
										if (tabInfo.parentId > 0) {
											bundle.putInt(EXTRA_TAB_PARENT_ID, tabInfo.parentId);
										}
									}
								} else if (name.equalsIgnoreCase(EXTRA_NOTE_ID)) {
									// notes are not resolved
								} else if (name.equalsIgnoreCase(EXTRA_EVENT_ID)) {
									// A found event supplies its case id for the fragment.
									EventInfo eventInfo = mConnector.events_getById(token, id);
									if (eventInfo != null) {
										isOk = true;
										bundle.putInt(EXTRA_CASE_ID, eventInfo.caseId);
									}

								} else if (name.equalsIgnoreCase(EXTRA_FILE_ID)) {
									// files are not resolved
								}

							} catch (ServiceException e) {
								e.printStackTrace();
							}
						}

						Message message = new Message();
						// Note and file names never set isOk themselves, so they open only when
						// the fragment kind was already accepted.
						message.obj = isOk ? bundle : null;
						handler.sendMessage(message);
					}
				});
			}
		}
	}

	public void setVisibleHomeButton(boolean enabled) {
		// true shows the back arrow, turns off the drawer indicator and locks the drawer closed;
		// false does the reverse. onBackPressed and the toolbar click read the indicator state to
		// choose between back and drawer.
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
		getSupportActionBar().setHomeButtonEnabled(enabled);
		mDrawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(!enabled);
		mDrawerResult.getDrawerLayout().setDrawerLockMode(
				enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public void showToast(final int strResId) {
		// Can be called from worker threads, because the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(CasesActivity.this, strResId);
			}
		});
	}

	public static void showToast(Context context, int strResId) {
		// Ids of 0 or less are ignored, so passing a 0 success code shows nothing.
		if (strResId > 0) {
			Toast toast = Toast.makeText(context, strResId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 30);
			toast.show();
		}
	}

	public int getCurrentCaseTab() {
		return mCurCaseTab;
	}

	public void setCurrentCaseTab(int pos) {
		mCurCaseTab = pos;
	}

	public String getToken() {
		return mUserTokens.token;
	}

	public int getCurrentCaseId() {
		return mCurrentCaseId;
	}

	public void setCurrentCaseId(int caseInfoId) {
		mCurrentCaseId = caseInfoId;
	}

	public CaseInfo getCaseInfo() {
		return mCaseInfo;
	}

	public void setCaseInfo(CaseInfo caseInfo) {
		mCaseInfo = caseInfo;
		// Also takes the first tab of type TYPE_TAB_FILES as the parent folder. With a null case
		// or no tabs, the parent id is left as it was.
		if (caseInfo != null && caseInfo.tabsList != null && caseInfo.tabsList.size() > 0) {
			for (TabInfo tab : caseInfo.tabsList) {
				if (tab.type == TabInfo.TYPE_TAB_FILES) {
					setParentFilesTabId(tab.id);
					return;
				}
			}
		}
	}

	private boolean loadCaseUpperTypes() {
        // Parses only while the cache is empty. A missing, empty or malformed cached string leaves
        // it null, so the next call tries again.
        if (mCaseUpperTypes == null) {
            String typesData = DataStore.loadCaseTypes(this);
            if (!TextUtils.isEmpty(typesData)) {
                try {
                    JSONArray jArray = new JSONObject(typesData).getJSONArray("data");
                    if (jArray != null && jArray.length() > 0) {
                        mCaseUpperTypes = new CaseUpperType[jArray.length()];
                        for (int i = 0; i < jArray.length(); i++) {
                            mCaseUpperTypes[i] = new CaseUpperType(jArray.getJSONObject(i));
                        }
                        // Returns true only when this call filled the cache. A cache that was
                        // already loaded gives false.
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

	public CaseUpperType[] getCaseUpperTypes() {
		// Lazily loads on first use. The result can still be null when nothing valid is cached.
		if (mCaseUpperTypes == null)
            loadCaseUpperTypes();
		return mCaseUpperTypes;
	}

	public void setCaseUpperTypes(CaseUpperType[] caseUpperTypes) {
        mCaseUpperTypes = caseUpperTypes;
	}

	public void setIgnoreLocked(boolean isIgnore) {
		this.isIgnoreLocked = isIgnore;
	}

	public boolean isOpenFile() {
		return isOpenFile;
	}

	public void setOpenFile(boolean isOpenFile) {
		this.isOpenFile = isOpenFile;
	}

	public void setListViewHeightBasedOnChildren(final ListView listView) {

		Utils.execute(new Runnable() {
			@Override
			public void run() {
				// Measures on the background executor and posts only the final height back to the
				// UI thread.
				ListAdapter listAdapter = listView.getAdapter();
				if (listAdapter == null) {
					return;
				}
				// Each row is measured at the list's width with an unspecified height, so rows
				// wrap as they would on screen.
				int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
						View.MeasureSpec.UNSPECIFIED);
				int totalHeight = 0;
				View view = null;
				for (int i = 0; i < listAdapter.getCount(); i++) {
					// The previous row view is passed back as the recycled view, so one view
					// object is rebound and measured for every position.
					view = listAdapter.getView(i, view, listView);
					if (i == 0)
						view.setLayoutParams(new ViewGroup.LayoutParams(
								widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));

					view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
					totalHeight += view.getMeasuredHeight();
				}
				final ViewGroup.LayoutParams params = listView.getLayoutParams();
				// The height is the sum of the row heights, plus a divider between each pair of
				// rows, plus 90dp. For example, 3 rows of 40px with 2px dividers give 120 + 4 px +
				// 90dp.
				params.height = Utils.dipToPix(90, CasesActivity.this) + totalHeight
						+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setLayoutParams(params);
					}
				});
			}
		});
	}

	public int getCurTabLevel() {
		return mCurTabLevel;
	}

	public void incCurTabLevel() {
		// The folder being left becomes the parent before the depth increases, which getFilesList
		// and decCurTabLevel rely on.
		setParentFilesTabId(getCurrentFilesTabId());
		mCurTabLevel++;
	}

	public void decCurTabLevel(boolean isRoot) {
		// The root case resets the depth only when no folder is open, and returns without any
		// change otherwise. The normal case decrements without going below 0.
		if (isRoot) {
			if (getCurrentFilesTabId() > 0) {
				return;
			}
			mCurTabLevel = 0;
		} else {
			if (mCurTabLevel > 0) {
				mCurTabLevel--;
			}
		}
		// Moving up makes the parent the current folder. For example, level 2 with current 15 and
		// parent 9 becomes level 1 with current 9.
		setCurrentFilesTabId(getParentFilesTabId());
	}

	public int getCurrentFilesTabId() {
		return mCurrentFilesTabId;
	}

	public void setCurrentFilesTabId(int id) {
		this.mCurrentFilesTabId = id;
	}

	public int getParentFilesTabId() {
		return mParentFilesTabId;
	}

	public void setParentFilesTabId(int id) {
		this.mParentFilesTabId = id;
	}

	private boolean getLocked() {
		// The lock flag is kept in DataStore, not in a field, so it outlives this activity
		// instance.
		return DataStore.loadLocked(this);
	}

	private void setLocked(boolean enable) {
		DataStore.saveLocked(this, enable);
	}

	public void setVisibilityFab(boolean enable) {
        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
        if (enable) {
            button.show();
        } else {
            button.hide();
        }
    }

    /**
     * Fragment kinds, identified by ordinal in intents through get(), so reordering constants
     * changes what existing intents open. Kinds with a null class are opened as dialogs by
     * startFragment.
     */
    public enum ECasesFragments {
        CASES(com.galveno.aflatum.fragments.CasesListFragment.class),
        CASE_TABS(com.galveno.aflatum.fragments.CaseTabsFragment.class),
        CALENDAR(CalendarFragment.class),
        EVENTS_FILTER(EventsFilterFragment.class),
        EVENTS_FILTER_BY_DATE(EventsFilterByDateFragment.class),
        ADD_EDIT_CASE(null),
        ADD_EDIT_EVENT(null),
        ADD_EDIT_NOTE(null),
        ADD_EDIT_ACCESS(null),
        ADD_EDIT_MEMBER(null),
        ADD_EDIT_PERMISSION(null),
        SERVICE_CATEGORIES(ServiceCategoriesFragment.class),
        SERVICES(ServiceListFragment.class);

	    /**
	     * A cached instance per constant. Enum constants are shared across the whole process, so
	     * the cache outlives the activity until clearFragments runs.
	     */
	    private Fragment mFragment;
        private Class<?> mFragmentClass;

	    ECasesFragments(Class<?> fragmentClass) {
	        mFragmentClass = fragmentClass;
        }

	    public static ECasesFragments get(int pos) {
			// Out-of-range values, such as the -1 default from getIntExtra, return null.
			return pos >= 0 && pos < ECasesFragments.values().length ?
					ECasesFragments.values()[pos] : null;
		}

		public Fragment getFragment() {
		    // The fragment is created lazily by reflection. If creation fails, the error is
		    // printed and null is returned.
		    if (mFragment == null) {
                try {
                    mFragment = (Fragment) mFragmentClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            return mFragment;
		}

        public static void clearFragments() {
	        // Drops every cached instance, so each constant creates a new fragment on its next
	        // use.
	        for (ECasesFragments item : ECasesFragments.values()) {
	            if (item.mFragment != null) {
                    item.mFragment = null;
                }
            }
        }
	}

	@SuppressLint("InflateParams")
    public static void showEventsLimitExceededDialog(final Context context, final Handler handler) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btnIndex) {
                // Positive with a handler chains to the second confirmation dialog; without one it
                // opens the service categories directly. Negative only dismisses.
                switch (btnIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (handler != null)
                            showOpenServiceCategoriesDialog(context, handler);
                        else
                            ServiceCategoriesFragment.show(context);
                        break;
                }

                dlg.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.services_list_label, listener);
        builder.setNegativeButton(R.string.cancel_label, listener);

        // Inflated with a null parent, hence the lint suppression. The checkbox saves the "don't
        // show again" choice on every toggle; this method itself never reads it.
        View view = LayoutInflater.from(context).inflate(R.layout.checkbox_dialog, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(R.string.dialog_limit_exceeded_for_events_list_label);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataStore.saveDontShowEventsLimitDialog(context, isChecked);
            }
        });
        builder.setView(view);

        builder.show();
    }

    public static void showOpenServiceCategoriesDialog(final Context context, final Handler handler) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btnIndex) {
                // Positive tells the handler 0 before opening the service categories. The dialog
                // is dismissed for either button.
                switch (btnIndex) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (handler != null)
                            handler.sendEmptyMessage(0);
                        ServiceCategoriesFragment.show(context);
                        break;
                }

                dlg.dismiss();
            }
        };

        showDialog(context, context.getString(R.string.dialog_open_service_categories_label),
                R.string.services_list_label, R.string.cancel_label, 0, listener);
    }

    public static AlertDialog showDialog(Context context, String message, int commitBtnResId, int cancelBtnResId,
                                         int neutralBtnResId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // A button is added only for a positive resource id, so 0 leaves it out. All buttons share
        // the listener, which tells them apart by the BUTTON_* value.
        if (commitBtnResId > 0)
            builder.setPositiveButton(commitBtnResId, listener);

        if (cancelBtnResId > 0)
            builder.setNegativeButton(cancelBtnResId, listener);

        if (neutralBtnResId > 0)
            builder.setNeutralButton(neutralBtnResId, listener);

        return builder.show();
    }
}
