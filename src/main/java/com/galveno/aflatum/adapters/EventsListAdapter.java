/*
 * Turns a list of EventInfo objects into display rows and binds them to list item views. addItems
 * formats each event once into a HashMap row (date label, time range, first reminder, today flag,
 * divider flag) and appends it to mData. mData is the same list handed to SimpleAdapter, so the
 * base class counts rows from it. getView then reads only those precomputed values plus the
 * EventInfo stored in the row. When an event starts on the same calendar day as the one before it,
 * it gets no date label and the previous row's divider is hidden, so events of one day appear as a
 * group; remove and edit requests go to the IAdapterCallback with the row position.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.EImportance;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.ReminderName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

public class EventsListAdapter extends
                               SimpleAdapter
        implements View.OnClickListener {

    // keys
    private static final String KEY_DATE = "KEY_DATE";
    /**
     * Row map keys. addItems writes all six for every row it adds and the getters below cast the
     * values back, so a key's value type must stay the same in both places.
     */
    private static final String KEY_IS_NOW_DATE = "KEY_IS_NOW_DATE";
    private static final String KEY_IS_SHOW_DIVIDER = "KEY_IS_SHOW_DIVIDER";
    private static final String KEY_INFO = "KEY_INFO";
    private static final String KEY_REMINDER = "KEY_REMINDER";
    private static final String KEY_EVENT_INFO = "KEY_EVENT_INFO";

    // callback
    private IAdapterCallback mCallback;

    // other variable
    private int mResId;
    /**
     * Index of the first row dated today, or -1 if none; set by addItems and reset by clear.
     */
    private int mNowDatePosition = -1;
    /**
     * Shared with the SimpleAdapter superclass as its data list, so adding or removing here
     * changes the row count the list view sees.
     */
    private List<HashMap<String, Object>> mData;
    private Context mContext;

    // SYNC support
    private Drawable mSyncDrawable;
    /**
     * Both sync drawables are loaded once in the constructor and reused for every row in getView.
     */
    private Drawable mSyncErrorDrawable;

    /**
     * Caches the child views of one inflated row so a recycled row skips findViewById; it is
     * stored as the row view's tag.
     */
    private static class ViewHolder {

        public View eventFrame;
        public TextView eventDate;
        public TextView eventName;
        public TextView eventInfo;
        public TextView eventReminder;
        public View syncIcon;
        public View divider;

        public ViewHolder(View v) {
            eventFrame = v.findViewById(R.id.eventFrame);
            eventDate = (TextView) v.findViewById(R.id.eventDate);
            eventName = (TextView) v.findViewById(R.id.eventName);
            eventInfo = (TextView) v.findViewById(R.id.eventInfo);
            eventReminder = (TextView) v.findViewById(R.id.eventReminder);
            syncIcon = v.findViewById(R.id.syncProblemIcon);
            divider = v.findViewById(R.id.divider);
        }

    }

    /**
     * from and to are passed through to SimpleAdapter, but getView is overridden and binds every
     * field itself.
     */
    public EventsListAdapter(Context context, IAdapterCallback callback, List<HashMap<String, Object>> data,
                             int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        mResId = resource;
        mData = data;
        mContext = context;
        mCallback = callback;

        // get sync drawable
        mSyncDrawable = Utils.getDrawable(context.getResources(), R.drawable.ic_action_sync);
        mSyncErrorDrawable = Utils.getDrawable(context.getResources(), R.drawable.ic_action_sync_error);

    }

    /**
     * pos indexes mData directly; notifyDataSetChanged redraws the list after the removal.
     */
    public void deleteItem(int pos) {

        // delete list entry
        mData.remove(pos);

        // notify
        notifyDataSetChanged();

    }

    /**
     * Resetting mNowDatePosition lets the next addItems record today's first row again; this
     * method does not call notifyDataSetChanged itself.
     */
    public void clear() {
        mData.clear();
        mNowDatePosition = -1;
    }

    /**
     * Returns the EventInfo stored under KEY_EVENT_INFO rather than the row map the superclass
     * would return.
     */
    @Override
    public EventInfo getItem(int position) {
        HashMap<String, Object> hm = mData.get(position);
        return hm != null ? (EventInfo) hm.get(KEY_EVENT_INFO) : null;
    }

    public String getDate(int pos) {
        return (String) mData.get(pos).get(KEY_DATE);
    }

    /**
     * Unboxing cast that assumes the row was built by addItems, which stores a Boolean here for
     * every row.
     */
    public boolean isNowDate(int pos) {
        return (boolean) mData.get(pos).get(KEY_IS_NOW_DATE);
    }

    public boolean isShowDivider(int pos) {
        return (boolean) mData.get(pos).get(KEY_IS_SHOW_DIVIDER);
    }

    public String getInfo(int pos) {
        return (String) mData.get(pos).get(KEY_INFO);
    }

    public String getReminder(int pos) {
        return (String) mData.get(pos).get(KEY_REMINDER);
    }

    /**
     * Stays -1 until addItems meets an event that starts on the current day.
     */
    public int getNowDatePosition() {
        return mNowDatePosition;
    }

    /**
     * Inflates a row only when no recycled view is given, otherwise reuses the ViewHolder from the
     * view's tag. Every field must therefore be set on each call, so no value is left over from
     * the row the view showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // check view holder
        if (convertView == null) {

            // get view
            convertView = View.inflate(mContext, mResId, null);

            // init view holder
            viewHolder = new ViewHolder(convertView);

            // set view holder
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        EventInfo eventInfo = getItem(position);

        // importance is used as an ordinal into EImportance.values(); a value outside that range
        // throws.
        viewHolder.eventFrame.setBackgroundResource(
                EImportance.values()[eventInfo.importance].getResId()
        );

        // Dates of events starting today are drawn in the sub_action color, all others in
        // primary_text.
        viewHolder.eventDate.setTextColor(Utils.getColor(
                mContext.getResources(),
                isNowDate(position) ? R.color.sub_action : R.color.primary_text
        ));
        viewHolder.eventDate.setText(getDate(position));
        viewHolder.eventName.setText(eventInfo.name);
        viewHolder.eventInfo.setText(getInfo(position));

        // get reminder
        String reminder = getReminder(position);
        // INVISIBLE rather than GONE keeps the reminder's space in the layout whether or not the
        // row has a reminder.
        if (TextUtils.isEmpty(reminder)) {
            viewHolder.eventReminder.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.eventReminder.setText(reminder);
            viewHolder.eventReminder.setVisibility(View.VISIBLE);
        }

        // show sync error
        if (eventInfo.sync_error > 0) {
            // A sync error takes precedence: the error icon shows whenever sync_error is positive,
            // even if sync is false. The plain sync icon shows only for unsynced events without an
            // error.
            Utils.setBackground(viewHolder.syncIcon, mSyncErrorDrawable);
            viewHolder.syncIcon.setVisibility(View.VISIBLE);
        } else if (!eventInfo.sync) {
            Utils.setBackground(viewHolder.syncIcon, mSyncDrawable);
            viewHolder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.syncIcon.setVisibility(View.INVISIBLE);
        }

        // visible divider
        viewHolder.divider.setVisibility(isShowDivider(position)
                                         ? View.VISIBLE
                                         : View.INVISIBLE);

        return convertView;
    }

    @Override
    public void onClick(View v) {

        // find position
        final int position = (int) v.getTag();

        // Assumes the clicked view's tag holds the row position as an Integer.
        switch (v.getId()) {

            // delete case
            case R.id.removeBtn:
                if (mCallback != null)
                    mCallback.onRemove(this, position);
                break;

            // popup menu
            case R.id.menuBtn:
                showPopup(v, position);
                break;

        }

    }

    /**
     * position is final so the anonymous menu listener can pass it to the callback when a menu
     * item is chosen.
     */
    private void showPopup(View menuBtn, final int position) {

        // define listener
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.menu_delete:
                        if (mCallback != null)
                            mCallback.onRemove(EventsListAdapter.this, position);
                        break;

                    case R.id.menu_edit:
                        if (mCallback != null)
                            mCallback.onEdit(EventsListAdapter.this, position);
                        break;

                }

                // return true for consume touch
                return true;
            }
        };

        // show popup
        Utils.showPopupMenu(mContext, R.menu.member_popup, menuBtn, listener);

    }

    /**
     * Appends rows after any already held; a null list does nothing and skips the notify. Grouping
     * compares each event only with the previous event in this same call.
     */
    public void addItems(List<EventInfo> eventsList) {
        if (eventsList != null) {

            // create output formatter
            SimpleDateFormat
                    outSdf =
                    new SimpleDateFormat(mContext.getString(R.string.events_date_time_format), Locale.getDefault());

            Date dateStart, dateEnd;
            int dayStart, monthStart, yearStart;
            int dayEnd, monthEnd, yearEnd;
            // Holds the start day of the previous event in this call. Starting at 0, which
            // DAY_OF_MONTH never returns, makes the first event always get a date label.
            int lastDay = 0, lastMonth = 0, lastYear = 0;
            String dateStr;
            String infoStr;
            String reminderStr;

            // containers
            HashMap<String, Object> hm, lastHm = null;

            // calendars
            Calendar calendar = Calendar.getInstance();

            // load reminder names list
            List<ReminderName> reminderNames = ReminderName.loadList(mContext);

            // create all entries
            for (EventInfo eventInfo : eventsList) {

                // init
                infoStr = reminderStr = dateStr = "";
                // These defaults stand if date handling throws: the row is still added with empty
                // date, info and reminder strings, no today mark and a shown divider.
                boolean isNowDate = false;
                boolean isShowDivider = true;

                // create container
                hm = new HashMap<>();

                // try format date
                try {

                    // parse dates
                    dateStart = new Date(eventInfo.dateStart);
                    dateEnd = new Date(eventInfo.dateEnd);

                    // extract field values
                    calendar.setTime(dateStart);
                    dayStart = calendar.get(Calendar.DAY_OF_MONTH);
                    monthStart = calendar.get(Calendar.MONTH);
                    yearStart = calendar.get(Calendar.YEAR);

                    calendar.setTime(dateEnd);
                    dayEnd = calendar.get(Calendar.DAY_OF_MONTH);
                    monthEnd = calendar.get(Calendar.MONTH);
                    yearEnd = calendar.get(Calendar.YEAR);

                    // From here on the calendar holds the current time, and the year check for the
                    // date pattern below relies on that.
                    calendar.setTime(new Date());
                    // Only the start date counts as today, so an event that began yesterday and
                    // ends today is not marked.
                    if (dayStart == calendar.get(Calendar.DAY_OF_MONTH) &&
                        monthStart == calendar.get(Calendar.MONTH) &&
                        yearStart == calendar.get(Calendar.YEAR)) {

                        // set flag
                        isNowDate = true;

                        // first now date: this row's index in mData, after the rows already held
                        if (mNowDatePosition == -1)
                            mNowDatePosition = mData.size();

                    }

                    // same day event
                    if (dayStart == dayEnd &&
                        monthStart == monthEnd &&
                        yearStart == yearEnd) {

                        // for all day event only !
                        if (eventInfo.allDay) {
                            // An all-day event that starts and ends on the same day shows this
                            // label in place of a time range.
                            infoStr = mContext.getString(R.string.all_day_label);
                        } else {

                            // time format
                            outSdf.applyPattern(mContext.getString(R.string.events_time_format));

                            // date info string
                            infoStr = outSdf
                                    .format(dateStart)
                                    .concat(" - ")
                                    .concat(outSdf.format(dateEnd));

                        }
                    } else {

                        // date/time format
                        outSdf.applyPattern(mContext.getString(eventInfo.allDay
                                                               ? R.string.events_date2_format
                                                               : R.string.events_datetime_format));

                        // date info string
                        infoStr = outSdf
                                .format(dateStart)
                                .concat(" - ")
                                .concat(outSdf.format(dateEnd));

                    }

                    // check for equal dates
                    if (dayStart == lastDay &&
                        monthStart == lastMonth &&
                        yearStart == lastYear) {

                        // hide divider
                        if (lastHm != null)
                            lastHm.put(KEY_IS_SHOW_DIVIDER, false);

                    } else {

                        // date/time format
                        int resId = R.string.events_date_time_format;
                        // Start dates outside the current year use the second date pattern.
                        if (yearStart != calendar.get(Calendar.YEAR))
                            resId = R.string.events_date_time_format2;

                        // formate
                        outSdf.applyPattern(mContext.getString(resId));
                        // Example: events starting 5 Mar 10:00, 5 Mar 14:00 and 6 Mar. The first
                        // gets a date label. The second matches lastDay, so its dateStr stays
                        // empty and the first row's divider is hidden. The third gets its own
                        // label, and the second row keeps its divider.
                        dateStr = outSdf.format(dateStart);

                    }

                    // format reminder string
                    if (eventInfo.reminders != null &&
                        !eventInfo.reminders.isEmpty()) {

                        // reminder info string (first from all)
                        Reminder reminder = eventInfo.reminders.get(0);
                        // Only the first reminder is shown; reminderNames is loaded once before
                        // the loop and shared by every row.
                        reminderStr = reminder.toString(reminderNames);

                    }

                    // set last date-time
                    lastDay = dayStart;
                    lastMonth = monthStart;
                    // Updated only when nothing threw, so a failed event does not start a new date
                    // group.
                    lastYear = yearStart;

                } catch (Exception e) {
                    // nothing
                }

                // Runs outside the try, so the address is added even when date formatting failed;
                // infoStr then reads " | " followed by the address.
                if (!TextUtils.isEmpty(eventInfo.address)) {
                    infoStr = infoStr.concat(" | ").concat(eventInfo.address);
                }

                // fill container
                hm.put(KEY_EVENT_INFO, eventInfo);
                hm.put(KEY_DATE, dateStr);
                hm.put(KEY_IS_NOW_DATE, isNowDate);
                hm.put(KEY_INFO, infoStr);
                hm.put(KEY_REMINDER, reminderStr);
                // Always true here; only the next same-day event, through lastHm, can turn it off.
                hm.put(KEY_IS_SHOW_DIVIDER, isShowDivider);

                // cache last hm
                lastHm = hm;

                // add to data list
                mData.add(hm);

            }

            // notify
            notifyDataSetChanged();

        }
    }

    /**
     * Returns null when context is null, otherwise an adapter over a new empty list with the
     * events_list_item_v2 layout and no SimpleAdapter bindings.
     */
    public static EventsListAdapter getAdapter(Context context, IAdapterCallback callback) {
        EventsListAdapter adapter = null;

        // check parameters
        if (context != null) {

            // create data list
            final List<HashMap<String, Object>> data = new ArrayList<>();

            // create adapter
            adapter = new EventsListAdapter(context,
                                            callback,
                                            data,
                                            R.layout.events_list_item_v2,
                                            new String[]{},
                                            new int[]{});

        }

        return adapter;

    }

}
