package com.galveno.aflatum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the replacement server (by the runner), then the launcher activity,
 * AuthActivity, under Robolectric, and writes a picture of its screen to target/screen.png.
 * Run by the README's start command; its name keeps it out of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A screen's next frame drops a view's finished animation; Robolectric's animation runner leaves it set. */
	private static void clearEndedAnimations(View view)
	{
		if (view.getAnimation() != null && view.getAnimation().hasEnded())
			view.clearAnimation();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clearEndedAnimations(((ViewGroup) view).getChildAt(i));
	}

	@Test
	public void start() throws Exception
	{
		Activity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
		for (int i = 0; i < 30; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = activity.getWindow().getDecorView();
		clearEndedAnimations(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen of " + activity.getClass().getSimpleName() + " is in target/screen.png");
	}
}
