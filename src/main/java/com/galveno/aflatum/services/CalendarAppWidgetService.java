/*
 * Supplies the factory that fills the calendar widget's collection views, handing a
 * CalendarProvider the application context and the binding intent.
 */
package com.galveno.aflatum.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.galveno.aflatum.provider.CalendarProvider;

public class CalendarAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarProvider(getApplicationContext(), intent);
    }
}
