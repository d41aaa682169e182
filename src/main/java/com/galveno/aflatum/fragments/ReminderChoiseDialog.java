/*
 * Shows a list of reminder times and three channel check boxes; a tap on a time adds, changes or
 * removes a reminder through IReminderCallback and closes the dialog. Edit mode comes from a
 * Reminder in the tag of the tapped view, which is then updated in place and relabelled; otherwise
 * the check boxes start from the stored user defaults.
 */
package com.galveno.aflatum.fragments;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.ReminderName;
import com.galveno.aflatum.engine.UserInfo;

import java.util.List;

/**
 * Диалог выбора напоминания.
 */
public class ReminderChoiseDialog extends AlertDialog {

    /**
     * Supplies the reminder times and their adapter, and receives the result of each choice.
     */
    interface IReminderCallback {
        void addReminder(Reminder reminder);

        void removeReminder(Reminder reminder);

        List<ReminderName> getReminderNames();

        ArrayAdapter<ReminderName> getRemindAdapter();

        void editReminder(Reminder reminder);

    }

    public static void show(Context context, IReminderCallback reminderCallback, View clickView) {
        ReminderChoiseDialog dialog = new ReminderChoiseDialog(context, reminderCallback, clickView);
        dialog.show();
    }


    /**
     * In edit mode this is the tapped view's own Reminder; in add mode it stays null until a time
     * is chosen.
     */
    Reminder mCurReminder;

    public ReminderChoiseDialog(Context context, final IReminderCallback reminderCallback, final View clickView) {
        super(context);
        View view = View.inflate(context, R.layout.reminders_list, null);
        setView(view);
        final CheckBox smsCheckBox = (CheckBox) view.findViewById(R.id.smsCheckBox);
        final CheckBox emailCheckBox = (CheckBox) view.findViewById(R.id.emailCheckBox);
        final CheckBox pushCheckBox = (CheckBox) view.findViewById(R.id.pushCheckBox);
        ListView remindersList = (ListView) view.findViewById(R.id.remindersList);
        remindersList.setAdapter(reminderCallback.getRemindAdapter());
        mCurReminder = null;
        if ((clickView != null) && (clickView.getTag() != null) && (clickView.getTag() instanceof Reminder)) {
            mCurReminder = (Reminder) clickView.getTag();
        }
        final boolean isEditing = (mCurReminder != null);

        if (mCurReminder != null) {
            // Marks the list row that matches the reminder's time and copies its channel flags
            // into the check boxes.
            remindersList.setItemChecked(mCurReminder.getPositionByTime(reminderCallback.getReminderNames(), 0), true);
            smsCheckBox.setChecked(mCurReminder.sms);
            emailCheckBox.setChecked(mCurReminder.email);
            pushCheckBox.setChecked(mCurReminder.push);
        } else {
            // With no stored user info the boxes keep their state from the layout.
            UserInfo userInfo = DataStore.loadUserInfo(context);
            if (userInfo != null) {
                smsCheckBox.setChecked(userInfo.reminderSmsFlag);
                emailCheckBox.setChecked(userInfo.reminderEmailFlag);
                pushCheckBox.setChecked(userInfo.reminderPushFlag);
            }
        }

        remindersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof ReminderName) {
                    if (mCurReminder == null) {
                        mCurReminder = new Reminder();
                    }
                    // The flags are read at the moment of the tap, so the boxes have to be set
                    // before a time is chosen.
                    mCurReminder.sms = smsCheckBox.isChecked();
                    mCurReminder.email = emailCheckBox.isChecked();
                    mCurReminder.push = pushCheckBox.isChecked();
                    mCurReminder.minutes = ((ReminderName) item).time;
                    // A time of 0 removes the reminder, in both add and edit mode.
                    if (mCurReminder.minutes == 0) {
                        reminderCallback.removeReminder(mCurReminder);
                    } else if (isEditing) {
                        // The tag object was changed in place, and the label is redrawn from it so
                        // the tapped view shows the new time.
                        clickView.setTag(mCurReminder);
                        if (clickView instanceof TextView) {
                            ((TextView) clickView).setText(mCurReminder.toString(reminderCallback.getReminderNames()));
                        }
                        reminderCallback.editReminder(mCurReminder);
                    } else {
                        // A new Reminder is built from mCurReminder before it is added.
                        reminderCallback.addReminder(new Reminder(mCurReminder));
                    }
                }
                // Any tap closes the dialog, even on a row that is not a ReminderName.
                dismiss();
            }
        });


    }

}
