/*
 * Activity launched from the app widgets through show() to display one event dialog over an empty
 * content view. onCreate() resolves the event from the intent, either by a database lookup on _id
 * or id, or from a serialized EventInfo. The action then picks the view, create or edit fragment.
 * The fragments call back through IActivityCallback, and most calls go to CasesActivity's static
 * helpers. Dismissing the dialog finishes the activity, and the permission callbacks do nothing
 * here.
 */
package com.galveno.aflatum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.UserInfo;
import com.galveno.aflatum.fragments.EventsEditFragment;
import com.galveno.aflatum.fragments.EventsViewFragment;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class AppWidgetActivity extends AppCompatActivity implements IActivityCallback {

    public static final String ACTION_SHOW_EVENT = "ACTION_SHOW_EVENT";
    public static final String ACTION_EDIT_EVENT = "ACTION_EDIT_EVENT";
    public static final String ACTION_CREATE_EVENT = "ACTION_CREATE_EVENT";

    /**
     * EXTRA_EVENT__ID holds a long matched against the _id column; EXTRA_EVENT_ID holds an int
     * matched against the id column.
     */
    public static final String EXTRA_EVENT__ID = "EXTRA_EVENT__ID";
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    public static final String EXTRA_EVENT_TIME = "EXTRA_EVENT_TIME";
    public static final String EXTRA_EVENT_INFO = "EXTRA_EVENT_INFO";

    /**
     * setClass makes any caller's intent target this activity. NO_HISTORY keeps it off the back
     * stack, and NEW_TASK is required when the context is not an activity, such as a widget
     * provider. setFlags replaces earlier flags before addFlags adds NEW_TASK.
     */
    public static void show(Context context, Intent intent) {
        intent.setClass(context, AppWidgetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A blank content view, because the dialog fragment is the only visible UI.
        setContentView(new View(this));

        Intent intent = getIntent();
        if (intent == null)
            return;

        EventInfo event = null;

        // The extras are checked in order and a later one overwrites event, so EXTRA_EVENT_INFO
        // wins over both lookups. With none present, the dialog receives null.
        if (intent.hasExtra(EXTRA_EVENT__ID)) {
            long eventid = intent.getLongExtra(EXTRA_EVENT__ID, -1);
            // For example, eventid 42 gives the selection "_id=42".
            String s_selection = "_id" + "=" + String.valueOf(eventid);
            event = getEventInfo(s_selection);
        }

        if (intent.hasExtra(EXTRA_EVENT_ID)) {
            int eventid = intent.getIntExtra(EXTRA_EVENT_ID, -1);
            String s_selection = "id" + "=" + String.valueOf(eventid);
            event = getEventInfo(s_selection);
        }

        if (intent.hasExtra(EXTRA_EVENT_INFO)) {
            event = (EventInfo) intent.getSerializableExtra(EXTRA_EVENT_INFO);
        }

        // Create passes false and edit passes true as the fragment's flag. An action matching none
        // of the three shows no dialog.
        if (intent.getAction().equals(ACTION_SHOW_EVENT)) {
            EventsViewFragment.show(getSupportFragmentManager(), event, this, null);
        } else if (intent.getAction().equals(ACTION_CREATE_EVENT)) {
            EventsEditFragment.show(this.getSupportFragmentManager(), event, false, this, null);
        } else if (intent.getAction().equals(ACTION_EDIT_EVENT)) {
            EventsEditFragment.show(this.getSupportFragmentManager(), event, true, this, null);
        }
    }

    /**
     * super is not called, as in CasesActivity: the event dialogs hold their event, callback and
     * handler and can't be rebuilt by the framework, so no fragment state is saved. After a
     * rotation onCreate shows the dialog again from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns an event only when exactly one row matches; zero or several rows, or an unopened
     * database, give null. The cursor and database are closed before returning.
     */
    private EventInfo getEventInfo(String s_selection) {
        EventInfo event = null;

        DataBase database = DataBase.get(this);

        if (database != null && database.isOpen()) {
            Cursor cursor = database.query("events", s_selection, null, null);

            if (cursor != null) {
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();

                    event = new EventInfo(cursor);
                }

                cursor.close();
            }
            database.close();
        }

        return event;
    }

    /**
     * The dialog callbacks reuse CasesActivity's static methods with this activity as the context,
     * so both screens run the same code.
     */
    @Override
    public void createEvent(EventInfo eventInfo, Handler hClose) {
        CasesActivity.createEvent(this, eventInfo, hClose);
    }

    @Override
    public void editEvent(EventInfo eventInfo, Handler hClose) {
        CasesActivity.editEvent(this, eventInfo, true, hClose);
    }

    @Override
    public void deleteEvents(EventInfo[] eventInfos, Handler handler) {
        CasesActivity.deleteEvents(this, eventInfos, handler);
    }

    /**
     * Permission operations return null or do nothing from this activity.
     */
    @Override
    public List<UserInfo> getPermissionList(int caseId, String type) throws ServiceException {
        return null;
    }

    @Override
    public void setPermission(String[] emails, int caseId, int tabId, int fileId, int accessType, Handler hClose) {

    }

    @Override
    public void deletePermission(UserInfo userInfo, Handler hClose) {

    }

    /**
     * Values of 0 or below are skipped. Posting to the UI thread lets background work call this;
     * the toast sits 30 px below the top.
     */
    @Override
    public void showToast(final int r_string) {
        if (r_string > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getBaseContext(), r_string, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 30);
                    toast.show();
                }
            });
        }
    }

    /**
     * On API 21 and later, finishAndRemoveTask() also drops the task started with NEW_TASK; the
     * lint warning is suppressed because the version check guards the call.
     */
    @SuppressLint("NewApi")
    @Override
    public void onDialogDismiss() {
        if (Utils.isAPI21plus())
            this.finishAndRemoveTask();
        else
            finish();
    }

    @Override
    public void getEventCaseList(String query, Handler hParent) {
        CasesActivity.getEventCaseList(this, query, hParent);
    }

    @Override
    public void getEventUserList(int caseId, String query, Handler hParent) {
        CasesActivity.getEventUserList(this, caseId, query, hParent);
    }
}
