/*
 * Shows a case's or the user's events as a list beside a sliding calendar drawer, and passes
 * create, edit, delete and permission requests on to the host CasesActivity. loadEvents runs the
 * fetch through Utils.execute and hands the result to a Handler, which refills the adapter, shows
 * the empty layout or shows a toast. mIsEventsLoad drops new load requests until that Handler has
 * run. Actions that change events pass mUpdateHandler, which shows a toast for the result code and
 * reloads when the code is 0. Long-pressing rows starts an action mode that hides the fab and
 * disables the drawer until the mode ends.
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
import com.galveno.aflatum.adapters.CalendarListAdapter;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventsFilter;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.UserInfo;
import com.galveno.aflatum.sliding.CalendarSlidingDrawer;

import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class CalendarFragment extends Fragment implements IAdapterCallback, IActivityCallback, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener, AbsListView.MultiChoiceModeListener, CalendarSlidingDrawer.OnDateClickListener {
    private EventsFilter mEventsFilter;

    private CalendarSlidingDrawer mCalendarSlidingDrawer;
    private ListView mEventsList;

    private CalendarListAdapter mCalendarListAdapter;

    private SwipeRefreshLayout mRefresh;

    /**
     * Event time taken from the "EXTRA_EVENT_TIME" argument, with 0 meaning no target. The first
     * successful load scrolls to it and then resets it to 0, so the list jumps there only once.
     */
    private long mScrollToDate;

    /**
     * Result handler for create, edit and delete. msg.what is passed to showToast as given, and
     * the value 0 also triggers a reload without forced sync so the list shows the change.
     */
    final Handler mUpdateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                CasesActivity.showToast(getActivity(), msg.what);
                if (msg.what == 0) {
                    loadEvents(false, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    private int mUserId;
    /**
     * A case id of 0 selects the standalone calendar: the title is set, the fab stays visible and
     * isCurrentTab always returns true.
     */
    private int mCaseId;

    /**
     * Set at the start of loadEvents and cleared only inside its result handler, including on
     * failure, so overlapping fetches never run.
     */
    private boolean mIsEventsLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filter is read once here and the same reference is passed to every fetch in
        // loadEvents.
        mEventsFilter = ((CasesActivity) getActivity()).getEventsFilter();
        mCaseId = ((CasesActivity) getActivity()).getCurrentCaseId();
        mUserId = DataStore.loadUserId(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            mScrollToDate = bundle.getLong("EXTRA_EVENT_TIME", 0);
        }

        View v = view.findViewById(R.id.fab);
        v.setOnClickListener(this);
        // In the standalone calendar the fab creates events. Inside a case the fab is hidden and
        // the title is left unchanged.
        if (mCaseId == 0) {
            getActivity().setTitle(R.string.calendar_label);
            ((CasesActivity) getActivity()).hideEmptyListLayout();
        } else {
            v.setVisibility(View.GONE);
        }

        mCalendarSlidingDrawer = (CalendarSlidingDrawer) view.findViewById(R.id.calendarSlidingDrawer);
        mCalendarSlidingDrawer.setOnDateClickListener(this);

        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents(true, false);
            }
        });

        mCalendarListAdapter = CalendarListAdapter.getAdapter(getActivity(), this);

        mEventsList = (ListView) view.findViewById(R.id.listEvents);
        mEventsList.setAdapter(mCalendarListAdapter);
        mEventsList.setOnItemClickListener(this);
        mEventsList.setOnScrollListener(this);
        // Long-pressing a row enters modal multi-select. The MultiChoiceModeListener methods below
        // drive the action bar for that mode.
        mEventsList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mEventsList.setMultiChoiceModeListener(this);

        // The first load forces a sync and always tries to scroll to the target date.
        loadEvents(true, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A case hosts several tabs, so the fragment reloads on resume only while its own tab is
        // the one showing.
        if (isCurrentTab()) {
            loadEvents(false, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Search is consumed here without any action.
            case R.id.menu_events_search:
                return true;
            case R.id.menu_events_filter:
                ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.EVENTS_FILTER, null, null);
                return true;
            case R.id.menu_events_filter_by_date:
                ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.EVENTS_FILTER_BY_DATE, null, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The drawer is closed and disabled so dates can't be picked while rows are selected.
        // onDestroyActionMode re-enables it and shows the fab again.
        mode.getMenuInflater().inflate(R.menu.calendar_action_mode, menu);
        ((CasesActivity) getActivity()).setVisibilityFab(false);
        mCalendarSlidingDrawer.close();
        mCalendarSlidingDrawer.setEnabled(false);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Keys are list positions. Only entries whose value is true are collected.
        SparseBooleanArray arr = mEventsList.getCheckedItemPositions();
        // unchecked positions stay in the array with a false value
        List<EventInfo> checkedEvents = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            if (arr.valueAt(i)) {
                checkedEvents.add(mCalendarListAdapter.getItem(arr.keyAt(i)));
            }
        }
        EventInfo[] eventInfos = checkedEvents.toArray(new EventInfo[0]);
        switch (item.getItemId()) {
            case R.id.menu_event_done:
                // The done action acts only on the first checked event, and
                // onItemCheckedStateChanged shows it only when exactly one event is checked. The
                // status is flipped on a copy made by the EventInfo(EventInfo) constructor, not on
                // the adapter's item.
                EventInfo eventInfo = new EventInfo(eventInfos[0]);
                eventInfo.status = !eventInfo.status;
                ((CasesActivity) getActivity()).editEvent(eventInfo, mUpdateHandler);
                break;
            case R.id.menu_delete:
                ((CasesActivity) getActivity()).deleteEvents(eventInfos, mUpdateHandler);
                break;
        }
        // Ending the mode clears the selection after either action.
        mode.finish();
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        int checkedItemCount = mEventsList.getCheckedItemCount();
        // The title joins the label and the count, for example the label followed by "2" when two
        // rows are checked.
        mode.setTitle(getString(R.string.selected_label).concat(String.valueOf(checkedItemCount)));
        boolean doneVisible = false;
        // With more than one event checked the done action stays hidden; with one it depends on
        // that event's sync_error being 0. The one left checked need not be the row just changed.
        if (checkedItemCount == 1) {
            SparseBooleanArray arr = mEventsList.getCheckedItemPositions();
            // With exactly one true entry, indexOfValue(true) finds its index, and keyAt turns
            // that index into the list position.
            EventInfo eventInfo = mCalendarListAdapter.getItem(arr.keyAt(arr.indexOfValue(true)));
            doneVisible = eventInfo.sync_error == 0;
        }
        mode.getMenu().findItem(R.id.menu_event_done).setVisible(doneVisible);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((CasesActivity) getActivity()).setVisibilityFab(true);
        mCalendarSlidingDrawer.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // Passing null opens the editor with no event to prefill.
                EventsEditFragment.show(((CasesActivity) getActivity()).getSupportFragmentManager(), null, false, this, mUpdateHandler);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onEdit(mCalendarListAdapter, position);
    }

    @Override
    public boolean hasEventOnDate(long timeInMillis) {
        // The drawer asks this for each date. A non-negative adapter position means the date has
        // an event.
        return mCalendarListAdapter.getNowDatePosition(timeInMillis, mUserId) >= 0;
    }

    @Override
    public void onDateClick(final long timeInMillis) {
        // If the date has an event, the list scrolls to it. Otherwise a dialog offers to create an
        // event whose dateStart is the clicked time.
        final int pos = scrollToActualDate(timeInMillis);

        if (pos < 0) {
            // choice action: create or just close
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.dateStart = timeInMillis;
                            EventsEditFragment.show(((CasesActivity) getActivity()).getSupportFragmentManager(), eventInfo, false, CalendarFragment.this, mUpdateHandler);
                            break;
                    }
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.dialog_calendar_empty_label);
            builder.setPositiveButton(R.string.create_label, listener);
            // A null listener means Close only dismisses the dialog.
            builder.setNegativeButton(R.string.close_label, null);
            builder.show();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Utils.isOverScroll(scrollState, mEventsList.getLastVisiblePosition(), mEventsList.getCount());
    }

    @Override
    public void onRemove(BaseAdapter adapter, int pos) {
        // Removal from an adapter row deletes just that one event, through the same path as the
        // multi-select delete.
        EventInfo eventInfo = mCalendarListAdapter.getItem(pos);
        ((CasesActivity) getActivity()).deleteEvents(new EventInfo[]{eventInfo}, mUpdateHandler);
    }

    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        EventInfo eventInfo = ((CalendarListAdapter) adapter).getItem(pos);
        // An event with sync_error 10033 opens the events-limit dialog, unless the user has turned
        // that dialog off in DataStore. In every other case the event viewer opens.
        if (eventInfo.sync_error == 10033 && !DataStore.loadDontShowEventsLimitDialog(getActivity())) {
            CasesActivity.showEventsLimitExceededDialog(getActivity(), null);
        } else {
            EventsViewFragment.show(((CasesActivity) getActivity()).getSupportFragmentManager(), eventInfo, this, mUpdateHandler);
        }
    }

    @Override
    public void onSend(BaseAdapter adapter, int pos) {

    }

    @Override
    public void onEmptyList() {
        ((CasesActivity) getActivity()).showEmptyListLayout(R.string.events_list_empty_label, false, mEventsFilter.isChange());
    }

    /**
     * From here on, the callback methods forward their arguments to the host activity unchanged.
     * This lets the editor and viewer fragments, which receive this fragment as their callback,
     * reach it.
     */
    @Override
    public void createEvent(EventInfo eventInfo, Handler handler) {
        ((CasesActivity) getActivity()).createEvent(eventInfo, handler);
    }

    @Override
    public void editEvent(EventInfo eventInfo, Handler handler) {
        ((CasesActivity) getActivity()).editEvent(eventInfo, handler);
    }

    @Override
    public void deleteEvents(EventInfo[] eventInfos, Handler handler) {
        ((CasesActivity) getActivity()).deleteEvents(eventInfos, handler);
    }

    @Override
    public List<UserInfo> getPermissionList(int caseId, String type) throws ServiceException {
        // A ServiceException from the activity passes straight up to the caller.
        return ((CasesActivity) getActivity()).getPermissionList(caseId, type);
    }

    @Override
    public void getEventCaseList(String query, Handler handler) {
        ((CasesActivity) getActivity()).getEventCaseList(query, handler);
    }

    @Override
    public void onDialogDismiss() {

    }

    @Override
    public void getEventUserList(int caseId, String query, Handler handler) {
        ((CasesActivity) getActivity()).getEventUserList(caseId, query, handler);
    }

    @Override
    public void setPermission(String[] emails, int caseId, int tabId, int fileId, int type, Handler handler) {
        ((CasesActivity) getActivity()).setPermission(emails, caseId, tabId, fileId, type, handler);
    }

    @Override
    public void deletePermission(UserInfo userInfo, Handler handler) {
        ((CasesActivity) getActivity()).deletePermission(userInfo, handler);
    }

    @Override
    public void showToast(int resId) {
        ((CasesActivity) getActivity()).showToast(resId);
    }

    /**
     * When the tab becomes visible with an empty adapter, the empty layout is shown again, because
     * other tabs may have replaced it.
     */
    public void onVisible() {
        if (mCalendarListAdapter.getCount() == 0) {
            onEmptyList();
        }
    }

    public void loadEvents(final boolean isForceSync, final boolean isScrollToActualDate) {
        // A call made while a load is running is ignored, not queued, so its isForceSync and
        // isScrollToActualDate values are lost.
        if (mIsEventsLoad) {
            return;
        }

        mIsEventsLoad = true;

        setRefreshing(true);

        // This Handler is created on the thread that calls loadEvents, so its callback runs there,
        // on the main thread when called from the lifecycle, refresh or mUpdateHandler paths.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    mIsEventsLoad = false;
                    setRefreshing(false);
                    // A positive what is either the empty-list marker or an error string, and obj
                    // is then unset. A what of 0 means obj holds a non-empty list.
                    if (msg.what > 0) {
                        if (msg.what == R.string.events_list_empty_label) {
                            // An empty result clears the adapter only while this tab is showing.
                            // Otherwise the old items stay until the next load.
                            if (isCurrentTab()) {
                                mCalendarListAdapter.clear();
                                onEmptyList();
                            }
                        } else {
                            ((CasesActivity) getActivity()).showToast(msg.what);
                        }
                    } else {
                        if (isCurrentTab()) {
                            ((CasesActivity) getActivity()).hideEmptyListLayout();
                        }
                        // Existing items are replaced, not merged.
                        if (mCalendarListAdapter.getCount() > 0) {
                            mCalendarListAdapter.clear();
                        }
                        mCalendarListAdapter.addItems((List<EventInfo>) msg.obj);

                        // On the first load, with no argument date, this passes 0 to
                        // scrollToActualDate. Resetting the field afterwards stops later reloads
                        // from jumping back to the argument date.
                        if (isScrollToActualDate || mScrollToDate > 0) {
                            scrollToActualDate(mScrollToDate);
                            mScrollToDate = 0;
                        }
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
                // A new Message has what 0, which the handler reads as success when obj carries
                // the list.
                Message msg = new Message();
                try {
                    // The fetch is given the force-sync flag and the shared filter. A null or
                    // empty list is reported as the empty-list marker.
                    List<EventInfo> list = ((CasesActivity) getActivity()).getEventsList(isForceSync, mEventsFilter);
                    if (list == null || list.isEmpty()) {
                        msg.what = R.string.events_list_empty_label;
                    } else {
                        msg.obj = list;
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

    private int scrollToActualDate(long milliseconds) {
        // A negative position means the adapter found no row for that date. The caller uses the
        // same value to decide whether to offer event creation.
        final int pos = mCalendarListAdapter.getNowDatePosition(milliseconds, 0);
        if (pos >= 0) {
            // Posting waits until the list has processed the new items before selecting the row.
            mEventsList.post(new Runnable() {
                @Override
                public void run() {
                    mEventsList.setSelection(pos);
                    // getChildAt takes an index among the laid-out children, not a list position.
                    // The row may not be laid out yet, so the result can be null.
                    View v = mEventsList.getChildAt(pos - mEventsList.getFirstVisiblePosition());
                    if (v != null) {
                        v.requestFocus();
                    }
                }
            });
        }
        return pos;
    }

    private void setRefreshing(final boolean value) {
        try {
            // Posting to the refresh view applies the indicator change from its message queue,
            // whichever thread calls setRefreshing.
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
        if (mCaseId == 0) {
            return true;
        } else {
            // Inside a case, this tab counts as current only when the activity's tab index equals
            // TAB_EVENTS's ordinal minus one.
            return ((CasesActivity) getActivity()).getCurrentCaseTab() == CaseFilesFragment.ETabs.TAB_EVENTS.ordinal() - 1;
        }
    }
}
