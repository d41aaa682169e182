package com.galveno.aflatum;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's part for the app's widgets, as Android's widget service and a launcher play it: placing a widget
 * of a provider that the manifest declares, the system's broadcasts to it, its views, and the lists and grids that
 * the launcher fills from the app's RemoteViewsService.
 */
final class WidgetHost
{
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private static int sNextId = 100;
	private static final Map<Intent.FilterComparison, IRemoteViewsFactory> FACTORIES = new HashMap<>();

	private WidgetHost()
	{
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static AppWidgetManager manager()
	{
		return AppWidgetManager.getInstance(app());
	}

	/**
	 * Places a widget of the provider at a size in dp: binds an id to the provider that the manifest's meta-data
	 * describes, then sends what the system sends: APPWIDGET_ENABLED for the provider's first widget, and
	 * APPWIDGET_UPDATE.
	 */
	static int place(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) throws Exception
	{
		deliverByName();
		ComponentName component = new ComponentName(app(), provider);
		boolean first = manager().getAppWidgetIds(component).length == 0;
		shadowOf(manager()).addInstalledProvider(info(component));
		int id = sNextId++;
		manager().bindAppWidgetIdIfAllowed(id, component, size(widthDp, heightDp));
		if (first)
			broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		return id;
	}

	/**
	 * Android hands a broadcast that names its receiver to that receiver alone; Robolectric also hands it to every
	 * other manifest receiver whose filter takes its action, so an APPWIDGET_UPDATE for one provider's widgets would
	 * reach the other provider too. The providers' filters are emptied, so that they are reached by name only, as
	 * the system and the app reach them.
	 */
	private static void deliverByName()
	{
		// and each update is applied to a new host view, as RemoteViews sets a list's adapter only under one
		shadowOf(manager()).setAlwaysRecreateViewsDuringUpdate(true);
		for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers())
			if (receiver.broadcastReceiver instanceof AppWidgetProvider)
				receiver.intentFilter = new IntentFilter();
	}

	/** The user resizes the widget: the launcher stores the new size, and the system tells the provider. */
	static void resize(int id, int widthDp, int heightDp)
	{
		Bundle size = size(widthDp, heightDp);
		manager().updateAppWidgetOptions(id, size);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(manager().getAppWidgetInfo(id).provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
	}

	private static Bundle size(int widthDp, int heightDp)
	{
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
		return size;
	}

	/** The provider's info, from the appwidget-provider XML that its receiver's meta-data names. */
	private static AppWidgetProviderInfo info(ComponentName component) throws Exception
	{
		ActivityInfo receiver = app().getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
		XmlResourceParser parser = app().getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (parser.next() != XmlPullParser.START_TAG)
			continue;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		info.providerInfo = receiver;
		info.initialLayout = parser.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		info.resizeMode = parser.getAttributeIntValue(ANDROID, "resizeMode", 0);
		return info;
	}

	static void broadcast(Intent intent)
	{
		app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the widget shows now. */
	static View view(int id)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager()).getViewFor(id);
	}

	/**
	 * A list or grid of the widget as the launcher fills it: it binds the RemoteViewsService that the app named with
	 * setRemoteAdapter, has its factory load the data, and lays the items out in the widget's own list, whose
	 * template the app set; a tap on an item then goes where the app pointed it.
	 */
	static AbsListView list(int id, int listId) throws Exception
	{
		AbsListView list = view(id).findViewById(listId);
		RemoteViewsAdapter remote = ReflectionHelpers.getField(list, "mRemoteAdapter");
		IRemoteViewsFactory factory = factory(remote.getRemoteViewsServiceIntent());
		factory.onDataSetChanged();
		List<View> items = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++)
			items.add(factory.getViewAt(i).apply(app(), list));
		list.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return items.size();
			}

			@Override
			public Object getItem(int position)
			{
				return items.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return items.get(position);
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 8000);
		return list;
	}

	/** The factory behind a RemoteViewsService intent, bound once as the launcher keeps its connection. */
	private static IRemoteViewsFactory factory(Intent intent) throws Exception
	{
		Intent.FilterComparison key = new Intent.FilterComparison(intent);
		IRemoteViewsFactory factory = FACTORIES.get(key);
		if (factory == null)
		{
			@SuppressWarnings("unchecked")
			Class<? extends RemoteViewsService> type = (Class<? extends RemoteViewsService>) Class.forName(intent.getComponent().getClassName());
			RemoteViewsService service = Robolectric.buildService(type, intent).create().get();
			factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
			FACTORIES.put(key, factory);
		}
		return factory;
	}

	/** Taps an item of a widget's list or grid (the whole row). */
	static void tapItem(AbsListView list, int position)
	{
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view of the widget or of one of its items. */
	static void tap(View view)
	{
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
