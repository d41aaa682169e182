/*
 * Drives the event-list home-screen widget: it sets a daily alarm while any widget exists, builds
 * one RemoteViews per widget, and routes broadcasts back into updates or actions. onUpdate picks a
 * layout from the widget's size and fills it in getRemoteViews, which hides most of the UI when no
 * token is stored. Row clicks come back from the list rows built by EventListProvider as fill-in
 * intents, merged with the template set here, and land in onReceive. The checkbox path toggles an
 * event's done status in the local database, then asks CasesActivity to edit it online, and
 * toggles it back if that reports an error.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.galveno.aflatum.AppWidgetActivity;
import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.services.EventListAppWidgetService;
import com.galveno.aflatum.services.UpdateAppWidgetService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.AppWidgetUtils;
import ru.pelvomex.utils.Utils;

public class EventListAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Actions are prefixed with the class name so they cannot clash with other apps' actions;
	 * ACTION_NEW_DAY is both the alarm's action and one of the triggers for a full update in
	 * onReceive.
	 */
	public static final String ACTION_REFRESH = EventListAppWidgetProvider.class.getName().concat(".ACTION_REFRESH");
	public static final String ACTION_NEW_DAY = EventListAppWidgetProvider.class.getName().concat(".ACTION_NEW_DAY");
	public static final String ACTION_CLICK_ADD_EVENT = EventListAppWidgetProvider.class.getName().concat(".ACTION_CLICK_ADD_EVENT");

    public static final String ACTION_CLICK_ITEM_CHECKBOX = EventListAppWidgetProvider.class.getName().concat(".ACTION_CLICK_ITEM_CHECKBOX");

	/**
	 * Carries an event _id; the list rows put it into the checkbox fill-in intent and onReceive
	 * reads it with -1 as the missing value.
	 */
	public static final String EXTRA_ITEM = EventListAppWidgetProvider.class.getName().concat(".EXTRA_ITEM");

	private PendingIntent mAlarmPendingIntent;

	/**
	 * Created with an empty pattern; getRemoteViews applies a pattern before every format call, so
	 * the pattern left over from an earlier call never matters.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("", Locale.getDefault());


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// The alarm broadcast targets this provider explicitly, so it arrives in onReceive even
		// though ACTION_NEW_DAY is app-specific.
		Intent intent = new Intent(context, EventListAppWidgetProvider.class);
		intent.setAction(ACTION_NEW_DAY);
		mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());


		// Today's 00:00:01 is already in the past when this runs, so AlarmManager fires the first
		// alarm at once and then once per INTERVAL_DAY, which refreshes the date labels and the
		// day's events.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 1);
		calendar.set(Calendar.MILLISECOND, 0);

		AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManger.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, mAlarmPendingIntent);
        // Started here and stopped in onDisabled, so it runs only while at least one widget of
        // this provider exists.
        UpdateAppWidgetService.start(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManger != null) {
			// провайдер создаётся заново для каждой рассылки, поэтому интент будильника пересоздаётся
			Intent intent = new Intent(context, EventListAppWidgetProvider.class);
			intent.setAction(ACTION_NEW_DAY);
			mAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// cancel matches by Intent.filterEquals, so an intent with the same component, action
			// and request code 0 as the one built in onEnabled finds that alarm.
			alarmManger.cancel(mAlarmPendingIntent);
		}
        UpdateAppWidgetService.stop(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class is called first so the standard widget broadcasts reach onUpdate,
		// onEnabled and onDisabled before the custom actions below are checked.
		super.onReceive(context, intent);

		if (intent.getAction().contentEquals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().contentEquals(Intent.ACTION_DATE_CHANGED)
				|| intent.getAction().contentEquals(ACTION_NEW_DAY)
				|| intent.getAction().contentEquals(Intent.ACTION_TIMEZONE_CHANGED)) {
			// Clock, date, time-zone and midnight broadcasts all redraw every widget and reload
			// the list, because the shown date and the day's events may have changed.
			update(context, true);
		} else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
			// This vendor resize broadcast carries the size as extras instead of widget options;
			// handleResize turns them into an options bundle.
			handleResize(context, intent);
		} else if (intent.getAction().contentEquals("ACTION_SHOW_EVENT")) {
            // Reaches here when a row body is tapped, because the row's fill-in action is merged
            // into the list's template broadcast.
            AppWidgetActivity.show(context, intent);
        } else if (intent.getAction().contentEquals(ACTION_CLICK_ITEM_CHECKBOX)) {
            // A missing EXTRA_ITEM gives -1, which changeEventStatus ignores.
            changeEventStatus(context, intent.getLongExtra(EXTRA_ITEM, -1), true);
        }
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		// The new options are not used directly; update redraws every widget, and onUpdate then
		// reads each widget's stored options to choose a layout.
		update(context, true);
	}

	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];

			int layoutResId = 0;
			// Size-based layouts need the options API; on older systems layoutResId stays 0 and
			// the declared initial layout is used.
			if (Utils.isAPI16plus()) {
				Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
				layoutResId = getLayoutResId(context, appWidgetId, options);
			}
			// 0 also comes back when the options are missing or report no size, which happens for
			// example right after a widget is placed.
			if (layoutResId == 0) {
				layoutResId = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
			}
			// Caught per widget so that one failing build does not stop the rest of the loop.
			try {
				RemoteViews remoteViews = getRemoteViews(context, mDateFormat, layoutResId, appWidgetId);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void handleResize(Context context, Intent intent) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		final Bundle newOptions = getOptions(context, intent);
		// A missing id gives 0, which getOptions treats as invalid, leaving the bundle empty.
		int appWidgetId = intent.getIntExtra("widgetId", 0);

		// An empty bundle means the resize extras were incomplete, so nothing is redrawn.
		if (!newOptions.isEmpty()) {
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Bundle getOptions(Context context, Intent intent) {
		final Bundle newOptions = new Bundle();
		int appWidgetId = intent.getIntExtra("widgetId", 0);
		int widgetSpanX = intent.getIntExtra("widgetspanx", 0);
		int widgetSpanY = intent.getIntExtra("widgetspany", 0);

		if (appWidgetId > 0 && widgetSpanX > 0 && widgetSpanY > 0) {
			// Each span cell counts as 74; for example spans 3 by 2 give a minimum width of 222
			// and a minimum height of 148, which getLayoutResId turns back into cell counts.
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetSpanX * 74);
			newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetSpanY * 74);
		}
		return newOptions;
	}

	/**
	 * Builds the complete view for one widget; any authorization-dependent part is set from the
	 * stored token alone, so logging in or out needs a redraw to take effect.
	 */
	public RemoteViews getRemoteViews(Context context, SimpleDateFormat dateFormat, int layoutResId, int appWidgetId) throws Exception {
		// подготовка данных
		boolean isTokenEmpty = TextUtils.isEmpty(DataStore.loadToken(context));
		// создание макета
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);

		//текущая дата
		if ((layoutResId == R.layout.appwidget_list || layoutResId == R.layout.appwidget_tile) && dateFormat != null) {
			// Both labels use the same Date, so the weekday and the day and month cannot disagree
			// across midnight.
			Date date = new Date();
			// The shared formatter's pattern is switched between the two calls, so the order of
			// applyPattern and format must stay paired.
			dateFormat.applyPattern("EEEE");
			remoteViews.setTextViewText(R.id.weekLabel, dateFormat.format(date));
			dateFormat.applyPattern("dd MMMM");
			remoteViews.setTextViewText(R.id.dateLabel, dateFormat.format(date));
		}

		//список событий
		if (layoutResId == R.layout.appwidget_list) {
            // подготовка интента
			Intent eventListIntent = new Intent(context, EventListAppWidgetService.class);
			eventListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Putting the intent's own URI into its data makes the adapter intent differ per
			// widget id; extras alone are ignored by intent equality, so otherwise every widget
			// would share one factory.
			eventListIntent.setData(Uri.parse(eventListIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// The list rows are produced by the factory that EventListAppWidgetService hands out
			// for this intent.
			remoteViews.setRemoteAdapter(R.id.eventList, eventListIntent);

			// записываем текст полей для пустого списка, в зависимости от авторизации или нет
			remoteViews.setTextViewText(R.id.emptyListLabel, context.getString(isTokenEmpty ? R.string.event_list_need_auth_label : R.string.events_list_empty_label));
			//       если пользователь не авторизовался, показываем простой лейбл для пустого списка
			if (isTokenEmpty) {
				remoteViews.setViewVisibility(R.id.emptyListLabel, View.VISIBLE);
			} else{
				// если пользователь авторизовался, записываем пустой лейбл для списка
				remoteViews.setEmptyView(R.id.eventList, R.id.emptyListLabel);
			}

			// скрываем/показываем кнопку авторизации
			remoteViews.setViewVisibility(R.id.authButton, isTokenEmpty ? View.VISIBLE : View.GONE);

			//        если пользователь авторизован, передаем интент действия для элемента списка (клик по чекбоксу)
			if (!isTokenEmpty) {
				// The template has no action, so each row's fill-in action, either
				// ACTION_CLICK_ITEM_CHECKBOX or ACTION_SHOW_EVENT, fills it in, together with the
				// row's extras.
				Intent clickItemCheckBoxIntent = new Intent(context, EventListAppWidgetProvider.class);
				clickItemCheckBoxIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				clickItemCheckBoxIntent.setData(Uri.parse(clickItemCheckBoxIntent.toUri(Intent.URI_INTENT_SCHEME)));
				// With request code 0, the per-widget data URI keeps one widget's PendingIntent
				// from overwriting another's under FLAG_UPDATE_CURRENT.
				PendingIntent clickItemCheckBoxPendingIntent = PendingIntent.getBroadcast(context, 0, clickItemCheckBoxIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setPendingIntentTemplate(R.id.eventList, clickItemCheckBoxPendingIntent);
			}
			//        если пользователь не авторизовался, скрываем список
			remoteViews.setViewVisibility(R.id.eventList, isTokenEmpty ? View.GONE : View.VISIBLE);
		}

		// Without a token the add button gets no click intent; it is hidden just below, so it
		// cannot be tapped.
		if (!isTokenEmpty) {
			// задаем интент для кнопки "добавить событие"
			Intent addEventIntent = new Intent(context, AppWidgetActivity.class);
			addEventIntent.setAction("ACTION_CREATE_EVENT");
			addEventIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data URI embeds the widget id, so each widget gets its own PendingIntent.
			addEventIntent.setData(Uri.parse(addEventIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent addEventPendingIntent = PendingIntent.getActivity(context, 0, addEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.addEventButton, addEventPendingIntent);
		}
		// скрываем/показываем кнопку добавления события
		remoteViews.setViewVisibility(R.id.addEventButton, isTokenEmpty ? View.GONE : View.VISIBLE);

		// интент для открытия календаря дел при клике по полю с датой
		Intent openCalendarIntent = new Intent(context, AuthActivity.class);
		// NEW_TASK is required to start an activity from a widget click; CLEAR_TASK drops any
		// existing task first, so AuthActivity starts fresh.
		openCalendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		openCalendarIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The ordinal of the CALENDAR fragment is passed as an int under cases_fragment_id; this
		// is the only difference from the start-app intent below.
		openCalendarIntent.putExtra("cases_fragment_id", CasesActivity.ECasesFragments.CALENDAR.ordinal());
		// Both this and the start-app intent target AuthActivity with request code 0; the data URI
		// includes the extras, so the two PendingIntents stay distinct.
		openCalendarIntent.setData(Uri.parse(openCalendarIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent openCalendarPendingIntent = PendingIntent.getActivity(context, 0, openCalendarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.dateLayout, openCalendarPendingIntent);


		// интент для открытия приложения при тапе по логотипу или кнопке авторизации
		Intent startAppIntent = new Intent(context, AuthActivity.class);
		startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startAppIntent.setData(Uri.parse(startAppIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent startAppPendingIntent = PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.logoLabel, startAppPendingIntent);
		// The logo and the auth button share one PendingIntent, since both just open the app.
		remoteViews.setOnClickPendingIntent(R.id.authButton, startAppPendingIntent);

		return remoteViews;
	}

	/**
	 * получает идентификатор макета в зависимости от размера виджета
	 *
	 * @param options - {@link AppWidgetManager#OPTION_APPWIDGET_MIN_WIDTH} and
	 *                {@link AppWidgetManager#OPTION_APPWIDGET_MIN_HEIGHT}.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static int getLayoutResId(Context context, int appWidgetId, Bundle options) {
		// 0 is returned whenever the size is unknown, and onUpdate then falls back to the initial
		// layout.
		int layoutResId = 0;
		if (options != null) {
			int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);

			if (minWidth > 0 && minHeight > 0) {
				int cWidth = AppWidgetUtils.getCellsBySize(minWidth);
				int cHeight = AppWidgetUtils.getCellsBySize(minHeight);
				// Width is checked first: a widget one cell wide always gets the box layout,
				// whatever its height; for example 3 by 1 cells gives tile and 3 by 2 gives list.
				if (cWidth == 1) {
					layoutResId = R.layout.appwidget_box;
				} else if (cHeight == 1) {
					layoutResId = R.layout.appwidget_tile;
				} else {
					layoutResId = R.layout.appwidget_list;
				}
			}
		}
		return layoutResId;
	}

    public static void changeEventStatus(final Context context, final long id, final boolean isEditOnline){
        // -1 from a missing extra, or any negative id, does nothing.
        if (id >= 0) {
            // The Handler is bound to the calling thread's Looper, which is the main thread when
            // called from onReceive, so editEvent is started there after the database work.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.obj != null && msg.obj instanceof EventInfo) {

                            Handler responseHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try {
                                        // A positive msg.what is taken as a failure of the online
                                        // edit: it is shown as a toast and the status is toggled
                                        // again locally without going online, which undoes the
                                        // first toggle.
                                        if (msg.what > 0) {
                                            CasesActivity.showToast(context, msg.what);
                                            changeEventStatus(context, id, false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            });

                            // Only reached when the database step found exactly one row; a message
                            // with no EventInfo is ignored.
                            CasesActivity.editEvent(context, (EventInfo) msg.obj, false, responseHandler);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            // The read, toggle and write below run inside the Runnable handed to
            // Utils.executeSingle, off the main thread's callback path.
            Utils.executeSingle(new Runnable() {
                @Override
                public void run() {
                    Message responseMsg = new Message();
                    DataBase database = DataBase.get(context);
                    if (database != null) {
                        if (database.isOpen()) {
                            // The id is a long, so it can be concatenated straight into the
                            // selection.
                            String selection = "_id=" + id;
                            Cursor cursor = database.query("events", selection, null, null);
                            if (cursor != null) {
                                // Zero or duplicate matches leave responseMsg.obj null, so nothing
                                // is written and the online step is skipped.
                                if (cursor.getCount() == 1) {
                                    cursor.moveToFirst();
                                    EventInfo eventInfo = new EventInfo(cursor);
                                    eventInfo.status = !eventInfo.status;
                                    // Marked unsynced because only the local copy has changed at
                                    // this point.
                                    eventInfo.sync = false;

                                    responseMsg.obj = eventInfo;
                                }
                                cursor.close();

                                if (responseMsg.obj != null){
                                    database.update("events", selection, ((EventInfo) responseMsg.obj).toContentValues());
                                }
                            }

                            // The database is closed and both widget types are notified even when
                            // no row was updated.
                            database.close();

                            EventListAppWidgetProvider.notifyDataChanged(context);
                            CalendarAppWidgetProvider.notifyDataChanged(context);
                        }
                    }

                    // The online pass sends the message; the undo pass, called with false, stops
                    // after the local write.
                    if (isEditOnline){
                        handler.sendMessage(responseMsg);
                    }
                }
            });
        }
    }

	/**
	 * Both helpers pass the list's view id so that its adapter data can be refreshed along with
	 * the widget.
	 */
	public static void update(Context context, boolean isNotifyDataChanged) {
		AppWidgetUtils.update(context, EventListAppWidgetProvider.class, isNotifyDataChanged, new int[]{R.id.eventList});
	}

	public static void notifyDataChanged(Context context) {
		AppWidgetUtils.notifyDataChanged(context, EventListAppWidgetProvider.class, new int[]{R.id.eventList});
	}

}
