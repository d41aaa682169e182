/*
 * A modal dialog that creates or edits a case. It has two fixed inputs (name and number), a
 * chained pair of spinners (upper type, then type), and a form built from the chosen type's field
 * definitions, where a select field's chosen option can add nested fields of its own. The
 * constructor detects edit mode from a serialized CaseInfo in the extras and seeds the spinners.
 * Spinner listeners are attached only through posted runnables, so the initial setup does not
 * rebuild the form. On Save the form is read back through each field layout's CaseField tag into a
 * JSONObject, then handed to the activity's createCase or editCase together with a Handler. Each
 * date field keeps a Calendar in its TextView tag, and prefill, the picker and saving all share
 * that Calendar.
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
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseField;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.CaseSpinnerData;
import com.galveno.aflatum.engine.CaseType;
import com.galveno.aflatum.engine.CaseUpperType;
import com.galveno.aflatum.engine.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvomex.utils.NetworkUtils;
import ru.pelvomex.utils.Utils;

/**
 * Serves as the click listener for date fields and the item-selected listener for every spinner,
 * and dispatches on view id.
 */
public class CasesAddEditDialog2 extends AlertDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Set when the extras carry a CaseInfo, or after a create reports a positive id; it decides
     * between editCase and createCase.
     */
    private boolean mIsEdit = false;
    private CasesActivity mActivity;
    private Bundle mExtras;
    /**
     * The case being edited, or a fresh instance made in doneClick; doneClick writes the form
     * values straight into this object.
     */
    private CaseInfo mCaseInfo;
    /**
     * Caller's handler; in edit mode it receives a Message whose obj is the updated CaseInfo.
     */
    private Handler mHandler;

    private View mView;
    private TextInputLayout mCaseName;
    private TextInputLayout mCaseNum;

    private Spinner mCaseUpperTypeSpinner;
    /**
     * The constructor reads element 0 and its types[0], so the activity must supply at least one
     * upper type that has at least one type.
     */
    private CaseUpperType[] mCaseUpperTypes;

    private Spinner mCaseTypeSpinner;
    /**
     * Holds one child per top-level CaseField, each tagged with that CaseField; doneClick depends
     * on this to read values back.
     */
    private ViewGroup mFieldsLayout;

    protected CasesAddEditDialog2(CasesActivity context, Bundle extras, Handler handler) {
        super(context);
        MyApplication.reportEvent("screen-add-case");
        this.mActivity = context;
        this.mExtras = extras;
        this.mHandler = handler;

        mView = View.inflate(context, R.layout.cases_add_edit_v3, null);

        this.setCancelable(false);
        // Both buttons get a null listener here; the positive button's real listener is set in
        // onCreate so a failed validation does not close the dialog.
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.save_label), (DialogInterface.OnClickListener) null);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel_label), (DialogInterface.OnClickListener) null);
        this.setView(mView);

        mCaseUpperTypes = mActivity.getCaseUpperTypes();

        mCaseName = (TextInputLayout) mView.findViewById(R.id.caseName);
        mCaseName.setHint(getContext().getString(R.string.case_name_star_label));

        mCaseNum = (TextInputLayout) mView.findViewById(R.id.caseNum);
        mCaseNum.setHint(getContext().getString(R.string.case_number_label));

        mCaseUpperTypeSpinner = (Spinner) mView.findViewById(R.id.caseUpperTypeSpinner);
        mCaseUpperTypeSpinner.setAdapter(getCaseUpperTypeAdapter());

        mCaseTypeSpinner = (Spinner) mView.findViewById(R.id.caseTypeSpinner);

        mFieldsLayout = (ViewGroup) mView.findViewById(R.id.fieldsLayout);

        // Only a non-null CaseInfo under "cases_case_info" switches to edit mode; extras without
        // it still create a new case.
        if (mExtras != null) {
            mCaseInfo = (CaseInfo) mExtras.getSerializable("cases_case_info");
            if (mCaseInfo != null) {
                mIsEdit = true;
            }
        }

        // A new case starts on the first upper type and its first type.
        CaseUpperType defaultCaseUpperType = this.mCaseUpperTypes[0];
        CaseType defaultCaseType = defaultCaseUpperType.types[0];

        if (mIsEdit) {
            mCaseName.getEditText().setText(mCaseInfo.name);
            mCaseName.getEditText().setSelection(mCaseName.getEditText().getText().length());
            mCaseNum.getEditText().setText(mCaseInfo.caseNum);

            // In edit mode the stored upper type and type ids pick the initial spinner entries
            // instead.
            defaultCaseUpperType = CaseUpperType.get(this.mCaseUpperTypes, mCaseInfo.upperType);
            defaultCaseType = CaseType.get(defaultCaseUpperType.types, mCaseInfo.type);
        }

        // Fills both spinners and builds the field form before any selection listener exists.
        initAllSpinner(defaultCaseUpperType, defaultCaseType);

        // Clears any error state left on the name and number inputs.
        hideError();
    }

    /**
     * The title depends only on whether extras is null, not on whether it holds a CaseInfo.
     */
    public static void show(CasesActivity context, Bundle extras, Handler handler) {
        CasesAddEditDialog2 dialog = new CasesAddEditDialog2(context, extras, handler);
        dialog.setTitle(extras == null ? R.string.creating_case_label : R.string.editing_case_label);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The buttons exist only after super.onCreate; a listener set directly on the Button
        // replaces AlertDialog's dismiss-on-click, so doneClick controls when the dialog closes.
        this.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only date TextViews register this listener, and they open a date picker.
        switch (v.getId()) {
            case R.id.dateData:
                openDateDialog((TextView) v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The two fixed spinners drive the type chain, and documentSpinner is ignored. Any other
        // spinner is taken to be a SELECT field spinner whose tag is its field layout.
        switch (adapterView.getId()) {
            case R.id.caseUpperTypeSpinner:
                changeUpperType(getSelectedCaseUpperType());
                break;
            case R.id.caseTypeSpinner:
                changeType(getSelectedCaseType());
                break;
            case R.id.documentSpinner:
                break;
            default:
                if (adapterView instanceof Spinner) {
                    changeOtherSpinner((Spinner) adapterView);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Sets the upper type and loads its type list right away, then in a posted runnable selects
     * the type and builds its fields. Listeners are attached in a second post, so the selection
     * callbacks from this setup find no listener. Without that delay, changeUpperType would swap
     * the type adapter again and lose the restored type.
     */
    private void initAllSpinner(final CaseUpperType caseUpperType, final CaseType caseType) {
        setSpinnerCaseUpperType(caseUpperType);
        changeUpperType(caseUpperType);
        mView.post(new Runnable() {
            @Override
            public void run() {
                setSpinnerCaseType(caseType);
                changeType(caseType);
                // Listeners are attached only after the initial selections have been applied
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mCaseUpperTypeSpinner.setOnItemSelectedListener(CasesAddEditDialog2.this);
                        mCaseTypeSpinner.setOnItemSelectedListener(CasesAddEditDialog2.this);
                    }
                });
            }
        });
    }

    /**
     * Inflates one layout per field and appends it to fieldsLayout tagged with the CaseField.
     * Field types other than INPUT, TEXT_AREA and SELECT add nothing.
     */
    private void addField(LayoutInflater inflater, ViewGroup fieldsLayout, CaseField caseField) {
        ViewGroup fieldLayout = null;
        switch (caseField.type) {
            case INPUT:
            case TEXT_AREA:
                String inputValue = null;
                if (mCaseInfo != null) {
                    // Prefill comes from the case's stored value for the field's attribute; a new
                    // case has none.
                    inputValue = mCaseInfo.getString(caseField.attribute);
                }

                // A DATE input becomes a tappable TextView instead of a text field. Its tag
                // Calendar holds the real value, and the text is only for display.
                if (caseField.extraType != null && caseField.extraType == CaseField.EExtraType.DATE) {
                    fieldLayout = (ViewGroup) inflater.inflate(R.layout.case_date_field, fieldsLayout, false);

                    TextView dateLabel = (TextView) fieldLayout.findViewById(R.id.dateLabel);
                    dateLabel.setText(caseField.label);

                    TextView dateData = (TextView) fieldLayout.findViewById(R.id.dateData);
                    dateData.setOnClickListener(this);
                    if (!TextUtils.isEmpty(inputValue)) {
                        // Stored dates use the "yyyy-MM-dd HH:mm:ss" pattern that getValue writes.
                        // The displayed text comes from Const.parseDocumentDate, while the tag
                        // Calendar is parsed here.
                        dateData.setText(Const.parseDocumentDate(mActivity, inputValue));
                        dateData.setTag(getCalendar(inputValue));
                    } else {
                        Calendar calendar = Calendar.getInstance();
                        dateData.setTag(calendar);
                        // An empty date defaults to now, and a documentEndDate field to one year
                        // later. updateDateTime changes this same Calendar, so the tag, and
                        // therefore the saved value, gets the shifted year too.
                        updateDateTime(calendar, dateData, caseField.attribute.equalsIgnoreCase("documentEndDate"));
                    }
                } else {
                    fieldLayout = (ViewGroup) inflater.inflate(R.layout.case_input_field, fieldsLayout, false);

                    TextInputLayout inputField = (TextInputLayout) fieldLayout.findViewById(R.id.inputField);
                    inputField.setHint(caseField.label);

                    // A max of zero or less means no length limit. setFilters replaces any filters
                    // the layout already set.
                    if (caseField.max > 0) {
                        inputField.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(caseField.max)});
                    }

                    if (!TextUtils.isEmpty(inputValue)) {
                        inputField.getEditText().setText(inputValue);
                    }

                    // Only PHONE, EMAIL and URL change the keyboard type; any other extra type
                    // keeps the layout's input type.
                    if (caseField.extraType != null) {
                        switch (caseField.extraType) {
                            case PHONE:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                                break;
                            case EMAIL:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                                break;
                            case URL:
                                inputField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case SELECT:
                fieldLayout = (ViewGroup) inflater.inflate(R.layout.case_select_field, fieldsLayout, false);

                TextView selectLabel = (TextView) fieldLayout.findViewById(R.id.selectLabel);
                selectLabel.setText(caseField.label);

                // Starts at 0 for a new case. The loop keeps the last option whose value matches;
                // for values 1, 2 and 3 with a stored 2, index becomes 1. If nothing matches, the
                // first option is selected.
                int selectedValue = 0;
                if (mCaseInfo != null) {
                    selectedValue = mCaseInfo.getInt(caseField.attribute);
                }

                int listIndex = 0, index = 0;
                List<CaseSpinnerData> list = new ArrayList<>();
                for (CaseField.FieldSelect fieldSelect : caseField.select_options) {
                    list.add(new CaseSpinnerData(fieldSelect.description, fieldSelect));
                    if (selectedValue == fieldSelect.value) {
                        index = listIndex;
                    }
                    listIndex++;
                }

                final Spinner spinner = (Spinner) fieldLayout.findViewById(R.id.spinner);
                // The spinner's tag is its field layout, so changeOtherSpinner can reach the
                // nested selectFieldsLayout. The field layout's own tag is set to the CaseField
                // below.
                spinner.setTag(fieldLayout);

                spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, list));
                spinner.setSelection(index);
                // Builds the nested fields for the initial option now, because the listener is
                // attached only in the posted runnable that follows.
                changeOtherSpinner(spinner);

                fieldLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(CasesAddEditDialog2.this);
                    }
                });
                break;
            default:
                break;
        }

        // Unsupported field types leave fieldLayout null and add no view.
        if (fieldLayout != null) {
            fieldLayout.setTag(caseField);
            fieldsLayout.addView(fieldLayout);
        }
    }

    private SpinnerAdapter getCaseUpperTypeAdapter() {
        return new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, CaseUpperType.getSpinnerData(mCaseUpperTypes));
    }

    /**
     * Spinner items are CaseSpinnerData wrappers, and getValue returns the wrapped model object.
     */
    private CaseUpperType getSelectedCaseUpperType() {
        return (CaseUpperType) ((CaseSpinnerData) mCaseUpperTypeSpinner.getSelectedItem()).getValue();
    }

    /**
     * Linear search by id; if no entry matches, the current selection stays as it is.
     */
    private void setSpinnerCaseUpperType(CaseUpperType caseUpperType) {
        for (int i = 0; i < mCaseUpperTypeSpinner.getCount(); i++) {
            CaseUpperType upperType = (CaseUpperType) ((CaseSpinnerData) mCaseUpperTypeSpinner.getItemAtPosition(i)).getValue();
            if (upperType.id == caseUpperType.id) {
                this.mCaseUpperTypeSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Replacing the adapter resets the type spinner to its first entry. Once listeners are
     * attached, that triggers onItemSelected and rebuilds the fields for the new type.
     */
    private void changeUpperType(CaseUpperType caseUpperType) {
        mCaseTypeSpinner.setAdapter(getCaseTypeAdapter(caseUpperType));
    }

    private SpinnerAdapter getCaseTypeAdapter(CaseUpperType caseUpperType) {
        return new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, CaseType.getSpinnerData(caseUpperType));
    }

    private CaseType getSelectedCaseType() {
        return (CaseType) ((CaseSpinnerData) mCaseTypeSpinner.getSelectedItem()).getValue();
    }

    private void setSpinnerCaseType(CaseType caseType) {
        for (int i = 0; i < mCaseTypeSpinner.getCount(); i++) {
            CaseType type = (CaseType) ((CaseSpinnerData) mCaseTypeSpinner.getItemAtPosition(i)).getValue();
            if (type.id == caseType.id) {
                this.mCaseTypeSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Discards every field view and rebuilds the form from the type's definitions. Text typed into
     * the old fields is lost, but edit-mode prefills are read again from mCaseInfo.
     */
    private void changeType(CaseType caseType) {
        mFieldsLayout.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (CaseField caseField : caseType.fields) {
            addField(inflater, mFieldsLayout, caseField);
        }

        // The keyboard is shown only if the name input actually took focus.
        if (mCaseName.getEditText().requestFocus()) {
            Utils.showKeyboard(mActivity, mCaseName);
        }
    }

    private CaseField.FieldSelect getSelectedOtherSpinner(Spinner spinner) {
        return (CaseField.FieldSelect) ((CaseSpinnerData) spinner.getSelectedItem()).getValue();
    }

    /**
     * Rebuilds only the fields nested under this select's own container. Because addField handles
     * SELECT too, nesting can go any number of levels deep.
     */
    private void changeOtherSpinner(Spinner spinner) {
        CaseField.FieldSelect fieldSelect = getSelectedOtherSpinner(spinner);

        ViewGroup fieldLayout = (ViewGroup) spinner.getTag();
        ViewGroup selectFieldsLayout = (ViewGroup) fieldLayout.findViewById(R.id.selectFieldsLayout);
        selectFieldsLayout.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (CaseField caseField : fieldSelect.fields) {
            addField(inflater, selectFieldsLayout, caseField);
        }
    }

    /**
     * Parses the storage pattern; on a ParseException it logs and returns the current time.
     */
    private Calendar getCalendar(String dateValue) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date date = sdf.parse(dateValue);
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * The picker starts from the tag Calendar. The callback writes year, month and day into that
     * same object, so getValue sees the choice, and the time of day is kept.
     */
    private void openDateDialog(TextView dateData) {
        Calendar calendar = (Calendar) dateData.getTag();

        final TextView finalDateData = dateData;
        final Calendar finalCalendar = calendar;
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                finalCalendar.set(Calendar.YEAR, year);
                finalCalendar.set(Calendar.MONTH, monthOfYear);
                finalCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // A picked date never gets the extra year that the documentEndDate default adds.
                updateDateTime(finalCalendar, finalDateData, false);
            }
        };

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.AlertDialogTheme, callback, year, month, day);
        dialog.show();
    }

    /**
     * Modifies the Calendar passed in when isAddOneYear is true, then formats it with the pattern
     * from resources in the default locale.
     */
    private void updateDateTime(Calendar calendar, TextView dateData, boolean isAddOneYear) {
        if (isAddOneYear) {
            calendar.add(Calendar.YEAR, 1);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(getContext().getString(R.string.case_document_datetime_format), Locale.getDefault());
        dateData.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Validates, collects the form into mCaseInfo, and sends it to the activity. Every early
     * return leaves the dialog open.
     */
    private void doneClick() {
        hideError();

        if (mCaseInfo == null) {
            mCaseInfo = new CaseInfo();
        }

        mCaseInfo.name = mCaseName.getEditText().getText().toString().trim();
        // Only the name is required; the case number may be empty.
        if (TextUtils.isEmpty(mCaseInfo.name)) {
            showError(mCaseName, R.string.err_enter_case_name_label);
            return;
        }
        mCaseInfo.caseNum = mCaseNum.getEditText().getText().toString().trim();

        mCaseInfo.upperType = getSelectedCaseUpperType().id;
        mCaseInfo.type = getSelectedCaseType().id;

        JSONObject json = new JSONObject();
        // Reads only the top-level field layouts; getValue recurses into the nested fields of
        // select options.
        for (int i = 0; i < mFieldsLayout.getChildCount(); i++) {
            ViewGroup fieldLayout = (ViewGroup) mFieldsLayout.getChildAt(i);
            CaseField caseField = (CaseField) fieldLayout.getTag();
            HashMap<String, Object> hm;
            try {
                hm = getValue(caseField, fieldLayout);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (hm != null && !hm.isEmpty()) {
                for (Iterator<String> it = hm.keySet().iterator(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = hm.get(key);
                    // Empty strings are left out, so a blank text field adds no key. Non-string
                    // values, such as select option values, are always written.
                    if (value instanceof String) {
                        if (TextUtils.isEmpty((String) value)) {
                            continue;
                        }
                    }
                    try {
                        json.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        mCaseInfo.setJson(json);

        // Reacts only to what == 0; any other code leaves the dialog open. In edit mode it
        // forwards mCaseInfo to the caller's handler. In create mode it takes the new id from arg1
        // and opens the case tabs when that id is positive. Both paths then dismiss.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (msg.what == 0) {
                        if (mIsEdit) {
                            // The caller's handler is reached through Utils.execute and gets a
                            // plain Message whose obj is mCaseInfo.
                            Utils.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (mHandler != null) {
                                        Message msg = new Message();
                                        msg.obj = mCaseInfo;
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            });
                        } else {
                            mCaseInfo.id = msg.arg1;
                            if (mCaseInfo.id > 0) {
                                mIsEdit = true;

                                Bundle extras = new Bundle();
                                extras.putInt("cases_case_id", mCaseInfo.id);
                                mActivity.startFragment(CasesActivity.ECasesFragments.CASE_TABS, extras, null);
                            }
                        }
                        dismiss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Chooses edit or create from the current mode; the Handler above receives the outcome
        // message.
        if (mIsEdit) {
            mActivity.editCase(mCaseInfo, handler);
        } else {
            mActivity.createCase(mCaseInfo, handler);
        }
    }

    /**
     * Maps attribute names to values. A date is saved in the US-locale storage pattern, text is
     * trimmed, and a select adds its option value plus the values of its nested fields. A nested
     * key equal to an earlier one overwrites it.
     */
    private HashMap<String, Object> getValue(CaseField caseField, View fieldLayout) throws Exception {
        HashMap<String, Object> hm = new HashMap<>();
        switch (caseField.type) {
            case INPUT:
            case TEXT_AREA:
                if (caseField.extraType == CaseField.EExtraType.DATE) {
                    TextView dateData = (TextView) fieldLayout.findViewById(R.id.dateData);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String value = sdf.format(((Calendar) dateData.getTag()).getTime());
                    hm.put(caseField.attribute, value);
                } else {
                    TextInputLayout inputField = (TextInputLayout) fieldLayout.findViewById(R.id.inputField);
                    String value = inputField.getEditText().getText().toString().trim();
                    if (caseField.extraType == CaseField.EExtraType.URL) {
                        String url = value;
                        if (!TextUtils.isEmpty(url)) {
                            // The URL check runs only on non-empty input, so a blank URL field
                            // passes.
                            if (!NetworkUtils.isURL(url)) {
                                showError(inputField, R.string.err_court_url);
                                throw new Exception();
                            }
                        }
                    }
                    hm.put(caseField.attribute, value);
                }
                break;
            case SELECT:
                Spinner spinner = (Spinner) fieldLayout.findViewById(R.id.spinner);
                CaseField.FieldSelect fieldSelect = getSelectedOtherSpinner(spinner);
                hm.put(caseField.attribute, fieldSelect.value);

                ViewGroup selectFieldsLayout = (ViewGroup) fieldLayout.findViewById(R.id.selectFieldsLayout);
                if (selectFieldsLayout.getChildCount() > 0) {
                    for (int j = 0; j < selectFieldsLayout.getChildCount(); j++) {
                        ViewGroup selectFieldLayout = (ViewGroup) selectFieldsLayout.getChildAt(j);
                        hm.putAll(getValue((CaseField) selectFieldLayout.getTag(), selectFieldLayout));
                    }
                }
                break;
            default:
                break;
        }

        return hm;
    }

    /**
     * Shows a toast when no input is given, then puts the error text on the input and moves focus
     * there.
     */
    private void showError(TextInputLayout input, int resId) {
        if (resId > 0 && input == null) {
            mActivity.showToast(resId);
        }

        input.setErrorEnabled(true);
        input.setError(getContext().getString(resId));
        input.getEditText().requestFocus();
    }

    /**
     * Resets only the name and number inputs; error states on dynamic fields are not touched here.
     */
    private void hideError() {
        mCaseName.setErrorEnabled(false);
        mCaseNum.setErrorEnabled(false);
    }
}
