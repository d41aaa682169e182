/*
 * Deletes events on the server and in the local database, then reports back. Every event is first
 * marked deleted and unsynced, and events with a server id are sent to the server one at a time.
 * Only an access-denied reply reverts an event's flags. The database pass then updates or removes
 * the events still marked deleted. Both widgets are refreshed, the handler gets an error message
 * id or 0, and the progress dialog is cancelled.
 */
package com.galveno.aflatum;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.galveno.aflatum.database.DataBase;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.provider.CalendarAppWidgetProvider;
import com.galveno.aflatum.provider.EventListAppWidgetProvider;

class DeleteEventsTask implements Runnable {
    private final Context context;
    private final EventInfo[] eventInfos;
    private final ProgressDialog progressDialog;
    private final Handler handler;

    DeleteEventsTask(Context context, EventInfo[] eventInfos, Handler handler, ProgressDialog progressDialog) {
        this.context = context;
        this.eventInfos = eventInfos;
        this.handler = handler;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        String accessToken = DataStore.loadToken(context);

        Connector connector = new Connector(context);
        // Stays 0 unless a deletion is denied; with several denials, the last one's message id is
        // kept.
        int errorMessageId = 0;
        for (EventInfo eventInfo : eventInfos) {
            eventInfo.sync = false;
            eventInfo.deleted = true;

            // Events with an id of 0 or below have no server id, so they skip the network call.
            if (eventInfo.id > 0) {
                try {
                    connector.events_delete(accessToken, new int[]{eventInfo.id});
                } catch (ServiceException e1) {
                    e1.printStackTrace();
                    // Only access-denied restores the event; other service errors leave it marked
                    // deleted and unsynced, so it is still written below.
                    switch (e1.getCode()) {
                        case ServiceException.E_ACCESS_DENIED:
                            errorMessageId = e1.getMessageId();
                            eventInfo.sync = true;
                            eventInfo.deleted = false;
                            break;
                    }
                }
            }
        }

        DataBase database = DataBase.get(context);
        if (database != null && database.isOpen()) {
            for (EventInfo eventInfo : eventInfos) {
                // Denied events are left untouched. Server-known events keep their row, updated
                // with the new flags; local-only rows are removed, so _id 17 gives the delete
                // selection "_id=17".
                if (eventInfo.deleted) {
                    if (eventInfo.id > 0) {
                        database.update("events", "id" + "=" + eventInfo.id, eventInfo.toContentValues());
                    } else {
                        database.delete("events", "_id" + "=" + eventInfo._id);
                    }
                }

            }

            database.close();
        }

        // Both widgets are notified even when the database could not be opened.
        EventListAppWidgetProvider.notifyDataChanged(context);
        CalendarAppWidgetProvider.notifyDataChanged(context);

        if (handler != null) {
            // The message's what field carries errorMessageId, so 0 tells the handler no deletion
            // was denied.
            handler.sendEmptyMessage(errorMessageId);
        }

        progressDialog.cancel();
    }
}
