/*
 * Shows one case's files and folders in a GridView and lets the user browse, filter, sort, search,
 * rename, move, delete and download them. It depends on the hosting CasesActivity for the case id,
 * the current folder id, the folder depth and every server call. loadFiles fetches a page off the
 * UI thread and hands the result back through a Handler that fills FilesListAdapter. Folder
 * navigation keeps two things in step: the path text in mFolderLevel and the activity's folder
 * level and current folder id. Filter, sort and search edits change mFilesFilter and reload from
 * offset 0. A multi-choice action mode runs edit, delete and download, and a download can wait for
 * a storage permission result.
 */
package com.galveno.aflatum.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.FilesBrowsingActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.ColorAdapter;
import com.galveno.aflatum.adapters.FilesListAdapter;
import com.galveno.aflatum.engine.ColorItem;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FilesFilter;
import com.galveno.aflatum.engine.FilesStore;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.TabInfo;
import com.galveno.aflatum.services.UploadService;

import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

/**
 * Besides its own listener roles, it receives the adapter's row callbacks (onRemove, onEdit,
 * onSend, onEmptyList) through IAdapterCallback.
 */
public class CaseFilesFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, IAdapterCallback, AbsListView.OnScrollListener {
    private int mCaseId;
    /**
     * Set by updateNumColumnsGridFiles on each offset-0 load and passed as the first argument of
     * getFilesList, so page requests follow the grid's current column count.
     */
    private int mNumFilesColumns;
    private SwipeRefreshLayout mRefresh;
    private FilesListAdapter mFilesListAdapter;
    private GridView mGridFiles;
    /**
     * Shared by the filter and sort dialogs and the search view, and passed to getFilesList and
     * FilesBrowsingActivity.openFile. Any change here takes effect only on the next load.
     */
    private FilesFilter mFilesFilter = new FilesFilter();
    private boolean mIsGridView = true;
    /**
     * Allows one load at a time. loadFiles sets it and the result handler clears it, so calls made
     * in between (a scroll or refresh during loading) are dropped.
     */
    private boolean mIsFilesLoad = false;
    /**
     * Checked by the background task, which clears it and sleeps one second per pass, and by the
     * result handler, which discards the page and starts a new offset-0 load if it was set again
     * during loading.
     */
    private boolean mIsUserSearching = false;
    /**
     * Holds the file whose download waits for the storage permission answer;
     * onRequestPermissionsResult reads it.
     */
    private FileInfo mDownloadFileInfo;
    /**
     * Path label such as "/a/b/", with a trailing slash. Empty text means the root folder.
     */
    private TextView mFolderLevel;

    /**
     * Each tab carries the string resource id of its label, with 0 for TAB_OTHER. The code
     * compares the activity's tab index with ordinal() - 1, so TAB_FILES (ordinal 4) matches tab
     * index 3.
     */
    public enum ETabs {
        TAB_OTHER(0),
        TAB_INFO(R.string.info_label),
        TAB_EVENTS(R.string.events_label),
        TAB_NOTES(R.string.notes_label),
        TAB_FILES(R.string.files_label);

        public int nameId;

        ETabs(int nId) {
            nameId = nId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the options menu methods below are never invoked for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.case_files_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The case id is read once here, and the cast requires the host to be a CasesActivity.
        mCaseId = ((CasesActivity) CaseFilesFragment.this.getActivity()).getCurrentCaseId();
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always reloads the first page of the current folder.
                loadFiles(0);
            }
        });
        mFolderLevel = (TextView) view.findViewById(R.id.folderLevel);
        mFolderLevel.setOnClickListener(this);
        // Start at the root: the folder label is empty until a folder is opened.
        mFolderLevel.setText("");

        mFilesListAdapter = FilesListAdapter.getAdapter(getActivity(), this, mCaseId);
        // The adapter gets the layout mode before it is attached to the grid.
        mFilesListAdapter.setGridView(mIsGridView);
        mGridFiles = (GridView) view.findViewById(R.id.gridFiles);
        mGridFiles.setMultiChoiceModeListener(multiChoiceModeListener);
        mGridFiles.setOnItemClickListener(this);
        mGridFiles.setOnScrollListener(this);
        mGridFiles.setAdapter(mFilesListAdapter);

        // Resets the activity to the root level and starts the first load. With isRoot true the
        // label text is left as is.
        clickFolderLevel(true);
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the download request code is handled here; the code is passed to requestPermissions
        // in onActionItemClicked.
        switch (requestCode) {
            case REQUEST_CODE_START_DOWNLOAD: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before the first entry is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Resumes the download that onActionItemClicked deferred while permission was
                    // pending.
                    downloadFile(mDownloadFileInfo);
                } else {
                    CasesActivity.showDialog(getActivity(), getString(R.string.dialog_permissions_storage_denied_label), R.string.ok_label, 0, 0, null);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-shows the empty-list layout when the fragment becomes visible with nothing loaded.
     */
    public void onVisible() {
        if (mFilesListAdapter.getCount() == 0)
            onEmptyList();
    }

    /**
     * Offset 0 loads the first page and replaces the list; a nonzero offset appends the next page
     * (see onScrollStateChanged).
     */
    public void loadFiles(final int offset) {
        if (!mIsFilesLoad) {
            mIsFilesLoad = true;
            // Only offset-0 loads show the refresh spinner; page appends load silently.
            setRefreshing(offset, true);

            // Columns are recomputed before the request because their count is sent with it.
            if (offset == 0)
                updateNumColumnsGridFiles();

            // Created on the calling (UI) thread, so handleMessage runs there and can touch views.
            // what carries a string resource id on failure, and obj carries the list on success.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {

                        // Cleared before anything else so the reload below and later scroll loads
                        // are not blocked by this finished request.
                        mIsFilesLoad = false;
                        setRefreshing(offset, false);

                        if (mIsUserSearching) {
                            loadFiles(0);
                        } else if (msg.what > 0) {
                            if (msg.what == R.string.files_not_found_label) {
                                // The list is cleared and the empty layout shown only when the
                                // current tab index is 3 or more (TAB_FILES.ordinal() - 1).
                                if (((CasesActivity) CaseFilesFragment.this.getActivity()).getCurrentCaseTab() >= (ETabs.TAB_FILES.ordinal() - 1)) {
                                    mFilesListAdapter.clear();
                                    onEmptyList();
                                }

                            } else
                                CasesActivity.showToast(CaseFilesFragment.this.getActivity(), msg.what);
                        } else {
                            // The empty layout belongs to the activity, so it is hidden only while
                            // the files tab (index 3) is current.
                            if (((CasesActivity) CaseFilesFragment.this.getActivity()).getCurrentCaseTab() == (ETabs.TAB_FILES.ordinal() - 1))
                                ((CasesActivity) CaseFilesFragment.this.getActivity()).hideEmptyListLayout();

                            boolean isAdapterEmpty = false;
                            if (mFilesListAdapter.getCount() == 0)
                                isAdapterEmpty = true;

                            // A first-page load replaces the old rows; later pages append. For
                            // example, a refresh with 20 rows shown clears them and then adds the
                            // new page.
                            if (offset == 0 && !isAdapterEmpty)
                                mFilesListAdapter.clear();
                            mFilesListAdapter.addItems((List<FileInfo>) msg.obj);
                            // Only a first-page load calls UploadService.getFiles; appended pages
                            // don't.
                            if (offset == 0)
                                UploadService.getFiles(getActivity());
                        }

                    } catch (Exception ex) {
                        // Exceptions are printed and swallowed; mIsFilesLoad has already been
                        // reset, so later loads still run.
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            // The fetch runs through Utils.executeSingle, and its outcome returns to the UI thread
            // as a Message sent to handler.
            Utils.executeSingle(new Runnable() {
                @Override
                public void run() {
                    // Each pass clears the flag and then sleeps one second, so the loop repeats
                    // only if the flag is set again during the sleep.
                    while (mIsUserSearching) {
                        mIsUserSearching = false;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    Message msg = new Message();
                    try {
                        // The document cache folder is emptied before every fetch, including
                        // appended pages.
                        Utils.clearDirectory(Const.getFolderDocumentCache(getActivity()));
                        Activity activity = getActivity();
                        // With no live activity the task returns without sending a message.
                        if (activity == null || activity.isFinishing())
                            return;
                        List<FileInfo> list = ((CasesActivity) activity).getFilesList(mNumFilesColumns, offset, mFilesFilter);
                        // Evaluates as (non-empty list) || (offset != 0). An empty first page
                        // becomes files_not_found_label, while an empty later page (say offset 20)
                        // is passed through as a result and adds nothing.
                        if (list != null && list.size() != 0 || offset != 0) {
                            msg.obj = list;
                        } else
                            msg.what = R.string.files_not_found_label;
                    } catch (ServiceException ex) {
                        ex.printStackTrace();
                        // The ServiceException supplies its own message resource id, which the
                        // handler shows as a toast.
                        msg.what = ex.getMessageId();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any other failure maps to the generic unknown-error message.
                        msg.what = R.string.err_unknown;
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Posted to the refresh view's queue so it runs on the UI thread, even when a load starts
     * before layout. Nonzero offsets leave the spinner alone.
     */
    private void setRefreshing(final int offset, final boolean value) {
        if (offset == 0)
            mRefresh.post(new Runnable() {
                @Override
                public void run() {
                    mRefresh.setRefreshing(value);
                }
            });
    }

    /**
     * List mode always uses one column. Grid mode reads the portrait or landscape column count
     * from integer resources.
     */
    private void updateNumColumnsGridFiles() {
        boolean isPortrait = Utils.isPortrait(getActivity());
        mNumFilesColumns = 1;
        if (mIsGridView) {
            mNumFilesColumns = getActivity().getResources().getInteger(R.integer.columns_num_landscape);
            if (isPortrait)
                mNumFilesColumns = getActivity().getResources().getInteger(R.integer.columns_num_portrait);
        }
        mGridFiles.setNumColumns(mNumFilesColumns);
    }

    public FilesListAdapter getAdapter() {
        return mFilesListAdapter;
    }

    /**
     * Returns 0 (treated as root) when the fragment is detached or the activity is finishing, so
     * callers never cast a null activity.
     */
    private int getCurTabLevel() {
        Activity activity = CaseFilesFragment.this.getActivity();
        if (activity == null || activity.isFinishing())
            return 0;
        return ((CasesActivity) activity).getCurTabLevel();
    }

    /**
     * With isRoot false this drops the last path segment. "/a/b/" becomes "/a/b", the last "/" is
     * at index 2 (more than 1), and the result is "/a/". For "/a/" the last "/" is at index 0, so
     * the label is emptied. isRoot is then passed to the activity's decCurTabLevel and the first
     * page reloads.
     */
    public void clickFolderLevel(boolean isRoot) {
        if (!isRoot) {
            String s = mFolderLevel.getText().toString();
            if (!TextUtils.isEmpty(s)) {
                s = s.substring(0, s.length() - 1);
                int i = s.lastIndexOf("/");
                if (i > 1) {
                    s = s.substring(0, i + 1);
                    mFolderLevel.setText(s);
                } else
                    mFolderLevel.setText("");
            }
        }
        ((CasesActivity) CaseFilesFragment.this.getActivity()).decCurTabLevel(isRoot);
        loadFiles(0);
    }

    /**
     * Serves both the filter and the sort menu items. The checked entry is the current enum
     * ordinal, and the chosen index maps back through values()[which], so the name arrays must
     * follow enum order.
     */
    private void showFilterDialog(final MenuItem item) {
        int checkedItem;
        CharSequence[] items;

        switch (item.getItemId()) {
            case R.id.menu_files_filter:
                checkedItem = mFilesFilter.filter.ordinal();
                items = Const.EFilesExtFilter.getNames(getActivity());
                break;
            case R.id.menu_files_sort:
                checkedItem = mFilesFilter.sort.ordinal();
                items = Const.EOrderSort.getNames(getActivity(), 0);
                break;
            default:
                return;
        }

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single tap both chooses the option and closes the dialog; there is no confirm
                // button.
                dialog.dismiss();
                switch (item.getItemId()) {
                    case R.id.menu_files_filter:
                        mFilesFilter.filter = Const.EFilesExtFilter.values()[which];
                        break;
                    case R.id.menu_files_sort:
                        mFilesFilter.sort = Const.EOrderSort.values()[which];
                        break;
                }
                // Any choice reloads from the first page, even when the same option is picked
                // again.
                loadFiles(0);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(items, checkedItem, clickListener);
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.setTitle(item.getTitle());
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.case_files, menu);

        // Only a submitted query filters by name; typing alone does nothing.
        MenuItem miSearch = menu.findItem(R.id.menu_files_search);
        SearchView searchView = (SearchView) miSearch.getActionView();
        if (searchView != null) {

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search_label));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Utils.hideKeyboard(CaseFilesFragment.this.getActivity());
                    mFilesFilter.name = query;
                    loadFiles(0);
                    // Returning false leaves SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Reloads only if a name filter was active, which avoids a redundant request
                    // when closing an unused search.
                    if (!TextUtils.isEmpty(mFilesFilter.name)) {
                        mFilesFilter.name = "";
                        loadFiles(0);
                    }
                    // Returning false lets SearchView clear and collapse itself as usual.
                    return false;
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem miView = menu.findItem(R.id.menu_files_view);
        // The icon and title show the mode a tap switches to: in grid mode the item offers the
        // list view.
        miView.setIcon(mIsGridView ? R.drawable.ic_action_list : R.drawable.ic_action_grid);
        miView.setTitle(mIsGridView ? R.string.list_view_label : R.string.grid_view_label);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_files_search:
                break;
            case R.id.menu_files_filter:
            case R.id.menu_files_sort:
                showFilterDialog(item);
                break;
            case R.id.menu_files_view:
                // Toggling the mode does not refetch: invalidateOptionsMenu makes
                // onPrepareOptionsMenu swap the icon, and the adapter and column count are updated
                // in place.
                mIsGridView = !mIsGridView;
                getActivity().invalidateOptionsMenu();
                mFilesListAdapter.setGridView(mIsGridView);
                updateNumColumnsGridFiles();
                break;
            case R.id.menu_files_access:
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Deferred to the grid's queue so the column count is read after this callback returns,
        // when the new orientation applies.
        mGridFiles.post(new Runnable() {
            @Override
            public void run() {
                updateNumColumnsGridFiles();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.folderLevel:
                // At the root the label is empty and a tap does nothing.
                if (!TextUtils.isEmpty(mFolderLevel.getText()))
                    clickFolderLevel(false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose view id is R.id.fileItem react to clicks.
        switch (view.getId()) {
            case R.id.fileItem:
                FileInfo fileInfo = mFilesListAdapter.getItem(position);
                // Opening a folder extends the label: at "/a/" a folder "b" gives "/a/b/", and at
                // the root it gives "/b/". At level 0 any stale label text is ignored.
                if (fileInfo.isFolder) {
                    String s = "";
                    if (getCurTabLevel() > 0)
                        s = mFolderLevel.getText().toString();
                    if (TextUtils.isEmpty(s))
                        mFolderLevel.setText("/".concat(Const.getCutFileName(fileInfo.name)).concat("/"));
                    else
                        mFolderLevel.setText(s.concat(Const.getCutFileName(fileInfo.name)).concat("/"));

                    // Old rows are cleared and the grid notified before the fetch, so the previous
                    // folder's items don't stay visible while the new one loads.
                    mFilesListAdapter.clear();
                    mFilesListAdapter.notifyDataSetChanged();
                    ((CasesActivity) CaseFilesFragment.this.getActivity()).incCurTabLevel();
                    ((CasesActivity) CaseFilesFragment.this.getActivity()).setCurrentFilesTabId(fileInfo.id);
                    // Level and current folder id are updated before this load, so the fetch uses
                    // the opened folder.
                    loadFiles(0);
                } else {
                    ((CasesActivity) CaseFilesFragment.this.getActivity()).setIgnoreLocked(true);
                    // A file opens in FilesBrowsingActivity with the token, case, current folder
                    // id and current filter.
                    FilesBrowsingActivity.openFile(CaseFilesFragment.this.getActivity(),
                            ((CasesActivity) CaseFilesFragment.this.getActivity()).getToken(),
                            mCaseId, ((CasesActivity) CaseFilesFragment.this.getActivity()).getCurrentFilesTabId(), fileInfo, mFilesFilter);
                }
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page is requested at an offset equal to the number of files already loaded; the
        // sub-folders in front of them are not in the server's pages.
        if (Utils.isOverScroll(scrollState, mGridFiles.getLastVisiblePosition(), mGridFiles.getCount()))
            loadFiles(mGridFiles.getCount() - mFilesListAdapter.getFolderCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onRemove(BaseAdapter adapter, final int position) {
        final FileInfo fileInfo = mFilesListAdapter.getItem(position);
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    FilesStore.deleteFile(CaseFilesFragment.this.getActivity(), mCaseId, fileInfo);
                    mFilesListAdapter.remove(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        if (fileInfo.isFolder)
            ((CasesActivity) CaseFilesFragment.this.getActivity()).deleteTab(new FileInfo[]{fileInfo}, handler);
        else
            ((CasesActivity) CaseFilesFragment.this.getActivity()).deleteFile(mCaseId, new FileInfo[]{fileInfo}, handler);
    }

    /**
     * Renames a file or moves it: to this folder's sub-folders shown in the list, or to the folder
     * above.
     */
    @Override
    public void onEdit(BaseAdapter adapter, final int position) {
        // folderIds and folderNames are parallel lists, and the spinner position indexes both. At
        // "/a/" with sub-folders x and y (level above 0) the names are "/a/", x, y, "..", and the
        // ids are current, x, y, parent. The loop reads the first getFolderCount adapter rows as
        // folders.
        final FileInfo fileInfo = mFilesListAdapter.getItem(position);
        final CasesActivity activity = (CasesActivity) CaseFilesFragment.this.getActivity();
        final int currentTabId = activity.getCurrentFilesTabId();
        final List<Integer> folderIds = new ArrayList<>();
        List<String> folderNames = new ArrayList<>();
        folderIds.add(currentTabId);
        folderNames.add(TextUtils.isEmpty(mFolderLevel.getText()) ? "/" : mFolderLevel.getText().toString());
        for (int i = 0; i < mFilesListAdapter.getFolderCount(); i++) {
            folderIds.add(mFilesListAdapter.getFileId(i));
            folderNames.add(mFilesListAdapter.getFileName(i));
        }
        if (getCurTabLevel() > 0) {
            folderIds.add(activity.getParentFilesTabId());
            folderNames.add("..");
        }

        View rootView = View.inflate(activity, R.layout.file_edit_name, null);
        final AppCompatEditText textEdit = (AppCompatEditText) rootView.findViewById(R.id.editText);
        textEdit.setHint(R.string.enter_file_name_label);
        textEdit.setText(fileInfo.name);
        final Spinner folderSpinner = (Spinner) rootView.findViewById(R.id.folderView);
        folderSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, folderNames));

        DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name closes the dialog without any request.
                if (!TextUtils.isEmpty(textEdit.getText())) {
                    final String name = textEdit.getText().toString();
                    final int tabId = folderIds.get(folderSpinner.getSelectedItemPosition());
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                // A moved file leaves this folder's list.
                                if (msg.what == 0) {
                                    // Staying in the same folder updates the row in place;
                                    // renameFile gets a null colour because only the name changes.
                                    if (tabId == currentTabId)
                                        renameFile(position, name, null);
                                    else
                                        mFilesListAdapter.remove(position);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    });
                    // The activity sends the file id, target folder id and new name, and answers
                    // through handler with what 0 on success.
                    activity.renameFile(fileInfo.id, tabId, name, handler);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getSupportActionBar().getThemedContext());
        builder.setTitle(R.string.edit_file_label);
        builder.setView(rootView);
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.setPositiveButton(R.string.done_label, dlgClickListener);
        builder.show();
    }

    /**
     * Sending from a row is accepted but does nothing here.
     */
    @Override
    public void onSend(BaseAdapter adapter, int position) {
    }


    @Override
    public void onEmptyList() {
        ((CasesActivity) CaseFilesFragment.this.getActivity()).showEmptyListLayout(R.string.files_list_empty_label, false, false);
    }

    /**
     * Shared by requestPermissions in onActionItemClicked and the switch in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_START_DOWNLOAD = 21;

    /**
     * A null fileInfo is ignored. getFileUrl answers through handler: a String obj is the URL to
     * download under the file's name, and anything else shows msg.what as a toast.
     */
    private void downloadFile(final FileInfo fileInfo) {
        if (fileInfo != null) {
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.obj != null && msg.obj instanceof String) {
                            Toast.makeText(getActivity(), R.string.downloading_label, Toast.LENGTH_SHORT).show();
                            NetworkUtils.download(getActivity(), (String) msg.obj, fileInfo.name);
                        } else {
                            CasesActivity.showToast(CaseFilesFragment.this.getActivity(), msg.what);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
            });

            FilesBrowsingActivity.getFileUrl(getActivity(), fileInfo, true, handler);
        }
    }

    private void deleteFiles(final FileInfo[] filesInfo) {
        // The batch is handled by the kind of its first element. onItemCheckedStateChanged shows
        // delete for several items only when all are folders or all are files. Stored local copies
        // are removed for files only.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (!filesInfo[0].isFolder) {
                        for (FileInfo fileInfo : filesInfo) {
                            FilesStore.deleteFile(CaseFilesFragment.this.getActivity(), mCaseId, fileInfo);
                        }
                    }
                    mFilesListAdapter.remove(filesInfo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        if (filesInfo[0].isFolder)
            ((CasesActivity) CaseFilesFragment.this.getActivity()).deleteTab(filesInfo, handler);
        else
            ((CasesActivity) CaseFilesFragment.this.getActivity()).deleteFile(mCaseId, filesInfo, handler);
    }

    /**
     * Folder rows get both name and colour; file rows get only the new name.
     */
    private void renameFile(int position, String fileName, String folderColor) {
        if (mFilesListAdapter.isFolder(position))
            mFilesListAdapter.setFolderData(position, fileName, folderColor);
        else
            mFilesListAdapter.setFileName(position, fileName);

    }

    /**
     * The floating action button is hidden while the action mode is active and shown again when it
     * ends.
     */
    AbsListView.MultiChoiceModeListener multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.files_action_mode, menu);
            ((CasesActivity) CaseFilesFragment.this.getActivity()).setVisibilityFab(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean ret = false;
            // Positions with value false can remain in this array, so entries are checked by
            // value, not only by key.
            SparseBooleanArray checked = mGridFiles.getCheckedItemPositions();
            if (checked != null) {
                // Keys are in ascending order, so this is the lowest checked position. Edit and
                // download are only visible when exactly one item is checked, so for them it is
                // the selected item.
                final int position = checked.keyAt(checked.indexOfValue(true));
                final FileInfo fileInfo = mFilesListAdapter.getItem(position);
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        // Folders are edited with the name-and-colour dialog, and its TabInfo
                        // reply updates the row. Files go to onEdit for rename or move.
                        if (fileInfo != null && fileInfo.isFolder) {
                            Handler handler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try {
                                        if (msg.obj != null && msg.obj instanceof TabInfo)
                                            renameFile(position, ((TabInfo) msg.obj).name, ((TabInfo) msg.obj).color);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return true;
                                }
                            });
                            showAddEditFolderDialog((CasesActivity) CaseFilesFragment.this.getActivity(), fileInfo, handler);
                        } else if (fileInfo != null)
                            onEdit(mFilesListAdapter, position);
                        break;
                    case R.id.menu_delete:
                        // A single item reuses onRemove. Several items are collected into one
                        // array and deleted in one request.
                        if (mGridFiles.getCheckedItemCount() == 1)
                            onRemove(mFilesListAdapter, position);
                        else {
                            // Sized by the checked count. j advances only for entries that are
                            // still checked, so the array fills without gaps.
                            FileInfo[] filesInfo = new FileInfo[mGridFiles.getCheckedItemCount()];
                            for (int i = 0, j = 0; i < checked.size(); i++) {
                                if (checked.valueAt(i)) {
                                    filesInfo[j] = mFilesListAdapter.getItem(checked.keyAt(i));
                                    j++;
                                }
                            }
                            deleteFiles(filesInfo);
                        }
                        break;
                    case R.id.menu_download:
                        // Runtime permission exists only from API 23. If it is missing, the file
                        // is remembered and the download resumes from onRequestPermissionsResult
                        // once the request is granted.
                        if (Utils.isAPI23plus()) {
                            int permissionCheck = CaseFilesFragment.this.getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                mDownloadFileInfo = fileInfo;
                                CaseFilesFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_START_DOWNLOAD);
                                break;
                            }
                        }
                        downloadFile(fileInfo);
                        break;
                    default:
                        break;
                }
                // The action mode ends after any item, including when a permission request is
                // pending.
                mode.finish();
                ret = true;
            }
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((CasesActivity) CaseFilesFragment.this.getActivity()).setVisibilityFab(true);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The menu is rebuilt on every check change from the full selection, not only from the
            // toggled item.
            int countChecked = mGridFiles.getCheckedItemCount();
            SparseBooleanArray checkedPositions = mGridFiles.getCheckedItemPositions();
            boolean isEditItemEnabled = false;
            boolean isDeleteItemEnabled = false;
            boolean isDownloadItemEnabled = false;

            // A single folder can be edited but not downloaded. A single file can be downloaded
            // and edited (renamed or moved).
            if (countChecked == 1) {
                isEditItemEnabled = true;
                isDeleteItemEnabled = true;
                isDownloadItemEnabled = true;
                int checkedPos = checkedPositions.keyAt(checkedPositions.indexOfValue(true));
                FileInfo fileInfo = mFilesListAdapter.getItem(checkedPos);
                if (fileInfo.isFolder) {
                    isDownloadItemEnabled = false;
                }
            } else {
                // With several items checked, edit and download stay hidden and delete is shown
                // only for a single kind. Three files give countFiles 3, which equals 3, so delete
                // shows. Two files and one folder match neither count, so delete hides.
                int countFolders = 0;
                int countFiles = 0;
                for (int i = 0; i < checkedPositions.size(); i++) {
                    // Once both counts exceed 1 the selection is mixed, so the loop stops and
                    // zeroes both counts. Neither can then equal countChecked, and delete stays
                    // hidden.
                    if (countFolders > 1 && countFiles > 1) {
                        countFolders = 0;
                        countFiles = 0;
                        break;
                    }
                    if (checkedPositions.valueAt(i)) {
                        if (mFilesListAdapter.isFolder(checkedPositions.keyAt(i)))
                            countFolders++;
                        else
                            countFiles++;
                    }
                }
                if (countFolders == countChecked || countFiles == countChecked) {
                    isDeleteItemEnabled = true;
                }
            }

            Menu menu = mode.getMenu();
            menu.findItem(R.id.menu_edit).setVisible(isEditItemEnabled);
            menu.findItem(R.id.menu_delete).setVisible(isDeleteItemEnabled);
            menu.findItem(R.id.menu_download).setVisible(isDownloadItemEnabled);

            // The title is the selected_label text followed by the count, for example the label
            // then "3".
            mode.setTitle(getString(R.string.selected_label).concat(String.valueOf(countChecked)));
        }
    };

    /**
     * Static so other screens can reuse it with any CasesActivity. handler receives the reply of
     * editTab or createTab, and the edit path here expects a TabInfo in obj.
     */
    public static void showAddEditFolderDialog(final CasesActivity casesActivity, final FileInfo fileInfo, final Handler handler) {
        // при переданном объекте FileInfo - редактируем, иначе создаем
        boolean isEditing = fileInfo != null;

        View rootView = View.inflate(casesActivity, R.layout.folder_edit, null);
        final Spinner colorSpinner = (Spinner) rootView.findViewById(R.id.colorView);
        final ColorAdapter colorAdapter = ColorAdapter.getAdapter(casesActivity, true, R.layout.color_spinner_item, FilesListAdapter.EFolderColor.getColorItems(casesActivity));

        colorSpinner.setAdapter(colorAdapter);

        final AppCompatEditText textEdit = (AppCompatEditText) rootView.findViewById(R.id.editText);
        textEdit.setHint(R.string.enter_folder_name_label);

        if (isEditing) {
            // Preselects the folder's current colour and shows its current name.
            colorSpinner.setSelection(colorAdapter.getPosition(fileInfo.folderColor, 0));
            textEdit.setText(fileInfo.name);
        } else
            textEdit.setText(R.string.new_folder_label);

        // The whole name is selected so typing replaces it. The keyboard opens only if the field
        // actually got focus.
        textEdit.selectAll();
        if (textEdit.requestFocus())
            Utils.showKeyboard(casesActivity, textEdit);
        // Final copy so the anonymous listener below can read it.
        final boolean fIsEditing = isEditing;

        DialogInterface.OnClickListener dlgClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name sends nothing.
                if (!TextUtils.isEmpty(textEdit.getText())) {
                    dialog.dismiss();
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        // Without a ColorItem selection the colour is "ffffff". Otherwise the ARGB
                        // int is written in hex and its first two characters (alpha) dropped, so
                        // 0xFF336699 gives "ff336699", then "336699".
                        String color = "ffffff";
                        Object item = colorSpinner.getSelectedItem();
                        if (item != null && item instanceof ColorItem)
                            color = Integer.toHexString(((ColorItem) item).color).substring(2);

                        TabInfo tabInfo = new TabInfo();
                        // Editing keeps the folder's id. Creating sets parentId to the current
                        // folder, so the new folder lands in the folder being shown.
                        if (fIsEditing)
                            tabInfo.id = fileInfo.id;
                        else
                            tabInfo.parentId = casesActivity.getCurrentFilesTabId();
                        tabInfo.name = textEdit.getText().toString();
                        tabInfo.color = color;
                        if (fIsEditing)
                            casesActivity.editTab(tabInfo, handler);
                        else
                            casesActivity.createTab(casesActivity.getCurrentCaseId(), tabInfo, handler);
                    }
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(casesActivity.getSupportActionBar().getThemedContext());
        // Back and outside taps don't dismiss it; only the two buttons close it.
        builder.setCancelable(false);
        builder.setTitle(isEditing ? R.string.edit_folder_label : R.string.add_folder_label);
        builder.setView(rootView);
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.setPositiveButton(R.string.done_label, dlgClickListener);
        builder.show();
    }
}
