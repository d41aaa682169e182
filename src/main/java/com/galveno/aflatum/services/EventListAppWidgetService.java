/*
 * Supplies the factory that fills the event list widget's collection views, handing an
 * EventListProvider the application context and the binding intent.
 */
package com.galveno.aflatum.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.galveno.aflatum.provider.EventListProvider;

public class EventListAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new EventListProvider(getApplicationContext(), intent);
    }

}
