/*
 * Feeds a list of events to a list view. Each row shows a date header only when its day differs
 * from the row above, plus a start–end time line, strike-through and muted colours for done
 * events, a sync icon, an event-type icon tinted by importance, a responsible-user marker and a
 * reminder marker. One Calendar and one SimpleDateFormat are shared by getNowDatePosition, getDate
 * and getStartEndDate, so each of them resets the calendar time and reapplies a pattern before
 * using it. Clicks on the remove and menu buttons, and popup menu choices, are passed to the
 * IAdapterCallback with the row position.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EImportance;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.IAdapterCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

public class CalendarListAdapter extends ArrayAdapter<EventInfo> implements View.OnClickListener {

    private Context mContext;
    private int mResId;
    /**
     * Shared scratch calendar; every method that reads it sets its time first, so no value carries
     * over between calls.
     */
    private Calendar mCalendar;
    /**
     * Shared formatter whose pattern is switched with applyPattern right before each format call;
     * getDate and getStartEndDate depend on that order.
     */
    private SimpleDateFormat mOutDateFormat;
    private IAdapterCallback mCallback;
    /**
     * Event types loaded once in the constructor; each row looks up its icon here by type id.
     */
    private List<EventType> mEventTypes;
    /**
     * Current user's id, read once in the constructor; rows whose responsible users include it get
     * the own-user marker.
     */
    private int mUserId;
    private Resources mResources;
    /**
     * Side of the square event-type icon in pixels, converted from 22 dp in the constructor.
     */
    private int mIconWidth;

    private int mStatusDoneColor;
    private int mTextColor;
    private int mStatusDoneTextColor;
    private Drawable mSyncDrawable, mSyncErrorDrawable;


    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public View eventDateLayout;
        public View eventFrame;
        public TextView eventDate;
        public TextView eventStartEndDate;
        public TextView eventName;
        public TextView caseName;
        public TextView eventAddress;
        public View eventTypeImage;
        public View eventResponsibleImage;
        public View eventAlarmImage;
        public View syncIcon;

        public ViewHolder(View view) {
            eventDateLayout = view.findViewById(R.id.eventDateLayout);
            eventFrame = view.findViewById(R.id.eventFrame);
            eventDate = (TextView) view.findViewById(R.id.eventDate);
            eventStartEndDate = (TextView) view.findViewById(R.id.eventStartEndDate);
            eventName = (TextView) view.findViewById(R.id.eventName);
            caseName = (TextView) view.findViewById(R.id.caseName);
            eventAddress = (TextView) view.findViewById(R.id.eventAddress);
            eventTypeImage = view.findViewById(R.id.eventTypeImage);
            eventResponsibleImage = view.findViewById(R.id.eventResponsibleImage);
            eventAlarmImage = view.findViewById(R.id.eventAlarmImage);
            syncIcon = view.findViewById(R.id.syncProblemIcon);
        }
    }

    /**
     * Returns null for a null context, so callers must check the result before using it.
     */
    public static CalendarListAdapter getAdapter(Context activity, IAdapterCallback callback) {
        if (activity == null) {
            return null;
        }
        return new CalendarListAdapter(activity, callback, R.layout.calendar_list_item);
    }

    /**
     * Removes the item at pos from the backing list and refreshes the list.
     */
    public void deleteItem(int pos) {
        remove(getItem(pos));
        notifyDataSetChanged();
    }

    /**
     * Finds the row to scroll to for the day of date, or today when date is 0. The scan stops at
     * the first item starting on or after local midnight, which is the day's first event only if
     * items are sorted by start. With userId 0 it returns that index, or the last index if every
     * item is earlier (three items all before the day give 2), or -1 for an empty list. With any
     * other userId it returns an index only when that first in-day item lists userId as
     * responsible, and otherwise -1.
     */
    public int getNowDatePosition(long date, int userId) {
        int pos = -1;
        if (date == 0) {
            mCalendar.setTime(new Date());
        } else {
            mCalendar.setTimeInMillis(date);
        }
        // Truncates to local midnight so the 24-hour window starts at the beginning of the
        // calendar day.
        mCalendar.set(Calendar.HOUR_OF_DAY, 00);
        mCalendar.clear(Calendar.MINUTE);
        mCalendar.clear(Calendar.SECOND);
        mCalendar.clear(Calendar.MILLISECOND);
        final long startDate = mCalendar.getTimeInMillis();
        final long endDate = startDate + (1000 * 60 * 60 * 24);
        final int size = getCount();
        EventInfo eventInfo;
        for (int i = 0; i < size; i++) {
            pos = i;
            eventInfo = getItem(i);
            // Items starting before the window are skipped; the first item inside it ends the scan
            // either way.
            if (eventInfo.dateStart >= startDate && eventInfo.dateStart < endDate) {
                if (userId > 0) {
                    if (eventInfo.responsibleUsers == null || eventInfo.responsibleUsers.isEmpty()) {
                        break;
                    }
                    for (EventUser eventUser : eventInfo.responsibleUsers) {
                        if (eventUser.id == userId) {
                            return pos;
                        }
                    }
                }
                break;
            } else {
                // An item past the window means the day has no events; pos then points at that
                // first later item.
                if (eventInfo.dateStart >= startDate) {
                    break;
                }
            }
        }
        if (userId == 0) {
            return pos;
        } else {
            return -1;
        }
    }

    /**
     * Binds one event row; every view set in one branch is reset in the other, so a recycled row
     * keeps nothing from the event it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, mResId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EventInfo eventInfo = getItem(position);
        // getDate returns null when the previous row starts on the same day, which hides the
        // header so events are grouped under one date.
        final String date = getDate(position, eventInfo.dateStart);
        if (TextUtils.isEmpty(date)) {
            holder.eventDateLayout.setVisibility(View.GONE);
        } else {
            holder.eventDateLayout.setVisibility(View.VISIBLE);
            holder.eventDate.setText(date);
        }
        if (eventInfo.status) {
            holder.eventFrame.setBackgroundColor(mStatusDoneColor);
        } else {
            holder.eventFrame.setBackgroundColor(0);
        }
        // A sync error takes precedence over an unsynced event; synced rows hide the icon but keep
        // its space.
        if (eventInfo.sync_error > 0) {
            Utils.setBackground(holder.syncIcon, mSyncErrorDrawable);
            holder.syncIcon.setVisibility(View.VISIBLE);
        } else if (!eventInfo.sync) {
            Utils.setBackground(holder.syncIcon, mSyncDrawable);
            holder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncIcon.setVisibility(View.INVISIBLE);
        }
        holder.eventStartEndDate.setText(getStartEndDate(eventInfo.allDay, eventInfo.dateStart, eventInfo.dateEnd));
        // Only the strike-through bit is toggled, so other paint flags already on the text view
        // are kept.
        int flags = holder.eventName.getPaintFlags();
        if (eventInfo.status) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        }
        holder.eventName.setPaintFlags(flags);
        holder.eventName.setTextColor(eventInfo.status ? mStatusDoneTextColor : mTextColor);
        holder.eventName.setText(eventInfo.name);
        holder.caseName.setText(eventInfo.caseName);
        holder.caseName.setTextColor(eventInfo.status ? mStatusDoneTextColor : mTextColor);
        if (TextUtils.isEmpty(eventInfo.address)) {
            holder.eventAddress.setVisibility(View.GONE);
        } else {
            holder.eventAddress.setVisibility(View.VISIBLE);
            holder.eventAddress.setText(eventInfo.address);
            holder.eventAddress.setTextColor(eventInfo.status ? mStatusDoneTextColor : mTextColor);
        }
        EventType eventType = EventType.get(eventInfo.eventTypeId, mEventTypes);
        if (eventType != null) {
            Bitmap bm = null;
            Drawable d = eventType.getDrawableIcon(mContext);
            if (d != null) {
                // The type icon is assumed to be a BitmapDrawable; the cast fails for other
                // drawable kinds.
                bm = ((BitmapDrawable) d).getBitmap();
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(EImportance.getColor(eventInfo.importance, EImportance.RED.getColor()));
            // Draws a filled circle in the importance colour, then DST_IN keeps circle pixels only
            // where the scaled type icon is opaque, so the icon's shape appears in that colour;
            // without an icon bitmap the plain circle stays.
            Bitmap bmp = Bitmap.createBitmap(mIconWidth, mIconWidth, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawOval(new RectF(0, 0, mIconWidth, mIconWidth), paint);
            if (bm != null) {
                Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
                Rect dstRect = new Rect(0, 0, mIconWidth, mIconWidth);
                c.drawBitmap(bm, srcRect, dstRect, paint1);
            }
            Utils.setBackground(holder.eventTypeImage, new BitmapDrawable(mResources, bmp));
        } else {
            // A recycled row must not keep the icon of the event it showed before.
            Utils.setBackground(holder.eventTypeImage, null);
        }
        // The marker defaults to another user and switches to the own-user marker only when
        // mUserId is among the responsible users.
        if (eventInfo.responsibleUsers != null && !eventInfo.responsibleUsers.isEmpty()) {
            holder.eventResponsibleImage.setBackgroundResource(R.drawable.ic_event_other_user);
            for (EventUser responsibleUser : eventInfo.responsibleUsers) {
                if (mUserId == responsibleUser.id) {
                    holder.eventResponsibleImage.setBackgroundResource(R.drawable.ic_event_my_user);
                    break;
                }
            }
        } else {
            holder.eventResponsibleImage.setBackgroundResource(R.drawable.ic_event_other_user);
        }
        // One reminder and several reminders get different icons; with none the icon is hidden but
        // keeps its space.
        if (eventInfo.reminders != null && !eventInfo.reminders.isEmpty()) {
            if (eventInfo.reminders.size() > 1) {
                holder.eventAlarmImage.setBackgroundResource(R.drawable.ic_event_alarm_more);
            } else {
                holder.eventAlarmImage.setBackgroundResource(R.drawable.ic_event_alarm);
            }
            holder.eventAlarmImage.setVisibility(View.VISIBLE);
        } else {
            holder.eventAlarmImage.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Expects the clicked view's tag to hold its row position as an Integer; clicks on other view
     * ids are ignored.
     */
    @Override
    public void onClick(View v) {
        final int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.removeBtn:
                if (mCallback != null) {
                    mCallback.onRemove(CalendarListAdapter.this, position);
                }
                break;
            case R.id.menuBtn:
                showPopup(v, position);
                break;
        }
    }

    /**
     * Edit and delete choices reach the callback with the position captured when the popup opened;
     * returning true marks every item click as handled.
     */
    private void showPopup(View v, final int position) {
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        if (mCallback != null) {
                            mCallback.onEdit(CalendarListAdapter.this, position);
                        }
                        break;
                    case R.id.menu_delete:
                        if (mCallback != null) {
                            mCallback.onRemove(CalendarListAdapter.this, position);
                        }
                        break;
                }
                return true;
            }
        };
        Utils.showPopupMenu(mContext, R.menu.member_popup, v, listener);
    }

    /**
     * Starts from an empty mutable list so addItems and the remove methods can change it; colours,
     * sync drawables, event types and user id are read once here and not reloaded by this class.
     */
    public CalendarListAdapter(Context context, IAdapterCallback callback, int resId) {
        super(context, resId, new ArrayList<EventInfo>());
        mResId = resId;
        mContext = context;
        mCallback = callback;
        mCalendar = Calendar.getInstance();
        // This first pattern is replaced before every later format call.
        mOutDateFormat = new SimpleDateFormat(mContext.getString(R.string.events_date_time_format), Locale.getDefault());
        mEventTypes = EventType.loadList(mContext);
        mUserId = DataStore.loadUserId(mContext);
        mResources = mContext.getResources();
        mIconWidth = Utils.dipToPix(22, context);

        mStatusDoneColor = Utils.getColor(mResources, R.color.event_status_done);
        mTextColor = Utils.getColor(mResources, R.color.primary_text);
        mStatusDoneTextColor = Utils.getColor(mResources, R.color.event_status_done_text);

        mSyncDrawable = Utils.getDrawable(mResources, R.drawable.ic_action_sync);
        mSyncErrorDrawable = Utils.getDrawable(mResources, R.drawable.ic_action_sync_error);
    }

    /**
     * Returns the header text for the row's day, or null when the previous row starts on the same
     * calendar day; a year other than the current one selects the second date format.
     */
    private String getDate(int position, long date) {
        mCalendar.setTimeInMillis(date);
        final int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        final int month = mCalendar.get(Calendar.MONTH);
        final int year = mCalendar.get(Calendar.YEAR);
        EventInfo eventInfoPrev;
        if (position > 0) {
            eventInfoPrev = getItem(position - 1);
            mCalendar.setTimeInMillis(eventInfoPrev.dateStart);
            if (day == mCalendar.get(Calendar.DAY_OF_MONTH) && month == mCalendar.get(Calendar.MONTH) &&
                    year == mCalendar.get(Calendar.YEAR)) {
                return null;
            }
        }
        // The calendar is reset to now only after the day comparison, because that comparison
        // needed the previous row's time in it.
        mCalendar.setTime(new Date());
        int formatId = R.string.events_date_time_format;
        if (year != mCalendar.get(Calendar.YEAR)) {
            formatId = R.string.events_date_time_format2;
        }
        mOutDateFormat.applyPattern(mContext.getString(formatId));
        return mOutDateFormat.format(date);
    }

    /**
     * All-day events get a fixed label; otherwise both end times are shown, with dates added when
     * start and end fall on different calendar days.
     */
    private String getStartEndDate(boolean allDay, long dateStart, long dateEnd) {

        String dateTime;
        if (allDay) {
            dateTime = mContext.getString(R.string.all_day_label);
        } else {
            mCalendar.setTimeInMillis(dateStart);
            final int dayStart = mCalendar.get(Calendar.DAY_OF_MONTH);
            final int monthStart = mCalendar.get(Calendar.MONTH);
            final int yearStart = mCalendar.get(Calendar.YEAR);
            mCalendar.setTimeInMillis(dateEnd);
            final int dayEnd = mCalendar.get(Calendar.DAY_OF_MONTH);
            final int monthEnd = mCalendar.get(Calendar.MONTH);
            final int yearEnd = mCalendar.get(Calendar.YEAR);
            mOutDateFormat.applyPattern(mContext.getString(R.string.events_time_format));
            final String timeStart = mOutDateFormat.format(dateStart);
            final String timeEnd = mOutDateFormat.format(dateEnd);
            // When start and end fall on the same day, the one-day format is filled with the two
            // times; when the event ends on a later day, the second format gets dateStart,
            // timeStart, dateEnd and timeEnd.
            if (dayStart == dayEnd && monthStart == monthEnd && yearStart == yearEnd) {
                dateTime = String.format(getContext().getString(R.string.events_start_end_date1_format), timeStart, timeEnd);
            } else {
                mOutDateFormat.applyPattern(mContext.getString(R.string.events_date2_format));
                dateTime = String.format(getContext().getString(R.string.events_start_end_date2_format),
                        mOutDateFormat.format(dateStart), timeStart, mOutDateFormat.format(dateEnd), timeEnd);
            }
        }
        return dateTime;
    }

    /**
     * A null list is ignored; new items go after the existing ones, so getNowDatePosition's
     * ordering holds only if they arrive in start order.
     */
    public void addItems(List<EventInfo> list) {
        if (list != null) {
            addAll(list);
            notifyDataSetChanged();
        }
    }
}
