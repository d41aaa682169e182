/*
 * Shows the events of the case currently open in the host activity as a list with pull-to-refresh,
 * a filter dialog and multi-select deletion. Each path that changes the data (refresh, filter
 * change, delete, return from the edit screen, resume) ends in loadEvents. loadEvents fetches the
 * list on a background runnable through the activity and hands the result to a Handler that fills
 * the adapter. The flag mIsEventsLoad lets only one fetch run at a time, and the EventsFilter
 * taken from the activity decides what the fetch returns.
 */
package com.galveno.aflatum.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.EventsListAdapter;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventsFilter;
import com.galveno.aflatum.engine.IAdapterCallback;

import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class CaseEventsFragment extends Fragment implements IAdapterCallback, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout mRefresh;
    private ListView mEventsList;
    private EventsListAdapter mEventsListAdapter;
    private EventsFilter mEventsFilter;
    /**
     * True from the start of a fetch until its handler runs; while it is true, loadEvents calls
     * are dropped rather than queued.
     */
    private boolean mIsEventsLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment is not asked to build its menu, so onCreateOptionsMenu
        // and the filter item would never appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.case_events_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The case id must be set on the filter before the first loadEvents call below, because
        // every fetch passes this filter to getEventsList.
        mEventsFilter = ((CasesActivity) getActivity()).getEventsFilter();
        mEventsFilter.caseIdFilter = ((CasesActivity) getActivity()).getCurrentCaseId();
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture asks for a forced sync, while filter changes and deletions reload
                // with false.
                loadEvents(true);
            }
        });
        mEventsListAdapter = EventsListAdapter.getAdapter(getActivity(), this);
        mEventsList = (ListView) view.findViewById(R.id.listEvents);
        mEventsList.setAdapter(mEventsListAdapter);
        mEventsList.setOnItemClickListener(this);
        // Modal multiple choice starts the action mode on a long press and routes selection
        // changes to the listener below.
        mEventsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mEventsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.events_action_mode, menu);
                ((CasesActivity) getActivity()).setVisibilityFab(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu was not changed after it was
                // inflated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                SparseBooleanArray arr = mEventsList.getCheckedItemPositions();
                // The array also keeps positions that were unchecked again, so only take the checked ones
                List<EventInfo> checkedEvents = new ArrayList<>();
                for (int i = 0; i < arr.size(); i++) {
                    if (arr.valueAt(i)) {
                        checkedEvents.add(mEventsListAdapter.getItem(arr.keyAt(i)));
                    }
                }
                // The checked events are resolved to adapter items before the delete runs, so the
                // positions are read while the adapter still holds the shown data.
                final EventInfo[] eventsInfo = checkedEvents.toArray(new EventInfo[checkedEvents.size()]);
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        // The callback reloads the list once the activity reports that the
                        // deletion is done, so the deleted rows go away.
                        Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    loadEvents(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });
                        ((CasesActivity) getActivity()).deleteEvents(eventsInfo, handler);
                }
                // The action mode is closed for every action item, so the selection is cleared
                // even if the item is not handled by the switch.
                mode.finish();
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the label followed by the count, so three checked rows give the
                // label with "3" appended.
                mode.setTitle(getString(R.string.selected_label)
                        .concat(String.valueOf(mEventsList.getCheckedItemCount())));
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ((CasesActivity) getActivity()).setVisibilityFab(true);
            }
        });
        loadEvents(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible tab reloads on resume, which avoids a fetch for a tab the user cannot
        // see.
        if (isCurrentTab()) {
            loadEvents(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.case_events, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_events_search:
                break;
            case R.id.menu_events_filter:
                showFilterDialog(item);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showFilterDialog(final MenuItem item) {
        AlertDialog.Builder builder;
        switch (item.getItemId()) {
            case R.id.menu_events_filter:
                // The current filter's ordinal selects the matching radio row. This works only if
                // getNames lists the names in the same order as values().
                int checkedItem = mEventsFilter.actualFilter.ordinal();
                CharSequence[] items = EventsFilter.EActualFilter.getNames(getActivity());
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (item.getItemId()) {
                            case R.id.menu_events_filter:
                                // The tapped row index is mapped back through values(), so row 0
                                // becomes the first enum constant.
                                mEventsFilter.actualFilter = EventsFilter.EActualFilter.values()[which];
                                break;
                        }
                        // The reload runs after any choice, even if it equals the current filter.
                        loadEvents(false);
                    }
                };
                builder = new AlertDialog.Builder(getActivity());
                builder.setSingleChoiceItems(items, checkedItem, clickListener);
                builder.setNegativeButton(R.string.cancel_label, null);
                builder.setTitle(item.getTitle());
                builder.show();
                break;
        }
    }

    public void onVisible() {
        // An empty adapter when the tab becomes visible brings back the activity's empty-list
        // layout, which the layout may have hidden for another tab.
        if (mEventsListAdapter.getCount() == 0) {
            onEmptyList();
        }
    }

    /**
     * Load or reload event infos
     *
     * @param isForceSync true - if need reload
     */
    public void loadEvents(final boolean isForceSync) {
        // A call made while a fetch is running returns at once. The running fetch still finishes
        // with the filter object as it is when it reads it.
        if (!mIsEventsLoad) {
            mIsEventsLoad = true;
            setRefreshing(true);
            // Created without a Looper argument, this Handler runs its callback on the thread that
            // called loadEvents, which here is the UI thread that owns the views.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // The flag is cleared before anything else, so a later exception in this
                        // callback cannot block future loads.
                        mIsEventsLoad = false;
                        setRefreshing(false);
                        // A positive what carries a string resource id for the empty or error
                        // case. A plain new Message keeps what at 0, which marks success with the
                        // list in obj.
                        if (msg.what > 0) {
                            if (msg.what == R.string.events_list_empty_label) {
                                // An empty result clears the list only for the visible tab. On
                                // another tab the old rows stay until the next load.
                                if (isCurrentTab()) {
                                    mEventsListAdapter.clear();
                                    onEmptyList();
                                }
                            } else {
                                ((CasesActivity) getActivity()).showToast(msg.what);
                            }
                        } else {
                            if (isCurrentTab()) {
                                ((CasesActivity) getActivity()).hideEmptyListLayout();
                            }
                            if (mEventsListAdapter.getCount() > 0) {
                                mEventsListAdapter.clear();
                            }
                            // Success replaces the whole content: old rows are cleared first, so
                            // no event shows twice.
                            mEventsListAdapter.addItems((List<EventInfo>) msg.obj);
                            final int pos = mEventsListAdapter.getNowDatePosition();
                            if (pos >= 0) {
                                // The selection is posted so that it runs after the list has laid
                                // out the new items. For position 12 with row 10 first visible,
                                // child index 2 is focused.
                                mEventsList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mEventsList.setSelection(pos);
                                        View v = mEventsList.getChildAt(pos - mEventsList.getFirstVisiblePosition());
                                        // Child indexes count from the first visible row; getChildAt
                                        // returns null when no view exists at that index, so focus
                                        // is only requested when one does.
                                        if (v != null) {
                                            v.requestFocus();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            Utils.executeSingle(new Runnable() {
                @Override
                public void run() {
                    try {
                        Message msg = new Message();
                        List<EventInfo> list = ((CasesActivity) getActivity()).getEventsList(isForceSync, mEventsFilter);
                        // A null list and an empty list are both reported as the empty-list label,
                        // so the handler treats them alike.
                        if (list != null && !list.isEmpty()) {
                            msg.obj = list;
                        } else {
                            msg.what = R.string.events_list_empty_label;
                        }
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed fetch still reaches the handler, which clears the loading flag.
                        handler.sendEmptyMessage(R.string.err_unknown);
                    }
                }
            });
        }
    }

    /**
     * Posting to the refresh view lets this be called from any thread, since the change is applied
     * on the view's UI thread.
     */
    private void setRefreshing(final boolean value) {
        try {
            mRefresh.post(new Runnable() {
                @Override
                public void run() {
                    mRefresh.setRefreshing(value);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isCurrentTab() {
        // The tab index from the activity is compared with one less than the TAB_EVENTS ordinal,
        // so with an ordinal of 2 this tab matches index 1.
        return ((CasesActivity) getActivity()).getCurrentCaseTab() == CaseFilesFragment.ETabs.TAB_EVENTS.ordinal() - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a row takes the same path as the adapter's edit callback.
        onEdit(mEventsListAdapter, position);
    }

    @Override
    public void onRemove(BaseAdapter adapter, int pos) {
        // The reload runs when the activity signals through this handler that the single delete is
        // done.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    loadEvents(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        EventInfo eventInfo = ((EventsListAdapter) adapter).getItem(pos);
        ((CasesActivity) getActivity()).deleteEvents(new EventInfo[]{eventInfo}, handler);
    }

    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        EventInfo eventInfo = ((EventsListAdapter) adapter).getItem(pos);
        // An event with this sync_error code opens the limit dialog instead of the editor, unless
        // the user has saved the preference not to see it again.
        if (eventInfo.sync_error == 10033 && !DataStore.loadDontShowEventsLimitDialog(getActivity())) {
            CasesActivity.showEventsLimitExceededDialog(getActivity(), null);
        } else {
            // The edit screen gets the event as extras, and the list reloads when the activity
            // signals back through this handler.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        loadEvents(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_EVENT, EventsAddEditDialog.getExtras(eventInfo), handler);
        }
    }

    @Override
    public void onSend(BaseAdapter adapter, int pos) {
    }

    @Override
    public void onEmptyList() {
        ((CasesActivity) getActivity()).showEmptyListLayout(R.string.events_list_empty_label, false, mEventsFilter.actualFilter != EventsFilter.EActualFilter.ALL);
    }
}
