/*
 * Shows the user's cases as a paged ListView that fetches rows on a background thread through
 * Utils.execute and hands each result back through a Handler, so the adapter and views change only
 * in the Handler's callback. A request with offset 0 replaces the rows and drives the
 * swipe-refresh spinner; any other offset appends a page and shows a progress row at the list's
 * foot. A modal multi-choice mode lets the user archive or restore, share or delete cases. Every
 * action is passed to the host CasesActivity, whose calls answer through a Handler that removes a
 * row or reloads the first page. The search box writes into the activity's cases filter, which the
 * activity's getCasesList reads on the next load.
 */
package com.galveno.aflatum.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.CasesListAdapter;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.ServiceException;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class CasesListFragment extends Fragment implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, IAdapterCallback, View.OnClickListener, AbsListView.OnScrollListener {

    private ListView mCasesList;
    private CasesListAdapter mCaseListAdapter;
    private View mErrorLayot;
    private TextView mErrorLabel;
    private SwipeRefreshLayout mRefresh;
    /**
     * True from the start of a load until its Handler callback runs; while it is set, loadCases
     * ignores further calls, so swipe, scroll and retry cannot start overlapping fetches.
     */
    private boolean mIsLoad = false;
    /**
     * Progress row added at the bottom of the list only while a page after the first is loading.
     */
    private View mFooterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cases_list_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyApplication.reportEvent("screen-cases");
        getActivity().setTitle("");

        View fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCases(0);
            }
        });

        // The adapter is given this fragment as its IAdapterCallback, so its row actions come back
        // through onRemove, onEdit, onSend and onEmptyList.
        mCaseListAdapter = CasesListAdapter.getAdapter(((CasesActivity) getActivity()), this);
        mFooterView = View.inflate(getActivity(), R.layout.progress, null);

        mCasesList = (ListView) view.findViewById(R.id.listCases);
        mCasesList.setOnItemClickListener(this);
        mCasesList.setOnScrollListener(this);
        mCasesList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mCasesList.setMultiChoiceModeListener(this);
        // ListView on early Android releases accepts addFooterView only before setAdapter, because
        // that call makes it wrap the adapter. Adding the footer here and removing it at once lets
        // setRefreshing attach it later for paged loads.
        mCasesList.addFooterView(mFooterView);
        mCasesList.setAdapter(mCaseListAdapter);
        try {
            mCasesList.removeFooterView(mFooterView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mErrorLayot = view.findViewById(R.id.errorLayout);
        mErrorLabel = (TextView) mErrorLayot.findViewById(R.id.errorLabel);
        View repeatButton = mErrorLayot.findViewById(R.id.repeatButton);
        repeatButton.setOnClickListener(this);

        ((CasesActivity) getActivity()).hideEmptyListLayout();

        loadCases(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.repeatButton:
                loadCases(0);
                break;

            case R.id.fab:
                // The add/edit screen signals through this Handler when it is done; the list then
                // reloads from its first page so the new case shows.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            loadCases(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
                ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_CASE, null, handler);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cases_list, menu);
        MenuItem miSearch = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) miSearch.getActionView();
        if (searchView != null) {
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.cases_list_search_label));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The submitted text becomes the name filter on the activity, and the list
                    // reloads from offset 0. Returning false leaves the SearchView's default
                    // handling in place.
                    Utils.hideKeyboard(getActivity());
                    ((CasesActivity) getActivity()).getCasesFilter().name = query;
                    loadCases(0);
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
                    // Closing the search reloads only when a name filter was actually set, so an
                    // empty close triggers no fetch.
                    if (!TextUtils.isEmpty(((CasesActivity) getActivity()).getCasesFilter().name)) {
                        ((CasesActivity) getActivity()).getCasesFilter().name = "";
                        loadCases(0);
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle extras = new Bundle();
        // The tabs screen gets only the case id, under the "cases_case_id" key.
        extras.putInt("cases_case_id", mCaseListAdapter.getItem(position).id);
        ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.CASE_TABS, extras, null);
    }

    /**
     * Builds an array sized to the checked count. The SparseBooleanArray can still hold false
     * entries for rows that were unchecked, so only true entries are copied, with k counting
     * filled slots. Example: entries {2:true, 5:false, 7:true} and a count of 2 give [item 2, item
     * 7].
     */
    private CaseInfo[] getCheckedList(SparseBooleanArray checkedItems) {
        CaseInfo[] casesInfo = new CaseInfo[mCasesList.getCheckedItemCount()];
        for (int i = 0, k = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                casesInfo[k] = mCaseListAdapter.getItem(checkedItems.keyAt(i));
                k++;
            }
        }

        return casesInfo;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.case_popup, menu);
        ((CasesActivity) getActivity()).setVisibilityFab(false);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int countChecked = mCasesList.getCheckedItemCount();
        SparseBooleanArray checkedItems = mCasesList.getCheckedItemPositions();
        // Set when at least one checked case has visibility true; it decides whether archive or
        // inbox is offered.
        boolean isCaseVisible = false;

        MenuItem miArchive = menu.findItem(R.id.menu_archive);
        MenuItem miInbox = menu.findItem(R.id.menu_inbox);

        CaseInfo[] casesInfo = getCheckedList(checkedItems);
        for (CaseInfo caseInfo : casesInfo) {
            if (caseInfo.visibility) {
                isCaseVisible = true;
                break;
            }
        }

        // With one case checked, archive is also hidden when that case is shared. With several
        // checked, it shows if any of them is visible. Example: two cases, one visible → archive
        // shown, inbox hidden.
        if (countChecked == 1) {
            miArchive.setVisible(isCaseVisible && !casesInfo[0].shared);
        } else {
            miArchive.setVisible(isCaseVisible);
        }

        miInbox.setVisible(!isCaseVisible);

        // Share and delete act on a single case only. Share is also hidden for a shared case.
        menu.findItem(R.id.menu_share).setVisible(countChecked == 1 && !casesInfo[0].shared);
        menu.findItem(R.id.menu_delete).setVisible(countChecked == 1);

        mode.setTitle(getString(R.string.selected_label).concat(String.valueOf(countChecked)));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int countChecked = mCasesList.getCheckedItemCount();
        SparseBooleanArray checkedItems = mCasesList.getCheckedItemPositions();
        CaseInfo[] casesInfo = getCheckedList(checkedItems);
        // SparseBooleanArray keeps keys sorted, so this is the lowest checked list position. The
        // single-selection branches use it to find the row to remove.
        final int checkedPos =  checkedItems.keyAt(checkedItems.indexOfValue(true));
        boolean isCaseVisible = false;

        switch (item.getItemId()) {
            // Inbox falls through into the archive branch with isCaseVisible set to true. For
            // several cases, inbox therefore restores them (true) and archive hides them (false).
            case R.id.menu_inbox:
                isCaseVisible = true;

            case R.id.menu_archive:
                // One case has its visibility flipped to the opposite of its current value. Once
                // the activity signals, the row is dropped unless the filter is ALL, where the row
                // stays in the list.
                if (countChecked == 1) {
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                if (((CasesActivity) getActivity()).getCasesFilter().filter != Const.ECasesFilter.ALL) {
                                    mCaseListAdapter.remove(checkedPos);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                    });
                    ((CasesActivity) getActivity()).setVisibilityCase(casesInfo[0], !casesInfo[0].visibility, handler);
                } else {
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // After a change to several cases, the first page is reloaded instead
                            // of removing rows one by one.
                            loadCases(0);

                            return true;
                        }
                    });
                    ((CasesActivity) getActivity()).setVisibilityCases(casesInfo, isCaseVisible, handler);
                }

                break;

            case R.id.menu_share:
                ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_PERMISSION,
                        PermissionsAddEditDialog.getExtras(casesInfo[0].id, null), null);
                break;
            case R.id.menu_delete:
                if (countChecked == 1) {
                    onRemove(mCaseListAdapter, checkedPos);
                }

                break;
        }

        // The action mode closes after every item, which leads to onDestroyActionMode bringing the
        // fab back.
        mode.finish();
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Invalidating re-runs onPrepareActionMode, so the menu items and the count in the title
        // follow each check or uncheck.
        mode.invalidate();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((CasesActivity) getActivity()).setVisibilityFab(true);
    }

    /**
     * Fetches one page starting at offset: 0 for a fresh list, otherwise the number of rows
     * already loaded. The Handler is built on the calling thread's looper; every caller shown runs
     * on the UI thread, so its callback does too.
     */
    public void loadCases(final int offset) {
        if (!mIsLoad) {
            mIsLoad = true;
            setRefreshing(offset, true);
            // A new attempt hides any earlier error panel.
            mErrorLayot.setVisibility(View.INVISIBLE);

            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        mIsLoad = false;
                        setRefreshing(offset, false);
                        // A positive what is a string resource id: either the empty-list marker or
                        // an error message from ServiceException. A what of 0 means msg.obj holds
                        // the fetched list.
                        if (msg.what > 0) {
                            // The empty marker is only sent for offset 0, so it clears the adapter
                            // and shows the activity's empty layout.
                            if (msg.what == R.string.cases_list_empty_label) {
                                mCaseListAdapter.clear();
                                onEmptyList();
                            } else if (offset == 0) {
                                mErrorLayot.setVisibility(View.VISIBLE);
                                mErrorLabel.setText(msg.what);
                            } else {
                                ((CasesActivity) getActivity()).showToast(msg.what);
                            }
                        } else {
                            // The empty layout is hidden only while the activity is still attached
                            // and not finishing.
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                ((CasesActivity) activity).hideEmptyListLayout();
                            }

                            // Offset 0 replaces the rows, and other offsets append. An empty list
                            // for a later page adds nothing, which leaves the list as it was.
                            if (offset == 0 && mCaseListAdapter.getCount() > 0) {
                                mCaseListAdapter.clear();
                            }

                            mCaseListAdapter.addAll((List<CaseInfo>) msg.obj);

                            mCaseListAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });

            Utils.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread. If the fragment is no longer attached or its
                    // activity is finishing, no message is sent.
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // A new Message has what set to 0, which the Handler reads as success
                        // unless one of the branches below sets it.
                        Message msg = new Message();
                        try {
                            List<CaseInfo> list = ((CasesActivity) activity).getCasesList(offset);
                            if (list.size() == 0 && offset == 0) {
                                msg.what = R.string.cases_list_empty_label;
                            } else {
                                msg.obj = list;
                            }
                        } catch (ServiceException e) {
                            e.printStackTrace();
                            msg.what = e.getMessageId();
                        }

                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Offset 0 uses the pull-to-refresh spinner, and later pages use the footer row. Errors from
     * adding or removing the footer are caught so a load can still finish.
     */
    private void setRefreshing(final int offset, final boolean value) {
        try {
            if (offset == 0) {
                // Posted to the layout's queue, so the spinner change runs after any pending
                // layout of the view.
                mRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        mRefresh.setRefreshing(value);
                    }
                });
            } else if (value) {
                // The loading row is no case: it takes no tap or check.
                mCasesList.addFooterView(mFooterView, null, false);
            } else {
                mCasesList.removeFooterView(mFooterView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When Utils.isOverScroll accepts the scroll state and the last visible position against
        // the row count, the next page is requested at that count. Example: with 20 rows loaded,
        // loadCases(20) fetches from the 21st row.
        if (Utils.isOverScroll(scrollState, mCasesList.getLastVisiblePosition(), mCasesList.getCount())) {
            loadCases(mCasesList.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onRemove(BaseAdapter adapter, final int pos) {
        // The row is removed only after the activity's delete reports back through this Handler,
        // so the list stays unchanged until then.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    mCaseListAdapter.remove(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        ((CasesActivity) getActivity()).deleteCase(mCaseListAdapter.getItem(pos), handler);
    }

    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        Bundle extras = new Bundle();
        // The add/edit screen gets the whole CaseInfo as a Serializable under "cases_case_info".
        // No Handler is passed, so the list is not reloaded when the edit ends.
        extras.putSerializable("cases_case_info", mCaseListAdapter.getItem(pos));
        ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_CASE, extras, null);
    }

    @Override
    public void onSend(BaseAdapter adapter, int pos) {

    }

    @Override
    public void onEmptyList() {
        ((CasesActivity) getActivity()).showEmptyListLayout(R.string.cases_list_empty_label, true, false);
    }
}
