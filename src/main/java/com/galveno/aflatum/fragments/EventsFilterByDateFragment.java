/*
 * Lets the user choose a date filter (all, today, tomorrow or a custom range) and writes the
 * choice straight into the EventsFilter held by CasesActivity, as an enum plus two "yyyy-MM-dd
 * HH:mm:ss" bound strings. onViewCreated restores the radio choice from that filter,
 * onCheckedChanged reacts to a new choice, and tapping either range label opens a date picker that
 * edits mFromCalendar or mToCalendar. updateRangeTextView is where the range paths end: it keeps
 * the end from falling before the start, refreshes both labels and rewrites the filter strings.
 * The two Calendar fields are the working state that every path reads and changes.
 */
package com.galveno.aflatum.fragments;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.EventsFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.StringUtils;

public class EventsFilterByDateFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Obtained from CasesActivity and changed in place, so each choice made here lands in the
     * activity's filter at once, with no separate apply step in this class.
     */
    private EventsFilter mEventsFilter;
    private RadioGroup mDateRadioGroup;
    private TextView mRangeFromLabel;
    private TextView mRangeToLabel;
    private View mRangeLayout;

    /**
     * Working copies of the range bounds; the labels and the filter strings are both derived from
     * these two calendars.
     */
    private Calendar mFromCalendar;
    private Calendar mToCalendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events_filter_by_date, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.filter_by_date_label);

        mFromCalendar = Calendar.getInstance();
        mToCalendar = Calendar.getInstance();
        mEventsFilter = ((CasesActivity)getActivity()).getEventsFilter();
        mDateRadioGroup = (RadioGroup) view.findViewById(R.id.dateRadioGroup);
        // The listener is attached in a posted runnable, after the restore below has already
        // checked a button; otherwise that setChecked would fire onCheckedChanged, and for RANGE
        // this would replace the stored bounds with today's default range.
        view.post(new Runnable() {
            @Override public void run() {
                mDateRadioGroup.setOnCheckedChangeListener(EventsFilterByDateFragment.this);
            }
        });

        mRangeLayout = view.findViewById(R.id.rangeLayout);
        mRangeFromLabel = (TextView) view.findViewById(R.id.rangeFromLabel);
        mRangeFromLabel.setOnClickListener(this);
        mRangeToLabel = (TextView) view.findViewById(R.id.rangeToLabel);
        mRangeToLabel.setOnClickListener(this);
        mRangeLayout.setVisibility(View.GONE);

        // Restoring happens only when both bound strings are non-empty; ALL stores nulls, so it
        // falls through and leaves the layout's default check and a hidden range layout.
        if (!TextUtils.isEmpty(mEventsFilter.dateFromFilter) && !TextUtils.isEmpty(mEventsFilter.dateToFilter)) {
            switch (mEventsFilter.dateFilter) {
                case TODAY:
                    ((RadioButton)mDateRadioGroup.findViewById(R.id.dateTodayButton)).setChecked(true);
                    // TODAY and TOMORROW are recomputed from the current day, not from the stored
                    // strings, and written back to the filter, so a filter saved on an earlier
                    // day moves forward.
                    setToday(mFromCalendar, mToCalendar);
                    updateRangeTextView();
                    break;
                case TOMORROW:
                    ((RadioButton)mDateRadioGroup.findViewById(R.id.dateTomorrowButton)).setChecked(true);
                    setTomorrow(mFromCalendar, mToCalendar);
                    updateRangeTextView();
                    break;
                case RANGE:
                    ((RadioButton)mDateRadioGroup.findViewById(R.id.dateRangeButton)).setChecked(true);
                    mRangeLayout.setVisibility(View.VISIBLE);
                    // RANGE is restored by parsing the stored strings back into the calendars, so
                    // the pattern here must match the one used when the strings are written.
                    mFromCalendar.setTimeInMillis(StringUtils.parseDate(mEventsFilter.dateFromFilter, 
                        "yyyy-MM-dd HH:mm:ss"));
                    mToCalendar.setTimeInMillis(StringUtils.parseDate(mEventsFilter.dateToFilter, 
                        "yyyy-MM-dd HH:mm:ss"));
                    updateRangeTextView();
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The range layout stays hidden for every choice except RANGE.
        int rangeLayoutVisible = View.GONE;
        switch (checkedId) {
            case R.id.dateAllButton:
                // ALL clears both bounds to null, which is also what makes onViewCreated skip
                // restoring on the next visit.
                mEventsFilter.dateFromFilter = null;
                mEventsFilter.dateToFilter = null;
                mEventsFilter.dateFilter = EventsFilter.EDateFilter.ALL;
                break;
            case R.id.dateTodayButton:
                setToday(mFromCalendar, mToCalendar);
                mEventsFilter.dateFromFilter = StringUtils.parseDate(mFromCalendar.getTimeInMillis(), 
                    "yyyy-MM-dd HH:mm:ss");
                mEventsFilter.dateToFilter = StringUtils.parseDate(mToCalendar.getTimeInMillis(), 
                    "yyyy-MM-dd HH:mm:ss");
                mEventsFilter.dateFilter = EventsFilter.EDateFilter.TODAY;
                break;
            case R.id.dateTomorrowButton:
                setTomorrow(mFromCalendar, mToCalendar);
                mEventsFilter.dateFromFilter = StringUtils.parseDate(mFromCalendar.getTimeInMillis(), 
                    "yyyy-MM-dd HH:mm:ss");
                mEventsFilter.dateToFilter = StringUtils.parseDate(mToCalendar.getTimeInMillis(), 
                    "yyyy-MM-dd HH:mm:ss");
                mEventsFilter.dateFilter = EventsFilter.EDateFilter.TOMORROW;
                break;
            case R.id.dateRangeButton:
                rangeLayoutVisible = View.VISIBLE;
                // A new range starts as today 00:00:00 up to tomorrow 00:00:00; for example on the
                // 10th it runs from the 10th 00:00:00 to the 11th 00:00:00, and
                // updateRangeTextView then writes these bounds to the filter.
                setToday(mFromCalendar, mToCalendar);
                mToCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mToCalendar.set(Calendar.MINUTE, 0);
                mToCalendar.set(Calendar.SECOND, 0);
                mToCalendar.add(Calendar.DAY_OF_MONTH, 1);
                updateRangeTextView();
                mEventsFilter.dateFilter = EventsFilter.EDateFilter.RANGE;
                break;
            default: break;
        }
        mRangeLayout.setVisibility(rangeLayoutVisible);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rangeFromLabel: openDateDialog(mFromCalendar); break;
            case R.id.rangeToLabel: openDateDialog(mToCalendar); break;
            default: break;
        }
    }

    /**
     * The picker opens on the calendar's current date and changes only its year, month and day, so
     * the time of day set earlier (00:00:00 for a new range) is kept; the callback edits the same
     * Calendar object the fields hold.
     */
    private void openDateDialog(final Calendar calendar) {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateRangeTextView();
            }
        };
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.AlertDialogTheme, callback, year, month, day);
        dialog.show();
    }

    private void updateRangeTextView() {
        // An end earlier than the start is moved to the start plus one day; for example a start of
        // the 10th 00:00 and a picked end of the 5th 00:00 gives an end of the 11th 00:00, while
        // equal bounds are left as they are.
        if (mToCalendar.getTimeInMillis() < mFromCalendar.getTimeInMillis()) {
            mToCalendar.setTime(mFromCalendar.getTime());
            mToCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The labels use the localized format from resources, while the filter strings always use
        // the fixed pattern that onViewCreated parses back.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.event_filter_datetime_format), 
            Locale.getDefault());
        mRangeFromLabel.setText(dateFormat.format(mFromCalendar.getTime()));
        mRangeToLabel.setText(dateFormat.format(mToCalendar.getTime()));

        mEventsFilter.dateFromFilter = StringUtils.parseDate(mFromCalendar.getTimeInMillis(),
            "yyyy-MM-dd HH:mm:ss");
        mEventsFilter.dateToFilter = StringUtils.parseDate(mToCalendar.getTimeInMillis(), 
            "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Today spans 00:00:00 to 23:59:59 of the current day, with toCalendar copied from
     * fromCalendar so both fall on the same date.
     */
    private void setToday(Calendar fromCalendar, Calendar toCalendar) {
        fromCalendar.setTime(new Date());
        fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
        fromCalendar.set(Calendar.MINUTE, 0);
        fromCalendar.set(Calendar.SECOND, 0);
        toCalendar.setTime(fromCalendar.getTime());
        toCalendar.set(Calendar.HOUR_OF_DAY, 23);
        toCalendar.set(Calendar.MINUTE, 59);
        toCalendar.set(Calendar.SECOND, 59);
    }

    /**
     * Both bounds move forward one day from today's span; adding to DAY_OF_MONTH rolls over month
     * and year ends, so the 31st of December gives the 1st of January.
     */
    private void setTomorrow(Calendar fromCalendar, Calendar toCalendar) {
        setToday(fromCalendar, toCalendar);
        fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
        toCalendar.add(Calendar.DAY_OF_MONTH, 1);
    }

}
