/*
 * Shows a modal dialog for creating a new event or editing an existing one, and hands the result
 * to the hosting activity to save. The constructor builds the form and fills it either from the
 * passed event or with defaults. Date and time pickers write into two shared calendars, and every
 * change runs back through updateDateTimeButton, which keeps the end after the start. Reminder
 * rows live as child views of a frame, and getReminders rebuilds the list from their tags. The
 * Save button runs doneClick, which validates the form, asks the activity to create or edit the
 * event, and closes the dialog only when the reply message reports success.
 */
package com.galveno.aflatum.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.ColorAdapterV2;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EImportance;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.ReminderName;
import com.galveno.aflatum.engine.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

/**
 * Окно подробностей события
 */
public class EventsAddEditDialog extends AlertDialog implements View.OnClickListener {

	public static final int REMIND_SEND_TO_EMAIL = 1;
	public static final int REMIND_SEND_TO_SMS = 2;

	private View mView;

	/**
	 * Host activity that stores the event and shows toasts for non-inline errors.
	 */
	private CasesActivity mActivity;
	private List<ReminderName> mReminderNames;
	/**
	 * The two calendars are shared by the pickers, updateDateTimeButton and doneClick, so every
	 * edit to the start or end goes through these objects.
	 */
	private Calendar mCalendarStart;
	private Calendar mCalendarEnd;
	private TextInputLayout mEventName;
	private TextInputLayout mEventDescr;
	private TextInputLayout mEventAddress;
	private CheckBox mAllDayCheckBox;
	private TextView mDateStartBtn;
	private TextView mTimeStartBtn;
	private TextView mDateEndBtn;
	private TextView mTimeEndBtn;
	private Spinner mImportanceSpinner;
	private LinearLayout mRemindersFrame;
	private View mParamLayout;
	private View mParamBtn;
	private TextView mAddReminder;
	// Unique tag source for reminder rows, so removed rows never share a tag with new ones
	private int mNextReminderTag;

	private EventInfo mEventInfo;
	/**
	 * Chooses between mActivity.editEvent and createEvent on save, and stops a new type id from
	 * overwriting an edited event's type.
	 */
	private boolean isEdit = false;
	/**
	 * Caller's handler; it gets an empty message 0 after a successful save.
	 */
	private Handler mHandler;

	public static Bundle getExtras(EventInfo eventInfo) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("cases_event_info", eventInfo);
		return bundle;
	}

	/**
	 * The title depends only on whether the extras hold an event to edit, which matches how the
	 * constructor sets isEdit.
	 */
	public static void show(CasesActivity activity, Bundle extras, Handler handler) {
		EventsAddEditDialog dialog = new EventsAddEditDialog(activity, extras, handler);
        dialog.setTitle(extras != null && extras.containsKey("cases_event_info")
				? R.string.edit_event_label
				: R.string.create_event_label);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is replaced here after super.onCreate has created the buttons, so a click
		// runs doneClick instead of the default handling that would dismiss the dialog even when
		// validation fails.
		getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneClick();
			}
		});
	}

	protected EventsAddEditDialog(CasesActivity activity, Bundle extras, Handler handler) {
		super(activity);
		MyApplication.reportEvent("screen-add-event");
		mActivity = activity;
		mHandler = handler;

		mView = View.inflate(activity, R.layout.events_add_edit_v2, null);

		setCancelable(false);
		// Null listeners still create the buttons; Cancel closes the dialog by default, while Save
		// is rewired in onCreate.
		setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.save_label), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_label), (DialogInterface.OnClickListener) null);

        setView(mView);

		mReminderNames = ReminderName.loadList(getContext());

		mCalendarStart = Calendar.getInstance();
		mCalendarEnd = Calendar.getInstance();

		mEventName = (TextInputLayout) mView.findViewById(R.id.eventName);
		mEventName.setHint(getString(R.string.event_name_label));
		mEventDescr = (TextInputLayout) mView.findViewById(R.id.eventDescr);
		mEventDescr.setHint(getString(R.string.description_label));
		mAllDayCheckBox = (CheckBox) mView.findViewById(R.id.allDayCheckBox);
		mAllDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mTimeStartBtn.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
				mTimeEndBtn.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
			}
		});
		mDateStartBtn = (TextView) mView.findViewById(R.id.dateStart);
		mDateStartBtn.setHint(getString(R.string.begin_label));
		mDateStartBtn.setOnClickListener(this);
		mTimeStartBtn = (TextView) mView.findViewById(R.id.timeStart);
		mTimeStartBtn.setOnClickListener(this);
		mDateEndBtn = (TextView) mView.findViewById(R.id.dateEnd);
		mDateEndBtn.setHint(getString(R.string.end_label));
		mDateEndBtn.setOnClickListener(this);
		mTimeEndBtn = (TextView) mView.findViewById(R.id.timeEnd);
		mTimeEndBtn.setOnClickListener(this);
		mRemindersFrame = (LinearLayout) mView.findViewById(R.id.remindersFrame);
		mAddReminder = (TextView) mView.findViewById(R.id.addReminder);
		mAddReminder.setOnClickListener(this);

		mParamBtn = mView.findViewById(R.id.paramBtn);
		mParamBtn.setOnClickListener(this);

		mParamLayout = mView.findViewById(R.id.paramLayout);
		mParamLayout.setVisibility(View.GONE);

		mEventAddress = (TextInputLayout) mView.findViewById(R.id.eventAddress);
		mEventAddress.setHint(getString(R.string.address_label));

		mImportanceSpinner = (Spinner) mView.findViewById(R.id.importanceSpinner);
		mImportanceSpinner.setAdapter(ColorAdapterV2.getAdapter(mActivity, EImportance.getColorItems(mActivity)));

		if (extras != null) {
			if (extras.containsKey("cases_event_info")) {
				isEdit = true;
				// A new EventInfo is built from the passed one and stored, and the form writes
				// only to that stored instance.
				mEventInfo = new EventInfo((EventInfo) extras.getSerializable("cases_event_info"));
			}
			// A new event for a case: if extras hold neither key, mEventInfo stays null until
			// doneClick creates a blank one.
			if (mEventInfo == null && extras.containsKey("cases_case_id")) {
				mEventInfo = new EventInfo();
				mEventInfo.caseId = extras.getInt("cases_case_id");
			}
		}

		if (isEdit) {
			mEventName.getEditText().setText(mEventInfo.name);
			mEventName.getEditText().setSelection(mEventName.getEditText().length());
			mEventDescr.getEditText().setText(mEventInfo.description);
			mEventAddress.getEditText().setText(mEventInfo.address);
			mAllDayCheckBox.setChecked(mEventInfo.allDay);
			mCalendarStart.setTimeInMillis(mEventInfo.dateStart);
			mCalendarEnd.setTimeInMillis(mEventInfo.dateEnd);
			// doneClick saves all-day events with an end of 23:59, so the form would show that
			// time. For example, a start at 10:00 and a stored end at 23:59 show an end of 11:00
			// on the end date.
			if (mEventInfo.allDay) { // set end time to start time plus 1 hour.
				mCalendarEnd.set(Calendar.HOUR_OF_DAY, mCalendarStart.get(Calendar.HOUR_OF_DAY));
				mCalendarEnd.set(Calendar.MINUTE, mCalendarStart.get(Calendar.MINUTE));
				mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
			}
			if (mEventInfo.reminders != null && mEventInfo.reminders.size() > 0) {
				for (Reminder reminder : mEventInfo.reminders) {
					addReminder(reminder);
				}
			}
			// Importance is stored as the spinner position, which doneClick reads back with
			// getSelectedItemPosition.
			mImportanceSpinner.setSelection(mEventInfo.importance);
		} else {
			UserInfo userInfo = DataStore.loadUserInfo(activity);
			Reminder reminder = new Reminder(30);
			reminder.sms = userInfo.reminderSmsFlag;
			reminder.email = userInfo.reminderEmailFlag;
			reminder.push = userInfo.reminderPushFlag;
			addReminder(reminder);
			// The start is rounded down to the half hour and the end set one hour later; 14:47
			// becomes 14:30 to 15:30.
			mCalendarStart.set(Calendar.MINUTE, mCalendarStart.get(Calendar.MINUTE) < 30 ? 0 : 30);
			mCalendarEnd.setTime(mCalendarStart.getTime());
			mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
			mImportanceSpinner.setSelection(EImportance.WHITE.ordinal());
		}

		updateDateTimeButton();
	}

	private String getString(int resId) {
		return getContext().getString(resId);
	}

	/**
	 * A reminder whose minutes match an existing row is ignored, so a list never holds two
	 * reminders with the same minutes.
	 */
	private void addReminder(Reminder reminder) {
		List<Reminder> reminders = getReminders();
		if (reminders != null && !reminders.isEmpty()) {
			for (Reminder item : reminders) {
				if (item.minutes == reminder.minutes) return;
			}
		}
		int pos = mRemindersFrame.getChildCount();
		int tag = mNextReminderTag++;

		View reminderLayout = View.inflate(getContext(), R.layout.events_reminder_v2, null);
		// The inflated row id is offset by its position. Clicks are routed by the ids of the row's
		// name and remove button, which stay unchanged.
		reminderLayout.setId(reminderLayout.getId()+pos);
		mRemindersFrame.addView(reminderLayout);
		// The row and its remove button share one tag, so a remove click can find the row with
		// findViewWithTag.
		reminderLayout.setTag(tag);

		TextView name = (TextView) reminderLayout.findViewById(R.id.name);
		// The name view's tag carries the Reminder object, and getReminders reads it back from
		// there.
		name.setTag(reminder);
		if (name != null) {
			name.setOnClickListener(this);
			name.setText(reminder.toString(mReminderNames));
		}

		View removeBtn = reminderLayout.findViewById(R.id.removeBtn);
		if (removeBtn != null) {
			removeBtn.setTag(tag);
			removeBtn.setOnClickListener(this);
		}
		// With ten rows the add link is hidden. removeReminder shows it again when the count drops
		// below ten.
		if (mRemindersFrame.getChildCount() > 9) {
			mAddReminder.setVisibility(View.GONE);
		} else {
			mAddReminder.setText(mRemindersFrame.getChildCount() > 0 ? R.string.add_one_more_reminder_label : R.string.add_reminder_label);
		}
	}

	/**
	 * The argument is the tag given in addReminder, not a child index. findViewWithTag compares
	 * tags with equals, so the boxed Integer matches. Because a view checks itself before its
	 * children, the row is found before its own remove button, which carries the same tag.
	 */
	private void removeReminder(int pos) {
		try {
			View reminderLayout = mRemindersFrame.findViewWithTag(pos);
			if (reminderLayout != null) {
				mRemindersFrame.removeView(reminderLayout);
			}
			if (mRemindersFrame.getChildCount() < 10) {
				mAddReminder.setVisibility(View.VISIBLE);
			}
			mAddReminder.setText(mRemindersFrame.getChildCount() > 0 ? R.string.add_one_more_reminder_label : R.string.add_reminder_label);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reminders in row order, or null rather than an empty list when there are no
	 * rows. doneClick stores that null as the event's reminders.
	 */
	private List<Reminder> getReminders() {
		int count = mRemindersFrame.getChildCount();
		if (count > 0) {
			List<Reminder> list = new ArrayList<>();
			for (int i=0; i<count; i++) {
				View reminderLayout = mRemindersFrame.getChildAt(i);
				View name = reminderLayout.findViewById(R.id.name);
				if (name != null) {
					list.add((Reminder) name.getTag());
				}
			}
			if (list.size() > 0) {
				return list;
			}
		}
		return null;
	}

	private void updateDateTimeButton() {
		// An end at or before the start is reset to start plus one hour. For example, a start at
		// 10:00 with an end at 09:30 moves the end to 11:00, so picking a later start can move the
		// end too.
		if (mCalendarEnd.getTimeInMillis() <= mCalendarStart.getTimeInMillis()) {
			mCalendarEnd.setTime(mCalendarStart.getTime());
			mCalendarEnd.add(Calendar.HOUR_OF_DAY, 1);
		}
		// One formatter is reused, switching between the date and time patterns before each field
		// is set.
		SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.events_date_format), Locale.getDefault());
		mDateStartBtn.setText(sdf.format(mCalendarStart.getTime()));
		sdf.applyPattern(getString(R.string.events_time_format));
		mTimeStartBtn.setText(sdf.format(mCalendarStart.getTime()));
		sdf.applyPattern(getString(R.string.events_date_format));
		mDateEndBtn.setText(sdf.format(mCalendarEnd.getTime()));
		sdf.applyPattern(getString(R.string.events_time_format));
		mTimeEndBtn.setText(sdf.format(mCalendarEnd.getTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
			case R.id.addReminder:
			// Both the add link and an existing reminder's name open the chooser, with the clicked
			// view passed along. A chosen reminder goes through addReminder, so duplicates by
			// minutes are still dropped.
			case R.id.name:
				ReminderChoiseDialog.IReminderCallback callback = new ReminderChoiseDialog.IReminderCallback() {
					@Override
					public List<ReminderName> getReminderNames() {
						return mReminderNames;
					}

					@Override
					public ArrayAdapter<ReminderName> getRemindAdapter() {
						return EventsAddEditDialog.this.getRemindAdapter();
					}

					@Override
					public void addReminder(Reminder reminder) {
						EventsAddEditDialog.this.addReminder(reminder);
					}

					@Override
					public void editReminder(Reminder reminder) {
					}

					@Override
					public void removeReminder(Reminder reminder) {
					}
				};
				ReminderChoiseDialog.show(getContext(), callback, v);
				break;
			case R.id.removeBtn:
				// The tag is the Integer set in addReminder and is unboxed here.
				removeReminder((int) v.getTag());
				break;
			case R.id.paramBtn:
				mParamLayout.setVisibility(mParamLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
		}
	}

	/**
	 * The picked date is written straight into the given calendar, start or end, with the hour and
	 * minute kept. DatePicker months are zero-based like Calendar.MONTH, so they need no shift.
	 */
	private void openDateDialog(final Calendar calendar) {
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	        	calendar.set(Calendar.YEAR, year);
	        	calendar.set(Calendar.MONTH, monthOfYear);
	        	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        	updateDateTimeButton();
	        }
	    };
	    int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int day = calendar.get(Calendar.DAY_OF_MONTH);
	    DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.AlertDialogTheme, callback, year, month, day);
	    dialog.show();
	}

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
	    // The picker uses a 12- or 24-hour clock to match the device setting.
	    TimePickerDialog dialog = new TimePickerDialog(getContext(), R.style.AlertDialogTheme, callback, hour, minute, DateFormat.is24HourFormat(getContext()));
	    dialog.show();
	}

	private void doneClick() {
		// Clears an earlier name error before checking again.
		hideError();

		// A dialog opened without extras has no event yet, so a blank one is created here.
		if (mEventInfo == null) mEventInfo = new EventInfo();

		List<EventType> eventTypes = EventType.loadList(getContext());
		if (!isEdit && eventTypes != null && !eventTypes.isEmpty()) {
			// A new event gets the first loaded type, since this dialog has no type field; an
			// edited event keeps its own.
			mEventInfo.eventTypeId = eventTypes.get(0).id;
		}
		mEventInfo.name = mEventName.getEditText().getText().toString().trim();

		// With an empty name, only the type id and the name are written to mEventInfo; the dialog
		// stays open with the error shown.
		if (TextUtils.isEmpty(mEventInfo.name)) {
			showError(R.string.enter_event_name_label);
		} else {
			mEventInfo.address = mEventAddress.getEditText().getText().toString().trim();
			mEventInfo.allDay = mAllDayCheckBox.isChecked();
			// All-day events end at 23:59 on the end date, so an end of 15 March 11:00 becomes 15
			// March 23:59. The constructor undoes this when the event is edited again.
			if (mEventInfo.allDay) { // set 23:59 to END TIME.
				mCalendarEnd.set(Calendar.HOUR_OF_DAY, 23);
				mCalendarEnd.set(Calendar.MINUTE, 59);
			}
			mEventInfo.dateStart = mCalendarStart.getTimeInMillis();
			mEventInfo.dateEnd = mCalendarEnd.getTimeInMillis();
			mEventInfo.reminders = getReminders();
			mEventInfo.description = mEventDescr.getEditText().getText().toString().trim();
			mEventInfo.importance = mImportanceSpinner.getSelectedItemPosition();

			// The Handler is created on the thread running this click and replies there. A message
			// of 0 means success; any other value is treated as a string resource id and passed to
			// showError.
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					try {
						showError(msg.what);
						if (msg.what == 0) {
							// The caller is notified through Utils.execute, and the dialog is
							// dismissed only on success, so a failed save leaves the form open for
							// another try.
							Utils.execute(new Runnable() {
								@Override
								public void run() {
									if (mHandler != null) mHandler.sendEmptyMessage(0);
								}
							});
							dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});

			if (isEdit) {
				mActivity.editEvent(mEventInfo, handler);
			} else {
				mActivity.createEvent(mEventInfo, handler);
			}
		}
	}

	/**
	 * Result 0 is success and shows nothing. The missing-name error is shown inline on the name
	 * field, and every other id becomes a toast from the activity.
	 */
	private void showError(int result) {
		if (result != 0) {
			if (result == R.string.enter_event_name_label) {
				TextInputLayout textInput = mEventName;
				textInput.setError(getString(result));
				textInput.setErrorEnabled(true);
				textInput.getEditText().requestFocus();
			} else {
				mActivity.showToast(result);
			}
		}
	}

	private void hideError() {
		mEventName.setErrorEnabled(false);
	}

	private ArrayAdapter<ReminderName> getRemindAdapter() {
		// With no reminder names loaded, the chooser gets null instead of an empty adapter.
		return mReminderNames == null || mReminderNames.size() <= 0 ? null : new ArrayAdapter<>(getContext(), R.layout.reminders_list_item, mReminderNames);
	}
}
