/*
 * Queues file uploads for a case in an IntentService. Each start request is counted on the main
 * thread, added to a pending list on a background executor when it carries a path, and then
 * uploaded one at a time on the worker thread, which first copies the content Uri into the path
 * when no file is there. Results go out as broadcasts, and one notification shows upload progress
 * while the service is in the foreground, then a summary. A stop request sets a flag that the
 * worker reads through an ICancel before and after each upload call.
 */
package com.galveno.aflatum.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.ICancel;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.fragments.CaseTabsFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class UploadService extends IntentService{

	/**
	 * Actions are the fully qualified class name plus a suffix; onStartCommand compares them
	 * ignoring case.
	 */
	private static final String ACTION_START = UploadService.class.getName().concat(".ACTION_START");
	private static final String ACTION_GET_FILES = UploadService.class.getName().concat(".ACTION_GET_FILES");
	private static final String ACTION_STOP = UploadService.class.getName().concat(".ACTION_STOP");

	private static final String EXTRA_PATH = "EXTRA_PATH";
	private static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_TAB_ID = "EXTRA_TAB_ID";
	private static final String EXTRA_CASE_ID = "EXTRA_CASE_ID";
	
	/**
	 * Pending uploads, guarded by the service's monitor: both synchronized methods and the removal
	 * block in onHandleIntent lock on this.
	 */
	private List<FileInfo> mFilesList;
	private NotificationManager mNotificationManager;
	/**
	 * Derived from the clock and truncated to int; startForeground and every notify use this one
	 * id, so each update replaces the same notification.
	 */
	private int mNotifyId;
	/**
	 * Built lazily on the first updateNotification call and then reused, so the stop button is
	 * added at most once.
	 */
	private NotificationCompat.Builder mNotifyBuilder;
	private Connector mConnector;
	private String mToken;
	/**
	 * Incremented once per start request, even when the request has no path.
	 */
	private int mFileCounter; // счетчик файлов для загрузки
	/**
	 * Incremented on the worker thread only for uploads that end with errId 0; when it equals
	 * mFileCounter, every queued file succeeded.
	 */
	private int mFileCountUpload; // количество загруженых файлов в списке загрузки
	private boolean mCancelUpload;
	private ICancel mCancel;

	/**
	 * Path and Uri are optional extras, but uploadFile returns null without a path, so such a
	 * request is counted and never broadcast.
	 */
	public static void start(Context context, String path, Uri uri, int caseId, int tabID) {
		Intent intent = new Intent(context, UploadService.class);
		intent.setAction(ACTION_START);
		if(path != null)
			intent.putExtra(EXTRA_PATH, path);
		if(uri != null)
			intent.putExtra(EXTRA_URI, uri);
		intent.putExtra(EXTRA_CASE_ID, caseId);
		intent.putExtra(EXTRA_TAB_ID, tabID);
		context.startService(intent);
	}
	
	/**
	 * The service answers by broadcasting each pending entry separately.
	 */
	public static void getFiles(Context context) {
		Intent intent = new Intent(context, UploadService.class);
		intent.setAction(ACTION_GET_FILES);
		context.startService(intent);
	}
	
	public UploadService(String name) {
		super(name);
	}
	
	/**
	 * The system calls the no-argument constructor; IntentService needs the name for its worker
	 * thread.
	 */
	public UploadService() {
		this(UploadService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mConnector = new Connector(this);
		// Loaded once per service instance, so every upload in this run uses the same token.
		mToken = DataStore.loadToken(this);
		mFileCounter = 0;
		mFileCountUpload = 0;
		mCancelUpload = false;
		mCancel = new ICancel() {
			
			@Override
			public boolean isCancel() {
				return mCancelUpload;
			}
		};
		mFilesList = new ArrayList<>();
		mNotifyId = (int) System.currentTimeMillis();
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The superclass call queues the intent for onHandleIntent; stop and list requests are
		// queued too but ignored there.
		super.onStartCommand(intent, flags, startId);
		if (intent != null && intent.getAction() != null){
			// This runs on the main thread before the worker handles the intent, so mFileCounter
			// counts every queued file at once. The list entry is added on a background executor.
			// After a cancel the summary stays; the progress is not shown again.
			if (intent.getAction().equalsIgnoreCase(ACTION_START)){
				Utils.execute(new Runnable() {
					
					@Override
					public void run() {
						updateFilesList(intent);
					}
				});
				mFileCounter++;
				updateNotification(mCancelUpload);
			} else if (intent.getAction().equalsIgnoreCase(ACTION_STOP)){
				mCancelUpload = true;
				updateNotification(true);
			} else if (intent.getAction().equalsIgnoreCase(ACTION_GET_FILES)){
				Utils.execute(new Runnable() {
					
					@Override
					public void run() {
						sendFilesList();
					}
				});
			}
		}
		return START_NOT_STICKY;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Entries are matched by action, so only start requests reach the upload; the others were
		// fully handled in onStartCommand.
		if (intent != null && intent.getAction().equalsIgnoreCase(ACTION_START)){
			Uri uri = null;
			String path = null;
			if (intent.hasExtra(EXTRA_URI))
				uri=intent.getParcelableExtra(EXTRA_URI);
			if (intent.hasExtra(EXTRA_PATH))
				path = intent.getStringExtra(EXTRA_PATH);
			// A missing case or tab id is sent to the server as 0.
			int caseId = intent.getIntExtra(EXTRA_CASE_ID, 0);
			int tabId = intent.getIntExtra(EXTRA_TAB_ID, 0);
			
			// Returns null only when the request had no path.
			FileInfo fi = uploadFile(caseId, tabId, uri, path, mCancel);
			if (fi != null){
				// Only a successful upload removes its own entry from mFilesList, under the lock
				// that adds and lists them. A failed file stays listed but still reaches the UI
				// through sendUpdateFile.
				if (fi.errId == 0){
					// The first entry whose path matches is removed, so with duplicate paths one
					// entry goes per successful upload.
					mFileCountUpload++;
					synchronized (this) {
						for (int i = 0; i < mFilesList.size(); i++) {
							if (mFilesList.get(i).path.equals(path)) {
								mFilesList.remove(i);
								break;
							}
						}
					}
				}
				sendUpdateFile(fi);
				// After a cancel the summary stays; the progress is not shown again.
				updateNotification(mCancelUpload);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The summary is shown again last, so no progress shown meanwhile outlives the service, a
		// cancel's included. With no queued files there is no notification to finish.
		if (mFileCounter > 0)
			updateNotification(true); /* служба завершена, показываем пользователю итог загрузки */
		// sendFilesList checks for null because an executor task can still run after this point.
		mFilesList = null;
		mNotifyBuilder = null;
		mConnector = null;
	}
	
	private synchronized void updateFilesList(Intent intent){
		if (intent.hasExtra(EXTRA_PATH)){
			String path = intent.getStringExtra(EXTRA_PATH);
			int tabId = intent.getIntExtra(EXTRA_TAB_ID, 0);
			mFilesList.add(new FileInfo(new File(path), tabId));
		}
	}
	
	/**
	 * An empty list sends nothing, so the receiver gets no explicit empty result.
	 */
	private synchronized void sendFilesList(){
		if(mFilesList != null)
			for (FileInfo fileInfo : mFilesList){
				Intent upInfo = new Intent(CaseTabsFragment.ACTION_RESULT_FILES_LIST);
				upInfo.putExtra("cases_file_info", fileInfo);
				sendBroadcast(upInfo);
			}
	}
	
	private void sendUpdateFile(FileInfo fileInfo){
		Intent upInfo = new Intent(CaseTabsFragment.ACTION_UPDATE_FILE);
		upInfo.putExtra("cases_file_info", fileInfo);
		
		sendBroadcast(upInfo);
	}
	
	private FileInfo uploadFile(int caseId, int tabId, Uri uri, String path, ICancel cancel){
		FileInfo fileInfo = null;
		// Without a path nothing is uploaded and null is returned.
		if (path != null){ // путь должен быть всегда
			File file = new File(path);
			fileInfo = new FileInfo(file, tabId);
			
			try {
				// Checking before the copy skips every file that is still queued once a stop has
				// arrived.
				if (cancel != null && cancel.isCancel())
					throw new ServiceException(ServiceException.E_CANCELED_ACTION);
				boolean bDeleteFile = false;
				// The copy runs only when the path is missing and a Uri is given; the file is
				// marked for deletion only after the copy completes.
				if (!file.exists() && uri != null){
					/* Файл отсутствует, значит необходимо скопировать из ContentUri */
					OutputStream outStream = null;
					InputStream inStream = null;
					try {
						inStream= this.getContentResolver().openInputStream(uri);
						outStream = new FileOutputStream(file, true);
						Utils.copyStream(inStream, outStream, 0, null);
						bDeleteFile = true; /* помечаем что файл временный, после загрузки удаляем */
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (outStream != null){
							try {
								outStream.flush();
								outStream.close();
							} catch (IOException e) {}
						}
						if (inStream != null){
							try {
								inStream.close();
							} catch (IOException e) {}
						}
					}
				}
				// The upload call itself gets no cancel hook, so a stop is noticed only after it
				// returns.
				fileInfo.setFileInfo(mConnector.files_upload(mToken, caseId, tabId, uri, file));
				if (cancel != null && cancel.isCancel())
					throw new ServiceException(ServiceException.E_CANCELED_ACTION);
				
				if (bDeleteFile) /* чистим за собой, удаляем временный файл */
					file.delete();

				// mFileCountUpload does not yet include this file, so with 3 queued and 2 done, 2
				// == 3 - 1 refreshes user info; if an earlier upload failed, it is skipped.
				if (mFileCountUpload == mFileCounter - 1){
					/* Загрузили последний файл из списка, получаем информацию о пользователе. */
					CasesActivity.updateUserInfo(this, mConnector, mToken);
				}
			} catch (ServiceException e) {
				e.printStackTrace();
				// A cancel overrides whatever error the exception carried with the user-cancelled
				// label.
				fileInfo.errId = e.getMessageId();
				if (cancel != null && cancel.isCancel())
					fileInfo.errId = R.string.user_canceled_label;
			}
		}
		return fileInfo;
	}
	
	@SuppressLint("InlinedApi")
	private void updateNotification(boolean finish){
		// If the first call is already a finish, the service never enters the foreground and no
		// stop button is added.
		if (mNotifyBuilder == null){
			Intent notifyIntent = new Intent(this, CasesActivity.class);
			/* повторный запуск активити не создаем, используем уже запущеную */
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mNotifyBuilder = new NotificationCompat.Builder(this)
								.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
								.setContentIntent(PendingIntent.getActivity(this, 0,  notifyIntent, 0));
			// The stop button needs API 16 or higher; on older devices progress shows without it.
			if (!finish){
				startForeground(mNotifyId, mNotifyBuilder.build());
				if (Utils.isAPI16plus()){ // начиная с 4.1 можно добавлять кнопки
					PendingIntent stopIntent = PendingIntent.getService(this, 0, new Intent(this, UploadService.class).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);
					mNotifyBuilder.addAction(R.drawable.ic_action_cancel, getString(R.string.cancel_label), stopIntent);
				}
			}
		}
		if (finish){
			// Cancel text wins; otherwise success needs every counted file uploaded, so 2 of 3
			// shows the could-not-load text with the error category.
			mNotifyBuilder.setContentTitle(getString(R.string.file_loading_label))
					.setContentText(mCancelUpload ? getString(R.string.user_canceled_label) : 
						mFileCountUpload == mFileCounter ? getString(R.string.completed_success_label) : getString(R.string.could_not_load_file_label))
					.setSmallIcon(android.R.drawable.stat_sys_upload_done)
					.setCategory(mCancelUpload || mFileCountUpload == mFileCounter ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_ERROR)
					.setOngoing(false)
					.setAutoCancel(true)
					.setProgress(0, 0, false)
					.mActions.clear(); // кнопку очищаем, операция завершена.
			// Passing false leaves the summary visible after leaving the foreground; setAutoCancel
			// lets a tap dismiss it.
			stopForeground(false);
		} else {
			// Shows an indeterminate bar with uploaded/queued, e.g. "1/3", and the queued count in
			// the title.
			mNotifyBuilder.setContentTitle(getString(R.string.file_loading_label).concat(" (" + mFileCounter + ")"))
					.setContentText(getString(R.string.load_label).concat(" " + mFileCountUpload + "/" + mFileCounter))
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.setCategory(NotificationCompat.CATEGORY_PROGRESS)
					.setOngoing(true)
					.setAutoCancel(false)
					.setProgress(0, 0, true);
		}
		mNotificationManager.notify(mNotifyId, mNotifyBuilder.build());
	}
}
