/*
 * Supplies the rows of the event-list widget as a RemoteViewsFactory: onDataSetChanged loads the
 * non-deleted events overlapping one day into a list, and getCount, getItemId and getViewAt read
 * from it. The day is today, or a per-widget day saved in DataStore when the intent asks for it.
 * Each row shows the event name, case name and time range, colored by importance and struck
 * through when done. It also gets fill-in intents that EventListAppWidgetProvider's click template
 * turns into checkbox or show-event broadcasts. onCreate must run before the other calls, because
 * it creates the list and the calendar.
 */
package com.galveno.aflatum.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galveno.aflatum.R;
import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EImportance;
import com.galveno.aflatum.engine.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventListProvider implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * These fields are static, so each new factory overwrites them for every instance; all of them
	 * come from the context and string resources.
	 */
	private static Context mContext;
	private static String mPackageName;

	private static String mEventsDate2Format;
	private static String mEventsTimeFormat;
	private static String mCalendarStartEndDate1Format;
	private static String mCalendarStartEndDate2Format;

	private static int mDefImportanceColor;
	private static int mStatusDoneColor;

	private Calendar mCalendar;
	private SimpleDateFormat mDateFormat;
    private List<EventInfo> mEventList;

	private int mAppWidgetId;
	/**
	 * When true, the day shown comes from DataStore for this widget instead of today.
	 */
	private boolean mHasChangeDay;

	public static final String EXTRA_HAS_CHANGE_DAY = "hasChangeDay";

	public  EventListProvider(Context context, Intent intent) {

		mContext = context;
		mPackageName = context.getPackageName();

		mDefImportanceColor = EImportance.RED.getColor();
		// Done events are drawn in white at about half opacity (alpha 127 of 255).
		mStatusDoneColor = Color.argb(127, 255, 255, 255);

		mHasChangeDay = intent.getBooleanExtra(EXTRA_HAS_CHANGE_DAY, false);
		mDateFormat = new SimpleDateFormat("", Locale.getDefault());
		mEventsTimeFormat = context.getString(R.string.events_time_format);
		mEventsDate2Format = context.getString(R.string.events_date2_format);
		mCalendarStartEndDate1Format = context.getString(R.string.calendar_start_end_date1_format);
		mCalendarStartEndDate2Format = context.getString(R.string.calendar_start_end_date2_format);

		// Read from the adapter intent that getRemoteViews builds, where the widget id was put.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		mCalendar = Calendar.getInstance();
		mEventList = new ArrayList<EventInfo>();
	}

	@Override
	public int getCount() {
		return mEventList.size();
	}

	@Override
	public long getItemId(int position) {
        // Row ids are event _ids, but hasStableIds returns false, so the host does not rely on
        // them across reloads.
        return mEventList.get(position)._id;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		RemoteViews remoteView =
				new RemoteViews(mPackageName, R.layout.appwidget_list_item);

		EventInfo eventInfo = mEventList.get(position);

		// лейаут-событие
		remoteView.setInt(R.id.eventLayout, "setBackgroundColor", EImportance.getColor(eventInfo.importance, mDefImportanceColor));

		// поля лейаута-события
		remoteView.setTextViewText(R.id.eventName, eventInfo.name);

		// setPaintFlags replaces every flag, so the base text flags are repeated and
		// strike-through is added only for done events.
		int textColor = eventInfo.status ? mStatusDoneColor : Color.WHITE;
		// выполненное событие зачёркивается
		remoteView.setInt(R.id.eventName, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG
				| Paint.EMBEDDED_BITMAP_TEXT_FLAG | (eventInfo.status ? Paint.STRIKE_THRU_TEXT_FLAG : 0));
		remoteView.setTextColor(R.id.eventName, textColor);

		remoteView.setTextViewText(R.id.caseName, eventInfo.caseName);
		remoteView.setTextColor(R.id.caseName, textColor);

		remoteView.setTextViewText(R.id.dateStart, getStartEndDate(eventInfo.dateStart, eventInfo.dateEnd));
        remoteView.setImageViewResource(R.id.eventDoneCheckBox, eventInfo.status ? R.drawable.ic_action_toggle_check_box : R.drawable.ic_action_disable_check_box);

		// действия событий - чекбокс и лейаут
        Intent onClickCheckBoxFillInIntent = new Intent();
        // Only the action and EXTRA_ITEM are given here; the target component comes from the
        // list's pending-intent template.
        onClickCheckBoxFillInIntent.putExtra(EventListAppWidgetProvider.EXTRA_ITEM, eventInfo._id);
        onClickCheckBoxFillInIntent.setAction(EventListAppWidgetProvider.ACTION_CLICK_ITEM_CHECKBOX);

        remoteView.setOnClickFillInIntent(R.id.eventDoneCheckBox, onClickCheckBoxFillInIntent);

        Intent onClickEventFillInIntent = new Intent();
        // ACTION_SHOW_EVENT is passed on by onReceive to AppWidgetActivity.show together with this
        // extra.
        onClickEventFillInIntent.putExtra("EXTRA_EVENT__ID", eventInfo._id);
        onClickEventFillInIntent.setAction("ACTION_SHOW_EVENT");

        remoteView.setOnClickFillInIntent(R.id.eventInfoLayout, onClickEventFillInIntent);

		return remoteView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onDataSetChanged() {
		// Cleared first so that a missing token or database leaves an empty list, and the host
		// then shows the empty label.
		mEventList.clear();

		String accessToken = DataStore.loadToken(mContext);
		if (!TextUtils.isEmpty(accessToken)) {
			DataBase dataBase = DataBase.get(mContext);
			if (dataBase != null) {
				if (dataBase.isOpen()) {

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date());

					if (mHasChangeDay) {
						// The current time is the default, so a widget with no saved day shows
						// today.
						long newDay = DataStore.loadAppWidgetDay(mContext, mAppWidgetId, calendar.getTimeInMillis());
						calendar.setTimeInMillis(newDay);
					}

					// устанавливаем нужный день
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.clear(Calendar.MINUTE);
					calendar.clear(Calendar.SECOND);
					calendar.clear(Calendar.MILLISECOND);
					long dateStart = calendar.getTimeInMillis();
					calendar.add(Calendar.DATE, 1);
					// The window runs from local midnight to one millisecond before the next
					// midnight; adding a day works through calendar fields, so it follows the
					// local calendar day rather than a fixed 24 hours.
					calendar.add(Calendar.MILLISECOND, -1);
					long dateEnd = calendar.getTimeInMillis();

					// An overlap test: for example an event from 22:00 yesterday to 01:00 today
					// starts before the window ends and ends after it starts, so it is listed.
					String selection =
						"deleted" + "=0" + " AND "
						+ "dateStart" + " <= " + String.valueOf(dateEnd) + " AND "
						+ "dateEnd" + " >= " + String.valueOf(dateStart);
					String sortOrder = "dateStart" + " ASC";

					Cursor cursor = dataBase.query("events", selection, null, sortOrder);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							// A fresh cursor is positioned before the first row, so moveToNext
							// reaches every row in dateStart order.
							while (cursor.moveToNext()) {
                                EventInfo eventInfo = new EventInfo(cursor);
								mEventList.add(eventInfo);
							}
						}
						cursor.close();
					}

					dataBase.close();
				}
			}
		}
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Uses mCalendar and mDateFormat, so it needs onCreate to have run first and changes the
	 * formatter's pattern as it goes.
	 */
	private String getStartEndDate(long dateStart, long dateEnd) {
		mCalendar.setTimeInMillis(dateStart);
		int ds1 = mCalendar.get(Calendar.DAY_OF_MONTH);
		int m1 = mCalendar.get(Calendar.MONTH);
		int y1 = mCalendar.get(Calendar.YEAR);
		mCalendar.setTimeInMillis(dateEnd);
		int ds2 = mCalendar.get(Calendar.DAY_OF_MONTH);
		int m2 = mCalendar.get(Calendar.MONTH);
		int y2 = mCalendar.get(Calendar.YEAR);

		mDateFormat.applyPattern(mEventsTimeFormat);
		String timeStart = mDateFormat.format(dateStart);
		String timeEnd = mDateFormat.format(dateEnd);

		String result;
		// For example 10:00 to 12:00 on the same day fills format 1 with the two times; an event
		// ending on another day fills format 2 with the start date, start time, end date and end
		// time.
		if (ds1 == ds2 && m1 == m2 && y1 == y2) {
			result = String.format(mCalendarStartEndDate1Format, timeStart, timeEnd);
		} else {
			mDateFormat.applyPattern(mEventsDate2Format);
			result = String.format(mCalendarStartEndDate2Format,
					mDateFormat.format(dateStart), timeStart,
					mDateFormat.format(dateEnd), timeEnd);
		}

		return result;
	}

}
