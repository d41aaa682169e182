/*
 * Builds a dialog for adding or editing a case member and saving it through the activity. The
 * constructor reads the case and an optional member from the Bundle, fills the member-type
 * spinner, and restores the stored type and status in edit mode. The chosen type and the
 * individual/legal-person radio pick a status, and that status's field definitions are inflated
 * into mFieldsLayout. A select field inflates the sub-fields of its chosen option under itself.
 * Save runs doneClick, which validates every field view into a JSONObject and hands the member to
 * editMember or createMember with a callback Handler that closes the dialog on result 0.
 */
package com.galveno.aflatum.fragments;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseField;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.CaseMemberType;
import com.galveno.aflatum.engine.CaseSpinnerData;
import com.galveno.aflatum.engine.CaseType;
import com.galveno.aflatum.engine.CaseUpperType;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.MemberInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

/**
 * Acts as the listener for the type and select spinners, the individual radio button and the date
 * value views.
 */
public class MemberAddEditDialog2 extends AlertDialog implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CasesActivity mActivity;
    private View mView;
    private Handler mHandler;

    /**
     * Used only when a new member is created.
     */
    private int mCaseId;
    /**
     * Source of prefilled values for every built field; null when adding until doneClick creates
     * one.
     */
    private MemberInfo mMemberInfo;
    /**
     * True only for a passed member with a positive id, so a member with id 0 is prefilled but
     * still saved through createMember.
     */
    private boolean mIsEdit = false;
    private Spinner typeSpinner;
    private RadioGroup statusRadioGroup;
    private RadioButton individualRadio;
    private RadioButton legalPersonRadio;
    /**
     * Each direct child is a field layout tagged with its CaseField, and doneClick relies on that
     * tag.
     */
    private ViewGroup mFieldsLayout;

    /**
     * The title depends only on whether the member key is present, but the constructor needs
     * non-null arguments holding a case info in any case.
     */
    public static void show(CasesActivity activity, Bundle arguments, Handler handler) {
        MemberAddEditDialog2 dialog = new MemberAddEditDialog2(activity, arguments, handler);
        dialog.setTitle(arguments != null && arguments.containsKey("cases_member_info") ? R.string.edit_member_label : R.string.add_member_label);
        dialog.show();
    }

    protected MemberAddEditDialog2(CasesActivity activity, Bundle arguments, Handler handler) {
        super(activity);

        MyApplication.reportEvent("screen-add-member");
        this.mActivity = activity;
        this.mHandler = handler;

        this.mView = View.inflate(activity, R.layout.members_add_edit_v3, null);

        setCancelable(false);
        // Null listeners still create the buttons; Cancel keeps AlertDialog's default dismiss, and
        // Save's handling is replaced in onCreate.
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.save_label), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_label), (DialogInterface.OnClickListener) null);
        setView(mView);

        CaseInfo caseInfo = (CaseInfo) arguments.getSerializable("cases_case_info");
        this.mCaseId = caseInfo.id;
        this.mMemberInfo = (MemberInfo) arguments.getSerializable("cases_member_info");

        if (mMemberInfo != null) {
            mIsEdit = (mMemberInfo.id > 0);
        }

        // The member types offered come from the case's type, found through the activity's
        // upper-type list.
        CaseUpperType caseUpperType = CaseUpperType.get(mActivity.getCaseUpperTypes(), caseInfo.upperType);
        CaseType caseType = CaseType.get(caseUpperType.types, caseInfo.type);

        typeSpinner = (Spinner) mView.findViewById(R.id.person);
        typeSpinner.setAdapter(getAdapter(caseType));
        statusRadioGroup = (RadioGroup) mView.findViewById(R.id.statusRadioGroup);
        individualRadio = (RadioButton) mView.findViewById(R.id.individualRadio);
        legalPersonRadio = (RadioButton) mView.findViewById(R.id.legalPersonRadio);

        mFieldsLayout = (ViewGroup) mView.findViewById(R.id.fieldsLayout);

        // The stored type and status are restored before any fields are built, so the first build
        // already matches the member.
        if (mIsEdit) {
            CaseMemberType memberType = CaseMemberType.get(caseType.members, mMemberInfo.type);
            setSpinnerMemberType(memberType);

            if (mMemberInfo.status == 1) {
                individualRadio.setChecked(true);
            } else if (mMemberInfo.status == 2) {
                legalPersonRadio.setChecked(true);
            }
        }

        // Needs at least one member type in the adapter, since getSelectedMemberType casts the
        // selected item directly.
        statusRadioGroup.setVisibility(getSelectedMemberType().hasStatus() == false ? View.GONE : View.VISIBLE);

        // Builds the first set of fields from the radio state as it is now, before any listener
        // exists.
        changeStatus(individualRadio.isChecked());

        // Listeners are attached only in this posted run, so the selection and check changes made
        // above do not reach changeType, which would reset a legal-person member to individual and
        // rebuild.
        typeSpinner.post(new Runnable() {
            @Override
            public void run() {
                typeSpinner.setOnItemSelectedListener(MemberAddEditDialog2.this);
                individualRadio.setOnCheckedChangeListener(MemberAddEditDialog2.this);
            }
        });

        hideError();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing the click handling after super.onCreate keeps the dialog open on Save; it
        // closes only when the save callback reports success.
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doneClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the date value views register this listener, in addField.
        switch (v.getId()) {
            case R.id.dateData:
                openDateDialog((TextView) v);
                break;
        }
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    private CaseMemberType getSelectedMemberType() {
        return (CaseMemberType) ((CaseSpinnerData) typeSpinner.getSelectedItem()).getValue();
    }

    /**
     * Matches by member type id; if no item matches, the spinner keeps its current selection.
     */
    private void setSpinnerMemberType(CaseMemberType memberType) {
        for (int i = 0; i < typeSpinner.getCount(); i++) {
            CaseMemberType item = (CaseMemberType) ((CaseSpinnerData) typeSpinner.getItemAtPosition(i)).getValue();

            if (item.id == memberType.id) {
                typeSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Select field spinners only refresh their own nested fields
        if (adapterView == typeSpinner) {
            // A new member type rebuilds every top-level field.
            changeType(getSelectedMemberType());
        } else {
            // Any other spinner is a select field whose tag holds its own field layout.
            changeOtherSpinner((Spinner) adapterView);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        changeStatus(isChecked);
    }

    /**
     * Exactly one rebuild happens either way: checking the individual radio fires
     * onCheckedChanged(true), and otherwise changeStatus is called directly.
     */
    private void changeType(CaseMemberType memberType) {
        statusRadioGroup.setVisibility(memberType.hasStatus() ? View.VISIBLE : View.GONE);

        if (legalPersonRadio.isChecked()) {
            individualRadio.setChecked(true);
        } else {
            changeStatus(true);
        }
    }

    /**
     * Rebuilds all top-level fields, prefilled from mMemberInfo, so values typed so far are
     * replaced by stored ones.
     */
    private void changeStatus(boolean isIndividual) {
        CaseMemberType memberType = getSelectedMemberType();
        mFieldsLayout.removeAllViews();

        int statusIndex = 0;

        // Index 1 is used only for a legal person when the type has two or more statuses; with a
        // single status, legal person falls back to index 0. The statuses array must hold at least
        // one entry.
        if (!isIndividual && memberType.statuses != null && memberType.statuses.length > 1) {
            statusIndex = 1;
        }

        LayoutInflater layoutInflater = getLayoutInflater();

        for (CaseField field : memberType.statuses[statusIndex].fields) {
            addField(layoutInflater, mFieldsLayout, field);
        }

        // Focuses the first field view that accepts focus.
        if (mFieldsLayout.getChildCount() > 0) {
            for (int i = 0; i < mFieldsLayout.getChildCount(); i++) {
                if (mFieldsLayout.getChildAt(i).requestFocus()) {
                    break;
                }
            }
        }
    }

    /**
     * Field types other than SELECT, TEXT_AREA and INPUT leave fieldLayout null and add nothing.
     */
    private void addField(LayoutInflater layoutInflater, ViewGroup layout, CaseField field) {
        ViewGroup fieldLayout = null;

        switch (field.type) {
            case SELECT:
                fieldLayout = (ViewGroup) layoutInflater.inflate(R.layout.case_select_field, layout, false);
                TextView label = (TextView) fieldLayout.findViewById(R.id.selectLabel);
                label.setText(field.label);

                // Stored values are compared with option values. With no match the first option is
                // used; with options 3, 5, 7 and a stored 5, index becomes 1. If values repeat,
                // the last match wins.
                int selectedValue = 0;

                if (mMemberInfo != null) {
                    selectedValue = mMemberInfo.getInt(field.attribute);
                }

                int index = 0;
                int count = 0;
                List<CaseSpinnerData> items = new ArrayList<CaseSpinnerData>();

                for (CaseField.FieldSelect select : field.select_options) {
                    items.add(new CaseSpinnerData(select.description, select));

                    if (selectedValue == select.value) {
                        index = count;
                    }

                    count++;
                }

                Spinner spinner = (Spinner) fieldLayout.findViewById(R.id.spinner);
                // changeOtherSpinner uses this tag to find the nested container of this field.
                spinner.setTag(fieldLayout);
                spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, items));
                spinner.setSelection(index);

                // Nested fields for the initial option are built here because the spinner's
                // listener is attached only after the posted run. Nested selects recurse through
                // addField in turn.
                changeOtherSpinner(spinner);

                fieldLayout.post(new Runnable() {
                    public void run() {
                        spinner.setOnItemSelectedListener(MemberAddEditDialog2.this);
                    }
                });
                break;
            case TEXT_AREA:
            case INPUT:
                String value = null;

                if (mMemberInfo != null) {
                    value = mMemberInfo.getString(field.attribute);
                }

                // The Calendar in the value view's tag, not its text, is what getValue saves.
                if (field.extraType != null && field.extraType == CaseField.EExtraType.DATE) {
                    fieldLayout = (ViewGroup) layoutInflater.inflate(R.layout.case_date_field, layout, false);
                    TextView dateLabel = (TextView) fieldLayout.findViewById(R.id.dateLabel);
                    dateLabel.setText(field.label);

                    TextView dateValue = (TextView) fieldLayout.findViewById(R.id.dateData);
                    dateValue.setOnClickListener(this);
                    Calendar calendar;

                    if (!TextUtils.isEmpty(value)) {
                        // The shown text comes from Const.parseDocumentDate, while the tag is
                        // parsed separately by getCalendar.
                        dateValue.setText(Const.parseDocumentDate(mActivity, value));
                        calendar = getCalendar(value);
                        dateValue.setTag(calendar);
                    } else {
                        // An empty date defaults to now. For an attribute named documentEndDate,
                        // compared case-insensitively, it defaults to one year from now.
                        calendar = Calendar.getInstance();
                        dateValue.setTag(calendar);
                        updateDateTime(calendar, dateValue, field.attribute.equalsIgnoreCase("documentEndDate"));
                    }
                } else {
                    fieldLayout = (ViewGroup) layoutInflater.inflate(R.layout.case_input_field, layout, false);
                    TextInputLayout inputField = (TextInputLayout) fieldLayout.findViewById(R.id.inputField);
                    inputField.setHint(field.label);

                    // A max of zero or less means no length limit.
                    if (field.max > 0) {
                        inputField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(field.max)});
                    }

                    if (!TextUtils.isEmpty(value)) {
                        inputField.getEditText().setText(value);
                    }

                    // Other extra types keep the layout's default input type; TEXT_AREA and INPUT
                    // share one layout.
                    if (field.extraType != null) {
                        switch (field.extraType) {
                            case PHONE:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case EMAIL:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                                break;
                            case URL:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                                break;
                        }
                    }
                }
                break;
        }

        if (fieldLayout != null) {
            fieldLayout.setTag(field);
            layout.addView(fieldLayout);
        }
    }

    private CaseField.FieldSelect getSelectedOtherSpinner(Spinner spinner) {
        return (CaseField.FieldSelect) ((CaseSpinnerData) spinner.getSelectedItem()).getValue();
    }

    /**
     * Clears the select field's nested container and rebuilds it for the chosen option, prefilled
     * from mMemberInfo.
     */
    private void changeOtherSpinner(Spinner spinner) {
        CaseField.FieldSelect select = getSelectedOtherSpinner(spinner);

        ViewGroup layout = (ViewGroup) ((ViewGroup) spinner.getTag()).findViewById(R.id.selectFieldsLayout);
        layout.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater();

        for (CaseField field : select.fields) {
            addField(layoutInflater, layout, field);
        }
    }

    /**
     * The picker changes the tagged Calendar in place, so the next save reads the new date.
     */
    private void openDateDialog(final TextView dateData) {
        final Calendar calendar = (Calendar) dateData.getTag();

        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // Passes false so a picked date is never shifted by a year.
                updateDateTime(calendar, dateData, false);
            }
        };

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.AlertDialogTheme, callback, year, month, day);
        dialog.show();
    }

    /**
     * Expects the same fixed pattern that getValue writes. Text that fails to parse, such as a
     * date with no time part, leaves the calendar at the current time.
     */
    private Calendar getCalendar(String value) {
        Calendar calendar = Calendar.getInstance();

        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            java.util.Date date = format.parse(value);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    /**
     * Adding the year changes the Calendar itself, so the saved value shifts too. The text uses
     * the localized resource pattern and the default locale.
     */
    private void updateDateTime(Calendar calendar, TextView dateData, boolean isAddYear) {
        if (isAddYear) {
            calendar.add(Calendar.YEAR, 1);
        }

        SimpleDateFormat format = new SimpleDateFormat(getContext().getString(R.string.case_document_datetime_format), Locale.getDefault());
        dateData.setText(format.format(calendar.getTime()));
    }

    /**
     * Walks only direct children; nested select fields are reached through getValue's recursion.
     */
    private void doneClick() {
        hideError();

        // A member object is created only when adding; otherwise the given object receives the new
        // JSON, type and status.
        if (mMemberInfo == null) {
            mMemberInfo = new MemberInfo();
        }

        JSONObject json = new JSONObject();

        for (int i = 0; i < mFieldsLayout.getChildCount(); i++) {
            ViewGroup fieldLayout = (ViewGroup) mFieldsLayout.getChildAt(i);
            CaseField field = (CaseField) fieldLayout.getTag();

            HashMap<String, Object> values = null;

            try {
                // Any validation failure aborts the whole save after showError has marked the
                // field, so nothing is sent.
                values = getValue(field, fieldLayout);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (values == null || values.isEmpty()) {
                continue;
            }

            for (String key : values.keySet()) {
                Object value = values.get(key);

                // Empty strings are left out of the JSON, while non-string values such as select
                // option values are always put. A repeated key keeps the last value put.
                if (value instanceof String && TextUtils.isEmpty((String) value)) {
                    continue;
                }

                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mMemberInfo.setJson(json);
        mMemberInfo.type = getSelectedMemberType().id;
        // Status 2 is saved only when the status group is visible and legal person is checked, so
        // a hidden group always saves 1.
        mMemberInfo.status = 1;

        if (statusRadioGroup.getVisibility() == View.VISIBLE && legalPersonRadio.isChecked()) {
            mMemberInfo.status = 2;
        }

        // message.what is shown as a toast. Only 0 notifies the caller's handler through
        // Utils.execute and dismisses, so any other code leaves the dialog open for another try.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    mActivity.showToast(message.what);

                    if (message.what == 0) {
                        Utils.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessage(0);
                                }
                            }
                        });

                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        if (mIsEdit) {
            mActivity.editMember(mMemberInfo, handler);
        } else {
            mActivity.createMember(mCaseId, mMemberInfo, handler);
        }
    }

    /**
     * Returns attribute-to-value pairs. A select field contributes its option value plus,
     * recursively, every nested field's pairs, and the children must carry their CaseField tags.
     */
    private HashMap<String, Object> getValue(CaseField field, View fieldView) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();

        switch (field.type) {
            case SELECT:
                Spinner spinner = (Spinner) fieldView.findViewById(R.id.spinner);
                CaseField.FieldSelect fieldSelect = getSelectedOtherSpinner(spinner);
                result.put(field.attribute, fieldSelect.value);

                ViewGroup layout = (ViewGroup) fieldView.findViewById(R.id.selectFieldsLayout);

                if (layout.getChildCount() > 0) {
                    for (int j = 0; j < layout.getChildCount(); j++) {
                        ViewGroup child = (ViewGroup) layout.getChildAt(j);
                        result.putAll(getValue((CaseField) child.getTag(), child));
                    }
                }

                break;
            case TEXT_AREA:
            case INPUT:
                if (field.extraType == CaseField.EExtraType.DATE) {
                    TextView dateData = (TextView) fieldView.findViewById(R.id.dateData);
                    // Dates are written with a fixed US pattern, independent of the localized
                    // display text.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String date = format.format(((Calendar) dateData.getTag()).getTime());
                    result.put(field.attribute, date);
                } else {
                    TextInputLayout inputField = (TextInputLayout) fieldView.findViewById(R.id.inputField);
                    String value = inputField.getEditText().getText().toString().trim();

                    // URL and email checks run only on non-empty text, and the required check
                    // applies only to fields that are neither URL nor email.
                    if (field.extraType == CaseField.EExtraType.URL) {
                        if (!TextUtils.isEmpty(value) && !NetworkUtils.isURL(value)) {
                            showError(inputField, R.string.err_court_url);
                            throw new Exception();
                        }
                    } else if (field.extraType == CaseField.EExtraType.EMAIL) {
                        if (!TextUtils.isEmpty(value) && !value.matches(".{1,}@.{2,}\\..{2,}")) {
                            showError(inputField, R.string.err_enter_correct_email_label);
                            throw new Exception();
                        }
                    } else if (field.required && TextUtils.isEmpty(value)) {
                        showError(inputField, R.string.err_field_is_not_filled);
                        throw new Exception();
                    }

                    result.put(field.attribute, value);
                }

                break;
        }

        return result;
    }

    /**
     * A resId of 0 does nothing; otherwise the error is shown and focus moves to the input.
     */
    private void showError(TextInputLayout inputField, int resId) {
        if (resId != 0) {
            inputField.setError(getString(resId));
            inputField.setErrorEnabled(true);
            inputField.getEditText().requestFocus();
        }
    }

    private void hideError() {
        hideError(mFieldsLayout);
    }

    /**
     * Descends into nested groups so inputs under select fields are cleared too, but stops at each
     * TextInputLayout.
     */
    private void hideError(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextInputLayout) {
                ((TextInputLayout) child).setErrorEnabled(false);
            } else if (child instanceof ViewGroup) {
                hideError((ViewGroup) child);
            }
        }
    }

    /**
     * Items come from CaseMemberType.getSpinnerData, and each wraps a CaseMemberType value read by
     * getSelectedMemberType.
     */
    private SpinnerAdapter getAdapter(CaseType caseType) {
        List<CaseSpinnerData> items = CaseMemberType.getSpinnerData(caseType);
        return new ArrayAdapter<CaseSpinnerData>(getContext(), android.R.layout.simple_spinner_dropdown_item, items);
    }
}
