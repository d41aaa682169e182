/*
 * Wraps the app's remote service in one client class. Each public method packs its arguments into
 * a JSON object, sends it through callMethod and turns the reply's result object into model
 * objects, a boolean, an id or a raw string. Most calls go as JSON-RPC 2.0 POSTs through
 * httpsCallMethod; app_getVersion goes as a REST GET, and file uploads go as multipart posts
 * through callFileUpload. JSON-RPC and upload replies then pass through readServiceError, which
 * returns only for status ok and otherwise throws a ServiceException. Some errors also open the
 * auth screen, the paid-services screen or an error dialog through the Context given to the
 * constructor. The calls block on network I/O, so they run off the main thread, and the UI side
 * effects are posted back to it.
 */
package com.galveno.aflatum.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.android.util.Purchase;
import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.PaidActivity;
import com.galveno.aflatum.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.StringUtils;
import ru.pelvomex.utils.Utils;

public class Connector
{
	private static final String LOG_TAG = Connector.class.getSimpleName();
	/**
	 * The body is empty, so every log call in this class discards its text, including the request
	 * and response dumps in the transport methods.
	 */
	private static void log(String text) {
	}

	/**
	 * Keys of the JSON-RPC envelope that httpsCallMethod wraps around every parameter object;
	 * JSON_RESULT is also the key under which each reply's payload is read before readServiceError
	 * sees it.
	 */
	private static final String JSON_RPC = "jsonrpc";
	private static final String JSON_PARAMS = "params";
	private static final String JSON_RESULT = "result";
	private static final String JSON_METHOD = "method";

	/**
	 * Protocol version written into every JSON-RPC envelope next to the method name and params.
	 */
	private static final String JSON_RPC_VERSION = "2.0";

	private static final String PARAM_EXT = "ext";

	// success
	private static final String STATUS_OK = "ok";
	// error
	private static final String STATUS_ERROR = "error";

	/**
	 * Values for the order and sort arguments of the list methods. They are forwarded as given;
	 * each list method leaves the key out when the argument is null, or empty where
	 * TextUtils.isEmpty is the test.
	 */
	public static final String ORDER_BY_DATE_ADD = "dateAdd";
	public static final String ORDER_BY_DATE_EDIT = "dateEdit";
	public static final String ORDER_BY_SOURCE_SIZE = "sourceSize";
	public static final String ORDER_BY_COLOR = "color";
	public static final String ORDER_BY_NAME = "name";
	public static final String SORT_BY_ASC = "asc";
	public static final String SORT_BY_DESC = "desc";

	/**
	 * String flags for the visibility parameter: cases_setVisibility maps its boolean onto them,
	 * and cases_getList forwards a caller-given one only when it is non-empty.
	 */
	public static final String VISIBILITY_FALSE = "0";
	public static final String VISIBILITY_TRUE = "1";

	/**
	 * Device type code sent by users_setDevice, users_register, users_auth and users_checkPin, and
	 * as the type query parameter of app_getVersion.
	 */
	private static final String DEVICE_TYPE_ANDROID = "2";

	/**
	 * Values callers pass as the type argument of files_getUrl, which sends it unchanged under the
	 * type key.
	 */
	public static final String FILE_TYPE_SOURCE = "source";
	public static final String FILE_TYPE_COPY = "copy";

	/**
	 * Values callers pass as the type argument of permissions_get, which sends it unchanged under
	 * the type key.
	 */
	public static final String PERMISSION_TYPE_CASE = "case";
	public static final String PERMISSION_TYPE_TAB = "tab";
	public static final String PERMISSION_TYPE_FILE = "file";

	/**
	 * Compared with the method name of an error reply in readServiceError, so that an auth error
	 * raised by this call becomes E_PIN_IS_INVALID instead of E_AUTH_ERROR.
	 */
	private static final String METHOD_USERS_CHECK_PIN = "users.checkPin";

	/**
	 * Request keys. Several methods also use RESULT_ID and RESULT_OWNER_ID as request keys,
	 * because those constants spell the same names the server expects in requests.
	 */
	private static final String PARAM_TOKEN = "token";
	private static final String PARAM_ID = "id";
	private static final String PARAM_CASE_ID = "caseId";
	private static final String PARAM_TAB_ID = "tabId";
	private static final String PARAM_ADDRESS = "address";
	private static final String PARAM_BLOCK_SCREEN = "blockScreen";
	private static final String PARAM_DELETED = "deleted";
	public static final String PARAM_NAME = "name";
	/**
	 * Form field name of the file part in the multipart body that callFileUpload writes; the other
	 * form fields use plain parameter names.
	 */
	private static final String PARAM_FILE = "Files[file]";
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_OFFSET = "offset";
	private static final String PARAM_ORDER = "order";
	private static final String PARAM_SORT = "sort";
	private static final String PARAM_OPERATION = "operation";
	private static final String PARAM_OWNER_ID = "ownerId";
	private static final String PARAM_PARENT_ID = "parentId";
	private static final String PARAM_VISIBILITY = "visibility";
	private static final String PARAM_ACTIVE = "active";
	private static final String PARAM_DEVICE_TYPE = "deviceType";
	private static final String PARAM_DEVICE_CODE = "deviceCode";
	private static final String PARAM_DEVICE_INFO = "deviceInfo";
	private static final String PARAM_CASE_NUM = "caseNum";
	private static final String PARAM_UPPER_TYPE = "upperType";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_COLOR = "color";
	private static final String PARAM_TEXT = "text";
	private static final String PARAM_MEMBER_ID = "memberId";
	private static final String PARAM_SERVICE_ID = "serviceId";
	private static final String PARAM_EMAIL = "email";
	private static final String PARAM_LOGIN = "login";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_PIN = "pin";
	private static final String PARAM_NOTE = "note";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_NEW_PASSWORD = "newPassword";
	private static final String PARAM_ACTION_NAME = "actionName";
	private static final String PARAM_PUSH_TOKEN = "pushToken";
	private static final String PARAM_QUERY = "query";
	private static final String PARAM_SMS_CODE = "smsCode";
	private static final String PARAM_SURNAME = "surname";
	private static final String PARAM_PATRONYMIC = "patronymic";
	private static final String PARAM_CERT_NUM = "certificateNumber";
	private static final String PARAM_REG_NUMBER = "registerNumber";
	private static final String PARAM_PHONE = "phone";
	private static final String PARAM_PROFESSION = "profession";
	private static final String PARAM_PROFESSION_COMMENT = "professionComment";
	/**
	 * Name and extension filter keys; cases_getList sends f_name, and files_getList sends both,
	 * with f_ext as a JSON array.
	 */
	private static final String PARAM_F_NAME = "f_name";
	private static final String PARAM_F_EXT = "f_ext";
	private static final String PARAM_PAGE_NUM = "pageNum";
	private static final String PARAM_X_AXIS = "xAxis";
	private static final String PARAM_Y_AXIS = "yAxis";
	private static final String PARAM_FILE_ID = "fileId";
	/**
	 * Sent by the two-argument events_getList and by services_getList only when the caller passes
	 * a non-empty date; without it the server gets no change filter.
	 */
	private static final String PARAM_GET_CHANGES_AFTER_DATE = "getChangesAfterDate";
	private static final String PARAM_SIGNATURE = "signature";
	private static final String PARAM_DATA = "data";
	private static final String PARAM_SHARED = "shared";
	private static final String PARAM_DATE_ADD_FROM = "dateAddFrom";
	private static final String PARAM_DATE_ADD_TO = "dateAddTo";
	private static final String PARAM_NO_CASE_ID = "noCaseId";

	// error data
	private static final String ERR_DATA_METHOD = "method error";
	/**
	 * Substrings that readServiceError looks for in the error data text with contains, not
	 * equality, so a longer server message that embeds one of them still matches.
	 */
	private static final String ERR_DATA_USER_DOEST_ACTIVE = "user does not active";
	private static final String ERR_DATA_TOKEN_IS_INVALID = "token is invalid";
	private static final String ERR_DATA_USER_ALREADY_EXIST = "user already exist";
	private static final String ERR_DATA_SIMPLE_PASSWORD = "simple password";
	private static final String ERR_DATA_EMAIL_IS_INVALID = "email is invalid";
	private static final String ERR_DATA_FILE_IS_INVALID = "file is invalid";
	private static final String ERR_DATA_PASSWORD_IS_INVALID = "password is invalid";
	/**
	 * This bare suffix also occurs inside the token, email, file and password messages above, so
	 * readServiceError must keep testing those before this one or they would all map to
	 * E_FIELD_IS_INVALID.
	 */
	private static final String ERR_DATA_FIELD_IS_INVALID = "is invalid";
	private static final String ERR_DATA_FIELD_IS_REQUIRED = "is required";
	private static final String ERR_DATA_AUTH_ERROR = "auth error";
	/**
	 * Contains ERR_DATA_USER_BLOCKED as a prefix, so readServiceError tests it first; swapping the
	 * two tests would report a blocked device as a blocked user.
	 */
	private static final String ERR_DATA_DEVICE_BLOCKED = "user blocked device";
	private static final String ERR_DATA_USER_BLOCKED = "user blocked";
	private static final String ERR_DATA_CASE_DOEST_EXIST = "case does not exist";
	private static final String ERR_DATA_EVENT_DOEST_EXIST = "event does not exist";
	private static final String ERR_DATA_ACCESS_DENIED = "access denied";
	private static final String ERR_DATA_USER_DOEST_EXIST = "user does not exist";
	private static final String ERR_DATA_PERM_ALREADY_EXIST = "permission has already set";
	private static final String ERR_DATA_ITEM_DOEST_EXIST = "item does not exist";
	private static final String ERR_DATA_FILE_IS_LARGE = "file is too large";
	private static final String ERR_DATA_NAME_SHORT = "name is too short";
	private static final String ERR_DATA_EXCESS_TARIFF_QUOTA = "excess of the tariff quota";
	private static final String ERR_DATA_PERM_DOEST_EXIST = "permission does not exist";
	private static final String ERR_DATA_PAID_FEATURE = "paid feature";
	private static final String ERR_DATA_EVENTS_LIMIT_EXCEEDED = "free events limit exceeded";
	private static final String ERR_DATA_USER_DOEST_CHECK_SMS = "user does not check sms";
	private static final String ERR_DATA_FILE_DOEST_EXIST = "file does not exist";
	private static final String ERR_DATA_DATE_COINCIDES = "field values do not match. Required: [dateEnd > dateStart]";
	private static final String ERR_DATA_INVITE_ALREADY_EXIST = "invite already exist";
	private static final String ERR_DATA_PHONE_NOT_SPECIFIED = "phone not specified";
	private static final String ERR_DATA_TAB_DOEST_EXIST = "tab does not exist";
	private static final String ERR_DATA_PHONE_HAS_INVALID_CHAR = "phone has invalid characters";

	// result
	private static final String RESULT_ACTIVE = "active";
	/**
	 * Values of the data field in services_checkAccess and services_buyById replies; those methods
	 * return true only when data equals 1.
	 */
	public static final int RESULT_FULL_ACCESS_FALSE = 0;
	public static final int RESULT_FULL_ACCESS_TRUE = 1;
	/**
	 * Returned by the methods that yield a new or updated id when the reply lacks the expected
	 * field; callers compare with it instead of catching an exception.
	 */
	public static final int RESULT_FAIL_ID = -1;
	private static final String RESULT_TOKEN = "token";
	private static final String RESULT_STATUS = "status";
	private static final String RESULT_DATE_ADD = "dateAdd";
	private static final String RESULT_DATE_EDIT = "dateEdit";
	private static final String RESULT_ID = "id";
	private static final String RESULT_PARENT_ID = "parentId";
	private static final String RESULT_COLOR = "color";
	private static final String RESULT_TYPE = "type";
	private static final String RESULT_CASE_ID = "caseId";
	private static final String RESULT_OWNER_ID = "ownerId";
	private static final String RESULT_CASE_NUM = "caseNum";
	private static final String RESULT_UPPER_TYPE = "upperType";
	private static final String RESULT_DOCUMENTS = "documents";
	private static final String RESULT_NEED_TWO_FACT_AUTH = "needTwoFactAuth";
	private static final String RESULT_DATA = "data";
	private static final String RESULT_SERVICES = "services";
	private static final String RESULT_BLOCK_SCREEN = "blockScreen";
	private static final String RESULT_PAGE_NUM = "pageNum";
	private static final String RESULT_X_AXIS = "xAxis";
	private static final String RESULT_Y_AXIS = "yAxis";
	private static final String RESULT_MEMBERS = "members";
	private static final String RESULT_MEMBER = "member";
	private static final String RESULT_PERMISSIONS = "permissions";
	private static final String RESULT_CASES = "cases";
	private static final String RESULT_CASE = "case";
	private static final String RESULT_TABS = "tabs";
	private static final String RESULT_NOTES = "notes";
	private static final String RESULT_COMMENTS = "comments";
	private static final String RESULT_R_TIME = "r_time";
	private static final String RESULT_R_SMS = "r_sms";
	private static final String RESULT_R_MAIL = "r_mail";
	private static final String RESULT_R_PUSH = "r_push";
	private static final String RESULT_FILES = "files";
	private static final String RESULT_DATE = "date";
	private static final String RESULT_EVENTS = "events";
	private static final String RESULT_TEXT = "text";
	private static final String RESULT_PAID_SERVICES = "paidServices";
	private static final String RESULT_LAST_UPDATE = "lastUpdate";
	private static final String RESULT_TAB_ID = "tabId";
	private static final String RESULT_VISIBILITY = "visibility";
	/**
	 * Values for the shared argument of cases_getList; the key is sent only when the argument is
	 * above zero, so SHARED_NONE leaves it out.
	 */
	public static final int SHARED_NONE = 0;
	public static final int SHARED_ONLY = 1;
	public static final int SHARED_MIXED = 2;
	private static final String RESULT_USER_ID = "userId";
	private static final String RESULT_FILE_URL = "fileUrl";
	private static final String RESULT_USER_SURNAME = "userSurname";
	private static final String RESULT_USER_NAME = "userName";
	private static final String RESULT_EVENT_ID = "eventId";
	/**
	 * Both formats hold the same pattern; events_create and events_edit pass
	 * DEFAULT_DATE_TIME_FORMAT to StringUtils.parseDate for dateStart and dateEnd.
	 */
	public static final String COMMENT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Key in the REST parameter map that names the response header a HEAD request returns;
	 * httpsCallMethod reads it only for HEAD and never sends it to the server.
	 */
	private static final String FIELD_HEADER = "fieldHeader";

	/**
	 * Integer encoding of EventInfo.allDay in event requests.
	 */
	private static final int ALL_DAY_FALSE = 0;
	private static final int ALL_DAY_TRUE = 1;

	/**
	 * users_auth sets isNeedTwoFactAuth only when needTwoFactAuth equals this value; a missing key
	 * reads as 0 and gives false.
	 */
	private static final int NEED_TWO_FACT_AUTH_TRUE = 1;

	/**
	 * Member role codes; cases_memberCreate and cases_memberEdit send MemberInfo.type unchanged
	 * under the type key.
	 */
	public static final int TYPE_MEMBER_OBSERVER = 1;
	public static final int TYPE_MEMBER_WITNESS = 2;
	public static final int TYPE_MEMBER_ATTORNEY = 3;
	public static final int TYPE_MEMBER_INVESTIGATOR = 4;
	public static final int TYPE_MEMBER_JUDGE = 5;
	public static final int TYPE_MEMBER_ACCUSED = 6;
	public static final int TYPE_MEMBER_VICTIM = 7;
	public static final int TYPE_MEMBER_EXPERT = 8;
	public static final int TYPE_MEMBER_SPECIALIST = 9;
	public static final int TYPE_MEMBER_REPRESENTATIVE = 10;

	/**
	 * Member status codes; cases_memberEdit leaves status out when it is 0, while
	 * cases_memberCreate always sends it.
	 */
	public static final int STATUS_MEMBER_NONE = 0;
	public static final int STATUS_MEMBER_INDIVIDUAL = 1;
	public static final int STATUS_MEMBER_LEGALPERSON = 2;

	/**
	 * Keys of each reminder object that events_create and events_edit build from
	 * EventInfo.reminders.
	 */
	private static final String PARAM_R_TIME = "r_time";
	private static final String PARAM_R_SMS = "r_sms";
	private static final String PARAM_R_MAIL = "r_mail";
	private static final String PARAM_R_PUSH = "r_push";

	/**
	 * Keys inside the error object of the first element of an error reply's params array, read by
	 * readServiceError.
	 */
	private static final String PARAM_ERROR = "error";
	private static final String PARAM_METHOD = "method";

	/**
	 * Used for package info, the content resolver, network checks, and as the host for the dialogs
	 * and activity launches triggered by error replies; readServicePaid acts only when it is a
	 * CasesActivity.
	 */
	private Context mContext;

	public Connector(Context context)
	{
		mContext = context;
	}

	/**
	 * Queries the REST version endpoint with GET. It sends type and the installed versionName as
	 * query parameters and the token as the X-Access-Token header, and returns an AppInfo built
	 * from result.data, or null on a JSON error.
	 */
	public AppInfo app_getVersion(String token) throws ServiceException {
		try {
			HashMap<String, Object> hm = new HashMap<String, Object>(2);
			hm.put("type", DEVICE_TYPE_ANDROID);
			try {
				// If the package lookup fails, v is left out and the query carries only the type.
				hm.put("v", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The REST callMethod returns Object because a reply may parse as a JSONArray; this
			// endpoint's reply is used as a JSONObject.
			JSONObject jsonResult = (JSONObject) callMethod("/api/2.10/app/version", EHttpMethod.GET, hm, token);
			// получение json'а
			if (jsonResult != null) {
				return new AppInfo(jsonResult.getJSONObject(RESULT_DATA));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			log("app_getVersion() JSONException: " + e);
		}
		return null;
	}

	// inserts or updates a token of device
	public boolean users_setDevice(String token, String deviceCode,
			String deviceInfo, String pushToken) throws ServiceException
	{
		// The optional deviceInfo and pushToken are sent only when non-empty. callMethod throws on
		// every error status, so reaching the null check means the server accepted the call, and
		// success is true whenever no ServiceException escapes.
		boolean success = false;

		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_DEVICE_CODE, deviceCode);
			jsonParams.put(PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
			if (!TextUtils.isEmpty(deviceInfo))
				jsonParams.put(PARAM_DEVICE_INFO, deviceInfo);
			if (!TextUtils.isEmpty(pushToken))
				jsonParams.put(PARAM_PUSH_TOKEN, pushToken);
			JSONObject jsonResult = callMethod("users.setDevice", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_setDevice() JSONException: " + e);
		}
		return success;
	}

	public boolean users_register(RegisterData regData) throws ServiceException
	{
		// name, surname, profession, email, password and device type are always sent; each
		// optional text field is sent only when it is non-null and non-empty. Returns false only
		// on a JSON error; server-side refusals arrive as ServiceException.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_NAME, regData.name);
			jsonParams.put(PARAM_SURNAME, regData.surname);
			if (regData.patronymic != null && regData.patronymic.length() > 0)
				jsonParams.put(PARAM_PATRONYMIC, regData.patronymic);
			if (regData.registerNumber != null && regData.registerNumber.length() > 0)
				jsonParams.put(PARAM_REG_NUMBER, regData.registerNumber);
			if (regData.certificateNumber != null && regData.certificateNumber.length() > 0)
				jsonParams.put(PARAM_CERT_NUM, regData.certificateNumber);
			if (regData.address != null && regData.address.length() > 0)
				jsonParams.put(PARAM_ADDRESS, regData.address);
			if (regData.phone != null && regData.phone.length() > 0)
				jsonParams.put(PARAM_PHONE, regData.phone);
			// Sends the enum's ordinal, so reordering that enum's constants changes the code the
			// server receives; profession must be non-null here.
			jsonParams.put(PARAM_PROFESSION, regData.profession.ordinal());
			if (!TextUtils.isEmpty(regData.professionComment))
				jsonParams.put(PARAM_PROFESSION_COMMENT, regData.professionComment);
			jsonParams.put(PARAM_EMAIL, regData.email);
			jsonParams.put(PARAM_PASSWORD, regData.password);
			if (regData.pin != null && regData.pin.length() > 0)
				jsonParams.put(PARAM_PIN, regData.pin);
			jsonParams.put(PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
			JSONObject jsonResult = callMethod("users.register", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_register() JSONException: " + e);
		}
		return success;
	}

	public UserTokens users_auth(String login, String password,
			String deviceCode, String deviceInfo) throws ServiceException
	{
		// Returns the user id, the session token and the two-factor flag, or null when userId or
		// token is missing from the reply. A rejected login arrives as a ServiceException from
		// readServiceError, for example E_AUTH_ERROR for an auth error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_LOGIN, login);
			jsonParams.put(PARAM_PASSWORD, password);
			jsonParams.put(PARAM_DEVICE_CODE, deviceCode);
			jsonParams.put(PARAM_DEVICE_INFO, deviceInfo);
			jsonParams.put(PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
			JSONObject jsonResult = callMethod("users.auth", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				UserTokens tokens = new UserTokens();
				tokens.userId = jsonResult.getInt(RESULT_USER_ID);
				tokens.token = jsonResult.getString(RESULT_TOKEN);
				tokens.isNeedTwoFactAuth = jsonResult.optInt(
						RESULT_NEED_TWO_FACT_AUTH, 0) == NEED_TWO_FACT_AUTH_TRUE;
				return tokens;
			}
		}
		catch (JSONException e)
		{
			log("users_auth() JSONException: " + e);
		}
		return null;
	}

	public boolean users_getSmsCode(String token) throws ServiceException
	{
		// Asks the server to issue an SMS code for the session held by the token;
		// users_checkSmsCode below sends a code back with the same token.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("users.getSmsCode", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_getSmsCode() JSONException: " + e);
		}
		return success;
	}

	public boolean users_checkSmsCode(String token, String smsCode)
			throws ServiceException
	{
		// Sends the entered code; a wrong code comes back as an error reply, which
		// readServiceError turns into a ServiceException rather than a false return.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_SMS_CODE, smsCode);
			JSONObject jsonResult = callMethod("users.checkSmsCode", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_checkSmsCode() JSONException: " + e);
		}
		return success;
	}

	public boolean users_passRecover(String email) throws ServiceException
	{
		// Sends only the email and no token, so it does not depend on an existing session.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_EMAIL, email);
			JSONObject jsonResult = callMethod("users.passRecover", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_passRecover() JSONException: " + e);
		}
		return success;
	}

	public boolean users_getBlockScreen(String token) throws ServiceException
	{
		// True only when the blockScreen field equals BLOCK_SCREEN_ON; any other value, or a
		// missing field, gives false.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("users.getBlockScreen", jsonParams);
			success = jsonResult.getString(RESULT_BLOCK_SCREEN).equals(BLOCK_SCREEN_ON);
		}
		catch (JSONException e)
		{
			log("users_getBlockScreen() JSONException: " + e);
		}
		return success;
	}

	/**
	 * Wire values of the blockScreen flag: users_setBlockScreen writes one of them, and
	 * users_getBlockScreen compares the reply with BLOCK_SCREEN_ON.
	 */
	private static final String BLOCK_SCREEN_ON = "1";
	private static final String BLOCK_SCREEN_OFF = "0";

	public boolean users_setBlockScreen(String token, boolean isBlockScreen) throws ServiceException
	{
		// Maps the boolean onto the string flag, so true sends "1" and false sends "0".
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_BLOCK_SCREEN, isBlockScreen ? BLOCK_SCREEN_ON : BLOCK_SCREEN_OFF);
			JSONObject jsonResult = callMethod("users.setBlockScreen", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_setBlockScreen() JSONException: " + e);
		}
		return success;
	}

	public boolean users_checkPin(String token, String pin, String deviceCode, String deviceInfo) throws ServiceException
	{
		// Also sends the device code, info and type with the pin. An auth error from this method
		// is reported as E_PIN_IS_INVALID, because readServiceError checks the error's method
		// name.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_PIN, pin);
			jsonParams.put(PARAM_DEVICE_TYPE, DEVICE_TYPE_ANDROID);
			jsonParams.put(PARAM_DEVICE_CODE, deviceCode);
			jsonParams.put(PARAM_DEVICE_INFO, deviceInfo);
			JSONObject jsonResult = callMethod("users.checkPin", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_checkPin() JSONException: " + e);
		}
		return success;
	}

	public boolean users_getPinToEmail(String token) throws ServiceException
	{
		// Sends only the token; true means the server accepted the request.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("users.getPinToEmail", jsonParams);
			if (jsonResult != null)
			{
				success = true;
			}
		}
		catch (JSONException e)
		{
			log("users_getPinToEmail() JSONException: " + e);
		}
		return success;
	}

	public boolean users_setPin(String token, String pin) throws ServiceException
	{
		// Sends the new pin with the token; validation failures come back as ServiceException.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_PIN, pin);
			JSONObject jsonResult = callMethod("users.setPin", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_setPin() JSONException: " + e);
		}
		return success;
	}

	public boolean users_passChange(String token, String password, String newPassword) throws ServiceException
	{
		// Sends the current and the new password together; a wrong current password or a too
		// simple new one comes back as a ServiceException, for example E_SIMPLE_PASSWORD.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_PASSWORD, password);
			jsonParams.put(PARAM_NEW_PASSWORD, newPassword);
			JSONObject jsonResult = callMethod("users.passChange", jsonParams);
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("users_passChange() JSONException: " + e);
		}
		return success;
	}

	public UserInfo users_getSettings(String token) throws ServiceException
	{
		// Builds a UserInfo from result.data; returns null when data is missing or is not an
		// object.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("users.getSettings", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return new UserInfo(jsonResult.getJSONObject(RESULT_DATA));
		}
		catch (JSONException e)
		{
			log("users_getSettings() JSONException: " + e);
		}
		return null;
	}

	public List<CaseInfo> cases_getList(String token, int limit, int offset,
			String order, String sort, String fName, String visibility, int shared)
			throws ServiceException
	{
		// Always sends limit and deleted=0. offset and shared are added only when above zero;
		// order, sort, name filter and visibility only when non-empty. Returns an empty list, not
		// null, when the cases array is empty, and null on a JSON error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_LIMIT, limit);
			jsonParams.put(PARAM_DELETED, 0);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (!TextUtils.isEmpty(order))
				jsonParams.put(PARAM_ORDER, order);
			if (!TextUtils.isEmpty(sort))
				jsonParams.put(PARAM_SORT, sort);
			if (!TextUtils.isEmpty(fName))
				jsonParams.put(PARAM_F_NAME, fName);
			if (!TextUtils.isEmpty(visibility))
				jsonParams.put(PARAM_VISIBILITY, visibility);
			if (shared > 0)
				jsonParams.put(PARAM_SHARED, shared);
			JSONObject jsonResult = callMethod("cases.getList", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get cases
				List<CaseInfo> list = new ArrayList<CaseInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_CASES);
				CaseInfo caseInfo;
				JSONObject jsonObject;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					// optJSONObject gives null for a non-object element, and that null is handed
					// to CaseInfo as it is.
					jsonObject = jsonArray.optJSONObject(i);
					caseInfo = new CaseInfo(jsonObject);
					list.add(caseInfo);
				}
				return list;
			}
		}
		catch (JSONException e)
		{
			log("cases_getList() JSONException: " + e);
		}
		return null;
	}

	public int cases_create(String token, CaseInfo caseInfo)
			throws ServiceException
	{
		// Starts from caseInfo.getJson() and then puts token, name, caseNum, upperType and type,
		// so these values replace anything getJson wrote under the same keys. Returns the new case
		// id from caseId, or RESULT_FAIL_ID when it is missing.
		try
		{
			// params
			JSONObject jsonParams = caseInfo.getJson();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_NAME, caseInfo.name);
			jsonParams.put(PARAM_CASE_NUM, caseInfo.caseNum);
			jsonParams.put(PARAM_UPPER_TYPE, caseInfo.upperType);
			jsonParams.put(PARAM_TYPE, caseInfo.type);
			JSONObject jsonResult = callMethod("cases.create", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getInt(RESULT_CASE_ID);
		}
		catch (JSONException e)
		{
			log("cases_create() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}

	public boolean cases_edit(String token, CaseInfo caseInfo)
			throws ServiceException
	{
		// Same payload as cases_create plus the case id under the id key; true once the call
		// returns without a ServiceException.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = caseInfo.getJson();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, caseInfo.id);
			jsonParams.put(PARAM_NAME, caseInfo.name);
			jsonParams.put(PARAM_CASE_NUM, caseInfo.caseNum);
			jsonParams.put(PARAM_UPPER_TYPE, caseInfo.upperType);
			jsonParams.put(PARAM_TYPE, caseInfo.type);
			JSONObject jsonResult = callMethod("cases.edit", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_edit() JSONException: " + e);
		}
		return success;
	}

	public boolean cases_getClientToEmail(String token, int caseId) throws ServiceException
	{
		// Sends the case id under the id key; true once the server accepts the request.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, caseId);
			JSONObject jsonResult = callMethod("cases.getClientToEmail", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_getClientToEmail() JSONException: " + e);
		}
		return success;
	}

	public CaseInfo cases_getById(String token, int caseId) throws ServiceException
	{
		// Combines three parts of the reply: the case object, its tabs and its members. The tabs
		// array is required, so a reply without it ends in null. The members array is optional.
		// tabsList and membersList stay null when their arrays are empty.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, caseId);
			JSONObject jsonResult = callMethod("cases.getById", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// получаем дело
				CaseInfo caseInfo = new CaseInfo(jsonResult.optJSONObject(RESULT_CASE));

				// Id of the most recent files-type tab seen in this pass; it stays 0 until one
				// appears, so parentless type-0 tabs before any files tab keep newParentId 0.
				int tabParentId = 0;
				JSONArray jsonTabs = jsonResult.getJSONArray(RESULT_TABS);
				for (int i = 0; i < jsonTabs.length(); i++)
				{
					if (caseInfo.tabsList == null)
						caseInfo.tabsList = new ArrayList<TabInfo>();
					TabInfo tabInfo = new TabInfo(jsonTabs.optJSONObject(i));
					// newParentId starts as the server's parentId, and parentId itself is never
					// changed, so both the received and the derived parent stay available on each
					// TabInfo.
					tabInfo.newParentId = tabInfo.parentId;
					if (tabInfo.type == TabInfo.TYPE_TAB_FILES)
					{
						// a tab of type 3 becomes the parent of the following type 0 tabs without a parent
						tabParentId = tabInfo.id;
					}
					else
					{
						// Example: tabs arriving as [files id 5, none parent 0, none parent 7] end
						// with newParentId 0, 5 and 7. The third keeps its own parent because only
						// parentless type-0 tabs are reassigned.
						if (tabInfo.type == TabInfo.TYPE_TAB_NONE && tabInfo.newParentId == 0)
							tabInfo.newParentId = tabParentId;
					}
					caseInfo.tabsList.add(tabInfo);
				}

				// optJSONArray returns null when the key is absent, so a case without members is
				// still returned.
				JSONArray jsonMembers = jsonResult.optJSONArray(RESULT_MEMBERS);
				if (jsonMembers != null && jsonMembers.length() > 0)
				{
					for (int i = 0; i < jsonMembers.length(); i++)
					{
						if (caseInfo.membersList == null)
							caseInfo.membersList = new ArrayList<MemberInfo>();
						caseInfo.membersList.add(new MemberInfo(jsonMembers.getJSONObject(i)));
					}
				}

				return caseInfo;
			}
		}
		catch (JSONException e)
		{
			log("cases_getById() JSONException: " + e);
		}
		return null;
	}

	public boolean cases_setVisibility(String token, int caseId,
			boolean visibility) throws ServiceException
	{
		// Maps the boolean onto VISIBILITY_TRUE or VISIBILITY_FALSE and sends it with the case id.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, caseId);
			jsonParams.put(PARAM_VISIBILITY, (visibility ? VISIBILITY_TRUE : VISIBILITY_FALSE));
			JSONObject jsonResult = callMethod("cases.setVisibility", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_setVisibility() JSONException: " + e);
		}
		return success;
	}

	public boolean cases_delete(String token, int caseId)
			throws ServiceException
	{
		// Sends the case id under the id key; true once the server accepts the deletion.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, caseId);
			JSONObject jsonResult = callMethod("cases.delete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_delete() JSONException: " + e);
		}
		return success;
	}

	public int cases_noteCreate(String token, int caseId, String text, int color) throws ServiceException
	{
		// Sends the case id, text and color, and returns the id of the new note from result.id, or
		// RESULT_FAIL_ID when that field is missing.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_TEXT, text);
			jsonParams.put(PARAM_COLOR, color);
			JSONObject jsonResult = callMethod("cases.noteCreate", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// возвращает Id заметки
				return jsonResult.getInt(RESULT_ID);
			}
		}
		catch (JSONException e)
		{
			log("cases_noteCreate() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}

	public boolean cases_noteEdit(String token, int noteId, String text, int color) throws ServiceException
	{
		// Sends the note id with the new text and color; returns false only on a JSON error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, noteId);
			jsonParams.put(PARAM_TEXT, text);
			jsonParams.put(PARAM_COLOR, color);
			JSONObject jsonResult = callMethod("cases.noteEdit", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return true;
		}
		catch (JSONException e)
		{
			log("cases_noteEdit() JSONException: " + e);
		}
		return false;
	}

	public List<NoteInfo> cases_noteGetList(String token, int caseId, int limit,
			int offset, String order, String sort) throws ServiceException
	{
		// Unlike cases_getList, order and sort are checked only for null, so an empty string is
		// still sent. id, text and color are required for each note, so a note missing one of them
		// turns the whole result into null; userId and the dates default to 0 and empty.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			JSONObject jsonResult = callMethod("cases.noteGetList", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get notes
				List<NoteInfo> noteList = new ArrayList<NoteInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_NOTES);
				JSONObject jsonObject;
				NoteInfo noteInfo;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					jsonObject = jsonArray.optJSONObject(i);
					noteInfo = new NoteInfo();
					noteInfo.id = jsonObject.getInt(RESULT_ID);
					noteInfo.text = jsonObject.getString(RESULT_TEXT);
					noteInfo.color = jsonObject.getInt(RESULT_COLOR);
					noteInfo.userId = jsonObject.optInt(RESULT_USER_ID);
					noteInfo.dateAdd = jsonObject.optString(RESULT_DATE_ADD);
					noteInfo.dateEdit = jsonObject.optString(RESULT_DATE_EDIT);
					noteList.add(noteInfo);
				}
				return noteList;
			}
		}
		catch (JSONException e)
		{
			log("cases_noteGetList() JSONException: " + e);
		}
		return null;
	}

	public boolean cases_noteDelete(String token, int noteId) throws ServiceException
	{
		// Sends the note id under the id key; true once the server accepts the deletion.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, noteId);
			JSONObject jsonResult = callMethod("cases.noteDelete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_noteDelete() JSONException: " + e);
		}
		return success;
	}

	public String cases_getTypesRelations(String token) throws ServiceException
	{
		// Returns the whole result object serialized as a string, leaving parsing to the caller;
		// null on a JSON error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("cases.getTypesRelations", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.toString();
		}
		catch (JSONException e)
		{
			log("cases_getTypesRelations() JSONException: " + e);
		}
		return null;
	}

	public long cases_getTypesRelationsUpdated(String token)
			throws ServiceException
	{
		// Returns the lastUpdate value as a long, or 0 when it is missing or not a number.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("cases.getTypesRelationsUpdated", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getLong(RESULT_LAST_UPDATE);
		}
		catch (JSONException e)
		{
			log("cases_getTypesRelationsUpdated() JSONException: " + e);
		}
		return 0;
	}

	public boolean cases_memberDeleteRelation(String token, int memberId, int caseId)
			throws ServiceException
	{
		// Sends both the member id and the case id; true once the server accepts the request.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_MEMBER_ID, memberId);
			jsonParams.put(PARAM_CASE_ID, caseId);
			JSONObject jsonResult = callMethod("cases.memberDeleteRelation", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_memberDeleteRelation() JSONException: " + e);
		}
		return success;
	}

	public int cases_memberCreate(String token, int caseId, MemberInfo memberInfo)
			throws ServiceException
	{
		// Starts from memberInfo.getJson(), adds the case id, and always sends type and status,
		// even when status is 0. Returns the new member id from result.id, or RESULT_FAIL_ID.
		try
		{
			// params
			JSONObject jsonParams = memberInfo.getJson();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_TYPE, memberInfo.type);
			jsonParams.put(PARAM_STATUS, memberInfo.status);
			JSONObject jsonResult = callMethod("cases.memberCreate", jsonParams);
			// возвращает id
			if (jsonResult != null)
				return (jsonResult.getInt(RESULT_ID));
		}
		catch (JSONException e)
		{
			log("cases_memberCreate() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}

	public boolean cases_memberEdit(String token, MemberInfo memberInfo)
			throws ServiceException
	{
		// Sends the member id and type; status is added only when positive, so STATUS_MEMBER_NONE
		// leaves the key out.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = memberInfo.getJson();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, memberInfo.id);
			jsonParams.put(PARAM_TYPE, memberInfo.type);
			if (memberInfo.status > 0)
				jsonParams.put(PARAM_STATUS, memberInfo.status);
			JSONObject jsonResult = callMethod("cases.memberEdit", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_memberEdit() JSONException: " + e);
		}
		return success;
	}

	public boolean cases_memberDelete(String token, int memberId)
			throws ServiceException
	{
		// Sends the member id under the id key; true once the server accepts the deletion.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, memberId);
			JSONObject jsonResult = callMethod("cases.memberDelete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("cases_memberDelete() JSONException: " + e);
		}
		return success;
	}

	public List<MemberInfo> cases_memberGetList(String token, int caseId, String name, int noCaseId,
			int limit, int offset, String order, String sort) throws ServiceException
	{
		// noCaseId and offset are sent only when positive; name, order and sort only when
		// non-null. Unlike cases_getList, this returns null rather than an empty list when no
		// members come back, so callers must treat null as "none".
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_LIMIT, limit);
			if (name != null)
				jsonParams.put(PARAM_NAME, name);
			if (noCaseId > 0)
				jsonParams.put(PARAM_NO_CASE_ID, noCaseId);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			JSONObject jsonResult = callMethod("cases.memberGetList", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get members
				List<MemberInfo> list = new ArrayList<MemberInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_MEMBERS);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					MemberInfo memberInfo = new MemberInfo(jsonArray.getJSONObject(i));
					list.add(memberInfo);
				}
				if (list.size() > 0)
					return list;
			}
		}
		catch (JSONException e)
		{
			log("cases_memberGetList() JSONException: " + e);
		}
		return null;
	}

	public List<EventInfo> events_getList(String token, String filterStatus, String filterActual,
			int filterTypeId, String filterOwner, String filterResponsible, int caseId,
			String filterDateFrom, String filterDateTo, int limit, int offset, String order,
			String sort
	) throws ServiceException
	{
		// Always sends deleted=0 and limit; each filter is added only when set, numeric ones when
		// above zero and text ones when non-empty. Returns an empty list when the events array is
		// empty, and null on a JSON error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_DELETED, 0);
			if (!TextUtils.isEmpty(filterStatus)) {
				jsonParams.put(PARAM_STATUS, filterStatus);
			}
			if (!TextUtils.isEmpty(filterActual)) {
				jsonParams.put("actual", filterActual);
			}
			if (filterTypeId > 0) {
				jsonParams.put("eventTypeId", filterTypeId);
			}
			if (!TextUtils.isEmpty(filterOwner)) {
				jsonParams.put("owner", filterOwner);
			}
			if (!TextUtils.isEmpty(filterResponsible)) {
				jsonParams.put("responsible", filterResponsible);
			}
			if (caseId > 0) {
				jsonParams.put(PARAM_CASE_ID, caseId);
			}
			// The date range is sent only when both ends are non-empty; a single bound on its own
			// is dropped.
			if (!TextUtils.isEmpty(filterDateFrom) && !TextUtils.isEmpty(filterDateTo))
			{
				jsonParams.put("dateFrom", filterDateFrom);
				jsonParams.put("dateTo", filterDateTo);
			}

			jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);

			JSONObject jsonResult = callMethod("events.getList", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get events
				List<EventInfo> eventList = new ArrayList<EventInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_EVENTS);
				EventInfo eventInfo;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					eventInfo = new EventInfo(jsonArray.optJSONObject(i));
					eventList.add(eventInfo);
				}
				return eventList;
			}
		}
		catch (JSONException e)
		{
			log("events_getList() JSONException: " + e);
		}
		return null;
	}

	public JSONArray events_getList(String token, String changeDate) throws ServiceException
	{
		// Returns the raw events array for the caller to process; without a date, only the token
		// is sent.
		try {
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			if (!TextUtils.isEmpty(changeDate)) {
				jsonParams.put(PARAM_GET_CHANGES_AFTER_DATE, changeDate);
			}
			JSONObject jsonResult = callMethod("events.getList", jsonParams);
			// обработка json'а
			if (jsonResult != null) {
				return jsonResult.getJSONArray("events");
			}
		} catch (JSONException e) {
			log("events_getList() JSONException: " + e);
		}
		return null;
	}

	public int events_create(String token, EventInfo eventInfo, boolean isReadServicePaid) throws ServiceException
	{
		// Builds the full event payload, sending description and address only when non-null.
		// isReadServicePaid is passed through, so the caller decides whether a paidServices list
		// in the reply opens the paid screen. Returns the new id from eventId, or RESULT_FAIL_ID.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, eventInfo.caseId);
			jsonParams.put(PARAM_NAME, eventInfo.name);
			if (eventInfo.description != null)
			{
				jsonParams.put("description", eventInfo.description);
			}
			if (eventInfo.address != null)
			{
				jsonParams.put(PARAM_ADDRESS, eventInfo.address);
			}
			jsonParams.put("dateStart",
					StringUtils.parseDate(eventInfo.dateStart, DEFAULT_DATE_TIME_FORMAT));
			jsonParams.put("dateEnd",
					StringUtils.parseDate(eventInfo.dateEnd, DEFAULT_DATE_TIME_FORMAT));
			// androidEventId and importance are left out when they are 0 or negative.
			if (eventInfo.androidEventId > 0)
			{
				jsonParams.put("androidEventId", eventInfo.androidEventId);
			}
			if (eventInfo.importance > 0)
			{
				jsonParams.put("importance", eventInfo.importance);
			}
			// Booleans are sent as 1 or 0; lat and lng are always sent, whatever their values.
			jsonParams.put("allDay", eventInfo.allDay ? ALL_DAY_TRUE : ALL_DAY_FALSE);
			jsonParams.put(PARAM_DELETED, eventInfo.deleted ? 1 : 0);
			jsonParams.put("eventTypeId", eventInfo.eventTypeId);
			jsonParams.put(PARAM_STATUS, eventInfo.status ? 1 : 0);
			jsonParams.put("lat", eventInfo.lat);
			jsonParams.put("lng", eventInfo.lng);
			if (eventInfo.reminders != null && !eventInfo.reminders.isEmpty())
			{
				JSONArray array = new JSONArray();
				// Example: a reminder of 30 minutes with only push set becomes
				// {"r_time":30,"r_sms":0,"r_mail":0,"r_push":1}.
				for (Reminder reminder : eventInfo.reminders)
				{
					JSONObject json = new JSONObject();
					json.put(PARAM_R_TIME, reminder.minutes);
					json.put(PARAM_R_SMS, reminder.sms ? 1 : 0);
					json.put(PARAM_R_MAIL, reminder.email ? 1 : 0);
					json.put(PARAM_R_PUSH, reminder.push ? 1 : 0);
					array.put(json);
				}
				jsonParams.put("reminders", array);
			}
			if (eventInfo.remindUsers != null && !eventInfo.remindUsers.isEmpty())
			{
				JSONArray array = new JSONArray();
				// Only each user's id is sent, as a flat array.
				for (EventUser user : eventInfo.remindUsers)
				{
					array.put(user.id);
				}
				jsonParams.put("remindUsers", array);
			}
			if (eventInfo.responsibleUsers != null &&
					!eventInfo.responsibleUsers.isEmpty())
			{
				JSONArray array = new JSONArray();
				for (EventUser user : eventInfo.responsibleUsers)
				{
					array.put(user.id);
				}
				jsonParams.put("responsibleUsers", array);
			}

			// events.create goes to api 2.9.1
			JSONObject jsonResult = callMethod("https://service.example" + "/api/2.9.1",
					"events.create", jsonParams, isReadServicePaid);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getInt(RESULT_EVENT_ID);
		}
		catch (JSONException e)
		{
			log("events_create() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}

	public boolean events_edit(String token, EventInfo eventInfo)
			throws ServiceException
	{
		// Sends the same fields as events_create plus the event id. Unlike create, it always
		// includes reminders, remindUsers and responsibleUsers, using empty arrays when the lists
		// are null or empty, so a cleared list is stated outright rather than omitted.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, eventInfo.id);
			jsonParams.put(PARAM_CASE_ID, eventInfo.caseId);
			jsonParams.put(PARAM_NAME, eventInfo.name);
			if (eventInfo.description != null)
			{
				jsonParams.put("description", eventInfo.description);
			}
			if (eventInfo.address != null)
			{
				jsonParams.put(PARAM_ADDRESS, eventInfo.address);
			}
			jsonParams.put("dateStart",
					StringUtils.parseDate(eventInfo.dateStart, DEFAULT_DATE_TIME_FORMAT));
			jsonParams.put("dateEnd",
					StringUtils.parseDate(eventInfo.dateEnd, DEFAULT_DATE_TIME_FORMAT));
			if (eventInfo.androidEventId > 0)
			{
				jsonParams.put("androidEventId", eventInfo.androidEventId);
			}
			if (eventInfo.importance > 0)
			{
				jsonParams.put("importance", eventInfo.importance);
			}
			jsonParams.put("allDay", eventInfo.allDay ? ALL_DAY_TRUE : ALL_DAY_FALSE);
			jsonParams.put(PARAM_DELETED, eventInfo.deleted ? 1 : 0);
			jsonParams.put("eventTypeId", eventInfo.eventTypeId);
			jsonParams.put(PARAM_STATUS, eventInfo.status ? 1 : 0);
			jsonParams.put("lat", eventInfo.lat);
			jsonParams.put("lng", eventInfo.lng);
			if (eventInfo.reminders != null && eventInfo.reminders.size() > 0)
			{
				JSONArray array = new JSONArray();
				for (Reminder reminder : eventInfo.reminders)
				{
					JSONObject json = new JSONObject();
					json.put(PARAM_R_TIME, reminder.minutes);
					json.put(PARAM_R_SMS, reminder.sms ? 1 : 0);
					json.put(PARAM_R_MAIL, reminder.email ? 1 : 0);
					json.put(PARAM_R_PUSH, reminder.push ? 1 : 0);
					array.put(json);
				}
				jsonParams.put("reminders", array);
			}
			else
			{
				// no reminders: send an empty array
				jsonParams.put("reminders", new JSONArray());
			}
			if (eventInfo.remindUsers != null && !eventInfo.remindUsers.isEmpty())
			{
				JSONArray array = new JSONArray();
				for (EventUser user : eventInfo.remindUsers)
				{
					array.put(user.id);
				}
				jsonParams.put("remindUsers", array);
			}
			else
			{
				jsonParams.put("remindUsers", new JSONArray());
			}
			if (eventInfo.responsibleUsers != null &&
					!eventInfo.responsibleUsers.isEmpty())
			{
				JSONArray array = new JSONArray();
				for (EventUser user : eventInfo.responsibleUsers)
				{
					array.put(user.id);
				}
				jsonParams.put("responsibleUsers", array);
			}
			else
			{
				jsonParams.put("responsibleUsers", new JSONArray());
			}

			JSONObject jsonResult = callMethod("events.edit", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				success = true;
			}
		}
		catch (JSONException e)
		{
			log("events_edit() JSONException: " + e);
		}
		return success;
	}

	public boolean events_delete(String token, int[] ids) throws ServiceException
	{
		// Non-positive ids are dropped first. If none remain, no request is made and false is
		// returned. Example: {0, 12, -1, 40} sends id [12,40].
		boolean success = false;
		try {
			JSONArray array = new JSONArray();
			for (int id : ids) {
				if (id > 0) {
					array.put(id);
				}
			}
			if (array.length() > 0)
			{
				// params
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(PARAM_TOKEN, token);
				jsonParams.put(RESULT_ID, array);
				JSONObject jsonResult = callMethod("events.delete", jsonParams);
				// обработка json'а
				if (jsonResult != null)
					success = true;
			}
		}
		catch (JSONException e) {
			log("events_delete() JSONException: " + e);
		}
		return success;
	}

	public EventInfo events_getById(String token, int eventId) throws ServiceException
	{
		// Returns an EventInfo built from result.data, or null when data is missing or is not an
		// object.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, eventId);
			JSONObject jsonResult = callMethod("events.getById", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				JSONObject jsonEvent = jsonResult.optJSONObject(RESULT_DATA);
				if (jsonEvent != null) {
					return new EventInfo(jsonEvent);
				}
			}
		}
		catch (JSONException e)
		{
			log("events_getById() JSONException: " + e);
		}
		return null;
	}

	public String events_getEventTypes(String token) throws ServiceException
	{
		// Returns the whole result object as a string for the caller to parse; null on a JSON
		// error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONObject jsonResult = callMethod("events.getEventTypes", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.toString();
		}
		catch (JSONException e)
		{
			log("events_getEventTypes() JSONException: " + e);
		}
		return null;
	}

	public List<EventUser> events_getUsersWithPermissions(String token, int itemId,
			String itemType, String term) throws ServiceException
	{
		// Sends the item id and type, and the search term only when non-empty. Returns null rather
		// than an empty list when no users come back.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put("itemId", itemId);
			jsonParams.put("itemType", itemType);
			if (!TextUtils.isEmpty(term))
			{
				jsonParams.put("term", term);
			}
			JSONObject jsonResult = callMethod("events.getUsersWithPermissions", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				List<EventUser> users = new ArrayList<EventUser>();
				JSONArray jsonUsersArray = jsonResult.getJSONArray("users");
				for (int i = 0; i < jsonUsersArray.length(); i++)
				{
					users.add(new EventUser(jsonUsersArray.optJSONObject(i)));
				}
				if (!users.isEmpty())
					return users;
			}
		}
		catch (JSONException e)
		{
			log("events_getUsersWithPermissions() JSONException: " + e);
		}
		return null;
	}

	public int tabs_create(String token, int parentId, int caseId, String tabName, String color,
			String order) throws ServiceException
	{
		// parentId is sent only when positive, and order only when non-null; returns the new tab
		// id from tabId, or RESULT_FAIL_ID.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			if (parentId > 0)
				jsonParams.put(PARAM_PARENT_ID, parentId);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_NAME, tabName);
			jsonParams.put(PARAM_COLOR, color);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			JSONObject jsonResult = callMethod("tabs.create", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getInt(RESULT_TAB_ID);
		}
		catch (JSONException e)
		{
			log("tabs_create() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}

	public TabInfo tab_getById(String token, int tabId) throws ServiceException
	{
		// Same request as tabs_getById below, but reads result.data as a single TabInfo instead of
		// its tabs array.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, tabId);
			JSONObject jsonResult = callMethod("tabs.getById", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return new TabInfo(jsonResult.getJSONObject(RESULT_DATA));
		}
		catch (JSONException e)
		{
			log("tabs_getById() JSONException: " + e);
		}
		return null;
	}

	public List<TabInfo> tabs_getById(String token, int tabId)
			throws ServiceException
	{
		// Reads result.data.tabs and derives newParentId with the same files-tab rule as
		// cases_getById. Returns null when the list is empty or data/tabs is missing.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, tabId);
			JSONObject jsonResult = callMethod("tabs.getById", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get tabs
				JSONObject jsonObject = jsonResult.getJSONObject(RESULT_DATA);
				if (jsonObject != null)
				{
					int tabParentId = 0;
					List<TabInfo> list = new ArrayList<TabInfo>();
					JSONArray jsonTabs = jsonObject.getJSONArray(RESULT_TABS);
					for (int i = 0; i < jsonTabs.length(); i++)
					{
						TabInfo tabInfo = new TabInfo(jsonTabs.optJSONObject(i));
						tabInfo.newParentId = tabInfo.parentId;
						if (tabInfo.type == TabInfo.TYPE_TAB_FILES)
						{
							// a tab of type 3 becomes the parent of the following type 0 tabs without a parent
							tabParentId = tabInfo.id;
						}
						else
						{
							if (tabInfo.type == TabInfo.TYPE_TAB_NONE && tabInfo.newParentId == 0)
								tabInfo.newParentId = tabParentId;
						}
						list.add(tabInfo);
					}
					if (list.size() > 0)
						return list;
				}
			}
		}
		catch (JSONException e)
		{
			log("tabs_getById() JSONException: " + e);
		}
		return null;
	}

	public boolean tabs_edit(String token, TabInfo tabInfo)
			throws ServiceException
	{
		// parentId is sent only when positive, so 0 leaves the parent key out; name and color are
		// always sent.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, tabInfo.id);
			jsonParams.put(PARAM_NAME, tabInfo.name);
			if (tabInfo.parentId > 0)
				jsonParams.put(PARAM_PARENT_ID, tabInfo.parentId);
			jsonParams.put(PARAM_COLOR, tabInfo.color);
			JSONObject jsonResult = callMethod("tabs.edit", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("tabs_edit() JSONException: " + e);
		}
		return success;
	}

	public boolean tabs_delete(String token, FileInfo[] folderInfo)
			throws ServiceException
	{
		// Collects the ids of all given items into one id array, so a single request deletes them
		// all. Example: items with ids 3 and 9 send {"id":[3,9]}. Each element must be non-null.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONArray allJsonFolderArray = new JSONArray();
			for (int j = 0; j < folderInfo.length; j++)
				allJsonFolderArray.put(j, folderInfo[j].id);
			jsonParams.put(RESULT_ID, allJsonFolderArray);
			JSONObject jsonResult = callMethod("tabs.delete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("tabs_delete() JSONException: " + e);
		}
		return success;
	}

	public List<ServiceInfo> services_getList_2_7(String token, int type, int limit, int offset,
			String order, String sort) throws ServiceException
	{
		// Calls this method on the path of API 2.7 with paid handling on. type, limit and offset
		// are sent only when positive; order and sort only when non-null. Returns null when the
		// services array is empty.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			if (type > 0)
				jsonParams.put(PARAM_TYPE, type);
			if (limit > 0)
				jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			JSONObject jsonResult = callMethod("https://service.example" + "/api/2.7", "services.getList", jsonParams, true);

			// обработка json'а
			if (jsonResult != null)
			{
				JSONArray jsonDocumentArray = jsonResult.getJSONArray(RESULT_SERVICES);
				if (jsonDocumentArray != null && jsonDocumentArray.length() > 0)
				{
					List<ServiceInfo> list = new ArrayList<ServiceInfo>();
					for (int i = 0; i < jsonDocumentArray.length(); i++)
					{
						ServiceInfo serviceInfo = new ServiceInfo(jsonDocumentArray.getJSONObject(i));
						list.add(serviceInfo);
					}
					if (!list.isEmpty())
					{
						return list;
					}
				}
			}
		}
		catch (JSONException e)
		{
			log("services_getList_2_7() JSONException: " + e);
		}
		return null;
	}
	public String services_getList(String token, int type, int limit, int offset,
			String order, String sort, String getChangesAfterDate) throws ServiceException
	{
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			if (type > 0)
				jsonParams.put(PARAM_TYPE, type);
			if (limit > 0)
				jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			if (!TextUtils.isEmpty(getChangesAfterDate)) {
				jsonParams.put(PARAM_GET_CHANGES_AFTER_DATE, getChangesAfterDate);
			}
			JSONObject jsonResult = callMethod("services.getList", jsonParams);

			// обработка json'а
			if (jsonResult != null)
			{
				return jsonResult.toString();
			}
		}
		catch (JSONException e)
		{
			log("services_getList() JSONException: " + e);
		}
		return null;
	}

	public List<ServiceInfo> services_getListByToken(String token, boolean active, int limit, int offset,
			String order, String sort)
			throws ServiceException
	{
		// active is always sent, as 1 or 0; limit and offset only when positive. Returns null when
		// no services come back.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_ACTIVE, active ? 1 : 0);
			if (limit > 0)
				jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			JSONObject jsonResult = callMethod("https://service.example" + "/api/2.7",
					"services.getListByToken", jsonParams, true);
			// обработка json'а
			if (jsonResult != null)
			{
				JSONArray jsonServicesArray = jsonResult.getJSONArray(RESULT_SERVICES);
				if (jsonServicesArray != null)
				{
					List<ServiceInfo> list = new ArrayList<ServiceInfo>();
					for (int i = 0; i < jsonServicesArray.length(); i++)
					{
						ServiceInfo serviceInfo = new ServiceInfo(jsonServicesArray.getJSONObject(i));
						list.add(serviceInfo);
					}
					if (list.size() > 0)
						return list;
				}
			}
		}
		catch (JSONException e)
		{
			log("services_getListByToken() JSONException: " + e);
		}
		return null;
	}

	public boolean services_checkAccess(String token, String operation)
			throws ServiceException
	{
		// Returns true only when result.data equals RESULT_FULL_ACCESS_TRUE; a missing or
		// non-integer data field gives false.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_OPERATION, operation);
			JSONObject jsonResult = callMethod("services.checkAccess", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getInt(RESULT_DATA) == RESULT_FULL_ACCESS_TRUE;
		}
		catch (JSONException e)
		{
			log("services_checkAccess() JSONException: " + e);
		}
		return false;
	}

	public boolean services_saveStat(String token, String actionName)
			throws ServiceException
	{
		// A null actionName is replaced by "ignore"; JSONObject.put with a null value would
		// otherwise remove the key and send no action name at all.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_ACTION_NAME, (actionName == null ? "ignore" : actionName));
			JSONObject jsonResult = callMethod("services.saveStat", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("services_saveStat() JSONException: " + e);
		}
		return success;
	}

	public boolean services_buyById(String token, int serviceId)
			throws ServiceException
	{
		// Returns true only when result.data equals RESULT_FULL_ACCESS_TRUE after the purchase
		// request.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_SERVICE_ID, serviceId);
			JSONObject jsonResult = callMethod("services.buyById", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				return jsonResult.getInt(RESULT_DATA) == RESULT_FULL_ACCESS_TRUE;
		}
		catch (JSONException e)
		{
			log("services_buyById() JSONException: " + e);
		}
		return false;
	}

	public boolean billing_checkGooglePlayPaySub(String token,
			Purchase purchase) throws ServiceException
	{
		// Forwards the purchase's signature and raw JSON to the server; true means only that the
		// call returned without a ServiceException.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_SIGNATURE, purchase.getSignature());
			jsonParams.put(PARAM_DATA, purchase.getOriginalJson());
			JSONObject jsonResult = callMethod("billing.checkGooglePlayPaySub",
					jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("billing_checkGooglePlayPaySub() JSONException: " + e);
		}
		return success;
	}

	public List<FileInfo> files_getList(String token, int tabId, int limit, int offset,
			String order, String sort, String fName, String[] fExt) throws ServiceException
	{
		// tabId and limit are always sent; offset only when positive; order, sort and name only
		// when non-empty. Entries flagged deleted are skipped on the client side, so the list can
		// be shorter than limit.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_TAB_ID, tabId);
			jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (!TextUtils.isEmpty(order))
				jsonParams.put(PARAM_ORDER, order);
			if (!TextUtils.isEmpty(sort))
				jsonParams.put(PARAM_SORT, sort);
			if (!TextUtils.isEmpty(fName))
				jsonParams.put(PARAM_F_NAME, fName);
			// Example: fExt {"pdf","doc"} is sent as "f_ext":["pdf","doc"]; a null or empty array
			// leaves the key out.
			if (fExt != null && fExt.length > 0)
			{
				JSONArray json = new JSONArray();
				for (int i = 0; i < fExt.length; i++)
					json.put(i, fExt[i]);
				jsonParams.put(PARAM_F_EXT, json);
			}
			JSONObject jsonResult = callMethod("files.getList", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get files
				List<FileInfo> jList = new ArrayList<FileInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_FILES);
				FileInfo fileInfo;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					fileInfo = new FileInfo(jsonArray.optJSONObject(i));
					if (!fileInfo.deleted)
					{
						jList.add(fileInfo);
					}
				}
				return jList;
			}
		}
		catch (JSONException e)
		{
			log("files_getList() JSONException: " + e);
		}
		return null;
	}

	public FileInfo files_upload(String token, int caseId, int tabId, Uri uri, File file)
			throws ServiceException
	{
		// file must be non-null even when a content URI is given, since its name is logged and
		// written as the multipart filename.
		log("files_upload(" + token + ", " + caseId + ", " + tabId + ", " + file.getName() + ")");
		// Passes -1 as the fileId, which makes callFileUpload post a new file to caseId and tabId.
		// The local path is copied onto the returned FileInfo.
		FileInfo fileInfo = null;
		try
		{
			// get fileInfo
			JSONObject jsonResult = callFileUpload(token, caseId, tabId, -1, -1, uri, file);
			if (jsonResult != null)
			{
				fileInfo = new FileInfo(jsonResult);
				fileInfo.path = file.getPath();
			}
		}
		catch (JSONException e)
		{
			log("files_upload() JSONException: " + e);
		}
		return fileInfo;
	}

	public int files_edit_upload(String token, int fileId, int ownerId, Uri uri, File file)
			throws ServiceException
	{
		// Passes -1 for caseId and tabId and a real fileId, which makes callFileUpload use the
		// edit URL with fileId and ownerId fields. Returns the id from the reply.
		log("files_edit_upload(" + token + ", " + fileId + ", " + file.getName() + ")");
		try
		{
			// get fileinfo
			JSONObject jsonResult = callFileUpload(token, -1, -1, fileId, ownerId, uri, file);
			if (jsonResult != null)
			{
				return jsonResult.getInt(RESULT_ID);
			}
		}
		catch (JSONException e)
		{
			log("files_edit_upload() JSONException: " + e);
		}
		return RESULT_FAIL_ID;
	}
	private JSONObject callFileUpload(String token, int caseId, int tabId, int fileId, int ownerId,
			Uri uri, File file) throws ServiceException
	{
		// Posts a multipart/form-data body by hand. The body holds a token field, then either
		// fileId and ownerId for an edit or caseId and tabId for a new file, then the file part
		// and the closing boundary. The reply's result object is checked by readServiceError with
		// paid handling on, and failures map to ServiceException codes like the JSON-RPC path.
		HttpsURLConnection httpsConnection = null;
		try
		{
			// params
			final String lineEnd = "\r\n";
			final String hyphens = "--";
			// The boundary is "Android_" plus the current time in milliseconds; the same string
			// must appear in the Content-Type header and in every part delimiter.
			final String mimeBoundary =
					("Android_" + String.valueOf(System.currentTimeMillis()));

			// create connection
			URL url;
			boolean isEdit;
			// fileId -1 is the only marker of a new upload; any other value, 0 included, selects
			// the edit URL.
			if (fileId != -1)
			{
				isEdit = true;
				url = new URL(Const.API_FILES_EDIT_UPLOAD_URL);
			}
			else
			{
				isEdit = false;
				url = new URL(Const.API_FILES_UPLOAD_URL);
			}
			httpsConnection = (HttpsURLConnection) url.openConnection();
			// settings connection
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);
			httpsConnection.setUseCaches(false);
			// Only a 30 s read timeout is set; the connect timeout keeps the connection's default.
			httpsConnection.setReadTimeout(30000);
			httpsConnection.setRequestMethod("POST");
			httpsConnection.setRequestProperty("Connection", "Keep-Alive");
			httpsConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
			httpsConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mimeBoundary);
			// https
			SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
			// If building the TLS factory failed, the connection keeps its default factory instead
			// of failing.
			if (sslSocketFactory != null)
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
			// open DataOutputStream
			//  and start writing in stream
			DataOutputStream os = new DataOutputStream(httpsConnection.getOutputStream());
			// fill params
			os.writeBytes(getContentDisposition(hyphens,
					PARAM_TOKEN, token, mimeBoundary));
			// Each field goes out as a separate part from getContentDisposition. writeBytes writes
			// only the low byte of each char, so these values must be ASCII.
			if (isEdit)
			{
				os.writeBytes(getContentDisposition(hyphens,
						PARAM_FILE_ID, Integer.toString(fileId), mimeBoundary));
				os.writeBytes(getContentDisposition(hyphens,
						PARAM_OWNER_ID, Integer.toString(ownerId), mimeBoundary));
			}
			else
			{
				os.writeBytes(getContentDisposition(hyphens,
						PARAM_CASE_ID, Integer.toString(caseId), mimeBoundary));
				os.writeBytes(getContentDisposition(hyphens,
						PARAM_TAB_ID, Integer.toString(tabId), mimeBoundary));
			}
			// file
			String line = hyphens + mimeBoundary + lineEnd +
					"Content-Disposition: form-data; name=\"" + PARAM_FILE + "\"; filename=\"" + file.getName() + "\"" + lineEnd +
					"Content-Type: " + lineEnd +
					lineEnd;
			// The part header is written as UTF-8 bytes, so a non-ASCII file name keeps its
			// encoding.
			os.write(line.getBytes("UTF-8"));
			// A content URI is read through the content resolver when given; otherwise the File is
			// read directly.
			InputStream is = (uri != null
					? mContext.getContentResolver().openInputStream(uri)
					: new FileInputStream(file));
			Utils.copyStream(is, os, 0L, null);
			os.writeBytes(lineEnd);
			// end
			final String closeLine = hyphens + mimeBoundary + hyphens + lineEnd;
			os.writeBytes(closeLine);
			os.flush();
			os.close();
			is.close();

			// read answer
			int responseCode = httpsConnection.getResponseCode();
			// Only 200 is accepted here, while the REST path accepts any 2xx code.
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				throw new ServiceException(responseCode);
			}
			int contentLength = httpsConnection.getContentLength();
			InputStream iStream = httpsConnection.getInputStream();
			String response = readStream(iStream, contentLength);
			log("<- RESPONSE: (" + httpsConnection.getContentType() + ", " + contentLength + ")\n" + response);
			iStream.close();
			// getJSONObject throws when result is missing, which turns into E_INVALID_RESPONSE
			// below.
			JSONObject jsonResult = new JSONObject(response).getJSONObject(JSON_RESULT);
			readServiceError(jsonResult, true);
			return jsonResult;
		}
		catch (SocketTimeoutException e)
		{
			// The two IOException subclasses must be caught before IOException itself; a timeout
			// is reported as HTTP 503.
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			// An unknown host means 503 while a network is connected, and E_NETWORK_NOT_CONNECT
			// when the device is offline.
			if (NetworkUtils.isNetworkConnected(mContext))
			{
				throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
			}
			else
			{
				throw new ServiceException(ServiceException.E_NETWORK_NOT_CONNECT);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Any other I/O failure, including one while reading the file, becomes HTTP 400.
			throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_INVALID_RESPONSE);
		}
		finally
		{
			// Disconnecting in finally releases the connection on every exit, including the
			// ServiceException thrown for a non-200 code.
			if (httpsConnection != null)
				httpsConnection.disconnect();
		}
	}

	public boolean files_delete(String token, FileInfo[] file)
			throws ServiceException
	{
		// Sends the ids of all given files as one id array, as tabs_delete does; each element must
		// be non-null.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONArray allJsonFileArray = new JSONArray();
			for (int j = 0; j < file.length; j++)
			{
				allJsonFileArray.put(j, file[j].id);
			}
			jsonParams.put(RESULT_ID, allJsonFileArray);
			JSONObject jsonResult = callMethod("files.delete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("files_delete() JSONException: " + e);
		}
		return success;
	}

	public int files_set(String token, int fileId, int tabId, String fileName)
			throws ServiceException
	{
		// Sends the file id, target tab id and name together, and returns the id from the reply;
		// RESULT_FAIL_ID when it is missing.
		int id = RESULT_FAIL_ID;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, fileId);
			jsonParams.put(PARAM_TAB_ID, tabId);
			jsonParams.put(PARAM_NAME, fileName);
			JSONObject jsonResult = callMethod("files.set", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				id = jsonResult.getInt(RESULT_ID);
		}
		catch (JSONException e)
		{
			log("files_set() JSONException: " + e);
		}
		return id;
	}

	public String files_getUrl(String token, FileInfo fileInfo, String type) throws ServiceException
	{
		// Sends files.getUrlById to Const.BASE_FILES_URL rather than the default API URL, then
		// prefixes the returned relative fileUrl with the same base. ownerId is sent only when
		// positive. JSON errors are printed, not logged, and give null.
		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, fileInfo.id);
			jsonParams.put(PARAM_TYPE, type);
			if (fileInfo.ownerId > 0) {
				jsonParams.put(RESULT_OWNER_ID, fileInfo.ownerId);
			}
			JSONObject jsonResult = callMethod(Const.BASE_FILES_URL, "files.getUrlById", jsonParams, true);
			if (jsonResult != null) {
				return Const.BASE_FILES_URL + jsonResult.getString(RESULT_FILE_URL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<FileInfo> files_search(String token, int tabId, String name, int limit, int offset,
			String order, String sort)
			throws ServiceException
	{
		// Like files_getList but reads the documents array instead of files; name is sent only
		// when non-null, and deleted entries are skipped.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_TAB_ID, tabId);
			if (name != null)
				jsonParams.put(PARAM_NAME, name);
			jsonParams.put(PARAM_LIMIT, limit);
			if (offset > 0)
				jsonParams.put(PARAM_OFFSET, offset);
			if (order != null)
				jsonParams.put(PARAM_ORDER, order);
			if (sort != null)
				jsonParams.put(PARAM_SORT, sort);
			JSONObject jsonResult = callMethod("files.search", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// get files
				List<FileInfo> jList = new ArrayList<FileInfo>();
				JSONArray jsonArray = jsonResult.getJSONArray(RESULT_DOCUMENTS);
				FileInfo fileInfo;
				for (int i = 0; i < jsonArray.length(); i++)
				{
					fileInfo = new FileInfo(jsonArray.optJSONObject(i));
					if (!fileInfo.deleted)
						jList.add(fileInfo);
				}
				return jList;
			}
		}
		catch (JSONException e)
		{
			log("files_search() JSONException: " + e);
		}
		return null;
	}

	public int files_createComment(String token, int fileId, int ownerId, int pageNum,
			float xAxis, float yAxis, String text, int parentId) throws ServiceException
	{
		// pageNum and parentId are sent only when positive, so a root comment has no parentId key;
		// the coordinates are always sent as floats. Returns the new comment id, or
		// RESULT_FAIL_ID.
		int id = RESULT_FAIL_ID;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_FILE_ID, fileId);
			jsonParams.put(RESULT_OWNER_ID, ownerId);
			if (pageNum > 0)
				jsonParams.put(PARAM_PAGE_NUM, pageNum);
			jsonParams.put(PARAM_X_AXIS, xAxis);
			jsonParams.put(PARAM_Y_AXIS, yAxis);
			jsonParams.put(PARAM_TEXT, text);
			if (parentId > 0)
				jsonParams.put(PARAM_PARENT_ID, parentId);
			JSONObject jsonResult = callMethod("files.createComment", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				id = jsonResult.getInt(RESULT_ID);
			}
		}
		catch (JSONException e)
		{
			log("files_createComment() JSONException: " + e);
		}
		return id;
	}

	public boolean files_updateComment(String token, int id, float xAxis, float yAxis, String text)
			throws ServiceException
	{
		// Sends new coordinates and text for an existing comment by its id; true once the server
		// accepts it.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, id);
			jsonParams.put(PARAM_X_AXIS, xAxis);
			jsonParams.put(PARAM_Y_AXIS, yAxis);
			jsonParams.put(PARAM_TEXT, text);
			JSONObject jsonResult = callMethod("files.updateComment", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				success = true;
			}
		}
		catch (JSONException e)
		{
			log("files_updateComment() JSONException: " + e);
		}
		return success;
	}

	public List<FileCommentInfo> files_getComments(String token, int fileId, int ownerId)
			throws ServiceException
	{
		// Every listed field is required per comment, so a comment missing any of them turns the
		// whole result into null.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_FILE_ID, fileId);
			jsonParams.put(RESULT_OWNER_ID, ownerId);
			JSONObject jsonResult = callMethod("files.getComments", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				// position of the last root comment
				int parentPos = 0;
				List<FileCommentInfo> list = new ArrayList<FileCommentInfo>();
				JSONArray jsonCommentArray = jsonResult.getJSONArray(RESULT_COMMENTS);
				for (int i = 0; i < jsonCommentArray.length(); i++)
				{
					JSONObject jsonCommentObject = jsonCommentArray.optJSONObject(i);
					FileCommentInfo fileCommentInfo = new FileCommentInfo();
					fileCommentInfo.id = jsonCommentObject.getInt(RESULT_ID);
					fileCommentInfo.parentId = jsonCommentObject.getInt(RESULT_PARENT_ID);
					fileCommentInfo.ownerId = jsonCommentObject.getInt(RESULT_OWNER_ID);
					fileCommentInfo.userId = jsonCommentObject.getInt(RESULT_USER_ID);
					fileCommentInfo.userName = jsonCommentObject.getString(RESULT_USER_NAME);
					fileCommentInfo.userSurname = jsonCommentObject.getString(RESULT_USER_SURNAME);
					fileCommentInfo.text = jsonCommentObject.getString(RESULT_TEXT);
					fileCommentInfo.xAxis = (float) jsonCommentObject.getDouble(RESULT_X_AXIS);
					fileCommentInfo.yAxis = (float) jsonCommentObject.getDouble(RESULT_Y_AXIS);
					fileCommentInfo.pageNum = jsonCommentObject.getInt(RESULT_PAGE_NUM);
					fileCommentInfo.dateAdd = jsonCommentObject.getString(RESULT_DATE_ADD);
					fileCommentInfo.dateEdit = jsonCommentObject.getString(RESULT_DATE_EDIT);
					// Removes the exact "<br />" markup from the text; other tags stay.
					if (!TextUtils.isEmpty(fileCommentInfo.text))
					{
						fileCommentInfo.text = fileCommentInfo.text.replaceAll("<br />", "");
					}
					// Example: parent ids [0,5,5,0,9] give parentPos [0,0,0,3,3]; index 0 needs no
					// update because parentPos starts at 0.
					if (i > 0 && fileCommentInfo.parentId == 0)
						parentPos = i;
					fileCommentInfo.parentPos = parentPos;
					list.add(fileCommentInfo);
				}
				return list;
			}
		}
		catch (JSONException e)
		{
			log("files_getComments() JSONException: " + e);
		}
		return null;
	}

	public boolean files_deleteComment(String token, int id) throws ServiceException
	{
		// Sends the comment id under the id key; returns false only on a JSON error.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, id);
			JSONObject jsonResult = callMethod("files.deleteComment", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				return true;
			}
		}
		catch (JSONException e)
		{
			log("files_deleteComment() JSONException: " + e);
		}
		return false;
	}

	public List<UserInfo> permissions_get(String token, int caseId, String type)
			throws ServiceException
	{
		// The id is sent when caseId is 0 or more, so only a negative value leaves it out; type is
		// always sent.
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			if (caseId >= 0)
				jsonParams.put(RESULT_ID, caseId);
			jsonParams.put(PARAM_TYPE, type);
			JSONObject jsonResult = callMethod("permissions.get", jsonParams);

			if (jsonResult != null)
			{
				List<UserInfo> list = new ArrayList<UserInfo>();
				JSONArray jsonUsersArray = jsonResult.getJSONArray(RESULT_PERMISSIONS);
				for (int i = 0; i < jsonUsersArray.length(); i++)
				{
					list.add(new UserInfo(jsonUsersArray.optJSONObject(i)));
				}
				return list;
			}
		}
		catch (JSONException e)
		{
			log("permissions_get() JSONException: " + e);
		}
		return null;
	}

	public boolean permissions_set(String token, String[] emails, int caseId, int tabId, int fileId,
			int type) throws ServiceException
	{
		// emails must be non-null and are sent as an array; caseId, tabId and type are always
		// sent, fileId only when positive.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			JSONArray jsonEmails = new JSONArray();
			for (String email : emails)
			{
				jsonEmails.put(email);
			}
			jsonParams.put(PARAM_EMAIL, jsonEmails);
			jsonParams.put(PARAM_CASE_ID, caseId);
			jsonParams.put(PARAM_TAB_ID, tabId);
			if (fileId > 0)
				jsonParams.put(PARAM_FILE_ID, fileId);
			jsonParams.put(PARAM_TYPE, type);
			JSONObject jsonResult = callMethod("permissions.set", jsonParams);
			// обработка json'а
			if (jsonResult != null)
				success = true;
		}
		catch (JSONException e)
		{
			log("permissions_set() JSONException: " + e);
		}
		return success;
	}

	public boolean permissions_delete(String token, int permId) throws ServiceException
	{
		// Sends the permission id under the id key; true once the server accepts the deletion.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(RESULT_ID, permId);
			JSONObject jsonResult = callMethod("permissions.delete", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				success = true;
			}
		}
		catch (JSONException e)
		{
			log("permissions_delete() JSONException: " + e);
		}
		return success;
	}

	public boolean permissions_discard(String token, int caseId) throws ServiceException
	{
		// Sends only the case id with the token; true once the server accepts the request.
		boolean success = false;
		try
		{
			// params
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(PARAM_TOKEN, token);
			jsonParams.put(PARAM_CASE_ID, caseId);
			JSONObject jsonResult = callMethod("permissions.discard", jsonParams);
			// обработка json'а
			if (jsonResult != null)
			{
				success = true;
			}
		}
		catch (JSONException e)
		{
			log("permissions_discard() JSONException: " + e);
		}
		return success;
	}

	// ###################################################################################################
	// ###################################### service methods ############################################
	// ###################################################################################################

	private JSONObject callMethod(String method, JSONObject jsonParams) throws ServiceException
	{
		// Default entry point: the standard API URL with paid handling on.
		return callMethod(Const.API_URL, method, jsonParams, true);
	}

	private JSONObject callMethod(String method, JSONObject jsonParams, boolean isReadServicePaid) throws ServiceException
	{
		// Same URL, but the caller decides whether a paidServices list in the reply is acted on.
		return callMethod(Const.API_URL, method, jsonParams, isReadServicePaid);
	}

	private JSONObject callMethod(String url, String method, JSONObject jsonParams, boolean isReadServicePaid) throws ServiceException
	{
		// Every JSON-RPC call goes through the HTTPS transport.
		return httpsCallMethod(url, method, jsonParams, isReadServicePaid);
	}

	private JSONObject httpCallMethod(String url, String method, JSONObject jsonParams, boolean isReadServicePaid) throws ServiceException
	{
		// Mirrors the JSON-RPC httpsCallMethod below over a plain HttpURLConnection, without
		// installing a TLS socket factory; the request, checks and error mapping are the same.
		log("-----------------------------------------------------------------");
		log("httpCallMethod(" + method + ")");
		HttpURLConnection httpConnection = null;
		try
		{
			// создаем соединение
			URL requestUrl = new URL(url);
			// создаем запрос
			JSONObject json = new JSONObject();
			json.put(JSON_RPC, JSON_RPC_VERSION);
			json.put(JSON_METHOD, method);
			json.put(JSON_PARAMS, jsonParams);
			log("-> REQUEST:" + "\n" + json.toString());
			// The body is encoded once, so Content-Length can be the exact UTF-8 byte count.
			byte[] mData = json.toString().getBytes("utf-8");

			httpConnection = (HttpURLConnection) requestUrl.openConnection();

			// настраиваем соединение
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);
			httpConnection.setReadTimeout(30000);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpConnection.setRequestProperty("Content-Length", Integer.toString(mData.length));

			// пишем данные
			DataOutputStream oStream = new DataOutputStream(httpConnection.getOutputStream());
			oStream.write(mData);
			oStream.flush();
			oStream.close();

			// читаем ответ
			int responseCode = httpConnection.getResponseCode();

			// проверяем код ответа
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				log("responseCode = " + responseCode);
				throw new ServiceException(responseCode);
			}

			int contentLength = httpConnection.getContentLength();
			InputStream iStream = httpConnection.getInputStream();
			String response = readStream(iStream, contentLength);
			log("<- RESPONSE (" + httpConnection.getContentType() + "):" + "\n" + response);
			iStream.close();
			JSONObject jsonResult = new JSONObject(response).getJSONObject(JSON_RESULT);
			readServiceError(jsonResult, isReadServicePaid);
			return jsonResult;

		}
		catch (SocketTimeoutException e)
		{
			// Subclasses of IOException come first; the mapping matches the HTTPS version.
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			if (NetworkUtils.isNetworkConnected(mContext))
			{
				throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
			}
			else
			{
				throw new ServiceException(ServiceException.E_NETWORK_NOT_CONNECT);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_INVALID_RESPONSE);
		}
		finally
		{
			if (httpConnection != null)
				httpConnection.disconnect();
		}
	}

	private JSONObject httpsCallMethod(String url, String method, JSONObject jsonParams, boolean isReadServicePaid) throws ServiceException
	{
		// Sends one JSON-RPC request and returns its result object. Example: cases.delete with id
		// 7 posts {"jsonrpc":"2.0","method":"cases.delete","params":{"token":"…","id":7}}. A
		// non-200 status throws with that code; otherwise result is passed to readServiceError, so
		// a returned object always had status ok.
		log("-----------------------------------------------------------------");
		log("httpsCallMethod(" + method + ")");
		HttpsURLConnection httpsConnection = null;
		try
		{
			// создаем соединение
			URL requestUrl = new URL(url);
			// создаем запрос
			JSONObject json = new JSONObject();
			json.put(JSON_RPC, JSON_RPC_VERSION);
			json.put(JSON_METHOD, method);
			json.put(JSON_PARAMS, jsonParams);
			log("-> REQUEST:" + "\n" + json.toString());
			// The body is encoded once, so Content-Length can be the exact UTF-8 byte count.
			byte[] mData = json.toString().getBytes("utf-8");

			httpsConnection = (HttpsURLConnection) requestUrl.openConnection();

			// настраиваем соединение
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);
			httpsConnection.setUseCaches(false);
			httpsConnection.setReadTimeout(30000);
			httpsConnection.setRequestMethod("POST");
			// The content type is sent exactly as written here; the body itself is JSON.
			httpsConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			httpsConnection.setRequestProperty("Content-Length", Integer.toString(mData.length));
			// https
			SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
			if (sslSocketFactory != null) {
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
			}

			// пишем данные
			DataOutputStream oStream = new DataOutputStream(httpsConnection.getOutputStream());
			oStream.write(mData);
			oStream.flush();
			oStream.close();

			// читаем ответ
			int responseCode = httpsConnection.getResponseCode();

			// проверяем код ответа
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				// The status code itself becomes the ServiceException code, for example 500.
				log("responseCode = " + responseCode);
				throw new ServiceException(responseCode);
			}

			int contentLength = httpsConnection.getContentLength();
			InputStream iStream = httpsConnection.getInputStream();
			String response = readStream(iStream, contentLength);
			log("<- RESPONSE (" + httpsConnection.getContentType() + "):" + "\n" + response);
			iStream.close();
			// getJSONObject throws when result is missing or not an object, which ends as
			// E_INVALID_RESPONSE.
			JSONObject jsonResult = new JSONObject(response).getJSONObject(JSON_RESULT);
			readServiceError(jsonResult, isReadServicePaid);
			return jsonResult;

		}
		catch (SocketTimeoutException e)
		{
			// Subclasses of IOException must precede IOException; a timeout is reported as HTTP
			// 503.
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			// An unknown host means 503 while a network is connected, and E_NETWORK_NOT_CONNECT
			// when offline.
			if (NetworkUtils.isNetworkConnected(mContext))
			{
				throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
			}
			else
			{
				throw new ServiceException(ServiceException.E_NETWORK_NOT_CONNECT);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Other I/O failures become HTTP 400.
			throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_INVALID_RESPONSE);
		}
		finally
		{
			// Disconnecting in finally releases the connection on every exit path.
			if (httpsConnection != null)
				httpsConnection.disconnect();
		}
	}

	/**
	 * name() of each constant is sent directly as the HTTP request method.
	 */
	private static enum EHttpMethod {HEAD, GET, PUT, POST, DELETE}
	// новая версия для работы с rest
	private Object callMethod(String url, EHttpMethod method, HashMap<String, Object> hm, String api)
			throws ServiceException
	{
		// REST entry point: the api argument becomes the X-Access-Token header, and paid handling
		// is on for error replies.
		return httpsCallMethod(url, method, hm, api, true);
	}
	private Object httpCallMethod(String url, EHttpMethod method, HashMap<String, Object> hm, String api, boolean isReadServicePaid)
			throws ServiceException {
		// Mirrors the REST httpsCallMethod below over plain HttpURLConnection, without a TLS
		// factory, and also sends an empty Accept-Encoding header.
		log("-----------------------------------------------------------------");
		log("httpCallMethod(" + url + ")");
		HttpURLConnection httpConnection = null;
		InputStream inputStream = null;
		try {
			// путь для api
			Uri.Builder builder = Uri.parse("https://service.example" + url).buildUpon();
			// устанавливаем параметры
			if (method == EHttpMethod.GET && hm != null && !hm.isEmpty()) {
				Iterator<String> iterator = hm.keySet().iterator();
				String key;
				Object value;
				while (iterator.hasNext()) {
					key = iterator.next();
					value = hm.get(key);
					builder.appendQueryParameter(key, String.valueOf(value));
				}
			}
			URL requestUrl = new URL(builder.build().toString());

			// печатаем запрос
			log("-> REQUEST: " + method + " " + requestUrl);

			httpConnection = (HttpURLConnection) requestUrl.openConnection();
			httpConnection.setUseCaches(false);
			// An empty Accept-Encoding value asks for an uncompressed body.
			httpConnection.setRequestProperty("Accept-Encoding", "");
			httpConnection.setRequestProperty("Connection", "Close");
			httpConnection.setRequestMethod(method.name());

			if (!TextUtils.isEmpty(api))
			{
				log("X-Access-Token=" + api);
				httpConnection.setRequestProperty("X-Access-Token", api);
			}

			// добавляем данные
			StringBuilder data = new StringBuilder();
			if ((method == EHttpMethod.PUT || method == EHttpMethod.POST)
					&& hm != null && !hm.isEmpty()) {
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				Iterator<String> iterator = hm.keySet().iterator();
				String key;
				Object value;
				while (iterator.hasNext()) {
					key = iterator.next();
					value = hm.get(key);
					if (data.length() > 0) {
						data.append("&");
					}
					data.append(key).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
				}
			}
			if (data.length() > 0) {
				log(data.toString());
				httpConnection.setRequestProperty("Content-Length",
						Integer.toString(data.length()));
				OutputStream out = httpConnection.getOutputStream();
				if (out != null) {
					BufferedOutputStream bos = new BufferedOutputStream(out);
					bos.write(data.toString().getBytes());
					bos.flush();
					bos.close();
					out.close();
				}
			}

			// получаем ответ
			int responseCode = httpConnection.getResponseCode();
			int contentLength = httpConnection.getContentLength();
			// все ок
			if (responseCode / 100 == 2) {
				if (method == EHttpMethod.HEAD) {
					String field = (String) hm.get(FIELD_HEADER);
					String value = httpConnection.getHeaderField(field);
					log("<- RESPONSE (" + httpConnection.getContentType() + "):" + "\n"
							+ field + " = " + value);
					return new JSONObject().put(field, value);
				}
				inputStream = httpConnection.getInputStream();
			} else {
				String response = "";
				inputStream = httpConnection.getErrorStream();
				if (inputStream != null) {
					response = readStream(inputStream, contentLength);
				}
				log("<- RESPONSE (responseCode = " + responseCode + "):" + "\n" + response);
				JSONObject jsonError = new JSONObject(response);
				readServiceError(jsonError, isReadServicePaid);
			}

			String response = readStream(inputStream, contentLength);
			log("<- RESPONSE (" + httpConnection.getContentType() + "):" + "\n" + response);

			// check on jsonObject
			try {
				return new JSONObject(response).getJSONObject(JSON_RESULT);
			} catch (JSONException e) {
				return new JSONArray(response);
			}
		}
		catch (SocketTimeoutException e)
		{
			// Subclasses of IOException come first; the mapping matches the HTTPS version.
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			if (NetworkUtils.isNetworkConnected(mContext))
			{
				throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
			}
			else
			{
				throw new ServiceException(ServiceException.E_NETWORK_NOT_CONNECT);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_INVALID_RESPONSE);
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_OUT_OF_MEMORY);
		}
		finally
		{
			if (httpConnection != null)
			{
				httpConnection.disconnect();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Object httpsCallMethod(String url, EHttpMethod method, HashMap<String, Object> hm, String api, boolean isReadServicePaid)
			throws ServiceException
	{
		// Sends a REST request to the fixed host plus url. The map goes into the query for GET and
		// into a form-encoded body for PUT and POST; HEAD returns a single header. Replies with
		// any 2xx code are read as {"result":…} or as a bare JSON array. Other codes hand their
		// JSON error body to readServiceError, whose ServiceException ends the call.
		log("-----------------------------------------------------------------");
		log("httpsCallMethod(" + url + ")");
		HttpsURLConnection httpsConnection = null;
		InputStream inputStream = null;
		try
		{
			// путь для api
			Uri.Builder builder = Uri.parse("https://service.example" + url).buildUpon();
			// устанавливаем параметры
			if (method == EHttpMethod.GET && hm != null && !hm.isEmpty()) {
				// Only GET puts the map into the query. Example: {"type":"2","v":"1.0"} becomes
				// ?type=2&v=1.0, in HashMap iteration order, which is unspecified.
				Iterator<String> iterator = hm.keySet().iterator();
				String key;
				while (iterator.hasNext()) {
					key = iterator.next();
					String value = String.valueOf(hm.get(key));
					builder.appendQueryParameter(key, value);
				}
			}
			URL requestUrl = new URL(builder.build().toString());
			// печатаем запрос
			log("-> REQUEST: " + method + " " + requestUrl);

			httpsConnection = (HttpsURLConnection) requestUrl.openConnection();
			httpsConnection.setUseCaches(false);
			// The connection is closed after each exchange rather than kept alive.
			httpsConnection.setRequestProperty("Connection", "Close");
			httpsConnection.setRequestMethod(method.name());

			// https
			SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
			// If building the TLS factory failed, the connection keeps its default factory.
			if (sslSocketFactory != null) {
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
			}

			// An empty or null api sends no access-token header.
			if (!TextUtils.isEmpty(api))
			{
				log("X-Access-Token=" + api);
				httpsConnection.setRequestProperty("X-Access-Token", api);
			}

			// добавляем данные
			StringBuilder data = new StringBuilder();
			if ((method == EHttpMethod.PUT || method == EHttpMethod.POST)
					&& hm != null && !hm.isEmpty()) {
				// Only PUT and POST with a non-empty map get a body. Example: {"name":"a b"} is
				// sent as name=a+b; values are URL-encoded and keys are written as given.
				httpsConnection.setDoInput(true);
				httpsConnection.setDoOutput(true);
				httpsConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				Iterator<String> iterator = hm.keySet().iterator();
				String key;
				Object value;
				while (iterator.hasNext()) {
					key = iterator.next();
					value = hm.get(key);
					if (data.length() > 0) {
						data.append("&");
					}
					data.append(key).append("=").append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
				}
			}
			// NOTE method HEAD does not return the response body
			if (data.length() > 0) {
				// Content-Length counts chars, which matches the bytes written while the keys are
				// ASCII, since the encoded values are.
				log(data.toString());
				httpsConnection.setRequestProperty("Content-Length",
						Integer.toString(data.length()));
				OutputStream out = httpsConnection.getOutputStream();
				if (out != null) {
					BufferedOutputStream bos = new BufferedOutputStream(out);
					bos.write(data.toString().getBytes());
					bos.flush();
					bos.close();
					out.close();
				}
			}

			// получаем ответ
			int responseCode = httpsConnection.getResponseCode();
			int contentLength = httpsConnection.getContentLength();
			// все ок
			if (responseCode / 100 == 2) {
				// HEAD needs hm with a FIELD_HEADER entry; the named header comes back as {field:
				// value}, with no body read.
				if (method == EHttpMethod.HEAD) {
					String field = (String) hm.get(FIELD_HEADER);
					String value = httpsConnection.getHeaderField(field);
					log("<- RESPONSE (" + httpsConnection.getContentType() + "):" + "\n"
							+ field + " = " + value);
					return new JSONObject().put(field, value);
				}
				inputStream = httpsConnection.getInputStream();
			} else {
				// An absent or empty error body makes new JSONObject throw, which surfaces as
				// E_INVALID_RESPONSE instead of a service error code.
				String response = "";
				inputStream = httpsConnection.getErrorStream();
				if (inputStream != null) {
					response = readStream(inputStream, contentLength);
				}
				log("<- RESPONSE (responseCode = " + responseCode + "):" + "\n" + response);
				JSONObject jsonError = new JSONObject(response);
				readServiceError(jsonError, isReadServicePaid);
			}

			// Reached for 2xx replies; contentLength only sizes the buffer and does not limit the
			// read.
			String response = readStream(inputStream, contentLength);
			log("<- RESPONSE (" + httpsConnection.getContentType() + "):" + "\n" + response);

			// check on jsonObject
			try {
				// A body without a result object is parsed as a top-level array; if that also
				// fails, the JSONException becomes E_INVALID_RESPONSE.
				return new JSONObject(response).getJSONObject(JSON_RESULT);
			} catch (JSONException e) {
				return new JSONArray(response);
			}
		}
		catch (SocketTimeoutException e)
		{
			// Subclasses of IOException must precede IOException; a timeout is reported as HTTP
			// 503.
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
			// An unknown host means 503 while a network is connected, and E_NETWORK_NOT_CONNECT
			// when offline.
			if (NetworkUtils.isNetworkConnected(mContext))
			{
				throw new ServiceException(HttpURLConnection.HTTP_UNAVAILABLE);
			}
			else
			{
				throw new ServiceException(ServiceException.E_NETWORK_NOT_CONNECT);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_INVALID_RESPONSE);
		}
		catch (OutOfMemoryError e) {
			// A body too large to buffer becomes E_OUT_OF_MEMORY instead of crashing the calling
			// thread.
			e.printStackTrace();
			throw new ServiceException(ServiceException.E_OUT_OF_MEMORY);
		}
		finally
		{
			if (httpsConnection != null)
			{
				httpsConnection.disconnect();
			}
			// The stream is closed here because several exits leave it open; a close failure is
			// only printed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a TLS 1.2 socket factory from the platform's default key and trust managers, which
	 * the null arguments select. Returns null on any failure, and every caller then keeps the
	 * connection's own factory.
	 */
	@SuppressLint("TrulyRandom")
	private SSLSocketFactory getSSLSocketFactory()
	{
		SSLSocketFactory ssf = null;
		try
		{
			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(null, null, new SecureRandom());
			ssf = ctx.getSocketFactory();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ssf;
	}

	// чтение ответа сервиса
	private String readStream(InputStream inputStream, int contentLength) throws IOException
	{
		// A known length presizes the buffer exactly; 0 or -1 (length unknown) falls back to 1024.
		// Either way the loop reads until end of stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(contentLength <= 0 ? 1024 : contentLength);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		// Decodes with the platform default charset.
		String response = new String(baos.toByteArray());
		baos.close();
		return response;
	}

	/**
	 * Parses a non-empty paidServices array into ServiceInfo objects; an absent or empty array
	 * does nothing, and a malformed entry is logged and ignored.
	 */
	private void readServicePaid(JSONObject jsonResult) {
		try {
			final JSONArray paidServices = jsonResult.optJSONArray(RESULT_PAID_SERVICES);
			if (paidServices != null && paidServices.length() > 0) {
				final int length = paidServices.length();
				final List<ServiceInfo> services = new ArrayList<ServiceInfo>(length);
				for (int i = 0; i < length; i++) {
					services.add(new ServiceInfo(paidServices.getJSONObject(i)));
				}
				// Only a CasesActivity context opens the paid screen, on its UI thread; with any
				// other context the parsed list is dropped.
				if (mContext instanceof CasesActivity) {
					((CasesActivity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PaidActivity.show(
									Connector.this,
									(CasesActivity) mContext,
									260,
									services,
									null);
						}
					});
				}
			}
		} catch (JSONException e) {
			log("readServicePaid() JSONException: " + e);
		}
	}
	private void readServiceError(JSONObject jsonResult, boolean isReadServicePaid)
			throws ServiceException {
		// Turns a reply's status into control flow. It returns only when status is ok, in any
		// case. An error with a known message throws the matching ServiceException. Anything else
		// shows the error dialog and throws E_UNKNOWN.
		String errMethod = "";
		String errData = "";
		try {
			// Paid services are read before the status check, so even a successful reply can open
			// the paid screen.
			if (isReadServicePaid) {
				readServicePaid(jsonResult);
			}
			// === check error ===
			String status = jsonResult.getString(RESULT_STATUS);
			if (status.equalsIgnoreCase(STATUS_OK)) {
				return;
			}
			if (status.equalsIgnoreCase(STATUS_ERROR)) {
				JSONArray jsonParams = jsonResult.optJSONArray(JSON_PARAMS);
				// An error status without a params array is reported as E_EMPTY_ERROR, with no
				// dialog.
				if (jsonParams == null) {
					throw new ServiceException(ServiceException.E_EMPTY_ERROR);
				}
				// An empty params array skips the matching and reaches the dialog with empty
				// method and data texts.
				if (jsonParams.length() > 0) {
					// Only the first error entry is examined; later entries are ignored.
					JSONObject jsonError = jsonParams.getJSONObject(0).getJSONObject(PARAM_ERROR);
					if (jsonError.has(PARAM_METHOD)) errMethod = jsonError.optString(PARAM_METHOD, errMethod);
					if (jsonError.has(RESULT_DATA)) errData = jsonError.optString(RESULT_DATA, errData);
					// The tests run in order and the first contains match wins, so specific
					// messages must stay above general ones such as ERR_DATA_FIELD_IS_INVALID.
					if (errData.contains(ERR_DATA_METHOD)) {
						throw new ServiceException(ServiceException.E_METHOD_ERROR);
					} else if (errData.contains(ERR_DATA_USER_DOEST_ACTIVE)) {
						throw new ServiceException(ServiceException.E_USER_DONT_ACTIVE);
					} else if (errData.contains(ERR_DATA_TOKEN_IS_INVALID)) {
						// Opens the auth screen before throwing, so the caller sees the exception
						// after the login UI has been requested.
						AuthActivity.start(mContext, true);
						throw new ServiceException(ServiceException.E_TOKEN_IS_INVALID);
					} else if (errData.contains(ERR_DATA_USER_ALREADY_EXIST)) {
						throw new ServiceException(ServiceException.E_USER_ALREADY_EXIST);
					} else if (errData.contains(ERR_DATA_SIMPLE_PASSWORD)) {
						throw new ServiceException(ServiceException.E_SIMPLE_PASSWORD);
					} else if (errData.contains(ERR_DATA_EMAIL_IS_INVALID)) {
						throw new ServiceException(ServiceException.E_EMAIL_IS_INVALID);
					} else if (errData.contains(ERR_DATA_FILE_IS_INVALID)) {
						throw new ServiceException(ServiceException.E_FILE_IS_INVALID);
					} else if (errData.contains(ERR_DATA_PASSWORD_IS_INVALID)) {
						throw new ServiceException(ServiceException.E_PASSWORD_IS_INVALID);
					} else if (errData.contains(ERR_DATA_FIELD_IS_INVALID)) {
						throw new ServiceException(ServiceException.E_FIELD_IS_INVALID);
					} else if (errData.contains(ERR_DATA_FIELD_IS_REQUIRED)) {
						throw new ServiceException(ServiceException.E_FIELD_IS_REQUIRED);
					} else if (errData.contains(ERR_DATA_AUTH_ERROR)) {
						// The same auth error text maps to different codes depending on which
						// method failed.
						if (errMethod.contains(METHOD_USERS_CHECK_PIN)) {
							throw new ServiceException(ServiceException.E_PIN_IS_INVALID);
						} else {
							throw new ServiceException(ServiceException.E_AUTH_ERROR);
						}
					} else if (errData.contains(ERR_DATA_DEVICE_BLOCKED)) {
						// Tested before ERR_DATA_USER_BLOCKED, whose text is a prefix of this one.
						throw new ServiceException(ServiceException.E_DEVICE_BLOCKED);
					} else if (errData.contains(ERR_DATA_USER_BLOCKED)) {
						throw new ServiceException(ServiceException.E_USER_BLOCKED);
					} else if (errData.contains(ERR_DATA_CASE_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_CASE_DONT_EXIST);
					} else if (errData.contains(ERR_DATA_EVENT_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_EVENT_DONT_EXIST);
					} else if (errData.contains(ERR_DATA_ACCESS_DENIED)) {
						throw new ServiceException(ServiceException.E_ACCESS_DENIED);
					} else if (errData.contains(ERR_DATA_USER_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_USER_DONT_EXIST);
					} else if (errData.contains(ERR_DATA_PERM_ALREADY_EXIST)) {
						throw new ServiceException(ServiceException.E_PERM_ALREADY_EXIST);
					} else if (errData.contains(ERR_DATA_ITEM_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_ITEM_NOT_EXIST);
					} else if (errData.contains(ERR_DATA_FILE_IS_LARGE)) {
						throw new ServiceException(ServiceException.E_FILE_IS_LARGE);
					} else if (errData.contains(ERR_DATA_NAME_SHORT)) {
						throw new ServiceException(ServiceException.E_NAME_SHORT);
					} else if (errData.contains(ERR_DATA_EXCESS_TARIFF_QUOTA)) {
						throw new ServiceException(ServiceException.E_EXCESS_TARIFF_QUOTA);
					} else if (errData.contains(ERR_DATA_PERM_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_PERM_DONT_EXIST);
					} else if (errData.contains(ERR_DATA_PAID_FEATURE)) {
						throw new ServiceException(10024);
					} else if (errData.contains(ERR_DATA_EVENTS_LIMIT_EXCEEDED)) {
						throw new ServiceException(10033);
					} else if (errData.contains(ERR_DATA_USER_DOEST_CHECK_SMS)) {
						// Also opens the auth screen before throwing.
						AuthActivity.start(mContext, true);
						throw new ServiceException(ServiceException.E_DONT_CHECK_SMS);
					} else if (errData.contains(ERR_DATA_FILE_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_FILE_DONT_EXIST);
					} else if (errData.contains(ERR_DATA_DATE_COINCIDES)) {
						throw new ServiceException(ServiceException.E_DATE_COINCIDES);
					} else if (errData.contains(ERR_DATA_INVITE_ALREADY_EXIST)) {
						throw new ServiceException(ServiceException.E_INVITE_ALREADY_EXIST);
					} else if (errData.contains(ERR_DATA_PHONE_NOT_SPECIFIED)) {
						throw new ServiceException(ServiceException.E_PHONE_NOT_SPECIFIED);
					} else if (errData.contains(ERR_DATA_TAB_DOEST_EXIST)) {
						throw new ServiceException(ServiceException.E_TAB_DOEST_EXIST);
					} else if (errData.contains(ERR_DATA_PHONE_HAS_INVALID_CHAR)) {
						throw new ServiceException(ServiceException.E_PHONE_HAS_INVALID_CHAR);
					}
				}
			}
		} catch (JSONException e) {
			log("readServiceError() JSONException: " + e);
		}
		// Reached for unmatched error text, for a status other than ok or error, and for parse
		// failures; the dialog is posted asynchronously, so the exception is thrown before it
		// appears.
		showErrorDialog(errMethod, errData);
		throw new ServiceException(ServiceException.E_UNKNOWN);
	}

	private void showErrorDialog(final String errMethod, final String errData) {
		// Posts an error dialog to the main thread, so it can be called from the worker thread
		// running the request; with a null context nothing is shown.
		log("showErrorDialog(" + errMethod + ", " + errData + ")");
		if (mContext != null) {
			Handler handler = new Handler(mContext.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					String text = "data: " + errData;
					if (!TextUtils.isEmpty(errMethod)) {
						text = "method: " + errMethod + "\n" + text;
					}
					String version = "";
					try {
						version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!TextUtils.isEmpty(version)) {
						version = " (" + version + ")";
					}
					// The extra app name and version go only into the text offered by the mail
					// button; the dialog itself shows the shorter text.
					final String finalText = "\n\n---\n" + mContext.getString(R.string.app_name) + version + "\n" + text;
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.err_unknown);
					builder.setMessage(text);
					// Not cancelable, so the dialog closes only through one of its buttons.
					builder.setCancelable(false);
					builder.setPositiveButton("ok", null);
					builder.setNegativeButton(R.string.wtite_mail_label, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Shares the detailed text to the support address through Utils.share,
							// then closes the dialog.
							Utils.share(mContext,
									mContext.getString(R.string.share_label),
									"support@service.example", mContext.getString(R.string.err_unknown),
									finalText);
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});
		}
	}

	private String getContentDisposition(String hyphens, String key, String value, String mimeBoundary)
	{
		// Example: key token with value abc gives "--" + boundary, CRLF, Content-Disposition:
		// form-data; name="token", a blank line, abc and CRLF.
		String s = hyphens + mimeBoundary
				+ "\r\n" + "Content-Disposition: form-data; name=\"" + key + "\""
				+ "\r\n\r\n" + value + "\r\n";
		log(s);
		return s;
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		// Copies only the top-level keys; nested objects and arrays stay as JSON values, and a
		// null json gives an empty map.
		HashMap<String, Object> map = new HashMap<>();
		if (json != null)
		{
			Iterator<String> keysItr = json.keys();
			while (keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = json.get(key);
				map.put(key, value);
			}
		}
		return map;
	}

}
