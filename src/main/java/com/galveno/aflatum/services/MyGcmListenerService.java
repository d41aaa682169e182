/*
 * Turns incoming push messages into one system notification whose tap target is chosen from the
 * message's groupId. onMessageReceived reads message, head and groupId from the data bundle and
 * calls makeNotification only when message is non-empty. makeNotification is static, so any caller
 * with a Context can post the same kind of notification. The delivery, send and send-error
 * callbacks only pass through to the superclass.
 */
package com.galveno.aflatum.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.galveno.aflatum.AppWidgetActivity;
import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;

import ru.pelvomex.utils.Utils;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // Missing keys come back as null, and TextUtils.isEmpty treats null like an empty string,
        // so a bundle without "message" posts nothing.
        String message = data.getString("message");
        String head = data.getString("head");
        String groupId = data.getString("groupId");
        if (!TextUtils.isEmpty(message)) {
            makeNotification(this, groupId, head, message);
        }
    }

    public static void makeNotification(Context context, String groupId, String head, String message) {
        Intent intent = null;
        // A null or empty groupId skips all routing and falls through to a plain AuthActivity
        // launch.
        if (!TextUtils.isEmpty(groupId)) {
            int id = 0;
            // The id is the number after the last underscore, so "note_42" gives 42; a group id
            // without one leaves it at 0.
            if (groupId.matches(".*_\\d+")) {
                id = Integer.valueOf(groupId.substring(groupId.lastIndexOf("_") + 1));
            }
            // This test runs before the "event" branch, so "eventReminder_5" opens
            // AppWidgetActivity with event id 5 rather than the case event screen.
            if (groupId.contains("eventReminder")) {
                intent = new Intent(context, AppWidgetActivity.class);
                intent.setAction("ACTION_SHOW_EVENT");
                intent.putExtra("EXTRA_EVENT_ID", id);
            } else {
                intent = new Intent(context, AuthActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("cases_fragment_id", CasesActivity.ECasesFragments.CASE_TABS.ordinal());
                intent.putExtra("cases_param_id", id);
                // Order matters because contains is a substring test: "cases" also contains
                // "case", so it must be checked first to stop a "cases_…" group from being routed
                // as a single case.
                if (groupId.contains("cases")) {
                    intent = null;
                } else if (groupId.contains("case")) {
                    // открыть вкладки дела
                    intent.putExtra("cases_param_name", "cases_case_id");

                } else if (groupId.contains("tab")) {
                    // открыть вкладку дела
                    intent.putExtra("cases_param_name", "cases_tab_id");

                } else if (groupId.contains("note")) {
                    // открыть заметку дела
                    intent.putExtra("cases_param_name", "cases_note_id");

                } else if (groupId.contains("event")) {
                    // открыть событие дела
                    intent.putExtra("cases_param_name", "cases_event_id");

                } else if (groupId.contains("file")) {
                    // открыть файл дела
                    intent.putExtra("cases_param_name", "cases_file_id");

                } else {
                    // An unknown group drops the case extras, so the fallback below opens
                    // AuthActivity with no target.
                    intent = null;
                }
            }
        }
        if (intent == null) {
            intent = new Intent(context, AuthActivity.class);
        }
        // setFlags replaces every flag set earlier, so the final launch flags are exactly NEW_TASK
        // and CLEAR_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so it always carries the latest message's target.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        android.support.v4.app.NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Utils.getColor(context.getResources(), R.color.primary))
                .setContentTitle(TextUtils.isEmpty(head) ? context.getString(R.string.gcm_title) : head)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        // BigTextStyle lets the expanded notification show the whole message instead of the
        // single-line content text.
        Notification notification = new NotificationCompat.BigTextStyle(notificationBuilder)
                .bigText(message)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one, so at most one is
        // shown at a time.
        notificationManager.notify(0, notification);
    }
}
