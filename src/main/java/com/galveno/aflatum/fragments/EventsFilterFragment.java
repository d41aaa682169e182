/*
 * Main events filter screen: radio groups for status, time, event type, owner and responsible
 * person, plus a spinner of cases, all writing into the EventsFilter obtained from CasesActivity.
 * In onViewCreated a posted runnable first checks the button that matches each current filter
 * value and only then attaches the listener for that group, so restoring does not write back. Type
 * buttons are built at runtime from EventType.loadList with view ids offset by OFFSET_ID, and
 * onCheckedChanged subtracts the offset to recover the type id. The case list arrives
 * asynchronously: loadCasesList shows a progress view and passes a Handler to the activity, and
 * that handler fills the spinner and reselects the stored case.
 */
package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.EventType;
import com.galveno.aflatum.engine.EventsFilter;

import java.util.List;

import ru.pelvomex.utils.Utils;

public class EventsFilterFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Added to an event type id to form the view id of its runtime button and subtracted again in
     * onCheckedChanged; for example type 3 gets view id 1003, and checking it sets typeIdFilter to
     * 3.
     */
    private static final int OFFSET_ID = 1000;

    private EventsFilter mEventsFilter;
    private RadioGroup mStatusRadioGroup;
    private RadioGroup mTimeRadioGroup;
    private RadioGroup mTypeRadioGroup;
    private RadioGroup mOwnerRadioGroup;
    private RadioGroup mResponsibleRadioGroup;

    private AppCompatSpinner mCaseSpinner;
    private View mCaseSpinnerProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events_filter, container, false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.filter_label);
        mEventsFilter = ((CasesActivity)getActivity()).getEventsFilter();
        mStatusRadioGroup = (RadioGroup) view.findViewById(R.id.statusRadioGroup);
        mTimeRadioGroup = (RadioGroup) view.findViewById(R.id.timeRadioGroup);
        mTypeRadioGroup = (RadioGroup) view.findViewById(R.id.typeRadioGroup);
        mOwnerRadioGroup = (RadioGroup) view.findViewById(R.id.ownerRadioGroup);
        mResponsibleRadioGroup = (RadioGroup) view.findViewById(R.id.responsibleRadioGroup);

        // In each group the stored value is checked before the listener is set, so these restoring
        // checks do not call onCheckedChanged.
        view.post(new Runnable() {
            @Override public void run() {
                switch (mEventsFilter.statusFilter) {
                    case ALL: mStatusRadioGroup.check(R.id.statusAllButton); break;
                    case NOT_DONE: mStatusRadioGroup.check(R.id.statusNotDoneButton); break;
                    case DONE: mStatusRadioGroup.check(R.id.statusDoneButton); break;
                    default: break;
                }
                mStatusRadioGroup.setOnCheckedChangeListener(EventsFilterFragment.this);

                switch (mEventsFilter.actualFilter) {
                    case ALL: mTimeRadioGroup.check(R.id.timeAllButton); break;
                    case PAST: mTimeRadioGroup.check(R.id.timePastButton); break;
                    case FUTURE: mTimeRadioGroup.check(R.id.timeFutureButton); break;
                    default: break;
                }
                mTimeRadioGroup.setOnCheckedChangeListener(EventsFilterFragment.this);

                // The group starts on "all"; if a runtime button matches typeIdFilter, checking it
                // takes the check away from "all", since a RadioGroup keeps one button checked.
                mTypeRadioGroup.check(R.id.typeAllButton);
                List<EventType> eventTypeList = EventType.loadList(getActivity());
                for (EventType eventType: eventTypeList) {
                    // the event type with id 1 gets no button
                    if (eventType.id != 1) {
                        RadioButton radioButton = new RadioButton(getActivity());
                        radioButton.setId(eventType.id + OFFSET_ID);
                        Utils.setTextAppearance(radioButton, R.style.EventsFilterRadioButton);
                        radioButton.setText(eventType.name);
                        mTypeRadioGroup.addView(radioButton);
                        if (mEventsFilter.typeIdFilter == eventType.id) {
                            radioButton.setChecked(true);
                        }
                    }
                }
                mTypeRadioGroup.setOnCheckedChangeListener(EventsFilterFragment.this);

                switch (mEventsFilter.ownerFilter) {
                    case ALL: mOwnerRadioGroup.check(R.id.ownerAllButton); break;
                    case MY: mOwnerRadioGroup.check(R.id.ownerMyButton); break;
                    case OTHER: mOwnerRadioGroup.check(R.id.ownerOtherButton); break;
                    default: break;
                }
                mOwnerRadioGroup.setOnCheckedChangeListener(EventsFilterFragment.this);

                switch (mEventsFilter.responsibleFilter) {
                    case ALL: mResponsibleRadioGroup.check(R.id.responsibleAllButton); break;
                    case ME: mResponsibleRadioGroup.check(R.id.responsibleMeButton); break;
                    default: break;
                }
                mResponsibleRadioGroup.setOnCheckedChangeListener(EventsFilterFragment.this);
            }
        });

        // filter by case
        mCaseSpinnerProgress = view.findViewById(R.id.caseSpinnerProgress);
        mCaseSpinner = (AppCompatSpinner) view.findViewById(R.id.caseSpinner);
        // The listener is set before the cases arrive, so filling the spinner and any later
        // setSelection both report through onItemSelected.
        mCaseSpinner.setOnItemSelectedListener(this);
        loadCasesList();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves all five groups, relying on the button ids being distinct across
        // groups; the listed cases cover the layout's buttons and the default branch handles the
        // runtime type buttons.
        switch (checkedId) {
            case R.id.statusAllButton: mEventsFilter.statusFilter = EventsFilter.EStatusFilter.ALL; break;
            case R.id.statusNotDoneButton: mEventsFilter.statusFilter = EventsFilter.EStatusFilter.NOT_DONE; break;
            case R.id.statusDoneButton: mEventsFilter.statusFilter = EventsFilter.EStatusFilter.DONE; break;
            case R.id.timeAllButton: mEventsFilter.actualFilter = EventsFilter.EActualFilter.ALL; break;
            case R.id.timePastButton: mEventsFilter.actualFilter = EventsFilter.EActualFilter.PAST; break;
            case R.id.timeFutureButton: mEventsFilter.actualFilter = EventsFilter.EActualFilter.FUTURE; break;
            case R.id.typeAllButton: mEventsFilter.typeIdFilter = 0; break;
            case R.id.ownerAllButton: mEventsFilter.ownerFilter = EventsFilter.EOwnerFilter.ALL; break;
            case R.id.ownerMyButton: mEventsFilter.ownerFilter = EventsFilter.EOwnerFilter.MY; break;
            case R.id.ownerOtherButton: mEventsFilter.ownerFilter = EventsFilter.EOwnerFilter.OTHER; break;
            case R.id.responsibleAllButton: mEventsFilter.responsibleFilter = EventsFilter.EResponsibleFilter.ALL; break;
            case R.id.responsibleMeButton: mEventsFilter.responsibleFilter = EventsFilter.EResponsibleFilter.ME; break;
            default:
                // Any unlisted id above OFFSET_ID is taken as a type button and mapped back to its
                // type id, as in 1003 becoming 3.
                if (checkedId > OFFSET_ID) {
                    mEventsFilter.typeIdFilter = checkedId - OFFSET_ID;
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the "not chosen" entry added in loadCasesList, which carries only a name,
        // so picking it writes whatever id a newly built CaseInfo holds.
        CaseInfo caseInfo = (CaseInfo) parent.getItemAtPosition(position);
        mEventsFilter.caseIdFilter = caseInfo.id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    private void loadCasesList() {
        // The spinner stays hidden behind the progress view until the handler receives the list.
        mCaseSpinnerProgress.setVisibility(View.VISIBLE);
        mCaseSpinner.setVisibility(View.GONE);
        // The Handler is created in onViewCreated on the main thread, so handleMessage runs there
        // and can touch the views.
        Handler handler = new Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    mCaseSpinnerProgress.setVisibility(View.GONE);
                    mCaseSpinner.setVisibility(View.VISIBLE);
                    // With a null list the progress view is hidden and the spinner is shown, but
                    // it gets no adapter.
                    if (msg.obj != null) {
                        List<CaseInfo> list = (List<CaseInfo>)msg.obj;
                        CaseInfo nullCaseInfo = new CaseInfo();
                        nullCaseInfo.name = getString(R.string.not_chosen_label);
                        // The placeholder goes in at index 0, shifting every real case down by
                        // one; the search loop walks the same list, so its counter matches the
                        // adapter position.
                        list.add(0, nullCaseInfo);
                        mCaseSpinner.setAdapter(new ArrayAdapter<CaseInfo>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list));
                        // A caseIdFilter of 0 or less leaves the spinner on position 0, the
                        // placeholder.
                        if (mEventsFilter.caseIdFilter > 0) {
                            int i = 0;
                            for (CaseInfo caseInfo: list) {
                                if (caseInfo.id == mEventsFilter.caseIdFilter) {
                                    mCaseSpinner.setSelection(i);
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true marks the message as handled by this callback; any exception
                // raised while filling the spinner is printed and otherwise ignored.
                return true;
            }
        });
        ((CasesActivity)getActivity()).getEventCaseList(null, handler);
    }

}
