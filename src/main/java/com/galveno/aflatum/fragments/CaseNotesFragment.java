/*
 * Shows the notes of the case the hosting CasesActivity reports as current, in a swipe-to-refresh
 * list that loads more rows as the user scrolls. loadNotes fetches a page on a worker thread
 * through the activity and posts the result to a Handler on the UI thread, which fills the adapter
 * or shows the activity's empty-list layout. The two flags mIsNotesLoad and mIsNotesReload keep
 * one load running at a time. Sorting, editing and deleting each end in a fresh first-page load or
 * a row removal.
 */
package com.galveno.aflatum.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.NotesListAdapter;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.NoteInfo;
import com.galveno.aflatum.engine.ServiceException;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class CaseNotesFragment extends Fragment implements IAdapterCallback, AbsListView.OnScrollListener {
    /**
     * Sort choices offered in the sort dialog; their declaration order is the order of the
     * dialog's rows.
     */
    public enum ENotesSort {
        DATE_ADD_DESC(R.string.notes_sort_date_add_desc_label, "desc", "dateAdd"),
        DATE_ADD_ASC(R.string.notes_sort_date_add_asc_label, "asc", "dateAdd"),
        DATE_EDIT_DESC(R.string.notes_sort_date_edit_desc_label, "desc", "dateEdit"),
        DATE_EDIT_ASC(R.string.notes_sort_date_edit_asc_label, "asc", "dateEdit"),
        COLOR_DESC(R.string.notes_sort_color_label, "desc", "color");

        public int resName;
        public String order, sort;

        /**
         * The second argument is stored in sort and the third in order, so DATE_ADD_DESC holds
         * sort "desc" and order "dateAdd".
         */
        private ENotesSort(int resName, String sort, String order) {
            this.resName = resName;
            this.sort = sort;
            this.order = order;
        }

        /**
         * Labels are built in declaration order, so row i of the dialog matches ordinal i, which
         * showFilterDialog relies on in both directions.
         */
        public static CharSequence[] getNames(Context context) {
            CharSequence[] items = new CharSequence[values().length];
            for (int i = 0; i < values().length; i++)
                items[i] = context.getString(values()[i].resName);

            return items;
        }
    }
    private int mCaseId;
    private ListView mNotesList;
    private NotesListAdapter mNotesListAdapter;
    private SwipeRefreshLayout mRefresh;
    private View mFooterView;
    /**
     * Sort used by every load; a new choice only takes effect through the loadNotes(0) that
     * follows it.
     */
    private ENotesSort mNotesSort = ENotesSort.DATE_EDIT_DESC;
    /**
     * True from the start of a load until its Handler message is handled on the UI thread.
     */
    private boolean mIsNotesLoad = false;
    /**
     * Set when a first-page load was asked for during a running load; the Handler then starts it
     * once.
     */
    private boolean mIsNotesReload = false;

    public CaseNotesFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the sort item never appears.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.case_notes_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once per view; every later load and delete uses this id.
        mCaseId = ((CasesActivity)getActivity()).getCurrentCaseId();

        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down always asks for the first page, which replaces the list on success.
                loadNotes(0);
            }
        });

        mNotesListAdapter = NotesListAdapter.getAdapter(getActivity(), this);

        mFooterView = View.inflate(getActivity(), R.layout.progress, null);
        mNotesList = (ListView) view.findViewById(R.id.listNotes);
        // Footer is added before setAdapter so it can be toggled later while paging
        mNotesList.addFooterView(mFooterView);
        mNotesList.setAdapter(mNotesListAdapter);
        // A failure to remove is only printed, and setup carries on.
        try {
            mNotesList.removeFooterView(mFooterView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNotesList.setOnScrollListener(this);
        // onCreateActionMode returns false, so no action mode is started for this list.
        mNotesList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // First load for a new view; the spinner is shown because the offset is 0.
        loadNotes(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.case_notes, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // Returns true so the event is not passed on to the activity.
            case R.id.menu_notes_sort:
                showFilterDialog(item);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void showFilterDialog(final MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_notes_sort:
                // Preselects the current sort, using the ordinal-to-row match from getNames.
                final int checkedItem = mNotesSort.ordinal();
                final CharSequence[] items = ENotesSort.getNames(getActivity());

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (item.getItemId())
                        {
                            case R.id.menu_notes_sort:
                                // which is the tapped row, so values()[which] is the sort shown on
                                // that row.
                                mNotesSort = ENotesSort.values()[which];
                                break;

                            default:
                                break;
                        }

                        // Runs even when the same sort is tapped again, so that tap also reloads
                        // the list.
                        loadNotes(0);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setSingleChoiceItems(items, checkedItem, clickListener);
                // A null listener means Cancel only closes the dialog and keeps the sort.
                builder.setNegativeButton(R.string.cancel_label, null);
                builder.setTitle(item.getTitle());
                builder.show();
                break;

            default:

                break;
        }
    }

    public void onVisible() {
        // Only an empty adapter shows the empty layout; a filled list leaves the activity's layout
        // as it is.
        if (mNotesListAdapter.getCount() == 0)
            onEmptyList();
    }

    public void loadNotes(final int offset) {
        // A paging call made while a load is running is dropped, not queued. This covers the footer
        // case: while the footer is attached, paging cannot start a second request. A first-page
        // call (a refresh or a new sort) is kept, and runs once the running load has ended.
        if (mIsNotesLoad) {
            // Example: a page load is running and the user pulls to refresh; the flag becomes
            // true, and the Handler calls loadNotes(0) once the page load has ended.
            mIsNotesReload |= offset == 0;
            return;
        }
        mIsNotesLoad = true;
        // Offset 0 shows the pull spinner; any other offset attaches the progress footer instead.
        setRefreshing(offset, true);
        // Both are read here, on the UI thread, and not by the worker: the fragment may have left
        // by the time it runs, and the adapter is filled on this thread.
        final CasesActivity casesActivity = (CasesActivity)getActivity();
        final boolean isListEmpty = mNotesListAdapter.getCount() == 0;

        // Built with no looper argument, so it handles messages on the thread calling loadNotes,
        // the UI thread, where the adapter may be changed.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try
                {
                    // Cleared before anything else, so a failure below cannot leave further loads
                    // blocked.
                    mIsNotesLoad = false;
                    setRefreshing(offset, false);
                    // A positive what is a string id for an empty list or an error; a success
                    // message keeps the default of 0.
                    if (msg.what > 0) {
                        // The empty layout is only touched when the activity's current tab equals
                        // the notes tab's ordinal minus one, so a load that ends while another tab
                        // shows leaves it alone.
                        if (msg.what == R.string.notes_list_empty_label &&
                                ((CasesActivity)getActivity()).getCurrentCaseTab() == CaseFilesFragment.ETabs.TAB_NOTES.ordinal() - 1)
                        {
                            mNotesListAdapter.clear();
                            onEmptyList();
                        }
                    } else {
                        if (((CasesActivity)getActivity()).getCurrentCaseTab() == CaseFilesFragment.ETabs.TAB_NOTES.ordinal() - 1)
                            ((CasesActivity)getActivity()).hideEmptyListLayout();

                        // A first-page result replaces the rows; any other offset appends to them.
                        if (offset == 0 && mNotesListAdapter.getCount() > 0)
                            mNotesListAdapter.clear();

                        // A paging call that finds no more notes lands here with an empty list, so
                        // nothing is added.
                        mNotesListAdapter.addAll((List<NoteInfo>) msg.obj);
                        mNotesListAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Checked outside the try, so a pending refresh still runs after a failed update.
                if (mIsNotesReload) {
                    mIsNotesReload = false;
                    loadNotes(0);
                }
                return true;
            }
        });

        Utils.executeSingle(new Runnable() {
            @Override
            public void run() {
                // A new Message has what 0 and obj null until one of the branches below sets them.
                Message msg = new Message();

                try {
                    List<NoteInfo> notes = casesActivity.getNotesList(mCaseId, offset, mNotesSort.order, mNotesSort.sort);
                    // isListEmpty was taken before the request, so an empty page only counts as an
                    // empty list when nothing was shown yet.
                    if (notes.size() == 0 && isListEmpty)
                        msg.what = R.string.notes_list_empty_label;
                    else msg.obj = notes;
                } catch (ServiceException e) {
                    e.printStackTrace();
                    // The exception supplies the string id sent to the Handler as what.
                    msg.what = e.getMessageId();
                } catch (Exception e) {
                    // Any other failure (an unreadable answer gives no list) still ends the load.
                    e.printStackTrace();
                    msg.what = R.string.err_unknown;
                }

                // Sent in every case, so the Handler always ends the load and resets the flag.
                handler.sendMessage(msg);
            }
        });
    }

    private void setRefreshing(final int offset, final boolean value) {
        try
        {
            // The spinner change is posted to the layout's queue, so it runs on the UI thread
            // after any pending layout.
            if (offset == 0)
                mRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        mRefresh.setRefreshing(value);
                    }
                });
            else
            if (value) mNotesList.addFooterView(mFooterView);
            else mNotesList.removeFooterView(mFooterView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The offset is the row count the ListView reports at that moment; when a page load is
        // running its footer is counted too, but that call is dropped by the load guard.
        if (Utils.isOverScroll(scrollState, mNotesList.getLastVisiblePosition(), mNotesList.getCount()))
            loadNotes(mNotesList.getCount());
    }

    @Override
    public void onRemove(BaseAdapter adapter, final int pos) {
        // Any message on this Handler removes the row at pos as captured now; the message content
        // is not read.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    mNotesListAdapter.remove(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        ((CasesActivity)getActivity()).deleteNote(mNotesListAdapter.getItem(pos).id, handler);
    }

    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        if (adapter instanceof NotesListAdapter)
        {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        loadNotes(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            Bundle extras = new Bundle();
            // The note is passed to the edit screen under this key; any message on the Handler
            // then reloads the first page.
            extras.putSerializable("cases_note_info", mNotesListAdapter.getItem(pos));
            ((CasesActivity)getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_NOTE, extras, handler);
        }
    }

    @Override
    public void onSend(BaseAdapter adapter, int pos) {

    }

    /**
     * Uses the activity's shared empty layout with the notes label and both flags false.
     */
    @Override
    public void onEmptyList() {
        ((CasesActivity)getActivity()).showEmptyListLayout(R.string.notes_list_empty_label, false, false);
    }
}
