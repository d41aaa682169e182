/*
 * Keeps home-screen widget event data fresh while at least one widget exists and a login token is
 * stored; otherwise onCreate stops the service at once. A connectivity receiver starts a repeating
 * one-minute alarm while the network is up and cancels it when the network drops. Each alarm
 * restarts the service with ACTION_START_SYNC, which runs startSync on a background executor.
 * mUpdatePendingIntent is both the alarm handle and the marker that the timer is running.
 * onDestroy cancels the alarm and unregisters the receiver.
 */
package com.galveno.aflatum.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;
import com.galveno.aflatum.provider.EventListAppWidgetProvider;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

public class UpdateAppWidgetService extends Service {

    private static final String ACTION_START_SYNC = UpdateAppWidgetService.class.getName().concat(".ACTION_START_SYNC");

    /**
     * 60,000 ms, used both as the first delay and as the repeat interval.
     */
    private static final long UPDATE_REPEAT_TIME = 60 * 1000L;

    private BroadcastReceiver mConnChangeReceiver;
    private PendingIntent mUpdatePendingIntent;

    /**
     * Запустить сервис обновления событий
     */
    public static void start(Context context) {
        context.startService(new Intent(context, UpdateAppWidgetService.class));
    }

    /**
     * Остановить сервис, если нет виджетов или токена
     */
    public static void stop(Context context) {
        // Stops only when no widget is left or the token is empty; otherwise the service keeps
        // running.
        if (!UpdateAppWidgetService.hasAppWidget(context) || TextUtils.isEmpty(DataStore.loadToken(context))) {
            context.stopService(new Intent(context, UpdateAppWidgetService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!UpdateAppWidgetService.hasAppWidget(this) || TextUtils.isEmpty(DataStore.loadToken(this))) {
            // Returning here leaves mConnChangeReceiver null, which the null check in onDestroy
            // relies on.
            stopSelf();
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkUtils.isNetworkConnected(context)) {
                    startTimer();
                } else {
                    stopTimer();
                }
                // A sync is attempted on every connectivity change; startSync checks the network
                // itself, so after a disconnect it does nothing.
                UpdateAppWidgetService.startSync(context);
            }
        };
        registerReceiver(mConnChangeReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only alarm-driven starts carry this action, so a plain start() creates the service
        // without syncing.
        if (intent != null && intent.getAction() != null && intent.getAction().contentEquals(ACTION_START_SYNC)) {
            startSync(this);
        }
        // START_STICKY lets the system recreate the service after it is killed; the restart may
        // bring a null intent, which the check above tolerates.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (mConnChangeReceiver != null) {
            unregisterReceiver(mConnChangeReceiver);
            mConnChangeReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs nothing while offline; exceptions from the sync are caught and printed so they do not
     * escape the background task.
     */
    public static void startSync(final Context context) {
        if (NetworkUtils.isNetworkConnected(context)) {
            Utils.executeSingle(new Runnable() {
                @Override
                public void run() {
                    try {
                        CasesActivity.syncEventList(context, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Запуск таймера синхронизации
     */
    private void startTimer() {
        // The guard keeps one alarm, so repeated connectivity events do not reschedule it or reset
        // its timing.
        if (mUpdatePendingIntent == null) {
            Intent intent = new Intent(this, UpdateAppWidgetService.class);
            intent.setAction(ACTION_START_SYNC);
            mUpdatePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManger = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // RTC alarms do not wake a sleeping device; a missed tick is delivered once it wakes.
            alarmManger.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_REPEAT_TIME, UPDATE_REPEAT_TIME, mUpdatePendingIntent);
        }
    }

    /**
     * Остановка таймера
     */
    private void stopTimer() {
        if (mUpdatePendingIntent != null) {
            AlarmManager alarmManger = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManger.cancel(mUpdatePendingIntent);
            // Clearing the handle lets startTimer schedule a new alarm after the network returns.
            mUpdatePendingIntent = null;
        }
    }

    /**
     * Проверяет наличие виджета на рабочем столе
     * @param context - контекст
     * @return - есть ли виджет
     */
    private static boolean hasAppWidget(Context context) {
        boolean result = false;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager != null) {
            int[] eventListIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EventListAppWidgetProvider.class));
            int[] calendarIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, CalendarAppWidgetProvider.class));
            // True when either widget type has at least one instance; a null id array counts as
            // none.
            if ((eventListIds != null && eventListIds.length > 0) ||
                (calendarIds != null && calendarIds.length > 0)) {
                result = true;
            }
        }
        return result;
    }

}
