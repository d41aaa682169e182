/*
 * Shows a dialog form for creating a new event or editing an existing one, and passes the result
 * to the activity callback. Fields are filled from defaults or from mEventInfo, changed through
 * pickers and chooser dialogs, and checked and copied back into mEventInfo by done(). After a
 * successful save or delete, empty message 0 goes to the caller's handler and the dialog closes.
 * mEventInfo.caseId must be set by the case chooser before the user choosers will open. Address
 * text is geocoded in the background to fill a dropdown, and a picked suggestion's coordinates are
 * kept as the address view's tag until the text is typed over.
 */
package com.galveno.aflatum.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.ColorAdapterV3;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EImportance;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.ReminderName;
import com.galveno.aflatum.engine.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.Utils;

public class EventsEditFragment extends AppCompatDialogFragment
        implements ReminderChoiseDialog.IReminderCallback, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
                    AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Column names of the MatrixCursor that AddressTextWatcher builds and onItemClick reads back.
     * Only the "text" column is bound to the dropdown row.
     */
    private static final String ADDRESS_COLUMN_TEXT = "text";
    private static final String ADDRESS_COLUMN_LAT  = "lat";
    private static final String ADDRESS_COLUMN_LNG  = "lng";

    // Reminder item views get ids starting at this offset
    private static final int REMINDERS_OFFSET       = 1000;

    /**
     * The fragment's own EventInfo, built from the item passed in. It is null when no item was
     * given, until a case is chosen or done() runs. Its caseId being 0 blocks the user choosers
     * and the save.
     */
    private EventInfo           mEventInfo;
    /**
     * When true, the title says edit, the delete button shows, the form is loaded from mEventInfo,
     * and done() calls editEvent instead of createEvent.
     */
    private boolean             mIsEdit            ;
    /**
     * done() looks up the event type id in this list by the type spinner's selected position, so
     * the spinner must list the types in this order.
     */
    private List<EventType>     mEventTypes        ;

    private TextView            mCaseName;
    private TextView            mDateEnd;
    private TextView            mTimeStart;
    private TextView            mTimeEnd;
    private TextView            mDateStart;

    private SwitchCompat        mAllDaySwitch;
    private AppCompatSpinner    mTypeSpinner;

    private AppCompatAutoCompleteTextView mAddress;

    private SwitchCompat        mStatusSwitch;
    private AppCompatSpinner    mImportanceSpinner;
    private View                mDeleteButton;

    private AppCompatEditText   mName;
    private AppCompatEditText   mDescription;

    /**
     * In edit mode this is the same list object as mEventInfo.reminders, so adding or removing
     * reminders changes that event's list directly.
     */
    private List<Reminder>      mReminders;

    private ViewGroup           mRemindersLayout;
    private View                mAddReminderLabel;

    private TextView            mReminderUserList;
    private View                mAddReminderUserLabel;
    /**
     * Replaced as a whole by the result of the reminder chooser, or reset for a new case by
     * loadEventUsers.
     */
    private List<EventUser>     mReminderUsers;

    private TextView            mResponsibleUserList;
    private View                mAddResponsibleUserLabel;
    /**
     * Replaced as a whole by the result of the responsible chooser. done() refuses to save while
     * it is null or empty.
     */
    private List<EventUser>     mResponsibleUsers;

    /**
     * Set just before a suggestion's text is put into the field, so the text watcher keeps the
     * coordinates tag for that one change and then clears the flag.
     */
    private boolean             mIsSelectAddress        = false;

    /**
     * Start and end of the event. The date and time dialogs change them in place, and
     * updateDateTimeButton pushes the end forward whenever it is not after the start.
     */
    private Calendar            mCalendarStart;
    private Calendar            mCalendarEnd;

    private IActivityCallback   mActivityCallback;

    /**
     * Reminder names from storage, with a "not required" entry of value 0 put at index 0.
     */
    private List<ReminderName>     mReminderNames;
    private SimpleCursorAdapter    mAddressAdapter;
    private ArrayAdapter<ReminderName> mReminderAdapter;
    /**
     * The caller's handler. It gets empty message 0 after a successful save or delete.
     */
    private Handler                 mHandler;

    /**
     * Keeps a new EventInfo built from item, not item itself. With isEdit true, item must be
     * non-null, because onViewCreated reads mEventInfo's fields in edit mode.
     */
    public EventsEditFragment(EventInfo item, boolean isEdit, IActivityCallback activityCallback,
                              Handler handler) {
        MyApplication.reportEvent("screen-add-event");
        if(null != item) {
            mEventInfo = new EventInfo(item);
        }
        mIsEdit = isEdit;
        mActivityCallback = activityCallback;
        mHandler = handler;
    }

    public static void show(FragmentManager fragmentManager, EventInfo item, boolean isEdit,
                            IActivityCallback activityCallback, Handler handler) {
        EventsEditFragment eventEdit = new EventsEditFragment(item, isEdit, activityCallback, handler);
        eventEdit.show(fragmentManager, "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get a plain dialog without a title; other devices use the app theme.
        if(Utils.isTablet(getActivity())) {
            setStyle(STYLE_NO_TITLE, 0);
        } else {
            setStyle(STYLE_NORMAL, R.style.AppTheme);
        }
        mEventTypes = EventType.loadList(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events_add_edit_v3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setTitle(mIsEdit ? R.string.event_edit_label : R.string.event_create_label);
        // Navigation clicks go to onClick. There, a view without an id falls into the View.NO_ID
        // case, which dismisses the dialog.
        toolbar.setNavigationOnClickListener(this);
        toolbar.inflateMenu(R.menu.event_edit);
        // Menu clicks are forwarded to onOptionsItemSelected, which handles the done item.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return EventsEditFragment.this.onOptionsItemSelected(item);
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final ViewGroup content = (ViewGroup) view.findViewById(R.id.content);
        // The form is inflated into the content container, and every field below is looked up
        // through that container.
        layoutInflater.inflate(R.layout.event_edit, content, true);

        mReminderNames = ReminderName.loadList(getActivity());
        // Index 0 of the shared names list now holds the "not required" entry, and the reminder
        // adapter below shows the list in this order.
        mReminderNames.add(0, new ReminderName(0, getString(R.string.not_required_label)));
        mReminderAdapter = new ArrayAdapter<ReminderName>(getActivity(), R.layout.reminders_list_item, mReminderNames);

        mName = (AppCompatEditText) content.findViewById(R.id.name);
        mName.setOnFocusChangeListener(this);

        mDescription = (AppCompatEditText) content.findViewById(R.id.description);
        mDescription.setOnFocusChangeListener(this);

        mCaseName = (TextView) content.findViewById(R.id.caseName);
        mCaseName.setOnClickListener(this);


        mAllDaySwitch = (SwitchCompat) content.findViewById(R.id.allDaySwitch);
        mAllDaySwitch.setOnCheckedChangeListener(this);
        mDateStart = (TextView) content.findViewById(R.id.dateStart);
        mDateStart.setOnClickListener(this);
        mTimeStart = (TextView) content.findViewById(R.id.timeStart);
        mTimeStart.setOnClickListener(this);
        mDateEnd = (TextView) content.findViewById(R.id.dateEnd);
        mDateEnd.setOnClickListener(this);
        mTimeEnd = (TextView) content.findViewById(R.id.timeEnd);
        mTimeEnd.setOnClickListener(this);

        // No cursor until the first geocoding result.
        mAddressAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, null,
                        new String[]{ADDRESS_COLUMN_TEXT}, new int[]{android.R.id.text1}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mAddress = (AppCompatAutoCompleteTextView) content.findViewById(R.id.address);
        mAddress.setOnFocusChangeListener(this);
        mAddress.addTextChangedListener(new AddressTextWatcher());
        mAddress.setOnItemClickListener(this);
        mAddress.setAdapter(mAddressAdapter);

        mStatusSwitch = (SwitchCompat) content.findViewById(R.id.statusSwitch);

        mRemindersLayout = (ViewGroup) content.findViewById(R.id.remindersLayout);
        mAddReminderLabel = content.findViewById(R.id.addReminderLabel);
        mAddReminderLabel.setOnClickListener(this);

        mReminderUserList = (TextView) content.findViewById(R.id.reminderUserList);
        mReminderUserList.setOnClickListener(this);
        mAddReminderUserLabel = content.findViewById(R.id.addReminderUserLabel);
        mAddReminderUserLabel.setOnClickListener(this);

        mTypeSpinner = (AppCompatSpinner) content.findViewById(R.id.typeSpinner);
        mTypeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.event_type_item,
                EventType.getSpinnerData(mEventTypes)));
        mImportanceSpinner = (AppCompatSpinner) content.findViewById(R.id.importanceSpinner);
        mImportanceSpinner.setAdapter(ColorAdapterV3.getAdapter(getActivity(), EImportance.getColorItems(getActivity())));

        mResponsibleUserList = (TextView) content.findViewById(R.id.responsibleList);
        mResponsibleUserList.setOnClickListener(this);
        mAddResponsibleUserLabel = content.findViewById(R.id.addResponsibleUserLabel);
        mAddResponsibleUserLabel.setOnClickListener(this);

        mDeleteButton = content.findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(this);
        mDeleteButton.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);

        // These default times are replaced by loadData in edit mode, or by a preset date from the
        // caller in create mode.
        mCalendarStart = Calendar.getInstance();
        // Rounds the start down to a half hour. Seconds and milliseconds are kept. Example: 10:07
        // and 10:20 become 10:00, 10:50 becomes 10:30; the end is one hour later.
        mCalendarStart.set(Calendar.MINUTE, mCalendarStart.get(Calendar.MINUTE) < 30 ? 0 : 30);
        mCalendarEnd = Calendar.getInstance();
        mCalendarEnd.setTime(mCalendarStart.getTime());
        mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);

        // Edit mode shares the event's own lists, so later changes write straight into mEventInfo.
        if(mIsEdit) {
            mReminders = mEventInfo.reminders;
            mReminderUsers = mEventInfo.remindUsers;
            mResponsibleUsers = mEventInfo.responsibleUsers;
            loadData(mEventInfo);
        } else {
            mCaseName.setText(R.string.select_case_label);
            mCaseName.setTextColor(mDescription.getHintTextColors().getDefaultColor());

            // Create mode defaults: one 30-minute reminder with the user's SMS, email and push
            // flags, and the current user as the only reminder user and the only responsible user.
            UserInfo userInfo = DataStore.loadUserInfo(getActivity());
            Reminder reminder = new Reminder(30);
            reminder.sms = userInfo.reminderSmsFlag;
            reminder.email = userInfo.reminderEmailFlag;
            reminder.push = userInfo.reminderPushFlag;
            // mReminders is still null here, so addReminder creates the list and draws its first
            // row.
            addReminder(reminder);

            mReminderUsers = new ArrayList<EventUser>();
            mReminderUsers.add(new EventUser(userInfo));

            mResponsibleUsers = new ArrayList<EventUser>();
            mResponsibleUsers.add(new EventUser(userInfo));

            updateUserList(mReminderUsers, mReminderUserList, mAddReminderUserLabel, R.string.add_reminder_user_label);
            updateUserList(mResponsibleUsers, mResponsibleUserList, mAddResponsibleUserLabel, R.string.add_responsible_label);

            // A preset date from the caller keeps its day but moves the start to 12:00, and the
            // end to 13:00 on the same day. Seconds and milliseconds come from the given value.
            if(null != mEventInfo && mEventInfo.dateStart > 0) {
                mCalendarStart.setTimeInMillis(mEventInfo.dateStart);
                mCalendarStart.set(Calendar.HOUR_OF_DAY, 12);
                mCalendarStart.set(Calendar.MINUTE, 0);
                mCalendarEnd.setTime(mCalendarStart.getTime());
                mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
            }

            mImportanceSpinner.setSelection(EImportance.WHITE.ordinal());
        }
        // Runs for both modes. It makes sure the end is after the start and writes all four date
        // and time labels.
        updateDateTimeButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Only the done item is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_done:
                done();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int postion, long l) {
        // The clicked row's view id is checked. android.R.id.text1 is the view the address adapter
        // binds its text column to.
        switch (view.getId()) {
            case android.R.id.text1:
                // For a cursor adapter this is the cursor, positioned on the chosen row. It stays
                // the adapter's own, which closes it when the next suggestions replace it.
                Object object = adapterView.getItemAtPosition(postion);
                if(object instanceof MatrixCursor) {
                    MatrixCursor cursor = (MatrixCursor) object;
                    String text = cursor.getString(cursor.getColumnIndex(ADDRESS_COLUMN_TEXT));
                    double lat = cursor.getDouble(cursor.getColumnIndex(ADDRESS_COLUMN_LAT));
                    double lng = cursor.getDouble(cursor.getColumnIndex(ADDRESS_COLUMN_LNG));

                    LatLng latLng = new LatLng(lat, lng);
                    // The flag must be set before setText, because setText fires the text watcher,
                    // which would otherwise clear the tag just set. Text longer than 3 characters
                    // also starts a new geocoding search.
                    mIsSelectAddress = true;
                    mAddress.setTag(latLng);
                    mAddress.setText(text);
                    // Moves the cursor to the end of the inserted address.
                    mAddress.setSelection(mAddress.getText().length());
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case View.NO_ID:
                dismiss();
                break;
            case R.id.caseName:
                openChoiseDialog(EventsChoiserFragment.EWindowType.CASE);
                break;
            case R.id.dateStart:
                openDateDialog(mCalendarStart);
                break;
            case R.id.timeStart:
                openTimeDialog(mCalendarStart);
                break;
            case R.id.dateEnd:
                openDateDialog(mCalendarEnd);
                break;
            case R.id.timeEnd:
                openTimeDialog(mCalendarEnd);
                break;
            case R.id.address:
                openChoiseDialog(EventsChoiserFragment.EWindowType.ADDRESS);
                break;
            case R.id.addReminderLabel:
                ReminderChoiseDialog.show(getActivity(), EventsEditFragment.this, view);
                break;
            case R.id.reminderUserList:
            case R.id.addReminderUserLabel:
                openChoiseDialog(EventsChoiserFragment.EWindowType.REMINDER);
                break;
            case R.id.responsibleList:
            case R.id.addResponsibleUserLabel:
                openChoiseDialog(EventsChoiserFragment.EWindowType.RESPONSIBLE);
                break;
            case R.id.deleteButton:
                // The result code arrives in msg.what and is always passed to showToast as a
                // resource id. Only code 0 tells the caller's handler and closes the dialog.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            showError(null, msg.what);
                            if(msg.what == 0) {
                                sendHandlerMessage(0);
                                EventsEditFragment.this.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // With no activity callback, the delete does nothing and the dialog stays open.
                if(null != mActivityCallback) {
                    mActivityCallback.deleteEvents(new EventInfo[]{mEventInfo}, handler);
                }
                break;
            default:
                // Reminder rows get the id REMINDERS_OFFSET plus their position, so the third row
                // has id 1002 and index 2. Only the sign of the index is checked; the Reminder
                // itself is in the clicked view's tag.
                int index = view.getId() - REMINDERS_OFFSET;
                if(index >= 0) {
                    ReminderChoiseDialog.show(getActivity(), EventsEditFragment.this, view);
                }
                break;

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when a text field loses focus. It is never shown by this code.
        if(!hasFocus) {
            Utils.hideKeyboard(getActivity(), v.getApplicationWindowToken());
        }
    }

    @Override
    public List<ReminderName> getReminderNames() {
        return mReminderNames;
    }

    @Override
    public ArrayAdapter<ReminderName> getRemindAdapter() {
        return mReminderAdapter;
    }

    /**
     * A reminder with the same minutes as an existing one is ignored. For example, choosing 30
     * minutes when the default 30-minute reminder is there changes nothing. Otherwise the whole
     * row list is rebuilt.
     */
    @Override
    public void addReminder(Reminder reminder) {
        if(null != mReminders && !mReminders.isEmpty()) {
            for (Reminder item : mReminders) {
                if (item.minutes == reminder.minutes) {
                    return;
                }
            }
        }
        if(null == mReminders) {
            mReminders = new ArrayList<Reminder>();
        }
        mReminders.add(reminder);
        updateRemindersLayout(mReminders);
    }

    /**
     * The argument is not read. Only changes already made to objects in mReminders show up when
     * the rows are redrawn.
     */
    @Override
    public void editReminder(Reminder reminder) {
        if(null != mReminders && !mReminders.isEmpty()) {
            updateRemindersLayout(mReminders);
        }
    }

    /**
     * Removes by equals and then redraws, so the remaining rows are renumbered from
     * REMINDERS_OFFSET.
     */
    @Override
    public void removeReminder(Reminder reminder) {
        if(null != mReminders && !mReminders.isEmpty()) {
            mReminders.remove(reminder);
            updateRemindersLayout(mReminders);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.allDaySwitch:
                AnimationUtils.scale(mTimeStart, !isChecked, null);
                AnimationUtils.scale(mTimeEnd, !isChecked, null);
                mTimeStart.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                mTimeEnd.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Runs on every dismissal, including the ones after a successful save or delete.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(null != mActivityCallback) {
            mActivityCallback.onDialogDismiss();
        }
    }

    /**
     * Resets the reminder users to the current user alone. It then asks the activity for the
     * case's users and adds each one whose id differs from the current user. A progress dialog
     * that cannot be cancelled stays up until the answer arrives.
     */
    private void loadEventUsers(int caseId) {
        final UserInfo userInfo = DataStore.loadUserInfo(getActivity());
        if(null != userInfo) {
            mReminderUsers.clear();
            mReminderUsers.add(new EventUser(userInfo));
            updateUserList(mReminderUsers, mReminderUserList, mAddReminderUserLabel, R.string.add_reminder_user_label);
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.please_wait_label), true, false);
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        dialog.dismiss();
                        if(null != msg.obj) {
                            List<EventUser> list = (List<EventUser>) msg.obj;
                            if(null != list && !list.isEmpty()) {
                                for (EventUser eventUser : list) {
                                    // The current user is already first in the list, so they are
                                    // skipped here to avoid a duplicate.
                                    if(userInfo.id != eventUser.id) {
                                        mReminderUsers.add(eventUser);
                                    }
                                }
                                updateUserList(mReminderUsers, mReminderUserList, mAddReminderUserLabel, R.string.add_reminder_user_label);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                    return true;
                }
            });
            if(null != mActivityCallback) {
                mActivityCallback.getEventUserList(caseId, null, handler);
            }
        }
    }

    /**
     * For an all-day event, the end keeps its date but takes the start's hour and minute plus one
     * hour. For example, a start at 09:00 and an end on day 3 at 23:59 become an end of 10:00 on
     * day 3.
     */
    private void loadData(EventInfo item) {
        mName.setText(item.name);
        mDescription.setText(item.description);
        mCaseName.setText(item.caseName);
        mCaseName.setTextColor(Utils.getColor(getResources(), R.color.event_text));
        mAllDaySwitch.setChecked(item.allDay);
        mCalendarStart.setTimeInMillis(item.dateStart);
        mCalendarEnd.setTimeInMillis(item.dateEnd);
        if(item.allDay) {
            mCalendarEnd.set(Calendar.HOUR_OF_DAY, mCalendarStart.get(Calendar.HOUR_OF_DAY));
            mCalendarEnd.set(Calendar.MINUTE, mCalendarStart.get(Calendar.MINUTE));
            mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
        }
        mAddress.setText(item.address);
        // 0 in both lat and lng means no coordinates, as written by done(). Any other pair is
        // restored as a tag.
        if(item.lat != 0 || item.lng != 0) {
            mAddress.setTag(new LatLng(item.lat, item.lng));
        }
        mStatusSwitch.setChecked(item.status);
        // In edit mode these are the same lists already held in mReminders and the user fields.
        updateRemindersLayout(item.reminders);
        updateUserList(item.remindUsers, mReminderUserList, mAddReminderUserLabel, R.string.add_reminder_user_label);
        mTypeSpinner.setSelection(EventType.getPosition(item.eventTypeId, mEventTypes));
        // Importance is stored as the spinner position, the same way done() writes it.
        mImportanceSpinner.setSelection(item.importance);
        updateUserList(item.responsibleUsers, mResponsibleUserList, mAddResponsibleUserLabel, R.string.add_responsible_label);
    }

    /**
     * Joins the users as "name surname", separated by commas. With a null or empty list, it shows
     * the hint in hint colour and hides the add label.
     */
    private void updateUserList(List<EventUser> list, TextView statusView, View addLabel, int hint) {
        String result = null;
        if(null != list && !list.isEmpty()) {
            for (EventUser item : list) {
                String user = item.name.concat(" ").concat(item.surname);
                if(null == result) {
                    result = user;
                } else {
                    result = result.concat(", ").concat(user);
                }
            }
            if(!TextUtils.isEmpty(result)) {
                statusView.setText(result);
                statusView.setTextColor(Utils.getColor(getResources(), R.color.event_text));
                addLabel.setVisibility(View.VISIBLE);
            }
            return;
        }
        statusView.setText(hint);
        statusView.setTextColor(mDescription.getHintTextColors().getDefaultColor());
        addLabel.setVisibility(View.GONE);
    }

    /**
     * Checks the name, then the case, then the responsible users. The first failure flashes its
     * field and stops, but the fields already copied into mEventInfo keep their new values.
     */
    private void done() {
        if(null == mEventInfo) {
            mEventInfo = new EventInfo();
        }

        mEventInfo.name = mName.getText().toString().trim();
        if(TextUtils.isEmpty(mEventInfo.name)) {
            showError(mName, 0);
        } else {
            mEventInfo.description = mDescription.getText().toString().trim();
            if(mEventInfo.caseId == 0) {
                showError(mCaseName, 0);
            } else {
                mEventInfo.allDay = mAllDaySwitch.isChecked();
                if(mEventInfo.allDay) {
                    // An all-day end is forced to 23:59 on its own date, and the start is left as
                    // picked. This changes mCalendarEnd itself, even if the save later fails.
                    mCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
                    mCalendarEnd.set(Calendar.MINUTE, 59);
                }
                mEventInfo.dateStart = mCalendarStart.getTimeInMillis();
                mEventInfo.dateEnd = mCalendarEnd.getTimeInMillis();
                mEventInfo.address = mAddress.getText().toString().trim();
                Object tag = mAddress.getTag();
                // Without a LatLng tag, the address is saved with 0 for both lat and lng, which
                // loadData reads as "no coordinates".
                if(null != tag && tag instanceof LatLng) {
                    LatLng coords = (LatLng) tag;
                    mEventInfo.lat = coords.latitude;
                    mEventInfo.lng = coords.longitude;
                } else {
                    mEventInfo.lat = 0;
                    mEventInfo.lng = 0;
                }
                mEventInfo.status = mStatusSwitch.isChecked();
                // The lists are stored by reference, not copied.
                mEventInfo.reminders = mReminders;
                mEventInfo.remindUsers = mReminderUsers;
                mEventInfo.eventTypeId = mEventTypes.get(mTypeSpinner.getSelectedItemPosition()).id;
                mEventInfo.importance = mImportanceSpinner.getSelectedItemPosition();
                if(null != mResponsibleUsers && !mResponsibleUsers.isEmpty()) {
                    mEventInfo.responsibleUsers = mResponsibleUsers;
                    // Same result handling as delete: msg.what always goes to showToast, and only
                    // 0 notifies the caller and closes the dialog.
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                showError(null, msg.what);
                                if (msg.what == 0) {
                                    sendHandlerMessage(0);
                                    EventsEditFragment.this.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                    if (null != mActivityCallback) {
                        if (mIsEdit) {
                            mActivityCallback.editEvent(mEventInfo, handler);
                        } else {
                            mActivityCallback.createEvent(mEventInfo, handler);
                        }
                    }
                } else {
                    showError(mResponsibleUserList, 0);
                }
            }
        }
    }

    /**
     * With a view, its background flashes from transparent to half-alpha red over 1000 ms and
     * resId is ignored. Without one, resId is shown as a toast through the callback, if there is
     * one.
     */
    private void showError(View view, int resId) {
        if(null != view) {
            AnimationUtils.backgroundColor(view, Color.TRANSPARENT, Color.argb(128, 255, 0, 0),
                            1000L, null);
        } else if(null != mActivityCallback) {
            mActivityCallback.showToast(resId);
        }
    }

    /**
     * If the end is not after the start, the end becomes the start plus one hour. For example,
     * moving the start to 15:00 with the end at 14:30 sets the end to 16:00. One formatter is
     * reused by switching its pattern.
     */
    private void updateDateTimeButton() {
        if(mCalendarEnd.getTimeInMillis() <= mCalendarStart.getTimeInMillis()) {
            mCalendarEnd.setTime(mCalendarStart.getTime());
            mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.events_date_format), Locale.getDefault());
        mDateStart.setText(sdf.format(mCalendarStart.getTime()));
        sdf.applyPattern(getString(R.string.events_time_format));
        mTimeStart.setText(sdf.format(mCalendarStart.getTime()));
        sdf.applyPattern(getString(R.string.events_date_format));
        mDateEnd.setText(sdf.format(mCalendarEnd.getTime()));
        sdf.applyPattern(getString(R.string.events_time_format));
        mTimeEnd.setText(sdf.format(mCalendarEnd.getTime()));
    }

    /**
     * Changes only the year, month and day of the given calendar, so its time of day stays the
     * same.
     */
    private void openDateDialog(final Calendar calendar) {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateTimeButton();
            }
        };
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.AlertDialogTheme, callback, year, month, day);
        dialog.show();
    }

    /**
     * Clears and rebuilds every reminder row. Each row's text comes from the reminder and the
     * names list, and its tag holds the Reminder.
     */
    private void updateRemindersLayout(List<Reminder> reminders) {
        mRemindersLayout.removeAllViews();
        if(null != reminders && !reminders.isEmpty()) {
            final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            int i = 0;
            for (Reminder item : reminders) {
                View view = layoutInflater.inflate(R.layout.event_reminder_item, mRemindersLayout, false);
                TextView tvReminder = (TextView) view.findViewById(R.id.reminderItem);
                // This id is how onClick's default branch recognises a reminder row.
                tvReminder.setId(i + REMINDERS_OFFSET);
                tvReminder.setOnClickListener(this);
                tvReminder.setText(item.toString(mReminderNames));
                tvReminder.setTag(item);
                mRemindersLayout.addView(view);
                i++;
            }
        }
    }

    /**
     * Changes only the hour and minute of the given calendar. The dialog uses 24-hour mode when
     * the system setting does.
     */
    private void openTimeDialog(final Calendar calendar) {
        TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                updateDateTimeButton();
            }
        };
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), R.style.AlertDialogTheme,
                callback, hour, minute, DateFormat.is24HourFormat(getActivity()));

        dialog.show();
    }

    private void openChoiseDialog(final EventsChoiserFragment.EWindowType windowType) {
        int caseId = mEventInfo != null ? mEventInfo.caseId : 0;
        // Every chooser except the case chooser needs a case first; without one, the case field
        // flashes instead.
        if(windowType != EventsChoiserFragment.EWindowType.CASE && caseId == 0) {
            showError(mCaseName, 0);
        } else {
            List<EventUser> eventUsers = null;
            // The current user list is passed to the chooser as its starting selection. It is null
            // for the case and address choosers.
            switch (windowType) {
                case REMINDER:
                    eventUsers = mReminderUsers;
                    break;
                case RESPONSIBLE:
                    eventUsers = mResponsibleUsers;
                    break;
            }
            Handler callback = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        switch (windowType) {
                            // Choosing a case creates mEventInfo if needed, stores the case id and
                            // name, and reloads the reminder users for that case. The responsible
                            // users are left as they were.
                            case CASE:
                                CaseInfo caseInfo = (CaseInfo) msg.obj;
                                mCaseName.setTextColor(Utils.getColor(getResources(), R.color.event_text));
                                mCaseName.setText(caseInfo.name);
                                mCaseName.setTag(caseInfo);
                                if(null == mEventInfo) {
                                    mEventInfo = new EventInfo();
                                }
                                mEventInfo.caseId = caseInfo.id;
                                mEventInfo.caseName = caseInfo.name;
                                loadEventUsers(caseInfo.id);
                                break;
                            case REMINDER:
                                // The chooser's list replaces the old one. A null result shows the
                                // hint and makes done() refuse to save when it is the responsible
                                // list.
                                mReminderUsers = (List<EventUser>) msg.obj;
                                updateUserList(mReminderUsers, mReminderUserList, mAddReminderUserLabel, R.string.add_reminder_user_label);
                                break;
                            case RESPONSIBLE:
                                mResponsibleUsers = (List<EventUser>) msg.obj;
                                updateUserList(mResponsibleUsers, mResponsibleUserList, mAddResponsibleUserLabel, R.string.add_responsible_label);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                    return true;
                }
            });

            EventsChoiserFragment.show(getFragmentManager(), windowType, caseId, mActivityCallback, eventUsers, callback);
        }
    }

    /**
     * The send is wrapped in a Runnable handed to Utils.execute. A null mHandler skips it.
     */
    private void sendHandlerMessage(final int what) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                if(null != mHandler) {
                    mHandler.sendEmptyMessage(what);
                }
            }
        });
    }

    private class AddressTextWatcher implements TextWatcher {

        /**
         * Created once per watcher, with the activity as its context.
         */
        Geocoder mGeocoder;

        public AddressTextWatcher() {
            mGeocoder = new Geocoder(getActivity());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reads the whole field instead of the changed range passed in.
            final String text = mAddress.getText().toString();
            // Any change not coming from a picked suggestion drops the coordinates, so an edited
            // address is saved with 0 and 0 unless a suggestion is picked again.
            if(!mIsSelectAddress) {
                mAddress.setTag(null);
            }
            mIsSelectAddress = false;
            // Searches only when there are more than 3 characters: "abcd" searches and "abc" does
            // not. Shorter text leaves the old suggestions in the adapter.
            if(text.length() > 3) {
                // Created in onTextChanged on the UI thread, so changeCursor runs there even though
                // the cursor is built in the background runnable below. changeCursor closes the
                // cursor it replaces.
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            if (null != msg.obj) {
                                mAddressAdapter.changeCursor((Cursor) msg.obj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return true;
                        }
                        return true;
                    }
                });
                Utils.executeSingle(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks for at most 3 matches. An IOException is only logged, and the
                            // old suggestions stay.
                            List<Address> list = mGeocoder.getFromLocationName(text, 3);
                            if(null != list && !list.isEmpty()) {
                                // CursorAdapter needs a column named "_id", so the row counter
                                // fills it.
                                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", ADDRESS_COLUMN_TEXT, ADDRESS_COLUMN_LAT, ADDRESS_COLUMN_LNG});
                                int count = 0, row = 0;
                                for (Address item : list) {
                                    String address = "";
                                    // Address lines are joined from the last index to the first,
                                    // so lines "Street 1" and "City" become "City Street 1". A
                                    // maximum index of -1 skips the loop and leaves the row out.
                                    count = item.getMaxAddressLineIndex();
                                    for (; count >= 0; count--) {
                                        address = address.concat(item.getAddressLine(count)).concat(" ");
                                    }
                                    if(!TextUtils.isEmpty(address)) {
                                        cursor.addRow(new Object[]{
                                                row,
                                                address.trim(),
                                                item.getLatitude(),
                                                item.getLongitude()
                                        });
                                    }
                                    // The counter also moves on for skipped addresses, so the
                                    // "_id" values can have gaps.
                                    row++;
                                }
                                // Sent only when the geocoder found something, even if every row
                                // was skipped and the cursor is empty.
                                Message msg = new Message();
                                msg.obj = cursor;
                                handler.sendMessage(msg);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
