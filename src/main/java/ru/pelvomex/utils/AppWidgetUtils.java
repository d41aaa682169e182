package ru.pelvomex.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AppWidgetUtils {
    /**
     * Получить идентификаторы наших виджетов
     *
     * @param context Контекст
     * @param clazz   Класс виджета
     * @return Идентификаторы
     */
    public static int[] getIds(Context context, Class<?> clazz) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Returns null when no AppWidgetManager is available, so callers must check for null as
        // well as an empty array.
        return appWidgetManager != null ? appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz)) : null;
    }

    /**
     * Обновление виджетов
     *
     * @param context               Контекст
     * @param clazz                 Класс виджета
     * @param isNotifyDataChanged   Уведомить об обновлении данных интерфейса
     * @param updateAppWidgetViewId Идентификаторы вьюх
     */
    @SuppressLint("NewApi")
    public static void update(Context context, Class<?> clazz, boolean isNotifyDataChanged, int[] updateAppWidgetViewId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
        // With no widgets placed nothing is sent and no views are notified.
        if (widgetIds == null || widgetIds.length <= 0) return;

        // Explicit broadcast to the provider class with every placed widget id, so its update
        // handling runs for all of them.
        Intent intent = new Intent(context, clazz);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);

        // Collection views are notified only when asked, on API 11+, and with at least one view
        // id.
        if (Utils.isAPI11plus() && isNotifyDataChanged && (updateAppWidgetViewId != null && updateAppWidgetViewId.length > 0)) {
            for (int viewId : updateAppWidgetViewId) {
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, viewId);
            }
        }
    }

    /**
     * Уведомить об изменении данных вьюхи
     *
     * @param context Контекст
     * @param clazz   Класс
     * @param ids     Идентификаторы вьюх
     */
    @TargetApi(11)
    public static void notifyDataChanged(Context context, Class<?> clazz, int[] ids) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
        if (!Utils.isAPI11plus() || widgetIds == null || widgetIds.length <= 0) return;

        // ids must be non-null; it is iterated without a check.
        for (int id : ids) {
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, id);
        }
    }

    /**
     * Get number of cells for the widget size
     *
     * @param size Size width (portrait) or height (landscape) widget
     * @return Cells
     */
    public static int getCellsBySize(int size) {
        int cellSize = Utils.isAPI14plus() ? 70 : 74;
        // Integer division truncates: a size of 250 gives 280 / 70 = 4 cells on API 14+ and 280 /
        // 74 = 3 before.
        return (size + 30) / cellSize;
    }
}
