package com.galveno.aflatum;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What a user's hand does in the tests: taps, typing, and waiting while the app's worker threads answer. */
final class AppDriver
{
	private AppDriver()
	{
	}

	/**
	 * Runs the main looper, its clock going on 50 ms a turn (animations, timers), until the condition holds; the
	 * app's calls run on its own worker threads meanwhile.
	 */
	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	static void click(View view)
	{
		shadowOf(Looper.getMainLooper()).idle();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(View view, String text)
	{
		((TextView) view).setText(text);
	}

	static boolean shown(View view)
	{
		return view != null && view.isShown();
	}

	static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	/** The shown view whose text is exactly this, anywhere under the root; null when none. */
	static TextView findText(View root, String text)
	{
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown())
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first view of this class under the root, depth first; null when none. */
	static <T extends View> T find(View root, Class<T> type)
	{
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
