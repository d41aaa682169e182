/*
 * Drives a month-calendar home-screen widget. getRemoteViews builds each instance's layout, binds
 * the day grid and the event list to their RemoteViews services, and wires the buttons to
 * broadcasts back to this provider or to the app's login activity. onReceive handles those
 * broadcasts: it stores the per-widget month offset and selected day through DataStore, then
 * refreshes every instance through update. onEnabled schedules a daily alarm and starts the update
 * service when the first instance appears. onDisabled cancels both and must rebuild a matching
 * PendingIntent to do so.
 */
package com.galveno.aflatum.provider;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galveno.aflatum.AppWidgetActivity;
import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.services.CalendarAppWidgetService;
import com.galveno.aflatum.services.EventListAppWidgetService;
import com.galveno.aflatum.services.UpdateAppWidgetService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.AppWidgetUtils;

public class CalendarAppWidgetProvider extends AppWidgetProvider {

    /**
     * Each action name is the fully qualified class name with the suffix appended directly, with
     * no separator, so it matches only through these constants.
     */
    public static final String ACTION_PREV_MONTH = CalendarAppWidgetProvider.class.getName().concat("ACTION_PREV_MONTH");
    public static final String ACTION_NEXT_MONTH = CalendarAppWidgetProvider.class.getName().concat("ACTION_NEXT_MONTH");
    public static final String ACTION_UPDATE_EVENT_LIST = CalendarAppWidgetProvider.class.getName().concat("ACTION_UPDATE_EVENT_LIST");
    /**
     * Holds the alarm PendingIntent only within one callback; onEnabled and onDisabled each
     * rebuild it rather than reading it back.
     */
    private PendingIntent mAlarmPendingIntent;
    /**
     * Created with an empty pattern; getRemoteViews applies "LLLL yyyy" before formatting, so the
     * header shows the stand-alone month name and the year in the default locale.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("", Locale.getDefault());

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // action на новый день
        Intent intent = new Intent(context, CalendarAppWidgetProvider.class);
        intent.setAction(EventListAppWidgetProvider.ACTION_NEW_DAY);
        // Request code 0, this component and this action identify the alarm; onDisabled builds the
        // same Intent so that cancel matches this PendingIntent.
        mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The first trigger is today at 00:00:01 local time, which has normally already passed, so
        // AlarmManager delivers it promptly and then every 24 hours; RTC does not wake the device,
        // so an alarm missed while asleep is delivered on the next wake.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManger.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 24 * AlarmManager.INTERVAL_HOUR, mAlarmPendingIntent);
        // апдейт
        UpdateAppWidgetService.start(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // алярм (ресивер каждый раз новый, поэтому PendingIntent создаем заново)
        Intent intent = new Intent(context, CalendarAppWidgetProvider.class);
        intent.setAction(EventListAppWidgetProvider.ACTION_NEW_DAY);
        mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getSystemService may return null, hence the check before cancelling.
        if (alarmManger != null) {
            alarmManger.cancel(mAlarmPendingIntent);
        }
        // апдейт
        UpdateAppWidgetService.stop(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Only forwards to the base class, so a size change here, including one passed on by
        // handleResize, does not rebuild the layout.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every instance gets the full layout with the event list enabled, whatever its size.
        for (int i = 0 ; i < appWidgetIds.length ; i++) {
            int appWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context, mDateFormat, true, appWidgetId));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Defaults to 0 when the extra is absent; the click intents built in getRemoteViews always
        // carry the real id.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (intent.getAction().contentEquals(ACTION_PREV_MONTH)) { // назад
            // Navigating clears the selected day (stored as 0) and shifts the offset, which counts
            // months from the current one; e.g. from offset -1, one more step back gives -2, two
            // months before today.
            DataStore.saveAppWidgetDay(context, appWidgetId, 0);
            DataStore.saveAppWidgetMonth(context, appWidgetId, DataStore.loadAppWidgetMonth(context, appWidgetId, 0) - 1);
            update(context, true);
        } else if (intent.getAction().contentEquals(ACTION_NEXT_MONTH)) { // вперед
            DataStore.saveAppWidgetDay(context, appWidgetId, 0);
            DataStore.saveAppWidgetMonth(context, appWidgetId, DataStore.loadAppWidgetMonth(context, appWidgetId, 0) + 1);
            update(context, true);
        } else if (intent.getAction().contentEquals("ACTION_CREATE_EVENT")) { // добавить событие
            EventInfo info = new EventInfo();
            // The current time is the fallback passed to loadAppWidgetDay; AppWidgetActivity then
            // receives the incoming intent with the EventInfo added.
            info.dateStart = DataStore.loadAppWidgetDay(context, appWidgetId, System.currentTimeMillis()); // в выбранную дату
            intent.putExtra("EXTRA_EVENT_INFO", info);
            AppWidgetActivity.show(context, intent);
        } else if (intent.getAction().contentEquals(ACTION_UPDATE_EVENT_LIST)) { // выбрали день
            // The midnight timestamp that a grid cell put into its fill-in intent in
            // CalendarProvider.getViewAt.
            long curTime = intent.getLongExtra("EXTRA_EVENT_TIME", 0);
            long saveTime = DataStore.loadAppWidgetDay(context, appWidgetId, 0);
            // A second tap on the selected day opens the app there: the first tap stores the day's
            // time and redraws, and the second finds curTime == saveTime and starts AuthActivity
            // with that time and the calendar fragment ordinal. A 0 on either side never matches.
            if (curTime > 0 && saveTime > 0 && curTime == saveTime) { // открываем приложение на выбранную дату
                Intent clickItemIntent = new Intent(context, AuthActivity.class);
                clickItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                clickItemIntent.putExtra("EXTRA_EVENT_TIME", curTime);
                clickItemIntent.putExtra("cases_fragment_id", CasesActivity.ECasesFragments.CALENDAR.ordinal());
                context.startActivity(clickItemIntent);
            } else { // записываем выбранную дату в настройку
                // A tap on any other day replaces the stored selection and redraws, so the grid
                // highlight follows it.
                DataStore.saveAppWidgetDay(context, appWidgetId, curTime);
                update(context, true);
            }
        } else if (intent.getAction().contentEquals(Intent.ACTION_TIME_CHANGED) || // ежедневный алярм (в 00:00:01)
                   intent.getAction().contentEquals(Intent.ACTION_DATE_CHANGED) ||
                   intent.getAction().contentEquals(EventListAppWidgetProvider.ACTION_NEW_DAY) ||
                   intent.getAction().contentEquals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // Clock, date and time-zone changes and the daily alarm all redraw, because the header
            // month and the highlighted cell depend on the current date.
            update(context, true);
        } else if (intent.getAction().contentEquals("ACTION_SHOW_EVENT")) { // просмотр события
            AppWidgetActivity.show(context, intent);
        } else if (intent.getAction().contentEquals(EventListAppWidgetProvider.ACTION_CLICK_ITEM_CHECKBOX)) { // кнопка завершить в пункте списка дел
            long eventId = intent.getLongExtra(EventListAppWidgetProvider.EXTRA_ITEM, -1);
            EventListAppWidgetProvider.changeEventStatus(context, eventId, true);
        } else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            // A launcher-specific resize broadcast goes to handleResize.
            handleResize(context, intent);
        }
    }

    public RemoteViews getRemoteViews(Context context, SimpleDateFormat dateFormat, boolean isEventListVisible, int appWidgetId) {
        RemoteViews mView = new RemoteViews(context.getPackageName(), R.layout.appwidget_calendar);
        // An empty token turns the layout into a login prompt: the header shows the app name, the
        // navigation, week row, grid, add button and list are hidden, and the auth message and
        // auth button are shown.
        boolean isTokenEmpty = TextUtils.isEmpty(DataStore.loadToken(context));
        // установка названия месяца в заголовок
        if (isTokenEmpty) {
            mView.setTextViewText(R.id.monthNameLabel, context.getString(R.string.app_name));
        } else if (dateFormat != null) {
            // The header month is today at midnight plus the stored offset; e.g. on 31 January
            // with offset 1, Calendar.add clamps the date to the end of February, and the label
            // reads February.
            Calendar currDate = Calendar.getInstance();
            currDate.setTime(new Date());
            currDate.set(Calendar.HOUR_OF_DAY, 0);
            currDate.clear(Calendar.MINUTE);
            currDate.clear(Calendar.SECOND);
            currDate.clear(Calendar.MILLISECOND);
            currDate.add(Calendar.MONTH, DataStore.loadAppWidgetMonth(context, appWidgetId, 0));
            dateFormat.applyPattern("LLLL yyyy");
            mView.setTextViewText(R.id.monthNameLabel, dateFormat.format(currDate.getTime()));
        }
        // грид
        Intent calendarGridIntent = new Intent(context, CalendarAppWidgetService.class);
        calendarGridIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI as its data makes the intents for different widget ids
        // unequal under Intent.filterEquals, which ignores extras. Without it, the PendingIntents
        // below, which all use request code 0 with FLAG_UPDATE_CURRENT, would merge into one
        // shared by every instance.
        calendarGridIntent.setData(Uri.parse(calendarGridIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mView.setRemoteAdapter(R.id.calendarGrid, calendarGridIntent);
        // пред месяц
        Intent prevMonthIntent = new Intent(context, CalendarAppWidgetProvider.class);
        prevMonthIntent.setAction(ACTION_PREV_MONTH);
        prevMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        prevMonthIntent.setData(Uri.parse(prevMonthIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent prevMonthPendingIntent = PendingIntent.getBroadcast(context, 0, prevMonthIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mView.setOnClickPendingIntent(R.id.prevMonthButton, prevMonthPendingIntent);
        mView.setViewVisibility(R.id.prevMonthButton, isTokenEmpty ? View.INVISIBLE : View.VISIBLE);
        // след месяц
        Intent nextMonthIntent = new Intent(context, CalendarAppWidgetProvider.class);
        nextMonthIntent.setAction(ACTION_NEXT_MONTH);
        nextMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        nextMonthIntent.setData(Uri.parse(nextMonthIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent nextMonthPendingIntent = PendingIntent.getBroadcast(context, 0, nextMonthIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mView.setOnClickPendingIntent(R.id.nextMonthButton, nextMonthPendingIntent);
        mView.setViewVisibility(R.id.nextMonthButton, isTokenEmpty ? View.INVISIBLE : View.VISIBLE);
        // текст загрузки
        mView.setViewVisibility(R.id.loadingLabel, isTokenEmpty ? View.VISIBLE : View.GONE);
        if (isTokenEmpty) {
            mView.setTextViewText(R.id.loadingLabel, context.getString(R.string.calendar_need_auth_label));
        }
        // кнопка вход
        Intent startAppIntent = new Intent(context, AuthActivity.class);
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startAppIntent.setData(Uri.parse(startAppIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent startAppPendingIntent = PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mView.setOnClickPendingIntent(R.id.authButton, startAppPendingIntent);
        mView.setViewVisibility(R.id.authButton, isTokenEmpty ? View.VISIBLE : View.GONE);
        // месяц и дни недели
        mView.setViewVisibility(R.id.weekLayout, isTokenEmpty ? View.GONE : View.VISIBLE);
        mView.setViewVisibility(R.id.calendarGrid, isTokenEmpty ? View.GONE : View.VISIBLE);
        // With the list on, a tapped cell broadcasts ACTION_UPDATE_EVENT_LIST to select a day, and
        // the cell's fill-in intent adds the day's time; with it off, the cell opens the app on
        // the calendar fragment.
        if (isEventListVisible) {
            // шаблон пункта листа
            Intent clickItemIntent = new Intent(context, CalendarAppWidgetProvider.class);
            clickItemIntent.setAction(ACTION_UPDATE_EVENT_LIST);
            clickItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickItemIntent.setData(Uri.parse(clickItemIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickItemPendingIntent = PendingIntent.getBroadcast(context, 0, clickItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mView.setPendingIntentTemplate(R.id.calendarGrid, clickItemPendingIntent);
        } else {
            // шаблон пункта листа
            Intent clickItemIntent = new Intent(context, AuthActivity.class);
            clickItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            clickItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickItemIntent.putExtra("cases_fragment_id", CasesActivity.ECasesFragments.CALENDAR.ordinal());
            clickItemIntent.setData(Uri.parse(clickItemIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickItemPendingIntent = PendingIntent.getActivity(context, 0, clickItemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mView.setPendingIntentTemplate(R.id.calendarGrid, clickItemPendingIntent);
        }
        // кнопка добавить
        mView.setViewVisibility(R.id.addEventLayout, isTokenEmpty ? View.GONE : View.VISIBLE);
        Intent addEventIntent = new Intent(context, CalendarAppWidgetProvider.class);
        addEventIntent.setAction("ACTION_CREATE_EVENT");
        addEventIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addEventIntent.setData(Uri.parse(addEventIntent.toUri(Intent.URI_INTENT_SCHEME)));
        PendingIntent addEventPendingIntent = PendingIntent.getBroadcast(context, 0, addEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mView.setOnClickPendingIntent(R.id.addEventButton, addEventPendingIntent);
        // разделитель
        mView.setViewVisibility(R.id.bottomDivider, isEventListVisible ? View.VISIBLE : View.GONE);
        // список дел
        mView.setViewVisibility(R.id.listLayout, isTokenEmpty || !isEventListVisible ? View.GONE : View.VISIBLE);
        if (!isTokenEmpty && isEventListVisible) {
            // адаптер
            Intent eventListIntent = new Intent(context, EventListAppWidgetService.class);
            eventListIntent.putExtra("hasChangeDay", true);
            eventListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            eventListIntent.setData(Uri.parse(eventListIntent.toUri(Intent.URI_INTENT_SCHEME)));
            mView.setRemoteAdapter(R.id.eventList, eventListIntent);
            // шаблон пункта листа
            Intent clickItemCheckBoxIntent = new Intent(context, CalendarAppWidgetProvider.class);
            // The template has no action, so the action comes from each list item's fill-in
            // intent, because a fill-in sets the action only when the template lacks one; this is
            // how ACTION_CLICK_ITEM_CHECKBOX can reach onReceive.
            clickItemCheckBoxIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            clickItemCheckBoxIntent.setData(Uri.parse(clickItemCheckBoxIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent clickItemCheckBoxPendingIntent = PendingIntent.getBroadcast(context, 0, clickItemCheckBoxIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mView.setPendingIntentTemplate(R.id.eventList, clickItemCheckBoxPendingIntent);
            // пустой лист
            mView.setEmptyView(R.id.eventList, R.id.emptyListLabel);
        }
        return mView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean isEventListVisible(Context context, int appWidgetId, Bundle options) {
        // True only for a non-null bundle whose minimum height is positive and converts through
        // AppWidgetUtils.getCellsBySize to more than 3 cells.
        boolean visible = false;
        if (options != null) {
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            if (height > 0 && AppWidgetUtils.getCellsBySize(height) > 3) {
                visible = true;
            }
        }
        return visible;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleResize(Context context, Intent intent) {
        // The widget id comes from the "widgetId" extra, defaulting to 0, and an empty options
        // bundle skips the call.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final Bundle options = EventListAppWidgetProvider.getOptions(context, intent);
        final int widgetId = intent.getIntExtra("widgetId", 0);
        if (!options.isEmpty()) {
            onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, options);
        }
    }

    public static void update(Context context, boolean notify) {
        // Passes both collection view ids, so a single call covers the grid and the event list;
        // notify is forwarded unchanged.
        AppWidgetUtils.update(context, CalendarAppWidgetProvider.class, notify, new int[] { R.id.calendarGrid, R.id.eventList });
    }

    public static void notifyDataChanged(Context context) {
        AppWidgetUtils.notifyDataChanged(context, CalendarAppWidgetProvider.class, new int[] { R.id.calendarGrid, R.id.eventList });
    }

}
