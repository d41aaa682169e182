/*
 * Shows a searchable picker dialog that returns either one case or a set of event users to the
 * caller through a Handler. The window type chosen in show() sets the title, hint and icon, and
 * decides what is loaded and what is returned. onViewCreated builds the UI and starts a first
 * query, and each text change sends a new query through IActivityCallback, whose reply comes back
 * on a Handler made for that request. A CASE tap sends the chosen CaseInfo at once, while REMINDER
 * and RESPONSIBLE collect checks in EventUserListAdapter and send the list on Done. ADDRESS loads
 * and returns nothing.
 */
package com.galveno.aflatum.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.EventUser;
import com.galveno.aflatum.engine.IActivityCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class EventsChoiserFragment extends AppCompatDialogFragment
                          implements View.OnClickListener,
                                     AdapterView.OnItemClickListener,
                                     TextWatcher {

    private ListView mListView;
    /**
     * Scopes the user query and the extras passed to PermissionsAddEditDialog.
     */
    private int mCaseId;
    /**
     * Users to show as already chosen; the adapter copies this list and marks each entry checked.
     */
    private List<EventUser> mEventUsers;
    private View mProgress;
    private TextView mProgressLabel;
    /**
     * Chooses the title, hint and icon, and which branch every switch below takes.
     */
    private EWindowType mWindowType;
    private IActivityCallback mActivityCallback;
    private View mProgressLayout;
    private AppCompatEditText mInput;
    /**
     * Exists only for REMINDER and RESPONSIBLE, and is null again after onDestroy.
     */
    private EventUserListAdapter mEventUserListAdapter;
    /**
     * Receives the result as Message.obj; when it is null the dialog still closes but sends
     * nothing.
     */
    private Handler mHandler;
    /**
     * Hidden until a user search returns no rows.
     */
    private Button mAddAccessButton;

    /**
     * Each constant carries string and drawable resource ids. The constructor takes them as title,
     * hint, icon, which is the order the entries list them in.
     */
    public enum EWindowType {
         CASE        (R.string.case_label,           R.string.enter_case_name_label,     R.drawable.ic_event_case)
        ,ADDRESS     (R.string.address_label,        R.string.enter_address_or_place_label,      R.drawable.ic_event_address)
        ,REMINDER    (R.string.remind_label,         R.string.enter_name_or_email_label,             R.drawable.ic_event_reminder)
        ,RESPONSIBLE (R.string.event_responsible_label, R.string.enter_name_or_email_label           ,R.drawable.ic_event_responsible);

        int mTitleResId;
        int mIconResId;
        int mHintResId;

        EWindowType(  int titleResId
                    , int hintResId
                    , int iconResId) {

            mTitleResId = titleResId;
            mIconResId = iconResId;
            mHintResId = hintResId;
        }
    }

    /**
     * Shown under the tag "dialog"; all settings travel in the constructor's fields rather than in
     * an arguments Bundle.
     */
    public static void show(FragmentManager     fragmentManager
                            , EWindowType       windowType
                            , int               caseId
                            , IActivityCallback activityCallback
                            , List<EventUser> eventUsers
                            , Handler           handler) {
        new EventsChoiserFragment(windowType, caseId, activityCallback, eventUsers, handler).show(fragmentManager, "dialog");
    }

    public EventsChoiserFragment(   EWindowType         windowType
                                  , int                 caseId
                                  , IActivityCallback   activityCallback
                                  , List<EventUser> eventUsers
                                  , Handler             handler) {
        mWindowType = windowType;
        mCaseId = caseId;
        mActivityCallback = activityCallback;
        mEventUsers = eventUsers;
        mHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get the default dialog look without a title, and other devices get the
        // full-screen app theme.
        if (Utils.isTablet(getActivity())) {
            setStyle(STYLE_NO_TITLE, 0);
        }else{
            setStyle(STYLE_NORMAL, R.style.AppTheme);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates a shared edit shell; its content area is filled with the picker layout in
        // onViewCreated.
        return inflater.inflate(R.layout.events_add_edit_v3, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(mWindowType.mTitleResId);
        // The back arrow reaches onClick, which dismisses the dialog.
        toolbar.setNavigationOnClickListener(this);

        toolbar.inflateMenu(R.menu.event_edit);
        // Routes toolbar menu taps to onOptionsItemSelected, so the Done item ends up in done().
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        // The shell's floating button has no use in this picker.
        fab.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup content = (ViewGroup)view.findViewById(R.id.content);
        // The input, progress views, button and list are looked up only after this, because they
        // come from event_choiser.
        inflater.inflate(R.layout.event_choiser, content, true);
        mInput = (AppCompatEditText) view.findViewById(R.id.input);
        mInput.setHint(mWindowType.mHintResId);
        mInput.addTextChangedListener(this);

        // Puts the type's icon at the start of the input, with no other drawables.
        mInput.setCompoundDrawablesWithIntrinsicBounds(mWindowType.mIconResId, 0,0,0);

        mProgressLayout = view.findViewById(R.id.progressLayout);
        mProgress = view.findViewById(R.id.progress);
        mProgressLabel = (TextView)view.findViewById(R.id.progressLabel);

        mAddAccessButton = (Button)view.findViewById(R.id.addAccessButton);
        mAddAccessButton.setOnClickListener(this);
        mAddAccessButton.setVisibility(View.GONE);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        // The check marks drawn come from EventUser.isChecked, which getView applies to each row's
        // CheckedTextView.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setSelected(true);

        // Starts the first load with no filter and a visible spinner. For user types the adapter
        // must exist before loadEventUsers, because its reply handler clears that adapter.
        switch (mWindowType){
            case CASE:
                loadCasesData(null, true);
                break;
            case ADDRESS:
                break;
            case REMINDER:
            case RESPONSIBLE:
                mEventUserListAdapter = EventUserListAdapter.getAdapter(getActivity(), mEventUsers);
                mListView.setAdapter(mEventUserListAdapter);
                loadEventUsers(null, true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()){
            // Done sends the current choice and closes the dialog; other items go to the default
            // handling.
            case R.id.menu_done  : {
                done();
                result = true;
                break;
            }
            default:{result = super.onOptionsItemSelected(item); break;}
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // the toolbar navigation button has no id
            case View.NO_ID:    dismiss();break;
            // Opens the permissions dialog for this case with the trimmed search text. Any message
            // it sends back reloads the whole user list with the spinner.
            case R.id.addAccessButton:{
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try{
                            loadEventUsers(null, true);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                Bundle args = PermissionsAddEditDialog.getExtras(mCaseId, mInput.getText().toString().trim());
                PermissionsAddEditDialog.show(getActivity(), mActivityCallback, args, handler);
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Reads the trimmed field text instead of s. Each change starts a new request without the
        // spinner, and whichever reply is handled last decides the list.
        String text = mInput.getText().toString().trim();

        switch (mWindowType){
            case CASE:
                loadCasesData(text, false);
                break;
            case ADDRESS:
                break;
            case REMINDER:
                loadEventUsers(text, false);
                break;
            case RESPONSIBLE:
                loadEventUsers(text, false);
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A case tap returns that CaseInfo and closes the dialog. A user tap only toggles its
        // check, and nothing is sent until Done.
        switch (mWindowType){
            case CASE:{
                if(mHandler != null){
                    CaseInfo caseInfo = (CaseInfo)parent.getItemAtPosition(position);
                    Message message = new Message();
                    message.obj = caseInfo;
                    mHandler.sendMessage(message);
                }
                dismiss();
                break;
            }

            case ADDRESS:{
                break;
            }

            case REMINDER: {
                mEventUserListAdapter.changeChecked(position);
                break;
            }

            case RESPONSIBLE:{
                mEventUserListAdapter.changeChecked(position);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the avatar cache and drops the adapter once the fragment is destroyed.
        if(mEventUserListAdapter != null) {
            mEventUserListAdapter.destroy();
            mEventUserListAdapter = null;
        }
    }

    /**
     * The reply uses msg.what as a switch. A positive value is a string resource shown as a
     * message with the spinner hidden. Otherwise the progress area is hidden, and a non-null obj
     * replaces the list adapter with an ArrayAdapter, whose rows show each CaseInfo's toString().
     * A null obj leaves the previous rows in place.
     */
    private void loadCasesData(String input, boolean isProgressVisible){

        if(isProgressVisible) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgressLabel.setText(R.string.loading_label);
        }
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try{
                    if(msg.what > 0){
                        mProgressLayout.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        mProgressLabel.setText(msg.what);
                    }else {
                        mProgressLayout.setVisibility(View.GONE);
                        if(msg.obj != null){
                            List<CaseInfo> list = (List<CaseInfo>)msg.obj;
                            mListView.setAdapter(new ArrayAdapter<CaseInfo>(getActivity(), R.layout.cases_choise_item, list));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Without a callback no request is made, so a spinner shown above stays visible.
        if(mActivityCallback != null) {
            mActivityCallback.getEventCaseList(input, handler);
        }
    }

    private void loadEventUsers(String input, boolean isProgressVisible){

        // The button is hidden again at the start of each search, so it shows only for the latest
        // empty result.
        mAddAccessButton.setVisibility(View.GONE);
        if(isProgressVisible) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mProgressLabel.setText(R.string.loading_label);
        }

        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                try{
                   // Every reply first empties the rows, so an error message leaves an empty list
                   // under the label. For example, a reply with what set to a message id shows
                   // that text and no users.
                   mEventUserListAdapter.clear();
                    if(msg.what > 0){
                        mProgressLayout.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        mProgressLabel.setText(msg.what);
                    }else {
                        mProgressLayout.setVisibility(View.GONE);
                        List<EventUser> list = (List<EventUser>)msg.obj;
                        // A null or empty result shows the add-access button instead of rows.
                        if((list == null) || (list.isEmpty())){
                            mAddAccessButton.setVisibility(View.VISIBLE);
                        }else{
                            mEventUserListAdapter.addAll(list);
                            mEventUserListAdapter.notifyDataSetChanged();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                return true;
            }
        });

        if(mActivityCallback != null) {
            mActivityCallback.getEventUserList(mCaseId, input, handler);
        }
    }

    /**
     * Holds two lists: the rows of the current search in the base class, and the users kept as
     * checked, which outlive each clear and addAll.
     */
    static class EventUserListAdapter extends ArrayAdapter<EventUser>{

        private Context mContext;
        private int mResId;
        private List<EventUser> mCheckedEventUsers;
        /**
         * Avatars keyed by user id; kept across searches until destroy().
         */
        SparseArray<Drawable> mDrawableCache = new SparseArray<>();

        /**
         * The base class gets its own new list, so clear() and addAll() never touch the caller's
         * list; the checked users are kept in a copy of the caller's list, which changeChecked
         * extends. Every preselected user is marked checked up front.
         */
        public EventUserListAdapter(Context context, int resId, List<EventUser> checkedEventUsers){
            super(context, resId, new ArrayList<EventUser>());

            mContext = context;
            mResId = resId;
            mCheckedEventUsers = checkedEventUsers != null ? new ArrayList<EventUser>(checkedEventUsers) : new ArrayList<EventUser>();
            if((mCheckedEventUsers != null)&&(!mCheckedEventUsers.isEmpty())){
                for(EventUser eventUser: mCheckedEventUsers){
                    eventUser.isChecked = true;
                }
            }
        }

        @Override
        public void addAll(Collection<? extends EventUser> collection) {
            // Each incoming user takes the isChecked value of the first kept entry with the same
            // id, so a user checked before a new search is shown checked again. For example, a
            // kept id 7 with isChecked true turns an incoming id 7 checked. Users not kept keep
            // the flag they arrived with.
            if(  (mCheckedEventUsers != null)
               &&(!mCheckedEventUsers.isEmpty())) {

                for(EventUser eventUser: collection){
                    for(EventUser checkedEventUser : mCheckedEventUsers){
                        if(eventUser.id == checkedEventUser.id){
                            eventUser.isChecked = checkedEventUser.isChecked;
                            break;
                        }
                    }
                }
            }
            super.addAll(collection);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if(convertView == null){
                view = View.inflate(mContext, mResId, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }else{
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            EventUser eventUser = getItem(position);
            // Shows the name and surname joined by one space.
            holder.userName.setText(eventUser.name.concat(" ").concat(eventUser.surname));
            holder.userEmail.setText(eventUser.email);
            // The avatar's tag holds the user id the row shows now, which getHandler compares with
            // the id it loaded for when the drawable arrives.
            holder.userAvatar.setTag(eventUser.id);
            holder.checked.setChecked(eventUser.isChecked);

            // A cached avatar is applied at once; otherwise a load is started, and the handler
            // applies it later.
            if(mDrawableCache.indexOfKey(eventUser.id) >= 0){
                Utils.setBackground(holder.userAvatar, mDrawableCache.get(eventUser.id));
            }else{
                Utils.loadDrawable(eventUser.avatarPreview, getHandler(holder.userAvatar, eventUser.id));
            }

            return view;
        }

        class ViewHolder{
            View userAvatar;
            TextView userName;
            TextView userEmail;
            CheckedTextView checked;

            /**
             * Looks up the four row views from the event_user2 layout once per inflated row.
             */
            public ViewHolder(View view) {
                userAvatar = view.findViewById(R.id.userAvatar);
                userName   = (TextView) view.findViewById(R.id.userName);
                userEmail  = (TextView) view.findViewById(R.id.userEmail);
                checked    = (CheckedTextView) view.findViewById(R.id.checked);
            }
        }

        /**
         * The toggle is mirrored into every kept entry with the same id, and a user not kept yet
         * is added, so the choice survives the clear and re-add done by the next search.
         */
        public void changeChecked(int position) {
            EventUser eventUser = getItem(position);
            eventUser.isChecked = !eventUser.isChecked;

            boolean isKept = false;
            for(EventUser checkedEventUser : mCheckedEventUsers){
                if(eventUser.id == checkedEventUser.id){
                    checkedEventUser.isChecked = eventUser.isChecked;
                    isKept = true;
                }
            }
            // For example, a first tap on id 5 sets it checked and keeps that object. A second tap
            // sets it unchecked, and it stays kept with isChecked false, so a later search also
            // shows it unchecked.
            if(!isKept){
                mCheckedEventUsers.add(eventUser);
            }
            notifyDataSetChanged();
        }

        /**
         * Counts only the rows shown now, so a user checked in an earlier search but filtered out
         * by the current text is left out of the result.
         */
        public List<EventUser> getCheckedEventUserList(){

            List<EventUser> list = new ArrayList<EventUser>();

            for (int i = 0; i< getCount(); i++){
                EventUser eventUser = getItem(i);
                if(eventUser.isChecked){
                    list.add(eventUser);
                }
            }
            return list;
        }

        /**
         * Only Drawable payloads are applied. Anything else, including null, is ignored. The
         * drawable is cached under the user it was loaded for, and shown only while the row still
         * shows that user.
         */
        private Handler getHandler(final View view, final int userId){
            return new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try{
                        if((msg.obj != null)&&(msg.obj instanceof Drawable)){
                            Drawable drawable = (Drawable)msg.obj;
                            mDrawableCache.put(userId, drawable);
                            // The tag is a boxed Integer, so equals compares the id values.
                            if(view.getTag().equals(userId)) {
                                Utils.setBackground(view, drawable);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        /**
         * Nulls the cache after clearing it, so the adapter is not meant to draw rows after this.
         */
        public void destroy(){
            if(mDrawableCache != null){
                mDrawableCache.clear();
                mDrawableCache = null;
            }
        }

        /**
         * Builds the adapter with the event_user2 row layout.
         */
        public static EventUserListAdapter getAdapter(Context context, List<EventUser> checkedEventUsers){
            return new EventUserListAdapter(context, R.layout.event_user2, checkedEventUsers);
        }
    }

    private void done(){

        // CASE and ADDRESS send nothing here, since a case is returned on tap. User types send the
        // checked rows as Message.obj with what left at 0.
        switch (mWindowType){
            case CASE:
            case ADDRESS:
                break;
            case REMINDER:
            case RESPONSIBLE:{
                if(mHandler != null){
                    Message message = new Message();
                    message.obj = mEventUserListAdapter.getCheckedEventUserList();
                    mHandler.sendMessage(message);
                }
                break;
            }
        }
        // The dialog closes in every window type, whether or not anything was sent.
        dismiss();
    }
}
