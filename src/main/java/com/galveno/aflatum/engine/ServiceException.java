/*
 * Carries a numeric error code from service calls and maps it to a string resource for the user.
 * Negative codes and the block starting at 10000 are this class's own. HTTP status codes such as
 * 404 can also be passed, because getMessageId has cases for some of them. Any code without a case
 * falls back to err_unknown.
 */
package com.galveno.aflatum.engine;

import com.galveno.aflatum.R;

import java.net.HttpURLConnection;

public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Negative values keep these codes apart from HTTP statuses and from the 10000 block, so all
     * three kinds can share one switch.
     */
    public static final int E_UNKNOWN = -1;
    public static final int E_NETWORK_NOT_CONNECT = -2;
    public static final int E_INVALID_RESPONSE = -3;
    public static final int E_CANCELED_ACTION = -4;
    public static final int E_OUT_OF_MEMORY  = -5;

    /**
     * These numbers must stay unique and outside the HTTP range, because a duplicate case label in
     * getMessageId would not compile.
     */
    public static final int E_EMPTY_ERROR = 10000;
    public static final int E_METHOD_ERROR = 10001;
    public static final int E_USER_DONT_ACTIVE = 10002;
    public static final int E_TOKEN_IS_INVALID = 10003;
    public static final int E_USER_ALREADY_EXIST = 10004;
    public static final int E_SIMPLE_PASSWORD = 10005;
    public static final int E_EMAIL_IS_INVALID = 10006;
    public static final int E_FILE_IS_INVALID = 10007;
    public static final int E_FIELD_IS_INVALID = 10008;
    public static final int E_FIELD_IS_REQUIRED = 10009;
    public static final int E_AUTH_ERROR = 10010;
    public static final int E_PIN_IS_INVALID = 10011;
    public static final int E_DEVICE_BLOCKED = 10012;
    public static final int E_USER_BLOCKED = 10013;
    public static final int E_CASE_DONT_EXIST = 10014;
    public static final int E_EVENT_DONT_EXIST = 10015;
    public static final int E_ACCESS_DENIED = 10016;
    public static final int E_USER_DONT_EXIST = 10017;
    public static final int E_PERM_ALREADY_EXIST = 10018;
    public static final int E_ITEM_NOT_EXIST = 10019;
    public static final int E_FILE_IS_LARGE = 10020;
    public static final int E_NAME_SHORT = 10021;
    public static final int E_EXCESS_TARIFF_QUOTA = 10022;
    public static final int E_PERM_DONT_EXIST = 10023;
    public static final int E_PAID_FEATURE = 10024;
    public static final int E_DONT_CHECK_SMS = 10025;
    public static final int E_FILE_DONT_EXIST = 10026;
    public static final int E_DATE_COINCIDES = 10027;
    public static final int E_INVITE_ALREADY_EXIST = 10028;
    public static final int E_PHONE_NOT_SPECIFIED = 10029;
    public static final int E_PASSWORD_IS_INVALID = 10030;
    public static final int E_TAB_DOEST_EXIST = 10031;
    public static final int E_PHONE_HAS_INVALID_CHAR = 10032;
    public static final int E_EVENTS_LIMIT_EXCEEDED = 10033;

    private int mErrorCode = E_UNKNOWN;

    /**
     * Nothing is passed to Exception, so getMessage returns null and the code is the only payload.
     */
    public ServiceException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getCode() {
        return mErrorCode;
    }

    /**
     * Every negative code except E_UNKNOWN has its own message, as does every code from 10000 to
     * 10033, and HTTP 400, 401, 404, 500 and 503. E_UNKNOWN and any other value, for example HTTP
     * 403, get err_unknown.
     */
    public int getMessageId() {
        final int messageId;

        switch (mErrorCode) {
            case E_CANCELED_ACTION:
                messageId = R.string.err_canceled_action;
                break;

            case E_OUT_OF_MEMORY:
                messageId = R.string.err_out_of_memory;
                break;

            case E_NETWORK_NOT_CONNECT:
                messageId = R.string.err_network_not_connect;
                break;

            case E_INVALID_RESPONSE:
                messageId = R.string.err_invalid_response;
                break;

            case E_EMPTY_ERROR:
                messageId = R.string.err_empty_error;
                break;

            case E_AUTH_ERROR:
                messageId = R.string.err_auth_error;
                break;

            // A wrong password code is shown as an incorrect current password.
            case E_PASSWORD_IS_INVALID:
                messageId = R.string.err_current_password_incorrect;
                break;

            case E_METHOD_ERROR:
                messageId = R.string.err_method_error;
                break;

            case E_USER_DONT_EXIST:
                messageId = R.string.err_user_dont_exist;
                break;

            case E_USER_DONT_ACTIVE:
                messageId = R.string.err_user_dont_active;
                break;

            case E_EVENT_DONT_EXIST:
                messageId = R.string.err_event_dont_exist;
                break;

            case E_ACCESS_DENIED:
                messageId = R.string.err_access_denied;
                break;

            case E_DEVICE_BLOCKED:
                messageId = R.string.err_device_blocked;
                break;

            case E_USER_BLOCKED:
                messageId = R.string.err_user_blocked;
                break;

            case E_PIN_IS_INVALID:
                messageId = R.string.err_pin_is_invalid;
                break;

            case E_FIELD_IS_INVALID:
                messageId = R.string.err_field_is_invalid;
                break;

            case E_FIELD_IS_REQUIRED:
                messageId = R.string.err_field_is_required;
                break;

            case E_CASE_DONT_EXIST:
                messageId = R.string.err_case_dont_exist;
                break;

            case E_TOKEN_IS_INVALID:
                messageId = R.string.err_token_is_invalid;
                break;

            case E_USER_ALREADY_EXIST:
                messageId = R.string.err_user_already_exist;
                break;

            case E_EMAIL_IS_INVALID:
                messageId = R.string.err_email_is_invalid;
                break;

            case E_SIMPLE_PASSWORD:
                messageId = R.string.err_simple_password;
                break;

            case E_ITEM_NOT_EXIST:
                messageId = R.string.err_item_not_exist;
                break;

            case E_PERM_DONT_EXIST:
                messageId = R.string.err_perm_dont_exist;
                break;

            case E_INVITE_ALREADY_EXIST:
                messageId = R.string.err_invite_already_exist;
                break;

            case E_PERM_ALREADY_EXIST:
                messageId = R.string.err_perm_already_exist;
                break;

            case E_FILE_IS_INVALID:
                messageId = R.string.err_file_is_invalid;
                break;

            case E_DONT_CHECK_SMS:
                messageId = R.string.err_dont_check_sms;
                break;

            case E_FILE_DONT_EXIST:
                messageId = R.string.err_file_dont_exist;
                break;

            case E_FILE_IS_LARGE:
                messageId = R.string.err_file_is_large;
                break;

            case E_PAID_FEATURE:
                messageId = R.string.err_paid_feature;
                break;

            case E_EXCESS_TARIFF_QUOTA:
                messageId = R.string.err_excess_tariff_quota;
                break;

            case E_NAME_SHORT:
                messageId = R.string.err_name_short;
                break;

            case E_PHONE_NOT_SPECIFIED:
                messageId = R.string.err_phone_not_specified;
                break;

            case E_DATE_COINCIDES:
                messageId = R.string.err_date_coincides;
                break;

            // HTTP status cases: an exception built from a response status, for example 503, shows
            // the service-unavailable message.
            case HttpURLConnection.HTTP_BAD_REQUEST:
                messageId = R.string.err_bad_address;
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                messageId = R.string.err_unauthorized;
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                messageId = R.string.err_page_not_found;
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                messageId = R.string.err_internal_server_error;
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                messageId = R.string.err_unavailable;
                break;

            case E_TAB_DOEST_EXIST:
                messageId = R.string.err_tab_doest_exist;
                break;

            case E_PHONE_HAS_INVALID_CHAR:
                messageId = R.string.err_phone_has_invalid_char;
                break;

            case E_EVENTS_LIMIT_EXCEEDED:
                messageId = R.string.err_events_limit_exceeded;
                break;

            // Also reached for E_UNKNOWN, the default code.
            default:
                messageId = R.string.err_unknown;
                break;
        }

        return messageId;
    }

    @Override
    public String toString() {
        // Gives text such as "ServiceException(10003)"; getSimpleName shows the runtime class name
        // if this class is subclassed.
        return this.getClass().getSimpleName().concat("(").concat(String.valueOf(mErrorCode)).concat(")");
    }
}
