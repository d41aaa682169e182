/*
 * Supplies the cells of the widget's month grid as a RemoteViewsFactory. onDataSetChanged reads
 * the stored month offset and selected day, loads that month's events from the database, and fills
 * a DayItem list starting from the Monday of the month's first week. getViewAt then turns each
 * DayItem into a cell. Filling stops at the first day past the month, so the list holds at most 42
 * items, or none without a token or an open database. onDestroy resets the stored day and offset
 * for this widget.
 */
package com.galveno.aflatum.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galveno.aflatum.R;
import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class CalendarProvider implements RemoteViewsService.RemoteViewsFactory {

    /**
     * These fields are static, so all factory instances share them, and the most recently
     * constructed instance sets them for all.
     */
    private static Context mContext;
    private static Resources mResources;
    private static String mPackageName;

    private Calendar mCalendar;
    private List<EventInfo> mEventList;
    private List<DayItem> mDayList;

    private int mCurrentMonth;
    private long mCurrentDay;
    private int mAppWidgetID;

    public CalendarProvider(Context context, Intent intent) {
        mContext = context;
        mResources = context.getResources();
        mPackageName = context.getPackageName();
        // The widget id from the adapter intent, 0 if missing, keys every DataStore read and write
        // below.
        mAppWidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {
        // Capacity 42 is six rows of seven days, the most the loop in onDataSetChanged can add.
        mDayList = new ArrayList<>(42);
    }

    @Override
    public int getCount() {
        return mDayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, and hasStableIds reports false, because the same position can
        // hold a different day after the month changes.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(mPackageName, R.layout.progress);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        DayItem info = mDayList.get(position);
        RemoteViews mView = new RemoteViews(mPackageName, R.layout.appwidget_calendar_item);
        // сегодняшний день
        mView.setInt(R.id.dayLayout, "setBackgroundResource", info.isNow ? R.drawable.calendar_brown_oval : 0);
        // число
        mView.setTextViewText(R.id.day, info.day);
        mView.setTextColor(R.id.day, Utils.getColor(mResources, info.isNow ? R.color.appwidget_background : R.color.appwidget_accent_text));
        // иконка события
        mView.setViewVisibility(R.id.ovalImage, info.hasEvents ? View.VISIBLE : View.INVISIBLE);
        // дата для хранения
        if (info.isClick) {
            // Only days of the shown month get a fill-in intent, so leading cells from the
            // previous month do nothing on tap; the time merges into the provider's grid template.
            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("EXTRA_EVENT_TIME", info.timeInMillis);
            mView.setOnClickFillInIntent(R.id.dayItem, fillInIntent);
        }
        return mView;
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
        // очищаем листы
        mDayList.clear();
        // если не авторизован - не загружаем
        String token = DataStore.loadToken(mContext);
        // Without a token or an open database, the list stays empty and getCount returns 0.
        if (TextUtils.isEmpty(token)) return;
        // открываем базу
        DataBase db = DataBase.get(mContext);
        if (db == null || !db.isOpen()) return;
        if (mCalendar == null) mCalendar = Calendar.getInstance();
        // текущий день
        mCalendar.setTime(new Date());
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.clear(Calendar.MINUTE);
        mCalendar.clear(Calendar.SECOND);
        mCalendar.clear(Calendar.MILLISECOND);
        mCurrentDay = DataStore.loadAppWidgetDay(mContext, mAppWidgetID, mCalendar.getTimeInMillis());
        // запоминаем месяц с учетом смещения
        mCalendar.add(Calendar.MONTH, DataStore.loadAppWidgetMonth(mContext, mAppWidgetID, 0));
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentMonth = mCalendar.get(Calendar.MONTH);
        // время начала и конца месяца для условия
        long timeMin = mCalendar.getTimeInMillis();
        mCalendar.add(Calendar.MONTH, 1);
        mCalendar.add(Calendar.MILLISECOND, -1);
        long timeMax = mCalendar.getTimeInMillis();
        // получаем список событий внутри выбранного месяца
        mEventList = getEventList(mContext, timeMin, timeMax);
        // устанавливаем дату на переднюю границу месяца
        mCalendar.setTimeInMillis(timeMin);
        // Moves to the Monday of the week that holds the 1st, weeks counted from Monday as the
        // grid shows them, whatever the locale's first day of the week.
        mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        mCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // формируем список дней месяца
        for (int i = 0; i < 6; i++) {
            // Each row makes up to seven calls, and || stops at the first false. For a 31-day
            // month starting on Wednesday: row 0 holds two previous-month days and days 1 to 5,
            // rows 1 to 3 hold days 6 to 26, and row 4 holds 27 to 31, then hits Saturday and
            // breaks, giving 33 cells.
            if (!putDayList(i) || !putDayList(i) || !putDayList(i) || !putDayList(i) || !putDayList(i) || !putDayList(i) || !putDayList(i)) break;
        }
    }

    @Override
    public void onDestroy() {
        // Destroying the factory returns this widget to the current month with no selected day.
        DataStore.saveAppWidgetDay(mContext, mAppWidgetID, 0);
        DataStore.saveAppWidgetMonth(mContext, mAppWidgetID, 0);
    }

    public static List<EventInfo> getEventList(Context context, long timeMin, long timeMax) {
        // Returns null, not an empty list, when the database is unavailable or no rows match;
        // putDayList checks for null.
        List<EventInfo> eventList = null;
        DataBase db = DataBase.get(context);
        if (db != null && db.isOpen()) {
            // Selects undeleted events that overlap the range, meaning they start no later than
            // timeMax and end no earlier than timeMin, in ascending start order.
            String whereCondition = "deleted" + "=0";
            whereCondition = whereCondition.concat(" AND " + "dateStart" + " <= " + String.valueOf(timeMax));
            whereCondition = whereCondition.concat(" AND " + "dateEnd" + " >= " + String.valueOf(timeMin));
            String sortCondition = "dateStart" + " ASC";
            Cursor cursor = db.query("events", whereCondition, null, sortCondition);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    eventList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        eventList.add(new EventInfo(cursor));
                    }
                }
                cursor.close();
            }
            db.close();
        }
        return eventList;
    }

    private boolean putDayList(int weekIndex) {
        DayItem dayInfo = new DayItem();
        long timeBegin = mCalendar.getTimeInMillis();
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        if (mCurrentMonth == mCalendar.get(Calendar.MONTH)) {
            dayInfo.day = String.valueOf(day);
            dayInfo.isClick = true;
            // timeEnd is the last millisecond of a fixed 24-hour span from timeBegin.
            long timeEnd = timeBegin + (DateUtils.DAY_IN_MILLIS - 1); // вся информация по дню
            // есть ли события в этот день
            if (mEventList != null && !mEventList.isEmpty()) {
                for (EventInfo info : mEventList) {
                    // An event marks the day when it starts within it, ends within it, or spans it
                    // completely.
                    if ((info.dateStart >= timeBegin && info.dateStart <= timeEnd) || (info.dateEnd >= timeBegin && info.dateEnd <= timeEnd) || (info.dateStart < timeBegin && info.dateEnd > timeEnd)) {
                        dayInfo.hasEvents = true;
                        break;
                    }
                }
            }
        } else {
            // Days outside the month keep a null number and no click. Row 0 still adds them as
            // leading cells, while later rows return false so the caller stops.
            if (weekIndex > 0) return false; // первая неделя отображается всегда, последнюю убираем если не часть месяца
        }
        // сегодняшний день
        if (mCurrentDay == timeBegin) {
            dayInfo.isNow = true;
        }
        // дата для записи в настройки
        dayInfo.timeInMillis = timeBegin;
        // пихаем день в список
        mDayList.add(dayInfo);
        // устанавливает следующий день
        mCalendar.add(Calendar.DATE, 1);
        return true;
    }

    /* Внутренние классы */


    /**
     *  Содержит информацию о дне месяца
     */
    private class DayItem {
        public String day; // порядковый номер дня
        public long timeInMillis; // дата этого дня 00:00:00 в милесекундах
        public boolean hasEvents; // есть ли события на этот день
        public boolean isNow; // является ли этот день сегодняшним
        public boolean isClick; // можно ли нажать на этот день
    }

}
