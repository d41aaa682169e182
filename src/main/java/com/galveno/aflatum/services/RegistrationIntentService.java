/*
 * Registers or deletes this device's push token on a background worker and records, per user,
 * whether the server accepted it. start and startDeleteToken queue an intent carrying an action,
 * and onHandleIntent dispatches to startRegistration or deleteToken. The flag lives in default
 * shared preferences under SENT_TOKEN_TO_SERVER plus the user id, so user 7 uses "sentToken7".
 * start skips the work when that flag is already true unless the caller forces it.
 */
package com.galveno.aflatum.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceException;

import java.io.IOException;

import ru.pelvomex.utils.Utils;

public class RegistrationIntentService extends IntentService {

    /**
     * Flag for checking if updated the token
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentToken";

    /**
     * Registration complete action
     */
    public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";

    /**
     * Log tag
     */
    private static final String TAG = RegistrationIntentService.class.getSimpleName();

    public static final String ACTION_GET_TOKEN = "ACTION_GET_TOKEN";

    public static final String ACTION_DELETE_TOKEN = "ACTION_DELETE_TOKEN";

    /**
     * @param context           - context service
     * @param withoutCheckBySent - register even if the token was already sent
     */
    public static void start(Context context, boolean withoutCheckBySent) {
        // With the flag false or absent, and with any forced call, a registration request is
        // queued.
        if (withoutCheckBySent || !isTokenSent(context)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            intent.setAction(ACTION_GET_TOKEN);
            context.startService(intent);
        }
    }

    /**
     * Delete token
     *
     * @param context
     */
    public static void startDeleteToken(Context context) {
        // The flag is cleared before deletion even runs, so a later start(context, false)
        // registers again even if deletion fails.
        saveTokenSent(context, false);
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.setAction(ACTION_DELETE_TOKEN);
        context.startService(intent);
    }


    /**
     * Constructor
     */
    public RegistrationIntentService() {
        // The class name doubles as the name of the worker thread.
        super(TAG);
    }

    /**
     * Handles the get token and delete token actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (ACTION_GET_TOKEN.equals(intent.getAction())) {
                startRegistration();
            } else if (ACTION_DELETE_TOKEN.equals(intent.getAction())) {
                deleteToken();
            }
        }
    }

    /**
     * start registration
     */
    public boolean startRegistration() {
        boolean sentToken = false;
        // Any failure while fetching the token or contacting the server is caught, so the stored
        // flag becomes false and the next unforced start retries.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging
                    .INSTANCE_ID_SCOPE);
            sentToken = sendRegistrationToServer(instanceID.getId(), token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stores every outcome, so a failed attempt overwrites an earlier true.
        saveTokenSent(this, sentToken);
        return sentToken;
    }

    /**
     * Send push-token to the server
     */
    private boolean sendRegistrationToServer(String instanceId, String token) {
        String authToken = DataStore.loadToken(this);
        Connector connector = new Connector(this);
        boolean result = false;
        try {
            // The server call sends the stored login token, this device's unique id, device info
            // and the push token; a ServiceException leaves the result false.
            result = connector.users_setDevice(authToken, Utils.getUniqueDeviceID(this), Const.getDeviceInfo(), token);
        } catch (ServiceException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void deleteToken() {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging
                    .INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context     The context
     * @param isTokenSent Flag for checking if updated the token
     */
    private static void saveTokenSent(Context context, boolean isTokenSent) {
        // The key includes the current user id, so switching accounts needs its own registration.
        int userId = DataStore.loadUserId(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SENT_TOKEN_TO_SERVER + userId, isTokenSent).apply();
    }

    /**
     * @param context The context
     * @return return is token updates
     */
    private static boolean isTokenSent(Context context) {
        int userId = DataStore.loadUserId(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so a user who was never registered counts as not sent.
        return sharedPreferences.getBoolean(SENT_TOKEN_TO_SERVER + userId, false);
    }
}
