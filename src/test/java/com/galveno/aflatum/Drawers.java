package com.galveno.aflatum;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

import static com.galveno.aflatum.AppDriver.waitFor;

/** The main screen's navigation drawer as the tests see it: its list of items by identifier. */
final class Drawers
{
	private Drawers()
	{
	}

	static ListView list(CasesActivity cases)
	{
		ListView[] found = new ListView[1];
		waitFor("the drawer", () -> (found[0] = find(cases.getWindow().getDecorView())) != null);
		return found[0];
	}

	private static ListView find(View root)
	{
		if (root instanceof ListView && ((ListView) root).getCount() > 0
				&& ((ListView) root).getItemAtPosition(((ListView) root).getCount() - 1) instanceof IDrawerItem)
			return (ListView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				ListView found = find(((ViewGroup) root).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The identifiers of the items the drawer shows (dividers left out). */
	static List<Integer> items(ListView drawer)
	{
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < drawer.getCount(); i++)
			if (drawer.getItemAtPosition(i) instanceof IDrawerItem && ((IDrawerItem) drawer.getItemAtPosition(i)).getIdentifier() > 0)
				ids.add(((IDrawerItem) drawer.getItemAtPosition(i)).getIdentifier());
		return ids;
	}

	static int position(ListView drawer, int identifier)
	{
		for (int i = 0; i < drawer.getCount(); i++)
			if (drawer.getItemAtPosition(i) instanceof IDrawerItem && ((IDrawerItem) drawer.getItemAtPosition(i)).getIdentifier() == identifier)
				return i;
		throw new AssertionError("no drawer item " + identifier);
	}

	/** The row of an item, as the drawer's adapter draws it. */
	static View row(ListView drawer, int identifier)
	{
		int position = position(drawer, identifier);
		return drawer.getAdapter().getView(position, null, drawer);
	}

	/** A tap on an item. */
	static void click(ListView drawer, int identifier)
	{
		int position = position(drawer, identifier);
		drawer.performItemClick(row(drawer, identifier), position, drawer.getItemIdAtPosition(position));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
