/*
 * Shows the details of one case. When the view is created it takes the case from the hosting
 * CasesActivity, and init then rebuilds fieldsLayout as label/value rows followed by member cards,
 * using the case's upper type and type definitions to decide which attributes appear and how they
 * are rendered. Options menu items and the member popup hand work to CasesActivity together with
 * Handlers. Those Handlers either redraw from a returned CaseInfo or reload the case through
 * loadData on a worker. mCaseInfo is set only by init, and the menu and member actions read it.
 */
package com.galveno.aflatum.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseField;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.CaseMemberType;
import com.galveno.aflatum.engine.CaseType;
import com.galveno.aflatum.engine.CaseUpperType;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.MemberInfo;
import com.galveno.aflatum.engine.ServiceException;

import ru.pelvomex.utils.Utils;

public class CaseInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Case currently on screen, replaced on each init with a non-null case; menu and member
     * actions use it for its id or pass it whole to edit screens.
     */
    private CaseInfo mCaseInfo;
    /**
     * Container that init clears and refills; addViewField appends rows and dividers to it.
     */
    private ViewGroup mFieldsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.case_info_tab2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up before init, since init writes straight into this container.
        mFieldsLayout = (ViewGroup)view.findViewById(R.id.fieldsLayout);
        CaseInfo caseInfo = ((CasesActivity)getActivity()).getCaseInfo();
        init(caseInfo);
    }

    public void onVisible() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.case_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Shared cases lose the permissions item; init calls invalidateOptionsMenu, so this check
        // reruns against the latest case.
        if (mCaseInfo.shared){
            menu.findItem(R.id.menu_permissions).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        switch (item.getItemId()){
            case R.id.menu_edit: {
                // The edit screen reports back through this handler; only a CaseInfo in msg.obj
                // triggers a redraw, and any other message is ignored.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        try {
                            if (msg.obj != null && msg.obj instanceof CaseInfo){
                                init((CaseInfo)msg.obj);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

                Bundle extras = new Bundle();
                // Same key that onEdit uses for the case.
                extras.putSerializable("cases_case_info", mCaseInfo);
                CasesActivity casesActivity = (CasesActivity)getActivity();
                casesActivity.startFragment(CasesActivity.ECasesFragments.ADD_EDIT_CASE, extras, handler);

                break;
            }
            case R.id.menu_delete: {
                // Any message on this handler, whatever its content, leaves the screen through
                // back navigation.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        getActivity().onBackPressed();
                        return true;
                    }
                });

                CasesActivity casesActivity = (CasesActivity)getActivity();
                casesActivity.deleteCase(mCaseInfo, handler);


                break;
            }
            case R.id.menu_send: {
                ((CasesActivity)getActivity()).sendCase(mCaseInfo.id);
                break;
            }
            case R.id.menu_permissions: {

                CasesActivity casesActivity = (CasesActivity)getActivity();
                // No handler is passed, so this screen is not refreshed after permissions change.
                casesActivity.startFragment(CasesActivity.ECasesFragments.ADD_EDIT_PERMISSION, PermissionsAddEditDialog.getExtras(mCaseInfo.id, null), null);

                break;
            }
            default:
                // Unknown items go to the superclass so the activity can still handle them.
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menuBtn: {
                // The tag is the MemberInfo that addViewMember attached to each card's button.
                showPopup(v, (MemberInfo) v.getTag());
                break;
            }
        }
    }

    public void loadData(final int caseId){

        // Id 0 means no case: nothing is fetched and the current view stays as it is.
        if (caseId != 0) {
            // The Handler binds to the calling thread's Looper, so init runs back on that thread
            // even though the fetch happens elsewhere.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        // After a ServiceException msg.obj is null and init returns early;
                        // msg.what holds the error message id, but this callback does not read it.
                        init((CaseInfo) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            // Taken here, on the UI thread: the worker may run after the fragment has left.
            final CasesActivity casesActivity = (CasesActivity)getActivity();
            Utils.executeSingle(new Runnable() {
                @Override
                public void run() {
                    // A fresh Message has what 0, so on success only obj carries data.
                    Message msg = new Message();
                    try {
                        msg.obj = casesActivity.getCaseById(caseId);
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        msg.what = e.getMessageId();
                    }
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void init(final CaseInfo caseInfo) {

        // A null case is ignored, so a failed load keeps the previous contents on screen.
        if (caseInfo == null) return;

        mCaseInfo = caseInfo;

        getActivity().setTitle(caseInfo.name);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Every init rebuilds from scratch; without clearing first, a reload would duplicate all
        // rows.
        mFieldsLayout.removeAllViews();

        CasesActivity casesActivity = (CasesActivity)getActivity();
        // The upper type is resolved from the activity's list, then the type within it; that type
        // supplies both the field list and the member types.
        CaseUpperType upperType = CaseUpperType.get(casesActivity.getCaseUpperTypes(),caseInfo.upperType);
        CaseType caseType =  CaseType.get(upperType.types, caseInfo.type);

        // The case number row appears only when it has a value, while the upper type and type rows
        // are always added.
        if (!TextUtils.isEmpty(caseInfo.caseNum)) {
            addViewField(inflater, getString(R.string.case_number_label), caseInfo.caseNum, null);
        }

        addViewField(inflater, getString(R.string.case_upper_type_label), upperType.name, null);
        addViewField(inflater, getString(R.string.case_type_label), caseType.name, null);

        for (CaseField f : caseType.fields) {

            // Field types other than INPUT, TEXT_AREA and SELECT produce no row.
            switch (f.type){
                case INPUT:
                case TEXT_AREA: {
                    String val = caseInfo.getString(f.attribute);
                    // Empty text values are skipped rather than shown as blank rows.
                    if (!TextUtils.isEmpty(val)) {
                        addViewField(inflater, f.label, val, f.extraType);
                    }
                    break;
                }
                case SELECT: {
                    if (f.select_options != null) {
                        // Select values are stored 1-based: a stored 2 picks select_options[1],
                        // and a stored 0 gives -1, so the field is skipped.
                        int opt = caseInfo.getInt(f.attribute) - 1;
                        if (opt >= 0) {

                            CaseField.FieldSelect selectOpt = f.select_options[opt];
                            addViewField(inflater, f.label, selectOpt.description, null);

                            // Each chosen option can carry its own sub-fields, shown under it.
                            for (CaseField cf : selectOpt.fields) {
                                // Unlike top-level text fields, these rows are added even when the
                                // value is empty.
                                addViewField(inflater, cf.label, caseInfo.getString(cf.attribute), cf.extraType);
                            }
                        }
                    }
                    break;
                }
            }
        }

        // members list
        if (caseInfo.membersList != null && !caseInfo.membersList.isEmpty()) {

            // One members section is inflated, and every member card goes into its memberList.
            ViewGroup rootMembers = (ViewGroup) inflater.inflate(R.layout.case_info_members, mFieldsLayout, false);
            mFieldsLayout.addView(rootMembers);
            ViewGroup membersList = (ViewGroup)rootMembers.findViewById(R.id.memberList);

            for (MemberInfo member : caseInfo.membersList){

                // The member's type code selects its definition from the case type's member list.
                addViewMember(inflater, membersList, CaseMemberType.get(caseType.members, member.type), member);
            }
        }

        // Makes onPrepareOptionsMenu run again with the new mCaseInfo.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Inflates one label/value row, applies the field's extra type, then appends the row and a
     * divider, so every row is followed by a divider.
     */
    private void addViewField(LayoutInflater inflater, String label, String value, CaseField.EExtraType type){

        ViewGroup fieldLayout = (ViewGroup)  inflater.inflate(R.layout.case_info_field, mFieldsLayout, false);
        TextView nameLabel = (TextView) fieldLayout.findViewById(R.id.nameLabel);
        nameLabel.setText(label);
        TextView dataLabel = (TextView) fieldLayout.findViewById(R.id.dataLabel);
        dataLabel.setText(value);

        // Runs after setText because DATE replaces the text and Linkify acts on the text already
        // set.
        readExtraType(type, dataLabel, value);

        mFieldsLayout.addView(fieldLayout);
        mFieldsLayout.addView(inflater.inflate(R.layout.case_info_divider, mFieldsLayout, false));
    }

    /**
     * Builds one member card: type name as header, a popup button, and rows chosen by the fields
     * of the member's current status.
     */
    private void addViewMember(LayoutInflater inflater, ViewGroup rootLayout, CaseMemberType type, MemberInfo member){

        ViewGroup fieldLayout = (ViewGroup)  inflater.inflate(R.layout.members_list_item_v3, rootLayout, false);
        // Both the card and its button carry the member, and onClick reads it back from the
        // button's tag.
        fieldLayout.setTag(member);
        ViewGroup fieldsLayout = (ViewGroup) fieldLayout.findViewById(R.id.fieldsLayout);

        TextView typeLabel = (TextView) fieldsLayout.findViewById(R.id.typeLabel);
        typeLabel.setText(type.name);

        View menuBtn = fieldLayout.findViewById(R.id.menuBtn);
        menuBtn.setOnClickListener(this);
        menuBtn.setTag(member);

        if (type.statuses != null && type.statuses.length > 0) {
            // Status is 1-based like select values but clamped at the bottom: status 0 uses
            // statuses[0], status 3 uses statuses[2].
            int opt = member.status - 1;
            if (opt < 0) opt = 0;

            for (CaseField f : type.statuses[opt].fields) {
                String val = member.getString(f.attribute);
                if (!TextUtils.isEmpty(val)) {

                    // A field whose attribute is "name" (any case) fills the card's header name
                    // instead of adding a row.
                    if (f.attribute.equalsIgnoreCase("name")) {

                        TextView nameLabel = (TextView) fieldsLayout.findViewById(R.id.nameLabel);
                        nameLabel.setText(val);

                    } else {

                        // Every other non-empty field gets its own label/value row inside the
                        // card.
                        ViewGroup innerFieldsLayout = (ViewGroup) inflater.inflate(R.layout.member_info_field, fieldsLayout, false);
                        TextView nameLabel = (TextView) innerFieldsLayout.findViewById(R.id.nameLabel);
                        nameLabel.setText(f.label);
                        TextView dataLabel = (TextView) innerFieldsLayout.findViewById(R.id.dataLabel);
                        dataLabel.setText(val);

                        readExtraType(f.extraType, dataLabel, val);

                        fieldsLayout.addView(innerFieldsLayout);
                    }
                }
            }
        }

        rootLayout.addView(fieldLayout);
    }

    /**
     * A null type leaves the text as set. DATE swaps in the result of Const.parseDocumentDate, and
     * EMAIL, URL and PHONE turn matching text into links.
     */
    private void readExtraType(CaseField.EExtraType type, TextView textView, String value){

        if (type != null){
            switch (type){
                case DATE: {
                    textView.setText(Const.parseDocumentDate(getActivity(), value));
                    break;
                }
                case EMAIL: {
                    Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES);
                    break;
                }
                case URL: {
                    Linkify.addLinks(textView, Linkify.WEB_URLS);
                    break;
                }
                case PHONE: {
                    Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
                    break;
                }
            }
        }
    }


    /**
     * Asks the activity to delete the member; when the handler fires the case is reloaded by id,
     * so the list reflects the removal without reading the reply.
     */
    public void onRemove(final MemberInfo member){

        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    loadData(mCaseInfo.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        CasesActivity casesActivity = (CasesActivity)getActivity();
        casesActivity.deleteMember(member.id, mCaseInfo.id, handler);
    }

    /**
     * Passes the case and the member to the member editor; on reply the case is fetched again
     * instead of using msg.obj.
     */
    public void onEdit(final MemberInfo member){

        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    loadData(mCaseInfo.id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Bundle extras = new Bundle();
        extras.putSerializable("cases_case_info", mCaseInfo);
        extras.putSerializable("cases_member_info", member);
        CasesActivity casesActivity = (CasesActivity)getActivity();
        casesActivity.startFragment(CasesActivity.ECasesFragments.ADD_EDIT_MEMBER, extras, handler);
    }

    /**
     * Opens the member popup anchored at the tapped button; delete and edit go to the member
     * captured here, and every item click is reported as handled.
     */
    private void showPopup(View v, final MemberInfo member) {

        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_delete: {
                        onRemove(member);
                        break;
                    }
                    case R.id.menu_edit: {
                        onEdit(member);
                        break;
                    }
                }
                return true;
            }
        };

        Utils.showPopupMenu(getActivity(), R.menu.member_popup, v, listener);
    }
}
