/*
 * Shows one event read-only in a dialog: its name, description, case, dates, address with a map
 * marker, responsible and reminded users with avatars, reminders and type. show() opens it, or
 * opens EventsEditFragment when no event is given. onCreate loads the type and reminder-name
 * lists, onViewCreated binds the views, and loadData fills them from the event. The FAB hands the
 * event to the edit dialog. The mark button sends an event with the opposite status through the
 * callback and closes the dialog when the reply code is 0. onDismiss tells the callback about a
 * plain close but not about a hand-off to editing, and the MapView gets every lifecycle call the
 * fragment forwards to it.
 */
package com.galveno.aflatum.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.IActivityCallback;
import com.galveno.aflatum.engine.Reminder;
import com.galveno.aflatum.engine.ReminderName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.Utils;

/**
 * Acts as its own click listener for the toolbar navigation button, the FAB and the mark button,
 * and as the map-ready callback for the MapView.
 */
public class EventsViewFragment extends AppCompatDialogFragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * The event on screen. onMapReady reads its coordinates, and the FAB and mark button both
     * build on it.
     */
    private EventInfo mEventInfo;

    private TextView mName;
    private View mDescriptionLayout;
    private TextView mDescription;
    private View mCaseNameLayout;
    private TextView mCaseName;
    private TextView mDateStart;
    private TextView mDateEnd;
    private View mAddressLayout;
    private TextView mAddress;
    private MapView mMapView;
    private View mResponsibleLayout;
    private ViewGroup mResponsibleList;
    private View mReminderLayout;
    private ViewGroup mReminderUserList;
    private TextView mReminderList;
    private View mTypeLayout;
    private TextView mType;
    private TextView mMarkButton;

    /**
     * Both lists are loaded in onCreate, which runs before onViewCreated, so loadData can use them
     * to resolve reminder text and the event type.
     */
    private List<ReminderName> mReminderNames;
    private List<EventType> mEventTypes;
    private IActivityCallback mActivityCallback;
    /**
     * Set to true only just before dismissing for an edit, so the onDismiss that follows skips
     * onDialogDismiss. onCreate resets it to false.
     */
    private boolean isStartEditDialog;
    /**
     * The caller's handler. It is passed on to the edit fragment, and after a successful mark it
     * receives an empty message 0.
     */
    private Handler mHandler;

    /**
     * Only stores the three references; the views are bound and filled later, in onViewCreated.
     */
    public EventsViewFragment(EventInfo eventInfo, IActivityCallback callback, Handler handler) {
        this.mEventInfo = eventInfo;
        mHandler = handler;
        this.mActivityCallback = callback;
    }

    /**
     * A null event opens the edit dialog with a false flag instead of this view. A non-null event
     * opens this fragment under the tag "dialog".
     */
    public static void show(FragmentManager fm, EventInfo eventInfo, IActivityCallback callback, Handler handler) {
        if (eventInfo != null) {
            EventsViewFragment fragment = new EventsViewFragment(eventInfo, callback, handler);
            fragment.show(fm, "dialog");
        } else {
            EventsEditFragment.show(fm, eventInfo, false, callback, handler);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get an untitled dialog with the default theme (0). Other devices get the normal
        // style with the app theme.
        if (Utils.isTablet(getActivity())) {
            setStyle(STYLE_NO_TITLE, 0);
        } else {
            setStyle(STYLE_NORMAL, R.style.AppTheme);
        }

        mEventTypes = EventType.loadList(getActivity());
        mReminderNames = ReminderName.loadList(getActivity());
        isStartEditDialog = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared add/edit layout supplies the toolbar, the FAB and the content container. The
        // layout specific to viewing is inflated into that container in onViewCreated.
        return inflater.inflate(R.layout.events_add_edit_v3, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        toolbar.setTitle(R.string.event_view_label);
        toolbar.setNavigationOnClickListener(this);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // The FAB appears with a scale animation 500 ms after the view is created. Any exception
        // is printed and swallowed, so a failed animation cannot take the dialog down.
        fab.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fab.show();
                    AnimationUtils.scale(fab, true, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup content = (ViewGroup) view.findViewById(R.id.content);
        // attachToRoot is true, so the views of event_view become children of content and the
        // lookups below can find them through content.
        inflater.inflate(R.layout.event_view, content, true);

        mName = (TextView) content.findViewById(R.id.name);

        mDescriptionLayout = content.findViewById(R.id.descriptionLayout);
        mDescription = (TextView) content.findViewById(R.id.description);

        mCaseNameLayout = content.findViewById(R.id.caseNameLayout);
        mCaseName = (TextView) content.findViewById(R.id.caseName);

        mDateStart = (TextView) content.findViewById(R.id.dateStart);
        mDateEnd = (TextView) content.findViewById(R.id.dateEnd);

        mAddressLayout = content.findViewById(R.id.addressLayout);
        mAddress = (TextView) content.findViewById(R.id.address);

        mMapView = (MapView) content.findViewById(R.id.mapView);
        // The MapView needs this call with the saved state before getMapAsync. The lifecycle
        // methods below forward the rest of its lifecycle.
        mMapView.onCreate(savedInstanceState);

        mResponsibleLayout = content.findViewById(R.id.responsibleLayout);
        mResponsibleList = (ViewGroup) content.findViewById(R.id.responsibleList);

        mReminderLayout = content.findViewById(R.id.reminderLayout);
        mReminderUserList = (ViewGroup) content.findViewById(R.id.reminderUserList);
        mReminderList = (TextView) content.findViewById(R.id.reminderList);

        mTypeLayout = content.findViewById(R.id.typeLayout);
        mType = (TextView) content.findViewById(R.id.type);

        mMarkButton = (TextView) content.findViewById(R.id.markButton);
        mMarkButton.setOnClickListener(this);


        // Runs only after every field above is bound, because loadData writes to all of them.
        loadData(mEventInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * Called only when loadData requested the map, that is, when the event has nonzero
     * coordinates. It reads them from mEventInfo.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            LatLng latLng = new LatLng(mEventInfo.lat, mEventInfo.lng);
            addMapsMarker(googleMap, latLng);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar navigation click arrives here, since its button is the view handled
            // without an id. It closes the dialog.
            case View.NO_ID:
                dismiss();
                break;
            case R.id.fab:
                // The flag is set before dismiss so the onDismiss that follows knows the dialog
                // was replaced by the editor rather than closed.
                EventsEditFragment.show(getFragmentManager(), mEventInfo, true, mActivityCallback, mHandler);
                isStartEditDialog = true;
                dismiss();
                break;
            case R.id.markButton:

                // A handler made here binds to the looper of the click thread. It receives the
                // result of editEvent and shows msg.what as a toast. Only code 0 signals the
                // caller's handler through Utils.execute and closes the dialog. Any other code
                // leaves the dialog open with its old label.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            CasesActivity.showToast(getActivity(), msg.what);
                            if (msg.what == 0) {
                                Utils.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mHandler != null)
                                            mHandler.sendEmptyMessage(0);
                                    }
                                });
                                dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                });

                // The flipped status is set on a new EventInfo, so mEventInfo.status stays as it
                // is. A status of true goes out as false, and false goes out as true.
                EventInfo eventInfo = new EventInfo(mEventInfo);
                eventInfo.status = !eventInfo.status;

                // With no callback, nothing is sent and the reply handler never runs.
                if (mActivityCallback != null)
                    mActivityCallback.editEvent(eventInfo, handler);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDialogDismiss fires for every close except the hand-off to the editor: the navigation
        // button, back, or a successful mark.
        if (mActivityCallback != null && !isStartEditDialog)
            mActivityCallback.onDialogDismiss();
    }

    /**
     * Adds a red default marker, centres the camera on it at zoom 15, and only then makes the map
     * visible. Without this, loadData leaves the map hidden.
     */
    private void addMapsMarker(GoogleMap map, LatLng latLng) {
        if (latLng != null) {
            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15F));
            mMapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each optional section is hidden when its data is empty. The date text goes into two lines:
     * mDateStart, and mDateEnd, which is hidden when there is no second line.
     */
    private void loadData(EventInfo eventInfo) {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.event_date_other_format), Locale.getDefault());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        mName.setText(eventInfo.name);

        if (TextUtils.isEmpty(eventInfo.description)) {
            mDescriptionLayout.setVisibility(View.GONE);
        } else {
            mDescriptionLayout.setVisibility(View.VISIBLE);
            mDescription.setText(eventInfo.description);
        }

        if (TextUtils.isEmpty(eventInfo.caseName)) {
            mCaseNameLayout.setVisibility(View.GONE);
        } else {
            mCaseNameLayout.setVisibility(View.VISIBLE);
            mCaseName.setText(eventInfo.caseName);
        }

        // Start and end are split into fields in the default time zone. MONTH is zero-based, but
        // it is only ever compared, never shown.
        Date dateStart = new Date(eventInfo.dateStart);
        calendar.setTime(dateStart);
        int daysStart = calendar.get(Calendar.DAY_OF_MONTH);
        int monthsStart = calendar.get(Calendar.MONTH);
        int yearsStart = calendar.get(Calendar.YEAR);
        int hourStart = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteStart = calendar.get(Calendar.MINUTE);

        Date dateEnd = new Date(eventInfo.dateEnd);
        calendar.setTime(dateEnd);
        int daysEnd = calendar.get(Calendar.DAY_OF_MONTH);
        int monthsEnd = calendar.get(Calendar.MONTH);
        int yearsEnd = calendar.get(Calendar.YEAR);
        int hourEnd = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteEnd = calendar.get(Calendar.MINUTE);

        calendar.setTime(new Date());
        int daysToday = calendar.get(Calendar.DAY_OF_MONTH);
        int monthsToday = calendar.get(Calendar.MONTH);
        int yearsToday = calendar.get(Calendar.YEAR);

        // Tomorrow's date, rolling over month and year boundaries
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int daysTomorrow = calendar.get(Calendar.DAY_OF_MONTH);
        int monthsTomorrow = calendar.get(Calendar.MONTH);
        int yearsTomorrow = calendar.get(Calendar.YEAR);


        String strDateStart;
        String strDateEnd = null;

        boolean isToday = false;
        boolean isTomorrow = false;
        // Today and tomorrow are judged by the start date alone. For example, an event starting
        // tomorrow and ending next week still counts as tomorrow, but that label is used only in
        // the all-day, single-day case.
        if ((daysStart == daysToday) && (monthsStart == monthsToday) && (yearsStart == yearsToday)) {
            isToday = true;
        } else if ((daysStart == daysTomorrow) && (monthsStart == monthsTomorrow) && (yearsStart == yearsTomorrow)) {
            isTomorrow = true;
        }

        // For an all-day event on one day, only the first line is shown: the today label, the
        // tomorrow label, or the date with or without the year. For an all-day event over several
        // days, the start goes on the first line and the end on the second. The pattern is chosen
        // by the start year only.
        if (eventInfo.allDay) {
            if ((daysStart == daysEnd) && (monthsStart == monthsEnd) && (yearsStart == yearsEnd)) {

                if (isToday) {
                    strDateStart = getString(R.string.event_today_label);
                } else if (isTomorrow) {
                    strDateStart = getString(R.string.event_tomorrow_label);
                } else if (yearsStart == yearsToday) {
                    dateFormat.applyPattern(getString(R.string.event_date_this_year_format));
                    strDateStart = dateFormat.format(dateStart);
                } else {
                    dateFormat.applyPattern(getString(R.string.event_date_not_this_year_format));
                    strDateStart = dateFormat.format(dateStart);
                }
            } else if (yearsStart == yearsToday) {
                dateFormat.applyPattern(getString(R.string.event_date_this_year_format));
                strDateStart = dateFormat.format(dateStart) + " —";
                strDateEnd = dateFormat.format(dateEnd);
            } else {
                dateFormat.applyPattern(getString(R.string.event_date_not_this_year_format));
                strDateStart = dateFormat.format(dateStart);
                strDateEnd = dateFormat.format(dateEnd);
            }
        } else {
            // For a timed event within one day, the date goes on the first line and the time on
            // the second. For example, 10:00 to 11:30 gives both times joined by " — ". Equal
            // start and end times show just the start time.
            if ((daysStart == daysEnd) && (monthsStart == monthsEnd) && (yearsStart == yearsEnd)) {
                if (yearsStart == yearsToday) {
                    dateFormat.applyPattern(getString(R.string.event_date_this_year_format));
                    strDateStart = dateFormat.format(dateStart);
                } else {
                    dateFormat.applyPattern(getString(R.string.event_date_not_this_year_format));
                    strDateStart = dateFormat.format(dateStart);
                }

                if ((hourStart == hourEnd) && (minuteStart == minuteEnd)) {
                    dateFormat.applyPattern(getString(R.string.event_time_format));
                    strDateEnd = dateFormat.format(dateStart);
                } else {
                    dateFormat.applyPattern(getString(R.string.event_time_format));
                    strDateEnd = dateFormat.format(dateStart).concat(" — ").concat(dateFormat.format(dateEnd));
                }
            } else {
                // For a timed event over several days, each end picks its own pattern by comparing
                // its own year with the current year. So a start this year with an end next year
                // uses two different patterns.
                if (yearsStart == yearsToday) {
                    dateFormat.applyPattern(getString(R.string.event_date_other_this_year_format));
                } else {
                    dateFormat.applyPattern(getString(R.string.event_date_other_format));
                }

                strDateStart = dateFormat.format(dateStart) + " —";

                if (yearsEnd == yearsToday) {
                    dateFormat.applyPattern(getString(R.string.event_date_other_this_year_format));
                } else {
                    dateFormat.applyPattern(getString(R.string.event_date_other_format));
                }

                strDateEnd = dateFormat.format(dateEnd);
            }
        }

        mDateStart.setText(strDateStart);
        // strDateEnd stays null only for an all-day event within one day. Every other branch sets
        // it.
        if (strDateEnd != null) {
            mDateEnd.setVisibility(View.VISIBLE);
            mDateEnd.setText(strDateEnd);
        } else {
            mDateEnd.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(eventInfo.address)) {
            mAddressLayout.setVisibility(View.GONE);
        } else {
            mAddressLayout.setVisibility(View.VISIBLE);
            mAddress.setText(eventInfo.address);
        }

        // The map stays hidden until onMapReady places a marker. It is requested unless lat and
        // lng are both zero, which the editor writes for an event without coordinates.
        mMapView.setVisibility(View.GONE);

        // loadData is only called with mEventInfo, so this check and the eventInfo parameter refer
        // to the same event.
        if (mEventInfo.lat != 0 || mEventInfo.lng != 0) {
            mMapView.getMapAsync(this);
        }

        // The list is cleared first so that no old rows remain when it is refilled. Each row is
        // inflated without being attached and then added. It shows the name and surname joined by
        // a space. The avatar URL has "https" replaced by "http" and is loaded in the background
        // into that row's view.
        if (eventInfo.responsibleUsers != null && !eventInfo.responsibleUsers.isEmpty()) {
            mResponsibleLayout.setVisibility(View.VISIBLE);
            mResponsibleList.removeAllViews();
            for (EventUser eventUser : eventInfo.responsibleUsers) {
                View view = inflater.inflate(R.layout.event_user, mResponsibleList, false);
                TextView userName = (TextView) view.findViewById(R.id.userName);
                userName.setText(eventUser.name.concat(" ").concat(eventUser.surname));

                final View userAvatar = view.findViewById(R.id.userAvatar);
                loadIcon(eventUser.avatarPreview.replace("https", "http"), userAvatar);
                mResponsibleList.addView(view);
            }
        } else {
            mResponsibleLayout.setVisibility(View.GONE);
        }

        // The reminder section is shown when there are remind users or reminders. The reminder
        // text line stays hidden when Reminder.toString returns empty, even if the section is
        // shown because of its users.
        boolean visRem = false;
        if (eventInfo.remindUsers != null && !eventInfo.remindUsers.isEmpty()) {
            visRem = true;
            mReminderUserList.removeAllViews();

            for (EventUser eventUser : eventInfo.remindUsers) {
                View view = inflater.inflate(R.layout.event_user, mReminderUserList, false);
                TextView userName = (TextView) view.findViewById(R.id.userName);
                userName.setText(eventUser.name.concat(" ").concat(eventUser.surname));

                final View userAvatar = view.findViewById(R.id.userAvatar);
                loadIcon(eventUser.avatarPreview.replace("https", "http"), userAvatar);
                mReminderUserList.addView(view);
            }
        }

        mReminderList.setVisibility(View.GONE);
        if (eventInfo.reminders != null && !eventInfo.reminders.isEmpty()) {
            visRem = true;
            String reminder = Reminder.toString(eventInfo.reminders, mReminderNames);
            if (!TextUtils.isEmpty(reminder)) {
                mReminderList.setText(reminder);
                mReminderList.setVisibility(View.VISIBLE);
            }
        }

        mReminderLayout.setVisibility(visRem ? View.VISIBLE : View.GONE);

        // An id that is missing from the list loaded in onCreate hides the type row.
        EventType eventType = EventType.get(eventInfo.eventTypeId, mEventTypes);
        if (eventType != null) {
            mTypeLayout.setVisibility(View.VISIBLE);
            mType.setText(eventType.name);
        } else {
            mTypeLayout.setVisibility(View.GONE);
        }

        // The label follows the current status. An event already marked offers unmarking, and an
        // unmarked one offers marking.
        mMarkButton.setText(eventInfo.status ? R.string.event_not_mark_made_label :
                R.string.event_mark_made_label);
    }

    /**
     * Handler(Callback) binds to the calling thread's looper, so the drawable is applied on the
     * thread that built the list. A null or non-Drawable result leaves the view as it is.
     */
    private void loadIcon(String url, final View view) {
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.obj != null && msg.obj instanceof Drawable)
                        Utils.setBackground(view, (Drawable) msg.obj);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });
        // Every avatar gets its own handler that holds its own view, so a drawable arriving late
        // cannot land on another user's row.
        Utils.loadDrawable(url, handler);
    }
}
