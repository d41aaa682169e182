package com.galveno.aflatum;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.galveno.aflatum.services.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the files tests: it runs the app's UploadService for each startService the app makes, as
 * Android does (a service that stopped itself is destroyed, and the next start makes a new one); other apps that
 * hand over files (a file picker's content, a camera's pictures in the media store) or open them (a viewer); the
 * system's print service.
 */
final class FilesHost
{
	private final Application mApp;
	private ServiceController<UploadService> mUpload;
	private int mStartId;
	private java.io.File mPicture;

	FilesHost(Application app)
	{
		mApp = app;
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		MimeTypeMap types = MimeTypeMap.getSingleton();
		shadowOf(types).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(types).addExtensionMimeTypeMapping("png", "image/png");
		Printing.JOBS.clear();
	}

	/** The system's print service: it keeps the names of the jobs that apps hand it (their print dialog is not shown here). */
	@Implements(PrintManager.class)
	public static class Printing
	{
		static final List<String> JOBS = new ArrayList<>();

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
		{
			JOBS.add(printJobName);
			return null;
		}
	}

	/** Hands the started UploadService intents to the service; the app's other services are not the files' part. */
	void deliver()
	{
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null)
		{
			if (!intent.getComponent().getClassName().equals(UploadService.class.getName()))
				continue;
			stopIfDone();
			if (mUpload == null)
			{
				mUpload = Robolectric.buildService(UploadService.class, intent).create();
				mStartId = 0;
			}
			mUpload.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	/** Destroys the service once it stopped itself after its last start. */
	void stopIfDone()
	{
		if (mUpload != null && shadowOf(mUpload.get()).isStoppedBySelf() && shadowOf(mUpload.get()).getStopSelfId() == mStartId)
		{
			mUpload.destroy();
			mUpload = null;
		}
	}

	/** Whether an upload service runs. */
	boolean uploading()
	{
		stopIfDone();
		return mUpload != null;
	}

	/** AppDriver.waitFor, with the started services run meanwhile. */
	void waitFor(String what, BooleanSupplier condition)
	{
		AppDriver.waitFor(what, () ->
		{
			deliver();
			return condition.getAsBoolean();
		});
	}

	/** Content that another app offers at a content Uri, as a picker hands it over. */
	Uri content(String name, byte[] bytes)
	{
		Uri uri = Uri.parse("content://picker.example/documents/" + name);
		shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		return uri;
	}

	/** An installed app that views files of this type. */
	void viewer(String type)
	{
		ComponentName viewer = new ComponentName("viewer.example", "viewer.example.View");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		try
		{
			filter.addDataType(type);
		}
		catch (IntentFilter.MalformedMimeTypeException e)
		{
			throw new AssertionError(e);
		}
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	/** The next activity an activity started with this action, skipping others. */
	static Intent started(Activity activity, String action)
	{
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
			if (action.equals(intent.getAction()))
				return intent;
		throw new AssertionError("nothing started for " + action);
	}

	/** A camera app: the picture it takes lands in the media store. */
	void camera(java.io.File picture)
	{
		ComponentName camera = new ComponentName("camera.example", "camera.example.Capture");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(camera, filter);
		MediaStoreProvider.PICTURES.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		mPicture = picture;
	}

	/** The camera app takes its picture. */
	void takePicture()
	{
		MediaStoreProvider.PICTURES.add(mPicture.getPath());
	}

	/** The media store's images: their paths, oldest first. */
	public static class MediaStoreProvider extends ContentProvider
	{
		static final List<String> PICTURES = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
			for (int i = 0; i < PICTURES.size(); i++)
				cursor.addRow(new Object[] {PICTURES.get(i), i + 1});
			return cursor;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
