/*
 * Backs a grid or list view of files and folders, keeping each row as a map keyed by the KEY_
 * constants. Folders are inserted at the front and files appended, so folders form a leading
 * block, and the folder and file counts depend on that order. getView fills a recycled or newly
 * inflated row from the map and shows progress while a file uploads or its preview is prepared. A
 * missing preview is built or downloaded on a background task, which posts the view holder back to
 * mHandler so the image is set on the handler's thread. Edit and delete actions go to
 * IAdapterCallback, and remove(...) updates the list afterwards.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.ColorItem;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FilesStore;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.MyDateFormatSymbols;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

/**
 * Адаптер для списка и грида файлов
 */

public class FilesListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Keys of each row map; addItem writes them and the getters cast the values back, so a value's
     * type must stay as addItem stores it (Integer ids and type, String name, path, ext, URL, date
     * and color).
     */
    private static final String KEY_FILE_ID = "KEY_FILE_ID";
    private static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    private static final String KEY_FILE_OWNER_ID = "KEY_FILE_OWNER_ID";
    private static final String KEY_FILE_TAB_ID = "KEY_FILE_TAB_ID";
    private static final String KEY_FILE_TMP_ID = "KEY_FILE_TMP_ID";
    private static final String KEY_FILE_TYPE = "KEY_FILE_TYPE";
    private static final String KEY_FILE_NAME = "KEY_FILE_NAME";
    private static final String KEY_FILE_EXT = "KEY_FILE_EXT";
    /**
     * Holds null, an Integer drawable id or a String path to a preview image file;
     * loadPreviewImage branches on which of the three it finds.
     */
    private static final String KEY_PREVIEW_IMG = "KEY_PREVIEW_IMG";
    private static final String KEY_PREVIEW_URL = "KEY_PREVIEW_URL";
    private static final String KEY_FILE_DATE_ADD = "KEY_FILE_DATE_ADD";
    private static final String KEY_FILE_ERROR_ID = "KEY_FILE_ERROR_ID";
    private static final String KEY_FOLDER_COLOR = "KEY_FOLDER_COLOR";
    /**
     * Values of KEY_FILE_TYPE; only TYPE_FOLDER is tested, so any other value counts as a file.
     */
    private static final int TYPE_FILE = 1;
    private static final int TYPE_FOLDER = 2;
    /**
     * The caller's list is kept by reference, so rows added or removed through the adapter change
     * that same list.
     */
    private List<HashMap<String, Object>> mData;
    private Context mContext;
    private IAdapterCallback mCallback;
    /**
     * Stored dates are parsed with a fixed US-locale pattern, while the output formatter gets its
     * pattern replaced on every getDateTime call and uses month names from R.array.notes_months.
     */
    private SimpleDateFormat mInDateFormat;
    private SimpleDateFormat mOutDateFormat;
    /**
     * Set once in the constructor, so "today" and "yesterday" are measured against when the
     * adapter was built, not when a row is drawn; mFileCalendar is scratch space reused for each
     * parsed date.
     */
    private Calendar mNowCalendar;
    private Calendar mFileCalendar;
    /**
     * Each ViewHolder records the mode it was inflated for, so changing this makes getView inflate
     * fresh rows instead of reusing old ones.
     */
    private boolean mIsGridView = true;
    private int mGridResId;
    private int mListResId;
    /**
     * Created without an explicit Looper, so it runs on the thread that constructs the adapter;
     * background preview tasks post here to touch views only on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Returning false leaves the message unhandled once the list has been emptied.
                if (getCount() == 0) {
                    return false;
                }
                ViewHolder viewHolder = (ViewHolder) msg.obj;
                // msg.what is the row's file id, so progress is hidden only for rows with a
                // positive id; an uploading row (id zero or less) keeps its spinner.
                if (viewHolder.progressPreview != null && msg.what > 0) {
                    viewHolder.progressPreview.setVisibility(View.INVISIBLE);
                }
                // The tag names the preview of the row the view shows now; a task that finished
                // for an earlier row only shows that preview, once it is there.
                if (viewHolder.previewImg.getTag() != null
                        && new File((String) viewHolder.previewImg.getTag()).exists()) {
                    viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    viewHolder.previewImg.setImageBitmap(BitmapFactory.decodeFile(
                            (String) viewHolder.previewImg.getTag()));
                    viewHolder.previewImg.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });
    /**
     * Passed to FilesStore.getPreviewFile in addItem to choose where preview files live.
     */
    private int mCaseId;

    public FilesListAdapter(Context context, int caseId, IAdapterCallback callback,
                            List<HashMap<String, Object>> data, int gridResId, int listResId) {
        mGridResId = gridResId;
        mListResId = listResId;
        mContext = context;
        mCaseId = caseId;
        mData = data;
        mCallback = callback;
        mInDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        mOutDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        mOutDateFormat.setDateFormatSymbols(new MyDateFormatSymbols(context, R.array.notes_months));
        mNowCalendar = Calendar.getInstance();
        mNowCalendar.setTime(new Date());
        mFileCalendar = Calendar.getInstance();
    }

    /**
     * Gives null for a null context; otherwise an adapter over a new empty list with the v2 grid
     * and list layouts.
     */
    public static FilesListAdapter getAdapter(Context context, IAdapterCallback callback, int caseId) {
        if (context == null) {
            return null;
        }

        List<HashMap<String, Object>> data = new ArrayList<>();

        return new FilesListAdapter(context, caseId, callback, data,
                R.layout.files_grid_item_v2, R.layout.files_list_item_v2);
    }

    /**
     * Removes by index and tells the callback when the last row is gone; an index out of range
     * throws from List.remove.
     */
    public void remove(int position) {
        mData.remove(position);
        notifyDataSetChanged();
        if (getCount() == 0 && mCallback != null) {
            mCallback.onEmptyList();
        }
    }

    /**
     * Removes every row whose id matches one of the given FileInfo ids. For example, rows with ids
     * [5, 7, 9] and input {9, 5}: the backward scan records positions 2 then 0, and removing in
     * that order leaves [7].
     */
    public void remove(FileInfo[] filesInfo) {
        int k = 0;
        int[] posList = new int[filesInfo.length];

        // Scanning from the end yields positions in descending order, so each removal leaves the
        // smaller positions still to be removed pointing at the same rows.
        for (int i = getCount() - 1; i >= 0; i--) {
            FileInfo fileInfo = getItem(i);
            for (FileInfo delFileInfo : filesInfo) {
                if (delFileInfo.id == fileInfo.id) {
                    posList[k++] = i;
                    break;
                }
            }
        }

        // only the first k entries hold found positions, in descending order
        for (int i = 0; i < k; i++) {
            mData.remove(posList[i]);
        }
        notifyDataSetChanged();
        if (getCount() == 0 && mCallback != null) {
            mCallback.onEmptyList();
        }
    }

    /**
     * Does not call notifyDataSetChanged; the caller must refresh the view.
     */
    public void clear() {
        mData.clear();
    }

    /**
     * Takes effect on the next getView pass; nothing is redrawn here.
     */
    public void setGridView(boolean gridView) {
        mIsGridView = gridView;
    }

    /**
     * Counts only the leading run of folders, which addItem keeps at the front, and treats every
     * row after the first file as a file.
     */
    public int getFileCount() {
        int folderCount = 0;
        for (int i = 0; i < getCount(); i++) {
            if (isFolder(i)) {
                folderCount++;
            } else {
                break;
            }
        }
        return getCount() - folderCount;
    }

    public int getFolderCount() {
        int folderCount = 0;
        for (int i = 0; i < getCount(); i++) {
            if (isFolder(i)) {
                folderCount++;
            } else {
                break;
            }
        }
        return folderCount;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds a new FileInfo from the row map on each call, so changes to the returned object do
     * not reach the adapter; a negative position gives null, and one past the end throws.
     */
    @Override
    public FileInfo getItem(int position) {
        if (position < 0) {
            return null;
        }
        HashMap<String, Object> hm = mData.get(position);
        if (hm == null) {
            return null;
        }
        FileInfo info = new FileInfo();
        // Unboxes the stored type, so a row without KEY_FILE_TYPE throws a NullPointerException
        // here.
        info.isFolder = (Integer) hm.get(KEY_FILE_TYPE) == TYPE_FOLDER;
        info.id = (Integer) hm.get(KEY_FILE_ID);
        info.ownerId = (Integer) hm.get(KEY_FILE_OWNER_ID);
        info.tabId = (Integer) hm.get(KEY_FILE_TAB_ID);
        info.tmpId = (Integer) hm.get(KEY_FILE_TMP_ID);
        info.name = (String) hm.get(KEY_FILE_NAME);
        if (hm.containsKey(KEY_FILE_EXT)) {
            info.ext = (String) hm.get(KEY_FILE_EXT);
            // Folders are stored with an empty extension, which is turned back into null here.
            info.ext = info.ext.equals("") ? null : info.ext;
        }
        if (hm.containsKey(KEY_FILE_PATH)) {
            info.path = (String) hm.get(KEY_FILE_PATH);
        }
        if (info.isFolder) {
            info.folderColor = getFolderColor(position);
        }
        info.previewUrl = (String) hm.get(KEY_PREVIEW_URL);
        info.errId = (Integer) hm.get(KEY_FILE_ERROR_ID);
        return info;
    }

    public String getFileName(int position) {
        HashMap<String, Object> hm = mData.get(position);
        return (String) hm.get(KEY_FILE_NAME);
    }

    public void setFileName(int position, String fileName) {
        HashMap<String, Object> hm = mData.get(position);
        hm.put(KEY_FILE_NAME, fileName);
        notifyDataSetChanged();
    }

    public int getFileId(int position) {
        return (Integer) mData.get(position).get(KEY_FILE_ID);
    }

    private String getFilePath(int position) {
        return (String) mData.get(position).get(KEY_FILE_PATH);
    }

    /**
     * Fills in the server's answer for a row: the id and error code are always replaced, while the
     * preview URL changes only when the new one is not null.
     */
    public void setFileInfo(int position, FileInfo fileInfo) {
        mData.get(position).put(KEY_FILE_ID, fileInfo.id);
        if (fileInfo.previewUrl != null) {
            mData.get(position).put(KEY_PREVIEW_URL, fileInfo.previewUrl);
        }
        mData.get(position).put(KEY_FILE_ERROR_ID, fileInfo.errId);
        notifyDataSetChanged();
    }

    private String getFolderColor(int position) {
        return (String) mData.get(position).get(KEY_FOLDER_COLOR);
    }

    /**
     * Only the trailing rows still marked with id -1 are searched, from the end: the walk stops at
     * a folder or at the first row with a real id. For example, rows [folder, id 12, id -1 path A,
     * id -1 path B] and an update for path A check row 3, then match row 2 (path case ignored).
     */
    public void updateFileInfo(FileInfo fileInfo) {
        HashMap<String, Object> hm;
        for (int i = getCount() - 1; i >= 0; i--) {
            hm = mData.get(i);
            if ((Integer) hm.get(KEY_FILE_TYPE) == TYPE_FOLDER) {
                break;
            }
            if ((Integer) hm.get(KEY_FILE_ID) != -1) {
                break;
            }
            if (hm.containsKey(KEY_FILE_PATH)
                    && ((String) hm.get(KEY_FILE_PATH)).equalsIgnoreCase(fileInfo.path)) {
                setFileInfo(i, fileInfo);
                break;
            }
        }
    }

    private String getFileDateAdd(int position) {
        return (String) mData.get(position).get(KEY_FILE_DATE_ADD);
    }

    /**
     * msgId is a string resource id shown by getView; 0 means no error and hides the error label.
     */
    public void setFileError(int position, int msgId) {
        mData.get(position).put(KEY_FILE_ERROR_ID, msgId);
        notifyDataSetChanged();
    }

    public int getFileError(int position) {
        return (Integer) mData.get(position).get(KEY_FILE_ERROR_ID);
    }

    private String getFileExt(int position) {
        return (String) mData.get(position).get(KEY_FILE_EXT);
    }

    private Object getPreviewImage(int position) {
        return mData.get(position).get(KEY_PREVIEW_IMG);
    }

    public void setFolderData(int position, String name, String color) {
        mData.get(position).put(KEY_FILE_NAME, name);
        mData.get(position).put(KEY_FOLDER_COLOR, color);
        notifyDataSetChanged();
    }

    private String getPreviewURL(int position) {
        return (String) mData.get(position).get(KEY_PREVIEW_URL);
    }

    private int getFileType(int position) {
        return (Integer) mData.get(position).get(KEY_FILE_TYPE);
    }

    public boolean isFolder(int position) {
        return getFileType(position) == TYPE_FOLDER;
    }

    /**
     * Shows the row's preview image or a placeholder and returns true only when a background task
     * was started to produce the missing image file, which the caller shows as a spinner.
     */
    private boolean loadPreviewImage(final int position, final ViewHolder viewHolder) {
        boolean downloading = false;
        Object previewImage = getPreviewImage(position);
        if (previewImage == null) {
            viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.previewImg.setImageResource(R.drawable.ic_no_preview_64);
        } else if (previewImage instanceof Integer) {
            viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER);
            viewHolder.previewImg.setImageResource((Integer) previewImage);
        } else {
            final File previewImgFile = new File((String) previewImage);
            if (previewImgFile.exists()) {
                viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // An existing preview file is decoded straight away on the calling thread.
                viewHolder.previewImg.setImageBitmap(BitmapFactory.decodeFile(previewImgFile.getPath()));
            } else {
                viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.previewImg.setImageResource(R.drawable.ic_no_preview_64);
                // In the background, a missing preview is first built from the local file and
                // then, if still missing, downloaded. The preview URL is appended to a fixed host.
                // The task works on the row it was started for, whatever the list holds by then.
                // The preview path is put in the view's tag here, and the handler reads that tag.
                final HashMap<String, Object> row = mData.get(position);
                viewHolder.previewImg.setTag(previewImgFile.getPath());
                Utils.executeSingle(new Runnable() {
                    @Override
                    public void run() {
                        // An emptied list skips the work and posts no message.
                        if (getCount() == 0) {
                            return;
                        }
                        String filePath = (String) row.get(KEY_FILE_PATH);
                        if (!previewImgFile.exists() && filePath != null) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                // Builds the preview from the local file; on failure the row is
                                // switched to the placeholder drawable id, so later getView calls
                                // show it without starting another task.
                                if (FilesStore.createPreviewImageFile(mContext, previewImgFile, file)) {
                                    row.put(KEY_PREVIEW_IMG, previewImgFile.getPath());
                                } else {
                                    row.put(KEY_PREVIEW_IMG, R.drawable.ic_no_preview_64);
                                }
                            }
                        }
                        // A download is tried even after the local build attempt if the file still
                        // does not exist; download errors are printed and the message is posted
                        // anyway.
                        if (!previewImgFile.exists()) {
                            String previewUrl = (String) row.get(KEY_PREVIEW_URL);
                            if (previewUrl != null) {
                                try {
                                    NetworkUtils.httpDownload(Const.BASE_FILES_URL.concat(previewUrl),
                                            previewImgFile, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // msg.what carries the row's file id.
                        Message msg = new Message();
                        msg.obj = viewHolder;
                        msg.what = (Integer) row.get(KEY_FILE_ID);
                        // The handler hides the spinner and shows the image only if the file now
                        // exists under the path in the view's tag.
                        mHandler.sendMessage(msg);
                    }
                });
                downloading = true;
            }
        }
        return downloading;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view inflated for the other mode (grid or list) is dropped, because its
        // layout differs.
        if (convertView != null) {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder.isGridView != mIsGridView) {
                convertView = null;
            }
        }

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated without a parent, and the holder is kept in the view's tag for reuse.
            convertView = View.inflate(mContext, mIsGridView ? mGridResId : mListResId, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.isGridView = mIsGridView;

        int progressVisible = View.INVISIBLE;
        boolean isFolder = isFolder(position);
        // A row with an id of zero or less has no server id yet and is shown with a spinner.
        boolean isFileUploading = getFileId(position) <= 0;
        String fileName = getFileName(position);

        // Grid cells show a shortened name from Const.getCutFileName.
        if (mIsGridView) {
            fileName = Const.getCutFileName(fileName);
        }
        viewHolder.fileName.setText(fileName);
        if (viewHolder.extImg != null) {
            // In the grid, a folder's large preview already shows its color, so the small icon is
            // hidden; in the list, folders get a color icon and files an extension icon.
            if (mIsGridView && isFolder) {
                viewHolder.extImg.setVisibility(View.GONE);
            } else {
                viewHolder.extImg.setVisibility(View.VISIBLE);
                viewHolder.extImg.setBackgroundResource(isFolder
                        ? EFolderColor.getIconByColor(getFolderColor(position), mIsGridView)
                        : EExtIcon.getResIcon(getFileExt(position), mIsGridView));
            }
        }
        if (viewHolder.previewImg != null) {
            // A recycled view forgets the preview of the row it showed before.
            viewHolder.previewImg.setTag(null);
            if (isFolder) {
                viewHolder.previewImg.setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.previewImg.setImageResource(EFolderColor.getIconByColor(getFolderColor(position), mIsGridView));
            } else if (loadPreviewImage(position, viewHolder)) {
                progressVisible = View.VISIBLE;
            }
        }
        if (viewHolder.fileAddDate != null) {
            if (isFolder) {
                viewHolder.fileAddDate.setVisibility(View.GONE);
            } else {
                viewHolder.fileAddDate.setVisibility(View.VISIBLE);
                viewHolder.fileAddDate.setText(getDateTime(getFileDateAdd(position)));
            }
        }
        // Set after the preview step so an uploading row shows the spinner even when its preview
        // was already there.
        if (isFileUploading) {
            progressVisible = View.VISIBLE;
        }
        if (viewHolder.fileError != null) {
            int errId = getFileError(position);
            if (errId != 0) {
                viewHolder.fileError.setText(errId);
                viewHolder.fileError.setVisibility(View.VISIBLE);
                // Comes last, so an error hides the spinner from both uploading and preview
                // loading.
                progressVisible = View.INVISIBLE;
            } else {
                viewHolder.fileError.setVisibility(View.GONE);
            }
        }
        if (viewHolder.progressPreview != null) {
            viewHolder.progressPreview.setVisibility(progressVisible);
        }
        return convertView;
    }

    /**
     * Formats a stored "yyyy-MM-dd HH:mm:ss" string with a pattern from string resources chosen by
     * how far it lies from the adapter's creation day; null means now, and an unparsable string is
     * returned unchanged.
     */
    private String getDateTime(String datetime) {
        String result = datetime;

        try {
            Date date;
            if (result != null) {
                date = mInDateFormat.parse(result);
            } else {
                date = new Date();
            }
            mFileCalendar.setTime(date);
            int nowDay = mNowCalendar.get(Calendar.DAY_OF_MONTH);
            int nowMonth = mNowCalendar.get(Calendar.MONTH);
            int fileDay = mFileCalendar.get(Calendar.DAY_OF_MONTH);
            int fileMonth = mFileCalendar.get(Calendar.MONTH);

            // The year is compared first. For example, with "now" at day-of-year 75, a file from
            // day 74 of the same year takes the yesterday pattern, while a file from the last day
            // of the previous year falls into the other-year branch even though it was the day
            // before.
            if (mFileCalendar.get(Calendar.YEAR) == mNowCalendar.get(Calendar.YEAR)) {
                if (fileMonth == nowMonth && fileDay == nowDay) {
                    mOutDateFormat.applyPattern(mContext.getString(R.string.today_in_label));
                    result = mOutDateFormat.format(date);
                } else if (mFileCalendar.get(Calendar.DAY_OF_YEAR) == mNowCalendar.get(Calendar.DAY_OF_YEAR) - 1) {
                    mOutDateFormat.applyPattern(mContext.getString(R.string.yesterday_in_label));
                    result = mOutDateFormat.format(date);
                } else {
                    mOutDateFormat.applyPattern(mContext.getString(R.string.this_year_in_label));
                    result = mOutDateFormat.format(date);
                }
            } else {
                // Any other year, earlier or later, uses this pattern.
                mOutDateFormat.applyPattern(mContext.getString(R.string.last_year_in_label));
                result = mOutDateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;

    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold its row position as an Integer; other view ids are
        // ignored.
        final int position = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.removeBtn:
                removeFile(position);
                break;
            case R.id.menuBtn:
                showPopup((CheckedTextView) v, position);
                break;
        }
    }

    /**
     * Edit goes to the callback with this adapter and the position, delete goes through
     * removeFile, and every menu item click counts as handled.
     */
    private void showPopup(CheckedTextView menuBtn, final int position) {
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        if (mCallback != null) {
                            mCallback.onEdit(FilesListAdapter.this, position);
                        }
                        break;
                    case R.id.menu_delete:
                        removeFile(position);
                        break;
                }
                return true;
            }
        };
        Utils.showPopupMenu(mContext, R.menu.case_popup, menuBtn, listener);
    }

    /**
     * Only tells the callback; no row is taken out of the list here, that happens through remove
     * or clear.
     */
    private void removeFile(int position) {
        if (mCallback != null) {
            mCallback.onRemove(this, position);
        }
    }

    /**
     * Fills a new row map from fileInfo without notifying the view; addItems sends one
     * notifyDataSetChanged after a batch. The return value is the last index in the list, which is
     * where a file row lands.
     */
    public int addItem(FileInfo fileInfo) {
        HashMap<String, Object> hm = new HashMap<>();
        hm.put(KEY_FILE_ID, fileInfo.id);
        hm.put(KEY_FILE_OWNER_ID, fileInfo.ownerId);
        hm.put(KEY_FILE_TAB_ID, fileInfo.tabId);
        hm.put(KEY_FILE_TMP_ID, fileInfo.tmpId);
        hm.put(KEY_FILE_TYPE, fileInfo.isFolder ? TYPE_FOLDER : TYPE_FILE);
        hm.put(KEY_FILE_NAME, fileInfo.name);
        hm.put(KEY_FILE_DATE_ADD, fileInfo.dateAdd);
        hm.put(KEY_FILE_ERROR_ID, fileInfo.errId);
        if (fileInfo.isFolder) {
            hm.put(KEY_FOLDER_COLOR, fileInfo.folderColor);
            hm.put(KEY_FILE_EXT, "");
            // Folders go to the front, which getFolderCount and getFileCount rely on.
            mData.add(0, hm);
        } else {
            hm.put(KEY_FILE_PATH, fileInfo.path);
            // The extension is stored upper-cased, or as an empty string when there is none.
            hm.put(KEY_FILE_EXT, fileInfo.ext != null ? fileInfo.ext.toUpperCase(Locale.getDefault()) : "");

            if (fileInfo.previewUrl != null) {
                hm.put(KEY_PREVIEW_URL, fileInfo.previewUrl);
            }
            File previewImgFile = FilesStore.getPreviewFile(mContext, mCaseId, fileInfo.tabId, fileInfo.name);
            // The placeholder drawable id is stored only when no preview can ever be had: no URL,
            // no existing preview file and no local path. Otherwise the preview file path is
            // stored, and loadPreviewImage later builds or downloads it if it is missing.
            if (fileInfo.previewUrl == null && !previewImgFile.exists() && fileInfo.path == null) {
                hm.put(KEY_PREVIEW_IMG, R.drawable.ic_no_preview_64);
            } else {
                hm.put(KEY_PREVIEW_IMG, previewImgFile.getPath());
            }
            mData.add(hm);
        }
        return mData.size() - 1;
    }

    /**
     * A null list is ignored; each file is added in order and the view is refreshed once at the
     * end.
     */
    public void addItems(List<FileInfo> filesList) {
        if (filesList == null) {
            return;
        }
        for (FileInfo fileInfo : filesList) {
            addItem(fileInfo);
        }
        notifyDataSetChanged();
    }

    /**
     * Folder colors stored as hex strings, each paired with grid and list icon resources and a
     * name resource.
     */
    public enum EFolderColor {
        BROWN("732010", R.drawable.ic_folder_brown_128, R.drawable.ic_folder_brown_32, R.string.brown_color_label),
        BLUE("1e4b83", R.drawable.ic_folder_blue_128, R.drawable.ic_folder_blue_32, R.string.blue_color_label),
        GREEN("2d570d", R.drawable.ic_folder_green_128, R.drawable.ic_folder_green_32, R.string.green_color_label),
        YELLOW("c9aa24", R.drawable.ic_folder_yellow_128, R.drawable.ic_folder_yellow_32, R.string.yellow_color_label);
        private String mColor;
        private int mGridResId;
        private int mListResId;
        private int mColorNameResId;

        EFolderColor(String color, int gridResId, int listResId, int colorNameResId) {
            mColor = color;
            mGridResId = gridResId;
            mListResId = listResId;
            mColorNameResId = colorNameResId;
        }

        /**
         * Matches the stored hex case-insensitively; a null or unknown color falls back to BROWN's
         * icon.
         */
        public static int getIconByColor(String color, boolean isGrid) {

            if (color != null) {
                for (EFolderColor folderColor : EFolderColor.values()) {
                    if (folderColor.mColor.equalsIgnoreCase(color)) {
                        return isGrid ? folderColor.mGridResId : folderColor.mListResId;
                    }
                }
            }

            return isGrid ? BROWN.mGridResId : BROWN.mListResId;
        }

        /**
         * Finds a color by either of its icon resource ids; a non-positive or unknown id gives
         * BROWN's color.
         */
        public static String getColorByResId(int resId) {
            String color = BROWN.mColor;
            if (resId > 0) {
                for (EFolderColor folderColor : EFolderColor.values()) {
                    if (folderColor.mGridResId == resId || folderColor.mListResId == resId) {
                        color = folderColor.mColor;
                        break;
                    }
                }
            }

            return color;
        }

        /**
         * One ColorItem per constant, in declaration order.
         */
        public static ColorItem[] getColorItems(Context context) {
            ColorItem[] colorItems = new ColorItem[EFolderColor.values().length];
            int i = 0;

            for (EFolderColor folderColor : EFolderColor.values()) {
                // Color.parseColor needs the leading "#", which the stored strings leave out.
                colorItems[i++] = new ColorItem(Color.parseColor("#" + folderColor.mColor),
                        context.getString(folderColor.mColorNameResId));
            }
            return colorItems;
        }
    }

    /**
     * Maps a file extension to its grid and list icons through the extension lists in
     * Const.EFilesExtFilter.
     */
    enum EExtIcon {
        UNKNOWN(R.drawable.help,
                R.drawable.ic_action_help2, null),
        IMAGE(R.drawable.ic_ext_image_16, R.drawable.ic_ext_image_32, Const.EFilesExtFilter.IMAGES),
        PDF(R.drawable.ic_ext_pdf_16, R.drawable.ic_ext_pdf_32, Const.EFilesExtFilter.PDF),
        WORD(R.drawable.ic_ext_word_16, R.drawable.ic_ext_word_32, Const.EFilesExtFilter.WORD),
        EXCEL(R.drawable.ic_ext_excel_16, R.drawable.ic_ext_excel_32, Const.EFilesExtFilter.EXCEL),
        ;
        Const.EFilesExtFilter extFilter;
        int resIconGrid;
        int resIconList;

        EExtIcon(int resIconGrid, int resIconList, Const.EFilesExtFilter extFilter) {
            this.resIconGrid = resIconGrid;
            this.resIconList = resIconList;
            this.extFilter = extFilter;
        }

        public static int getResIcon(String ext, boolean isGrid) {
            if (!TextUtils.isEmpty(ext)) {
                // Starts at 1 to skip UNKNOWN, whose filter is null; the first constant whose list
                // holds the extension (case ignored) wins, and an empty or unmatched extension
                // gives UNKNOWN's icons.
                for (int i = 1; i < EExtIcon.values().length; i++) {
                    EExtIcon extIcon = EExtIcon.values()[i];
                    for (String s : extIcon.extFilter.ext) {
                        if (ext.equalsIgnoreCase(s)) {
                            return isGrid ? extIcon.resIconGrid : extIcon.resIconList;
                        }
                    }
                }
            }
            return isGrid ? UNKNOWN.resIconGrid : UNKNOWN.resIconList;
        }
    }

    /**
     * Caches the row's child views; any of them except the name label may be null when the
     * inflated layout lacks it, so getView checks each one before use.
     */
    private class ViewHolder {
        TextView fileName;
        TextView fileError;
        ImageView previewImg;
        View extImg;
        TextView fileAddDate;
        ProgressBar progressPreview;
        /**
         * Records which layout this holder was inflated from, so getView can tell when a recycled
         * view does not fit the current mode.
         */
        boolean isGridView = true;

        public ViewHolder(View view) {
            fileName = (TextView) view.findViewById(R.id.fileNameLabel);
            fileError = (TextView) view.findViewById(R.id.fileError);
            previewImg = (ImageView) view.findViewById(R.id.previewImg);
            progressPreview = (ProgressBar) view.findViewById(R.id.progressPreview);
            extImg = view.findViewById(R.id.extImg);
            fileAddDate = (TextView) view.findViewById(R.id.fileAddDate);
        }
    }
}
