/*
 * An Android activity that hosts the sign-in screens (enter, register, restore, PIN, SMS code,
 * support) as fragments in one container. After a successful sign-in it preloads shared data and
 * opens CasesActivity. Network work is wrapped in runnables passed to Utils.execute. Results reach
 * the screen through runOnUiThread helpers, or through the caller's Handler as a string resource
 * id, where 0 means no error. Both signIn variants fill mUserTokens, which startCasesActivity then
 * reads. startCasesActivity also polls the mIsStartCasesActivity flag, which the block dialog can
 * set.
 */
package com.galveno.aflatum;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.galveno.aflatum.engine.AppInfo;
import com.galveno.aflatum.engine.Billing;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.RegisterData;
import com.galveno.aflatum.engine.ServiceCategory;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.UserTokens;
import com.galveno.aflatum.fragments.AuthEnterFragment;
import com.galveno.aflatum.fragments.AuthEnterPinFragment;
import com.galveno.aflatum.fragments.AuthRegFragment;
import com.galveno.aflatum.fragments.AuthRestoreFragment;
import com.galveno.aflatum.fragments.AuthSmsCodeFragment;
import com.galveno.aflatum.fragments.AuthSupportFragment;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;
import com.galveno.aflatum.provider.EventListAppWidgetProvider;
import com.galveno.aflatum.services.UpdateAppWidgetService;

import java.util.HashMap;

import org.json.JSONArray;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.StringUtils;
import ru.pelvomex.utils.Utils;

/**
 * Listens to back-stack changes so the toolbar up arrow follows the depth of the fragment stack.
 */
public class AuthActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Intent extra keys. EXTRA_FRAGMENT_ID carries an EAuthFragments ordinal, and the rest carry
     * values handed to the fragments or forwarded to CasesActivity.
     */
    public static final String EXTRA_FRAGMENT_ID = "auth_fragment_id";
    public static final String EXTRA_TOKEN = "auth_token";
    public static final String EXTRA_EMAIL = "auth_email";
    public static final String EXTRA_ACCESS_CALENDAR = "auth_access_calendar";
    public static final String EXTRA_USER_ID = "auth_userId";
    public static final String EXTRA_ENTER_PASS = "auth_enter_pass";

    /**
     * Ordinals are used as ids in EXTRA_FRAGMENT_ID, so reordering these constants changes which
     * screen a stored or passed id opens.
     */
    public enum EAuthFragments {
        ENTER,
        REGISTER,
        RESTORE,
        ENTER_PIN,
        SMS_CODE,
        SUPPORT;

        /**
         * Indexes values() directly with no range check: get(3) gives ENTER_PIN, and a value
         * outside 0..5 throws ArrayIndexOutOfBoundsException.
         */
        public static EAuthFragments get(int pos) {
            return values()[pos];
        }

        /**
         * Builds a new fragment instance on every call. The default branch cannot be reached by
         * the six constants and would return null.
         */
        public Fragment getFragment() {
            Fragment fragment;
            switch (this) {
                case ENTER:
                    fragment = new AuthEnterFragment();
                    break;
                case REGISTER:
                    fragment = new AuthRegFragment();
                    break;
                case RESTORE:
                    fragment = new AuthRestoreFragment();
                    break;
                case ENTER_PIN:
                    fragment = new AuthEnterPinFragment();
                    break;
                case SMS_CODE:
                    fragment = new AuthSmsCodeFragment();
                    break;
                case SUPPORT:
                    fragment = new AuthSupportFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }
    }

    /**
     * Screen last opened through startFragment or startEnterFragment, and read by the back
     * handling. It is not updated when startFragment returns to ENTER by popping the back stack.
     */
    private EAuthFragments mCurFragment;
    /**
     * Set by either signIn variant and read by startCasesActivity, which needs it non-null.
     */
    private UserTokens mUserTokens;
    private Connector mConnector;
    private FragmentManager fm;
    private View mLogoImg;
    private View mProgressLayout;
    private Toolbar mToolbar;
    /**
     * Polled every 500 ms by startCasesActivity's wait loop. It is cleared while a block level 1
     * dialog is open and set again by that dialog's Close button.
     */
    private boolean mIsStartCasesActivity;
    /**
     * Deep-link values read from the launch intent and forwarded to CasesActivity; -1 here means
     * no target fragment.
     */
    private int mCasesFragmentId;
    private String mCasesParamName;
    private int mCasesParamId;
    private long mScrollToDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.brandGlowEffect(this, Utils.getColor(getResources(), R.color.over_scroll));
        setContentView(R.layout.auth);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        setTitle("");

        // The listener must be registered before any fragment transaction so the home button state
        // tracks every back-stack change.
        fm = getFragmentManager();
        fm.addOnBackStackChangedListener(this);

        mLogoImg = findViewById(R.id.logoImg);
        mProgressLayout = findViewById(R.id.progressLayout);

        mConnector = new Connector(this);

        Intent intent = getIntent();
        if (intent != null) {
            // An explicit fragment id opens that screen directly and skips the stored-token
            // sign-in. In that case the cases deep-link extras are not read. The token goes in as
            // fragment arguments, and getBundle gives null when it is empty.
            if (intent.hasExtra(EXTRA_FRAGMENT_ID)) {
                Bundle bundle = getBundle(EXTRA_TOKEN, intent.getStringExtra(EXTRA_TOKEN));
                // A missing id falls back to ordinal 0, which is ENTER.
                int id = intent.getIntExtra(EXTRA_FRAGMENT_ID, EAuthFragments.ENTER.ordinal());
                startFragment(EAuthFragments.get(id), bundle);
                return;
            } else {
                // Without a fragment id, the deep-link extras are kept for later forwarding, and
                // signIn() then tries the stored token.
                mCasesFragmentId = intent.getIntExtra("cases_fragment_id", -1);
                mCasesParamName = intent.getStringExtra("cases_param_name");
                mCasesParamId = intent.getIntExtra("cases_param_id", 0);
                mScrollToDate = intent.getLongExtra("EXTRA_EVENT_TIME", 0);
            }
        }
        signIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same path as the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Does not call super and writes nothing into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The PIN screen is never put on the back stack, so back closes the whole activity there.
     * Other screens pop one entry, and only an empty stack falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (mCurFragment == EAuthFragments.ENTER_PIN) {
            finish();
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When called from inside AuthActivity, it only switches to the ENTER form, prefilled with the
     * saved email, unless ENTER is already current; isClearToken is ignored on that path. From any
     * other context it relaunches AuthActivity as a fresh task.
     */
    public static void start(final Context context, boolean isClearToken) {
        if (context instanceof AuthActivity) {
            AuthActivity activity = (AuthActivity) context;
            if (activity.getCurrentFragment() != EAuthFragments.ENTER) {
                Bundle bundle = activity.getBundle(EXTRA_EMAIL, DataStore.loadUserEmail(context));
                activity.startFragmentRunUI(EAuthFragments.ENTER, bundle);
            }
        } else {
            // Saving an empty token means the next stored-token signIn finds no token and shows
            // the ENTER form. The widgets are refreshed and their update service stopped at the
            // same time.
            if (isClearToken) {
                DataStore.saveToken(context, "");
                EventListAppWidgetProvider.update(context, false);
                CalendarAppWidgetProvider.update(context, false);
                UpdateAppWidgetService.stop(context);
            }
            final Intent intent = new Intent(context, AuthActivity.class);
            //noinspection WrongConstant
            {
                // NEW_TASK allows starting from a non-activity context. CLEAR_TASK and CLEAR_TOP
                // drop the activities already in the task. NO_HISTORY keeps AuthActivity out of
                // the history once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            // A calling CasesActivity is finished on its UI thread before the new AuthActivity is
            // started.
            if (context instanceof CasesActivity) {
                ((CasesActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CasesActivity) context).finish();
                        context.startActivity(intent);
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // The PIN screen keeps its own toolbar state, so back-stack changes do not toggle the up
        // arrow while it is shown.
        if (mCurFragment != EAuthFragments.ENTER_PIN) {
            setVisibleHomeButton(fm.getBackStackEntryCount() > 0);
        }
    }

    @SuppressLint("NewApi")
    private void setVisibleHomeButton(boolean val) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(val);
        getSupportActionBar().setHomeButtonEnabled(val);
    }

    /**
     * On success it shows a toast and returns to ENTER prefilled with the registered email. A
     * false result from users_register does nothing, and the handler is not messaged. A
     * ServiceException sends its message id to the handler.
     */
    public void registerUser(final RegisterData regData, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnector.users_register(regData)) {
                        showToast(R.string.reg_success_result);
                        Bundle bundle = getBundle(EXTRA_EMAIL, regData.email);
                        startFragmentRunUI(EAuthFragments.ENTER, bundle);
                        MyApplication.reportEvent("button-registration-true");
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(e.getMessageId());
                    MyApplication.reportEvent("button-registration-false");
                }
            }
        });
    }

    /**
     * Same flow as registerUser. E_METHOD_ERROR is shown to the user as an invalid email rather
     * than the exception's own message.
     */
    public void restorePass(final String email, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnector.users_passRecover(email)) {
                        showToast(R.string.restore_success_label);
                        Bundle bundle = getBundle(EXTRA_EMAIL, email);
                        startFragmentRunUI(EAuthFragments.ENTER, bundle);
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    int idMsg = e.getMessageId();
                    if (e.getCode() == ServiceException.E_METHOD_ERROR) {
                        idMsg = R.string.err_email_is_invalid;
                    }
                    handler.sendEmptyMessage(idMsg);
                }
            }
        });
    }

    /**
     * Automatic sign-in from the stored token and user id, run when the activity starts without a
     * fragment id or from the block dialog's retry button.
     */
    private void signIn() {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                int userId = 0;
                String token = DataStore.loadToken(AuthActivity.this);
                try {
                    userId = DataStore.loadUserId(AuthActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the typed user id cannot be loaded, it falls back to a string value
                    // stored under the EXTRA_USER_ID key and parses it.
                    String strUserId = DataStore.load(AuthActivity.this, EXTRA_USER_ID, null);
                    if (!TextUtils.isEmpty(strUserId)) {
                        userId = Integer.valueOf(strUserId);
                    }
                }
                // Tokens are only built when both a non-empty token and a positive id exist.
                // Otherwise mUserTokens keeps any earlier value.
                if (!TextUtils.isEmpty(token) && userId > 0) {
                    mUserTokens = new UserTokens(userId, token);
                }
                if (mUserTokens != null) {
                    try {
                        // Fetching the block-screen flag also checks that the stored token still
                        // works. isEnterPass is false because no password was typed.
                        // ServiceExceptions thrown later by startCasesActivity are caught here as
                        // well.
                        boolean isBlockedScreen = mConnector.users_getBlockScreen(mUserTokens.token);
                        SettingsActivity.savePref(AuthActivity.this, "PREF_BLOCKED_SCREEN", isBlockedScreen);
                        startCasesActivity(false);
                        return;
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        // An invalid token ends the runnable without opening the ENTER form. Any
                        // other service error falls through and shows the form with the saved
                        // email.
                        if (e.getCode() == ServiceException.E_TOKEN_IS_INVALID) {
                            return;
                        }
                    }
                }
                Bundle bundle = getBundle(EXTRA_EMAIL, DataStore.loadUserEmail(AuthActivity.this));
                startFragmentRunUI(EAuthFragments.ENTER, bundle);
            }
        });
    }

    /**
     * Password sign-in called by the ENTER form. Errors reach the form through the handler, except
     * for blocked devices or users, which switch to another screen.
     */
    public void signIn(final String login, final String password, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id and device info go with the credentials, so the server sees
                    // which device is signing in.
                    mUserTokens = mConnector.users_auth(login, password, Utils.getUniqueDeviceID(AuthActivity.this), Const.getDeviceInfo());
                    if (mUserTokens != null) {
                        // The email is saved before the two-factor branch, so a later ENTER form
                        // is prefilled even if the SMS step fails.
                        DataStore.saveUserEmail(AuthActivity.this, login);
                        // With two-factor auth an SMS code is requested and the SMS screen gets
                        // the token. In that branch the blocked-screen flag is not fetched here.
                        // Without a code sent, the sign-in stops with the error on the form.
                        if (mUserTokens.isNeedTwoFactAuth) {
                            try {
                                if (mConnector.users_getSmsCode(mUserTokens.token)) {
                                    Bundle bundle = getBundle(EXTRA_TOKEN, mUserTokens.token);
                                    startFragmentRunUI(EAuthFragments.SMS_CODE, bundle);
                                    MyApplication.reportEvent("button-login-true");
                                    return;
                                }
                            } catch (ServiceException e) {
                                e.printStackTrace();
                                if (e.getCode() == ServiceException.E_TOKEN_IS_INVALID) {
                                    return;
                                }
                                // Other errors from the SMS request are rethrown to the outer
                                // catch, which maps them to a form message.
                                throw e;
                            }
                            // users_getSmsCode returning false is turned into E_UNKNOWN, so the
                            // form still gets an error message.
                            throw new ServiceException(ServiceException.E_UNKNOWN);
                        } else {
                            boolean isBlockedScreen = mConnector.users_getBlockScreen(mUserTokens.token);
                            SettingsActivity.savePref(AuthActivity.this, "PREF_BLOCKED_SCREEN", isBlockedScreen);
                        }
                        // isEnterPass true tells CasesActivity that this session started from a
                        // typed password.
                        startCasesActivity(true);
                        MyApplication.reportEvent("button-login-true");
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    MyApplication.reportEvent("button-login-false");
                    int idMsg = e.getMessageId();
                    // Invalid-field and auth errors share one generic message, so the form does
                    // not say which field was wrong. Blocked device and blocked user show a toast
                    // and move to SUPPORT or RESTORE with the login, returning before the handler
                    // is messaged.
                    switch (e.getCode()) {
                        case ServiceException.E_FIELD_IS_INVALID:
                        case ServiceException.E_AUTH_ERROR:
                            idMsg = R.string.err_field_is_invalid2;
                            break;
                        case ServiceException.E_DEVICE_BLOCKED:
                            showToast(e.getMessageId());
                            Bundle bundle = getBundle(EXTRA_EMAIL, login);
                            startFragmentRunUI(EAuthFragments.SUPPORT, bundle);
                            return;
                        case ServiceException.E_USER_BLOCKED:
                            showToast(e.getMessageId());
                            bundle = getBundle(EXTRA_EMAIL, login);
                            startFragmentRunUI(EAuthFragments.RESTORE, bundle);
                            return;
                    }
                    handler.sendEmptyMessage(idMsg);
                }
            }
        });
    }

    /**
     * startCasesActivity reads mUserTokens, which the password signIn set before it opened the SMS
     * screen. The token argument is only used for the code check. A false check result sends
     * nothing to the handler.
     */
    public void checkSmsCode(final String token, final String smsCode, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mConnector.users_checkSmsCode(token, smsCode)) {
                        startCasesActivity(true);
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    int idMsg = e.getMessageId();
                    // E_AUTH_ERROR from this call means a wrong code, so it is shown as an
                    // invalid-code message.
                    if (e.getCode() == ServiceException.E_AUTH_ERROR) {
                        idMsg = R.string.err_invalid_code;
                    }
                    handler.sendEmptyMessage(idMsg);
                }
            }
        });
    }

    /**
     * Resends the SMS code. The handler always gets a message: 0 on success or a false result,
     * otherwise the exception's message id.
     */
    public void getSmsCode(final String token, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                int idMsg = 0;
                try {
                    mConnector.users_getSmsCode(token);
                } catch (ServiceException e) {
                    e.printStackTrace();
                    idMsg = e.getMessageId();
                }
                handler.sendEmptyMessage(idMsg);
            }
        });
    }

    /**
     * On a correct PIN it stores the PIN in settings, sets RESULT_OK and finishes. The handler is
     * still sent 0 after finish is requested.
     */
    public void checkPinCode(final String token, final String pinCode, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                int idMsg = 0;
                try {
                    if (mConnector.users_checkPin(token, pinCode, Utils.getUniqueDeviceID(AuthActivity.this), Const.getDeviceInfo())) {
                        SettingsActivity.savePref(AuthActivity.this, "PREF_CHANGE_PIN_CODE", pinCode);
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    idMsg = e.getMessageId();
                }
                handler.sendEmptyMessage(idMsg);
            }
        });
    }

    /**
     * Asks the server to email the PIN. A toast appears only on a true result, and the handler
     * gets 0 unless an exception occurred.
     */
    public void sendPinCodeToEmail(final String token, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                int idMsg = 0;
                try {
                    if (mConnector.users_getPinToEmail(token)) {
                        showToast(R.string.send_pin_code_success_label);
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                    idMsg = e.getMessageId();
                }
                handler.sendEmptyMessage(idMsg);
            }
        });
    }

    /**
     * Runs inside the Utils.execute runnables of the sign-in methods, so its ServiceExceptions go
     * to their catch blocks. It persists the session, checks the app block level, refreshes cached
     * type, event and service data, then waits on mIsStartCasesActivity before starting
     * CasesActivity.
     */
    private void startCasesActivity(boolean isEnterPass) throws ServiceException {
        // Showing the logo also shows the progress layout when the animation ends.
        setLogoImgVisibility(true);
        mIsStartCasesActivity = true;
        // The token and id are saved before any further server call, so the next stored-token
        // signIn can reuse them even if a later step throws.
        DataStore.saveToken(this, mUserTokens.token);
        DataStore.saveUserId(this, mUserTokens.userId);
        final AppInfo appInfo = mConnector.app_getVersion(mUserTokens.token);
        // Block levels: 1 means outdated but usable, 2 means locked and 3 means the API is
        // unavailable. Levels 2 and 3 stop here once the dialog is shown. Level 1 continues
        // loading, but clears the flag so the wait loop holds until Close is pressed.
        if (appInfo.block > 0) {
            final AlertDialog.Builder builder = getBlockDialogBuilder(appInfo);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                    if (appInfo.block == 2 || appInfo.block == 3) {
                        // Progress is hidden for levels 2 and 3 because nothing more will load
                        // behind the dialog.
                        mProgressLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
            if (appInfo.block != 1) {
                return;
            }
            // outdated but usable: wait for the user's choice in the dialog
            mIsStartCasesActivity = false;
        }

        CasesActivity.updateUserInfo(this, mConnector, mUserTokens.token);

        // Event types reload when none are cached, or whenever the daily relations check below
        // runs.
        boolean isLoad = DataStore.loadEventTypes(this) == null;
        long lastChangedTypesRelationsTime = DataStore.loadTimeCheckedCasesTypeLastUpdated(this);
        long currTime = System.currentTimeMillis();
        // The relations check runs at most once a day. For example, a last check 25 hours ago is
        // older than now minus 24 hours, so it runs. A failed timestamp request leaves the server
        // time at 0.
        if (lastChangedTypesRelationsTime < currTime - DateUtils.DAY_IN_MILLIS * 1) {
            isLoad = true;
            long lastUpdatedCasesTypes = DataStore.loadCasesTypeLastUpdated(this);
            long typesRelationsUpdatedServer = 0;
            try {
                typesRelationsUpdatedServer = mConnector.cases_getTypesRelationsUpdated(mUserTokens.token);
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            // Relations reload when the server copy is newer than the saved one or its time is
            // unknown (0). An empty response keeps the cached relations, but the timestamp is
            // saved anyway.
            if (lastUpdatedCasesTypes < typesRelationsUpdatedServer || typesRelationsUpdatedServer == 0) {
                String strTypes = mConnector.cases_getTypesRelations(mUserTokens.token);
                if (!TextUtils.isEmpty(strTypes)) {
                    DataStore.saveCaseTypes(this, strTypes);
                }
                DataStore.saveCasesTypeLastUpdated(this, typesRelationsUpdatedServer);
            }
            // The check time is saved only when the server timestamp was obtained, so a failed
            // timestamp request makes the next start check again.
            if (typesRelationsUpdatedServer > 0) {
                DataStore.saveTimeCheckedCasesTypeLastUpdated(this, currTime);
            }
        }

        if (isLoad) {
            String eventTypes = mConnector.events_getEventTypes(mUserTokens.token);
            if (!TextUtils.isEmpty(eventTypes)) {
                DataStore.saveEventTypes(this, eventTypes);
                EventType.loadIcons(this);
            }
        }

        // The standalone calendar access flag is forwarded to CasesActivity as
        // EXTRA_ACCESS_CALENDAR.
        boolean isAccessCalendar = mConnector.services_checkAccess(mUserTokens.token, "events.standaloneCalendar");

        CasesActivity.syncEventList(this, true);


        // The full service list loads by default. With a previous fetch time, only changes since
        // then are requested, and a reply with an empty category array skips the full reload. A
        // null category array, a non-empty array or an empty reply still reloads.
        isLoad = true;
        long lastChangedTime = DataStore.loadTimeChangedServiceList(this);
        if (lastChangedTime > 0) {
            String changedServiceList = mConnector.services_getList(
                    mUserTokens.token, 0, 0, 0, null, null, StringUtils.parseDate(lastChangedTime, "yyyy-MM-dd HH:mm:ss"));
            if (!TextUtils.isEmpty(changedServiceList)) {
                JSONArray categories = ServiceCategory.getCategories(changedServiceList);
                isLoad = categories == null || categories.length() != 0;
            }
        }
        if (isLoad) {
            DataStore.saveServiceList(this, mConnector.services_getList(mUserTokens.token, 0, 0, 0, null, null, null));
            // The reload time is stored in milliseconds and formatted as yyyy-MM-dd HH:mm:ss for
            // the next changes request.
            lastChangedTime = System.currentTimeMillis();
            DataStore.saveTimeChangedServiceList(this, lastChangedTime);
        }

        // Each key of the returned map becomes a boolean extra on the CasesActivity intent.
        final HashMap<String, Boolean> hm = Billing.sendPurchaseInfo(this, mConnector, mUserTokens);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Polls every 500 ms until the flag is set, or until the activity is finishing, for
        // example after the dialog's Update button. Only the first case starts CasesActivity.
        while (true) {
            if (mIsStartCasesActivity) {
                // AuthActivity finishes itself, and CLEAR_TASK clears the task when CasesActivity
                // starts.
                finish();
                Intent intent = new Intent(this, CasesActivity.class);
                //noinspection WrongConstant
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Deep-link extras are forwarded only when they were present: fragment id 0 or
                // more, a non-empty name and an id above 0. The scroll time is always sent, as 0
                // when absent.
                if (mCasesFragmentId >= 0) {
                    intent.putExtra("cases_fragment_id", mCasesFragmentId);
                }
                if (!TextUtils.isEmpty(mCasesParamName)) {
                    intent.putExtra("cases_param_name", mCasesParamName);
                }
                if (mCasesParamId > 0) {
                    intent.putExtra("cases_param_id", mCasesParamId);
                }
                intent.putExtra("EXTRA_EVENT_TIME", mScrollToDate);
                intent.putExtra(AuthActivity.EXTRA_USER_ID, mUserTokens.userId);
                intent.putExtra(AuthActivity.EXTRA_TOKEN, mUserTokens.token);
                intent.putExtra(AuthActivity.EXTRA_ENTER_PASS, isEnterPass);
                intent.putExtra(AuthActivity.EXTRA_ACCESS_CALENDAR, isAccessCalendar);
                if (hm != null) {
                    for (String key : hm.keySet()) {
                        intent.putExtra(key, hm.get(key).booleanValue());
                    }
                }
                startActivity(intent);
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isFinishing()) {
                break;
            }
        }

    }

    /**
     * Returns null for a null or empty value, so the fragment then gets null arguments instead of
     * an empty bundle.
     */
    public Bundle getBundle(String key, String value) {
        Bundle extras = null;
        if (!TextUtils.isEmpty(value)) {
            extras = new Bundle();
            extras.putString(key, value);
        }
        return extras;
    }

    /**
     * Lets worker-thread callers switch screens. It is skipped once the activity is finishing, and
     * exceptions from the transaction are printed and dropped.
     */
    private void startFragmentRunUI(final EAuthFragments pos, final Bundle extras) {
        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startFragment(pos, extras);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Replaces the container with a fresh ENTER fragment using the flip animation. It sets no
     * arguments and adds no back-stack entry.
     */
    public void startEnterFragment() {
        mCurFragment = EAuthFragments.ENTER;
        Fragment mFragment = EAuthFragments.ENTER.getFragment();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                R.animator.card_flip_left_in, R.animator.card_flip_left_out);
        ft.replace(R.id.content_frame, mFragment, EAuthFragments.ENTER.name());
        ft.commit();
    }

    @SuppressLint("NewApi")
    public void startFragment(EAuthFragments pos, Bundle extras) {
        // Hiding the logo also hides the progress layout when its animation starts.
        setLogoImgVisibility(false);
        // ENTER is never added to the back stack, so going back to it with entries present pops
        // one entry instead of stacking a new ENTER.
        if (pos == EAuthFragments.ENTER && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return;
        }

        mCurFragment = pos;
        Fragment mFragment = pos.getFragment();
        mFragment.setArguments(extras);
        FragmentTransaction ft = fm.beginTransaction();
        // ENTER replaces the container without animation or a back-stack entry. ENTER_PIN is
        // animated but kept off the stack, which is why onBackPressed finishes the activity from
        // it. Every other screen is pushed under its enum name.
        if (pos != EAuthFragments.ENTER) {
            ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out);
            if (pos != EAuthFragments.ENTER_PIN) {
                ft.addToBackStack(pos.name());
            }
        }
        ft.replace(R.id.content_frame, mFragment, pos.name());
        ft.commit();
    }

    /**
     * Animates only when the requested state differs from the current one. Showing sets toolbar
     * elevation 0 at the start and shows progress at the end. Hiding hides progress at the start,
     * then sets the logo GONE and elevation 4 at the end. With no change, only the progress layout
     * is set.
     */
    public void setLogoImgVisibility(final boolean visible) {
        if (visible != (mLogoImg.getVisibility() == View.VISIBLE)) {
            AnimationUtils.translate(mLogoImg, visible, 600, AnimationUtils.ETranslateType.TOP_TO_BOTTOM, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (visible) {
                        mLogoImg.setVisibility(View.VISIBLE);
                        setToolbarElevation(0);
                    } else {
                        mProgressLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (visible) {
                        mProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        mLogoImg.setVisibility(View.GONE);
                        setToolbarElevation(4);
                    }
                }
            });
        } else {
            mProgressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @SuppressLint("NewApi")
    private void setToolbarElevation(int elevationDp) {
        try {
            if (Utils.isAPI21plus()) {
                mToolbar.setElevation(Utils.dipToPix(elevationDp, this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EAuthFragments getCurrentFragment() {
        return mCurFragment;
    }

    /**
     * A resource id of 0 shows nothing, so callers can pass an exception's message id unchanged.
     * The toast is shown on the UI thread at the top, 30 px down.
     */
    public void showToast(final int resId) {
        if (resId != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(AuthActivity.this, resId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 30);
                    toast.show();
                }
            });
        }
    }

    /********** Block DIalog **********************************************************/

    public AlertDialog.Builder getBlockDialogBuilder(final AppInfo appInfo) {

        // For levels 1 and 2, Update opens the store page and finishes the activity, which ends
        // the wait loop. For level 3, Retry pops one back entry, shows the logo and reruns the
        // stored-token signIn. For level 1, Close sets the flag so the wait loop starts
        // CasesActivity.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (appInfo.block == 1 || appInfo.block == 2) { // update
                            try {
                                NetworkUtils.openThisPackageInGooglePlay(AuthActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        } else if (appInfo.block == 3) {
                            if (fm.getBackStackEntryCount() > 0) {
                                fm.popBackStack();
                            }
                            setLogoImgVisibility(true);
                            signIn();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (appInfo.block == 1) { // not update
                            mIsStartCasesActivity = true;
                        }
                        break;
                }
                // Every button press dismisses the dialog, whichever branch it took.
                dialog.dismiss();
            }
        };

        // Server-provided text takes priority. Each level falls back to its own default message
        // only when that text is empty.
        String text = appInfo.blockText;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        // Not cancelable, so the user must press a button. For level 1 that is the only way the
        // wait loop goes on.
        builder.setCancelable(false);
        if (appInfo.block == 1) {
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.dialog_block_app_out_of_date);
            }
            builder.setPositiveButton(R.string.update_label, dialogClickListener);
            builder.setNegativeButton(R.string.close_label, dialogClickListener);
        } else if (appInfo.block == 2) {
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.dialog_block_app_locked);
            }
            builder.setPositiveButton(R.string.update_label, dialogClickListener);
        } else if (appInfo.block == 3) {
            if (TextUtils.isEmpty(text)) {
                text = getString(R.string.dialog_block_api_not_work_label);
            }
            builder.setPositiveButton(R.string.try_one_more_time_label, dialogClickListener);
        }
        // A block value outside 1 to 3 gets no buttons and shows the server text as it stands.
        builder.setMessage(text);
        return builder;
    }
}
