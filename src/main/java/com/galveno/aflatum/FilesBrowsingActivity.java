/*
 * Shows one file from a case in a SlidingTabsFragment and runs the network and disk work that
 * fragment needs. loadData first checks for a local preview file. If one exists, it pages through
 * the tab's image list to find the opened file's index. Only then does it build the fragment. The
 * public helpers share mConnector, mToken and mCaseId, and they report back through a Handler: the
 * result goes in msg.obj, and an error string id goes in msg.what, where 0 means no error.
 * saveOtherFile, send and onDestroy together handle a locally edited copy: offer to upload it,
 * then delete it.
 */
package com.galveno.aflatum;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FilesFilter;
import com.galveno.aflatum.engine.FilesStore;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.sliding.SlidingTabsFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

public class FilesBrowsingActivity extends AppCompatActivity{
	private Connector mConnector;
	/**
	 * Filled only by loadData, one whole page at a time, until the page holding the opened file
	 * arrives; fragments read it through getFileInfoList().
	 */
	private List<FileInfo> mFileInfoList = new ArrayList<>();
	private FileInfo mFileInfo;
	private FilesFilter mFileFilter;
	/**
	 * Both are -1 when the intent lacks the extra; mTabId picks the list that is paged, while the
	 * preview lookup uses mFileInfo.tabId.
	 */
	private int mCaseId, mTabId;
	private String mToken;
	/**
	 * Index of the opened file in mFileInfoList, handed to SlidingTabsFragment; stays 0 when no
	 * preview file exists.
	 */
	private int mPosition = 0;
	private ProgressBar mProgress;
	/**
	 * mIsDeleteFile is set by saveOtherFile so onDestroy removes the edited copy; mIsDocument is
	 * cleared once a preview file is found.
	 */
	private boolean mIsDeleteFile = false, mIsDocument = true;

	/**
	 * Extra keys must match those read in onCreate; the result returns to the caller under
	 * CasesActivity.REQUEST_CODE_OPEN_FILE.
	 */
	public static void openFile(Activity activity, String token, int caseId, int tabId, FileInfo fileInfo, FilesFilter fileFilter) {
		Intent i = new Intent(activity, FilesBrowsingActivity.class);
		i.putExtra("auth_token", token);
		i.putExtra("cases_case_id", caseId);
		i.putExtra("cases_tab_id", tabId);
		i.putExtra("cases_file_info", fileInfo);
		i.putExtra("cases_file_filter", fileFilter);
		activity.startActivityForResult(i, CasesActivity.REQUEST_CODE_OPEN_FILE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsDeleteFile = false;
		setContentView(R.layout.files_browsing_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mProgress = (ProgressBar) findViewById(R.id.progress);

		Intent i = getIntent();
		if(i != null){
			mToken = i.getStringExtra("auth_token");
			mCaseId = i.getIntExtra("cases_case_id", -1);
			mTabId = i.getIntExtra("cases_tab_id", -1);
			mFileInfo = (FileInfo)i.getSerializableExtra("cases_file_info");
			mFileFilter = (FilesFilter)i.getSerializableExtra("cases_file_filter");
			// Overrides the caller's choice so that paging in getFileInfoList(offset) only asks
			// for images.
			if(mFileFilter != null) mFileFilter.filter = Const.EFilesExtFilter.IMAGES;
		}

		mConnector = new Connector(this);
		// Must run after the extras and mConnector are set, because loadData reads mFileInfo,
		// mFileFilter and mToken.
		loadData();
	}

	/**
	 * super is not called, so nothing is written into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		boolean result = true;
		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			// Returning true consumes the hardware menu key after opening the toolbar menu.
			getSupportActionBar().openOptionsMenu();
			break;

		default:
			result = super.onKeyDown(keycode, e);
			break;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Makes the toolbar's up arrow act like the back key.
				onBackPressed();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsDeleteFile) FilesStore.deleteOtherFile(this, mCaseId, mFileInfo);
		// The temporary cache is emptied on every destroy, whether or not a local copy was
		// deleted.
		Utils.clearDirectory(Const.getFolderOutAppTempCache(this));
	}

	private void loadData(){
		mProgress.setVisibility(View.VISIBLE);
		Utils.executeSingle(new Runnable() {
			@Override
			public void run() {
				int position = -1;
				File file = FilesStore.getPreviewFile(FilesBrowsingActivity.this, mCaseId, mFileInfo.tabId, mFileInfo.name);
				// A preview file marks the file as an image; without one it stays a document, the
				// list stays empty and the position stays 0.
				if(file.exists()) {
					mIsDocument = false;
					int offset = 0;
					// Page through the list until the opened file is found
					while (position == -1){
						try {
							// Pages hold up to 100 entries. Example: the file sits at index 130,
							// page one (offset 0) has no match, and page two (offset 100) matches
							// at i=30, giving position 130.
							List<FileInfo> list = getFileInfoList(offset);
							// An empty or null page means the list ended without a match.
							if(list == null || list.size() == 0) break;
							for (int i = 0; i < list.size(); i++) {
								if (mFileInfo.id == list.get(i).id) {
									position = offset + i;
									break;
								}
							}
							offset += list.size();

							mFileInfoList.addAll(list);
						} catch (ServiceException e) {
							e.printStackTrace();
							// A service error stops paging and keeps what was already loaded.
							break;
						}
					}

					// Fallback: the opened file is appended, so with 250 unmatched entries it gets
					// index 250.
					if(position == -1 || mFileInfoList.size() == 0){
						mFileInfoList.add(mFileInfo);
						position = mFileInfoList.size() - 1;
					}
				}
				// Both 0 and -1 leave mPosition at its default of 0.
				if(position > 0) mPosition = position;
				// Skips the fragment transaction when the activity is already closing.
				if (FilesBrowsingActivity.this.isFinishing()) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgress.setVisibility(View.INVISIBLE);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						SlidingTabsFragment sf = SlidingTabsFragment.newInstance(mCaseId, mPosition, mFileInfo);
						ft.replace(R.id.content_frame, sf);
						ft.commit();
					}
				});
			}
		});
	}

	public List<FileInfo> getFileInfoList(){
		return mFileInfoList;
	}

	/**
	 * Static, and it loads the token from DataStore, so it needs only a Context; the URL string
	 * goes in msg.obj.
	 */
	public static void getFileUrl(final Context context, final FileInfo fileInfo, final boolean isCopy, final Handler handler){
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String token = DataStore.loadToken(context);
					Connector connector = new Connector(context);
					msg.obj = connector.files_getUrl(token, fileInfo, isCopy ? Connector.FILE_TYPE_COPY : Connector.FILE_TYPE_SOURCE);
				} catch (ServiceException e) {
					e.printStackTrace();
					msg.what = e.getMessageId();
				}
				if(handler != null) handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Unless forceLoad is set, a cached image or a copy of fileInfo.path is used first; otherwise
	 * the file is downloaded. The handler is used without a null check and also receives progress
	 * from httpDownload.
	 */
	public void getImageFile(final FileInfo fileInfo, final boolean forceLoad, final boolean isCopy, final Handler handler){
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				if(!forceLoad) {
					File file = FilesStore.getImageFile(FilesBrowsingActivity.this, mCaseId, fileInfo);
					if(!file.exists() && fileInfo.path != null){
						File exFile = new File(fileInfo.path);
						if(exFile.exists()) Utils.copyFile(exFile, file);
					}

					if (file.exists()) {
						msg.obj = file;
						handler.sendMessage(msg);
						return;
					}
				}
				try {
					String url = mConnector.files_getUrl(mToken, fileInfo, isCopy ? Connector.FILE_TYPE_COPY : Connector.FILE_TYPE_SOURCE);
					// previewUrl decides whether the file goes to the image store or the
					// other-files store; partFile is the matching temporary location.
					File file = FilesStore.getFile(FilesBrowsingActivity.this, mCaseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FilesStore.FILE_TYPE_IMAGE : FilesStore.FILE_TYPE_OTHER);
					File partFile = FilesStore.getFile(FilesBrowsingActivity.this, mCaseId, fileInfo.tabId, fileInfo.id, fileInfo.name, fileInfo.ext, fileInfo.previewUrl != null ? FilesStore.FILE_TYPE_IN_APP_TEMP : FilesStore.FILE_TYPE_OUT_APP_TEMP);
					// Retry the download until it succeeds, the file is missing on the server or the activity closes
					while (!isFinishing()){
						try{
							NetworkUtils.httpDownload(url, partFile, handler);
							// Downloading into partFile and renaming it means the final file only
							// appears once it is complete.
							partFile.renameTo(file);
							break;
						}catch (UnknownHostException e1){
							// A missing host waits 5 s before retrying, other failures wait 1 s,
							// and FileNotFoundException stops without retrying.
							Thread.sleep(5000);
						}catch (FileNotFoundException e1){
							break;
						}catch (Exception e1){
							Thread.sleep(1000);
						}
					}

					// Success is judged by the final file existing, so a failed rename or an
					// abandoned loop reports file_fail_open_label.
					if(file.exists()) msg.obj = file;
					else msg.what = R.string.file_fail_open_label;
				} catch (ServiceException e) {
					e.printStackTrace();
					msg.what = e.getMessageId();
				} catch (Exception e){
					e.printStackTrace();
					msg.what = R.string.err_unknown;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public List<FileInfo> getFileInfoList(int offset) throws ServiceException{
		// Fixed page size of 100; sort, name and extension come from mFileFilter, which must not
		// be null.
		return mConnector.files_getList(mToken, mTabId, 100, offset, mFileFilter.sort.order, mFileFilter.sort.sort, mFileFilter.name, mFileFilter.filter.ext);
	}

	public boolean isOpenDocument() {
		return mIsDocument;
	}

	/**
	 * Runs the upload on the calling thread; send calls it from a runnable passed to
	 * Utils.execute.
	 */
	public void uploadFileEdit(int fileId, int ownerId, File image, Handler handler){
		int msgId = 0;
		try {
			int status = mConnector.files_edit_upload(mToken, fileId, ownerId, null, image);
			// On success the handler gets the uploaded file in obj and the returned status in
			// what.
			if(status != Connector.RESULT_FAIL_ID){
				showToast(R.string.file_success_upload_label);
				if(handler != null){
					Message msg = new Message();
					msg.obj = image;
					msg.what = status;
					handler.sendMessage(msg);
					return;
				}
			}
		} catch (ServiceException e) {
			e.printStackTrace();
			msgId = e.getMessageId();
			showToast(e.getMessageId());
		}
		// Reached on RESULT_FAIL_ID (msgId 0) or on a service error (its message id).
		if(handler != null) handler.sendEmptyMessage(msgId);
	}

	private void send(){
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.send_to_server_label), getString(R.string.loading_label), true, false);
		// Any message, success or failure, closes the dialog and finishes the activity.
		final Handler handler = new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				try{
					dialog.dismiss();
					FilesBrowsingActivity.this.finish();
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
		});

		final Context activity = this;
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				// Uploads the local edited copy under the original file's id and owner.
				File otherFile = FilesStore.getOtherFile(activity, mCaseId, mFileInfo);
				uploadFileEdit(mFileInfo.id, mFileInfo.ownerId, otherFile, handler);
			}
		});
	}

	/**
	 * lastModified is the copy's timestamp taken earlier; a different current value means it was
	 * edited. Values of 0 or less do nothing. Otherwise the copy is marked for deletion in
	 * onDestroy.
	 */
	public void saveOtherFile(long lastModified){
		if(lastModified > 0){
			mIsDeleteFile = true;
			File otherFile = FilesStore.getOtherFile(this, mCaseId, mFileInfo);
			if(otherFile.exists() && otherFile.lastModified() != lastModified){
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								send();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								finish();
								break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so the user must choose: yes uploads and then finishes, no
				// finishes at once.
				builder.setCancelable(false);
				builder.setTitle(R.string.file_change_label);
				builder.setMessage(R.string.want_send_file_to_server_label);
				builder.setNegativeButton(R.string.no_label, dialogClickListener);
				builder.setPositiveButton(R.string.yes_label, dialogClickListener);
				builder.show();
			}else finish();
		}
	}

	public void getCommentList(final int fileId, final int ownerId, final Handler handler){
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// arg1 carries fileId so the handler can tell which file the comments belong to.
				msg.arg1 = fileId;
				try {
					msg.obj = mConnector.files_getComments(mToken, fileId, ownerId);
				} catch (ServiceException e) {
					e.printStackTrace();
					msg.what = e.getMessageId();
					// Errors are shown as a toast and also passed to the handler.
					showToast(msg.what);
				}
				if(handler != null) handler.sendMessage(msg);
			}
		});
	}

	public void createComment(final int fileId, final int ownerId, final int pageNum, final float xAxis, final float yAxis, final String text, final int parentId, final Handler handler){
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int msgId = 0;
				try {
					mConnector.files_createComment(mToken, fileId, ownerId, pageNum, xAxis, yAxis, text, parentId);
				} catch (ServiceException e) {
					e.printStackTrace();
					msgId = e.getMessageId();
					showToast(msgId);
				}
				// An empty message with 0 means the comment was created.
				if(handler != null) handler.sendEmptyMessage(msgId);
			}
		});
	}

	public void updateComment(final int commentId, final float xAxis, final float yAxis, final String text, final Handler handler){
		Utils.execute(new Runnable() {
			@Override
			public void run() {
				int msgId = 0;
				try {
					mConnector.files_updateComment(mToken, commentId, xAxis, yAxis, text);
				} catch (ServiceException e) {
					e.printStackTrace();
					msgId = e.getMessageId();
				}
				// Unlike createComment, errors are not toasted here; only the id is sent.
				if(handler != null) handler.sendEmptyMessage(msgId);
			}
		});
	}

	public void deleteComment(final int commentId, final Handler handler){
		// The delete call runs only after the positive button; cancel does nothing.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progressDialog = ProgressDialog.show(FilesBrowsingActivity.this, getString(R.string.comment_deleting_label),
						getString(R.string.please_wait_label), true, false);
				Utils.execute(new Runnable() {
					@Override
					public void run() {
						int msgId = 0;
						try {
							mConnector.files_deleteComment(mToken, commentId);
						} catch (ServiceException e) {
							e.printStackTrace();
							msgId = e.getMessageId();
						}
						if(handler != null) handler.sendEmptyMessage(msgId);
						progressDialog.dismiss();
					}
				});
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.comment_delete_label);
		dialog.setMessage(R.string.dialog_comment_delete_label);
		dialog.setPositiveButton(R.string.delete_label, listener);
		dialog.setNegativeButton(R.string.cancel_label, null);
		dialog.show();
	}

	public void showToast(final int msgId){
		// A 0 id is ignored, so callers can pass their msgId unchecked; posting to the UI thread
		// lets background runnables call it.
		if(msgId != 0) runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(FilesBrowsingActivity.this, msgId, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 30);
				toast.show();
			}
		});
	}
}
