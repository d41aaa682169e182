/*
 * Hosts the tabbed screen for one case: an Info, Events, Notes and Files pager, a create button
 * and the file upload entry points. When the view is created it reads the case id and optional
 * target ids from the arguments, picks a start page and loads the case; the loaded CaseInfo goes
 * to CasesActivity and sets the title. Pages are found again through positions registered by the
 * pager adapter, so broadcasts, create callbacks and uploads can update a page's list without
 * reloading it. Picked files and new camera images are added to the Files list at once and handed
 * to UploadService.
 */
package com.galveno.aflatum.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.cocosw.bottomsheet.BottomSheet;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.FilesListAdapter;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.services.UploadService;
import com.galveno.aflatum.sliding.FragmentPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

public class CaseTabsFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Broadcast actions handled by mFilesBroadcastReceiver; each is prefixed with the class name.
     * The first reloads the files list; the other two add or refresh one FileInfo.
     */
    public static final String ACTION_UPDATE_FILES_LIST = CaseTabsFragment.class.getName() + ".ACTION_UPDATE_FILES_LIST";
    public static final String ACTION_RESULT_FILES_LIST = CaseTabsFragment.class.getName() + ".ACTION_RESULT_FILES_LIST";
    public static final String ACTION_UPDATE_FILE = CaseTabsFragment.class.getName() + ".ACTION_UPDATE_FILE";

    /**
     * Request codes shared by requestPermissions/onRequestPermissionsResult (16, 32) and
     * startActivityForResult/onActivityResult (256, 512). They are distinct, so each callback can
     * tell which action to resume.
     */
    public static final int REQUEST_CODE_START_UPLOAD = 16;
    public static final int REQUEST_CODE_START_SCAN = 32;
    public static final int REQUEST_CODE_FILE_SELECT = 256;
    public static final int REQUEST_CODE_IMAGE_CAPTURE = 512;

    /**
     * Tracks pager fragments by position; receiver, menu callbacks and uploads use it to reach a
     * live tab fragment.
     */
    private MyFragmentPagerAdapter mFragmentPagerAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private View mTabsLayout;
    /**
     * Holds the Files tab adapter from the last uploadFile call in which the Files fragment was
     * registered, and stays set after that.
     */
    private FilesListAdapter mFilesListAdapter;
    /**
     * Count of MediaStore images taken just before the camera starts; onActivityResult treats rows
     * past this count as the new photos.
     */
    private int mImageCameraCount;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this fragment
     * exists.
     */
    private BroadcastReceiver mFilesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FilesListAdapter adapter = null;
            // Files is the fourth page (ordinal 4 minus 1 = 3); the lookup is null until the pager
            // has instantiated that page, and then every action is ignored.
            Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_FILES.ordinal() - 1);
            if(fragment != null && fragment instanceof CaseFilesFragment) {
                adapter = ((CaseFilesFragment)fragment).getAdapter();
            }
            if(adapter != null) {
                final String action = intent.getAction();
                // A list-update broadcast needs no extra; it calls clickFolderLevel(false) on the
                // Files fragment.
                if(action.equals(ACTION_UPDATE_FILES_LIST)) {
                    ((CaseFilesFragment)fragment).clickFolderLevel(false);
                } else {
                    FileInfo info = (FileInfo) intent.getSerializableExtra("cases_file_info");
                    // The FileInfo travels as a Serializable under "cases_file_info". It is
                    // applied only when its tabId equals the folder the activity shows now, so
                    // items for other folders do not leak into the visible list.
                    if(info != null && ((CasesActivity)getActivity()).getCurrentFilesTabId() == info.tabId) {
                        if(action.equals(ACTION_RESULT_FILES_LIST)) {
                            adapter.addItem(info);
                            adapter.notifyDataSetChanged();
                        } else if(action.equals(ACTION_UPDATE_FILE)) {
                            adapter.updateFileInfo(info);
                        }
                    }
                }
            }
        }
    };
    /**
     * Created lazily by the first uploadFile call and reused for all later uploads in this
     * fragment.
     */
    private File mTempFolder = null;

    /**
     * An empty Bundle is always set, so getArguments() in onViewCreated never returns null;
     * callers fill it before the fragment is shown, and missing keys read as 0.
     */
    public CaseTabsFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requesting the options menu before super.onCreate has the same effect as after it; the
        // flag is only read when the menu is built.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_FILES_LIST);
        intentFilter.addAction(ACTION_RESULT_FILES_LIST);
        intentFilter.addAction(ACTION_UPDATE_FILE);
        getActivity().registerReceiver(mFilesBroadcastReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.case_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle extras = getArguments();
        // A case id of 0 (key absent) makes loadData return at once, leaving the loading title and
        // hidden tabs.
        final int caseId = extras.getInt("cases_case_id");
        ((CasesActivity)getActivity()).setCurrentCaseId(caseId);
        // Later checks override earlier ones, so a file or folder target wins over a note, and a
        // note over an event; e.g. event 5 and note 9 both set give page 2 (Notes).
        int page = 0;
        int eventId = extras.getInt("cases_event_id", 0);
        if(eventId > 0) {
            page = ETabs.TAB_EVENTS.ordinal() - 1;
        }
        int noteId = extras.getInt("cases_note_id", 0);
        if(noteId > 0) {
            page = ETabs.TAB_NOTES.ordinal() - 1;
        }
        int tabId = extras.getInt("cases_tab_id", 0);
        if(tabId > 0) {
            page = ETabs.TAB_FILES.ordinal() - 1;
            int parentTabId = extras.getInt("cases_tab_parent_id", 0);
            // With a parent, the parent folder is made current first, the level is raised by one,
            // then the child folder becomes current, so the Files tab opens one level deep.
            if(parentTabId > 0) {
                ((CasesActivity)getActivity()).setCurrentFilesTabId(parentTabId);
                ((CasesActivity)getActivity()).incCurTabLevel();
                ((CasesActivity)getActivity()).setCurrentFilesTabId(tabId);
            } else {
                // A tab with no parent (the files root, or a folder at its top) is made current
                // as it is, at the top level.
                ((CasesActivity)getActivity()).setCurrentFilesTabId(tabId);
            }
        }
        // A file target only selects the Files page; the file id itself is not used here.
        int fileId = extras.getInt("cases_file_id", 0);
        if(fileId > 0) {
            page = ETabs.TAB_FILES.ordinal() - 1;
        }

        getActivity().setTitle(R.string.loading_label);
        ((CasesActivity)getActivity()).hideEmptyListLayout();
        // tabs layout
        mTabsLayout = view.findViewById(R.id.tabsLayout);
        // Tabs stay hidden until loadData delivers a CaseInfo, so the case's pages are not shown
        // while the case is still loading.
        mTabsLayout.setVisibility(View.GONE);

        mFragmentPagerAdapter = new MyFragmentPagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // With four pages, a limit of 5 keeps every page alive once created, so the
        // registered-fragment lookups stay valid while the user swipes.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        mPagerSlidingTabStrip.setIndicatorColor(Color.WHITE);
        mPagerSlidingTabStrip.setTextColorResource(R.color.tabs_text);

        View fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        // Posted first, so it runs before the setCurrentPage runnable posted below. It forces page
        // 0; if the pager is already at 0 no page-change event fires, so onPageSelected(0) is
        // called by hand to run the tab's onVisible and analytics.
        view.post(new Runnable() {
            @Override
            public void run() {
                if(mViewPager.getCurrentItem() != 0) {
                    mViewPager.setCurrentItem(0, false);
                } else {
                    onPageSelected(0);
                }
            }
        });

        // Posted after the reset above, so the requested page (e.g. 3 for Files) is the one left
        // selected; page 0 needs no second post.
        if(page > 0) {
            setCurrentPage(page, false);
        }
        loadData(caseId);
    }

    /**
     * Posting defers the switch until queued view work has run. getView() must be non-null when
     * this is called, so it only works after onCreateView.
     */
    private void setCurrentPage(final int page, final boolean smoothScroll) {
        getView().post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(page, smoothScroll);
            }
        });
    }

    /**
     * Loads the case through CasesActivity.getCaseById in the runnable given to
     * Utils.executeSingle and returns the outcome to the Handler made here, which runs on the
     * looper of the thread that called loadData.
     */
    public void loadData(final int caseId) {
        if(caseId == 0) return;

        final View progressLayout = getView().findViewById(R.id.progressLayout);
        final ProgressBar progress = (ProgressBar) progressLayout.findViewById(R.id.progress);
        final TextView progressLabel = (TextView) progressLayout.findViewById(R.id.progressLabel);
        progress.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        // The message carries either an error (what = string resource id) or the case (obj =
        // CaseInfo). If neither is set, for a null result with no exception, only the spinner is
        // hidden and the layout keeps its label.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    progress.setVisibility(View.GONE);
                    // what is a string resource id here, so setText resolves it; e.g.
                    // R.string.err_unknown shows the generic error text.
                    if (msg.what > 0) {
                        progressLabel.setText(msg.what);
                    } else if (msg.obj != null && msg.obj instanceof CaseInfo) {
                        progressLayout.setVisibility(View.GONE);
                        CaseInfo caseInfo = (CaseInfo) msg.obj;
                        setCaseInfo(caseInfo);
                        getActivity().setTitle(caseInfo.name);
                        mTabsLayout.setVisibility(View.VISIBLE);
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
                // A new Message has what = 0 and obj = null; exactly one of them is filled below.
                Message msg = new Message();
                try {
                    CaseInfo info = ((CasesActivity)getActivity()).getCaseById(caseId);
                    if(info != null) {
                        int userId = DataStore.loadUserId(getActivity());
                        // The case is marked shared when its owner differs from the stored user
                        // id; e.g. owner 7 with stored user 12 gives shared = true.
                        info.shared = info.userId != userId;
                    }
                    msg.obj = info;
                } catch (ServiceException e) {
                    e.printStackTrace();
                    // ServiceException supplies its own message resource id, shown by the handler
                    // as the label.
                    msg.what = e.getMessageId();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = R.string.err_unknown;
                }
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // The bottom sheet reports the chosen menu item id as `which`; each branch starts
                // an action and records the page to switch to.
                new BottomSheet.Builder(getActivity())
                        .setCancelOnSwipeDown(false)
                        .title(R.string.create_label).grid(3).sheet(R.menu.case_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -1 means no page change; it stays -1 only if the id matches none
                                // of the cases.
                                int page = -1;
                                switch (which) {
                                    case R.id.menu_folder:
                                        page = ETabs.TAB_FILES.ordinal() - 1;
                                        // Given to the folder dialog; any message it receives
                                        // reloads the Files page with loadFiles(0), if that page
                                        // exists.
                                        Handler handler = new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                try {
                                                    Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_FILES.ordinal() - 1);
                                                    if(fragment != null && fragment instanceof CaseFilesFragment) {
                                                        ((CaseFilesFragment)fragment).loadFiles(0);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                        CaseFilesFragment.showAddEditFolderDialog(((CasesActivity)getActivity()), null, handler);
                                        break;
                                    case R.id.menu_upload:
                                    case R.id.menu_scan:
                                        page = ETabs.TAB_FILES.ordinal() - 1;
                                        // On API 23+ without read-storage permission, the action
                                        // is deferred. The request code (16 upload, 32 scan) tells
                                        // onRequestPermissionsResult which one to resume.
                                        if (Utils.isAPI23plus() && getActivity().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            int requestCode = 0;
                                            if (which == R.id.menu_upload) {
                                                requestCode = REQUEST_CODE_START_UPLOAD;
                                            } else if (which == R.id.menu_scan) {
                                                requestCode = REQUEST_CODE_START_SCAN;
                                            }
                                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                                        } else {
                                            if (which == R.id.menu_upload) {
                                                showFileChooser("*/*");
                                            } else if (which == R.id.menu_scan) {
                                                startCamera();
                                            }
                                        }
                                        break;
                                    case R.id.menu_event:
                                        page = ETabs.TAB_EVENTS.ordinal() - 1;
                                        // Given to the add-event screen; a message makes the
                                        // Events page reload through loadEvents(false).
                                        Handler handler2 = new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                try {
                                                    Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_EVENTS.ordinal() - 1);
                                                    if(fragment != null && fragment instanceof CaseEventsFragment) {
                                                        ((CaseEventsFragment)fragment).loadEvents(false);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                        Bundle args = new Bundle();
                                        // The new event is tied to the case the activity has as
                                        // current.
                                        args.putInt("cases_case_id", ((CasesActivity)getActivity()).getCurrentCaseId());
                                        ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_EVENT, args, handler2);
                                        break;
                                    case R.id.menu_note:
                                        page = ETabs.TAB_NOTES.ordinal() - 1;
                                        // Given to the add-note screen; a message reloads the
                                        // Notes page with loadNotes(0).
                                        Handler handler3 = new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                try {
                                                    Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_NOTES.ordinal() - 1);
                                                    if(fragment != null && fragment instanceof CaseNotesFragment) {
                                                        ((CaseNotesFragment)fragment).loadNotes(0);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                        Bundle args2 = new Bundle();
                                        args2.putInt("cases_case_id", ((CasesActivity)getActivity()).getCurrentCaseId());
                                        ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_NOTE, args2, handler3);
                                        break;
                                    case R.id.menu_member:
                                        page = ETabs.TAB_INFO.ordinal() - 1;
                                        // Captured when the sheet item is clicked, so the reload
                                        // below uses this case's id even if the activity's case
                                        // changes later.
                                        final CaseInfo caseInfo = ((CasesActivity)getActivity()).getCaseInfo();
                                        Handler handler4 = new Handler(new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                try {
                                                    Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_INFO.ordinal() - 1);
                                                    if(fragment != null && fragment instanceof CaseInfoFragment) {
                                                        ((CaseInfoFragment)fragment).loadData(caseInfo.id);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return true;
                                            }
                                        });
                                        Bundle args3 = new Bundle();
                                        // The member screen gets the whole CaseInfo, not just the
                                        // id as events and notes do.
                                        args3.putSerializable("cases_case_info", caseInfo);
                                        ((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.ADD_EDIT_MEMBER, args3, handler4);
                                        break;
                                }
                                // The pager switches with animation at once, while the dialog or
                                // screen opened above is still pending.
                                if(page >= 0) {
                                    setCurrentPage(page, true);
                                }
                            }
                        }).show();
                break;
        }
    }

    /**
     * TAB_OTHER sits at ordinal 0 and has no page, so each page index is ordinal − 1: Info 0,
     * Events 1, Notes 2, Files 3. Reordering constants shifts every index computed in this class.
     */
    public enum ETabs {
        TAB_OTHER(0, null),
        TAB_INFO(R.string.info_label, CaseInfoFragment.class),
        TAB_EVENTS(R.string.events_label, CaseEventsFragment.class),
        TAB_NOTES(R.string.notes_label, CaseNotesFragment.class),
        TAB_FILES(R.string.files_label, CaseFilesFragment.class);

        private int nameId;
        public Class<?> fragmentClass;

        ETabs(int nameId, Class<?> fragmentClass) {
            this.nameId = nameId;
            this.fragmentClass = fragmentClass;
        }

        public String getTitle(Context context) {
            // TAB_OTHER's nameId of 0 is no valid string resource; it is never passed here, since
            // the adapter skips that tab.
            return context.getString(nameId);
        }
    }

    /**
     * Keeps a position→fragment map filled in instantiateItem and cleared in destroyItem, so other
     * code can reach the live fragment for a page or get null when it is not created.
     */
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Capacity 4: one item per ETabs value except TAB_OTHER, in declaration order.
         */
        private List<PagerItem> mTabs = new ArrayList<>(ETabs.values().length - 1);
        private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

        MyFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            for(ETabs tab : ETabs.values()) {
                if(tab != ETabs.TAB_OTHER) {
                    // Titles are upper-cased with the device's default locale.
                    mTabs.add(new PagerItem(tab.getTitle(context).toUpperCase(Locale.getDefault()), tab.fragmentClass));
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance PagerItem already built, which the base adapter asks for only
            // when its FragmentManager has none for that position.
            return mTabs.get(position).getFragment();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getPageTitle();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return an existing fragment restored by the FragmentManager
            // rather than the one from getItem; registering the returned object keeps the map
            // pointing at the fragment actually shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mRegisteredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base call, so lookups stop returning a fragment that is being
            // torn down.
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return mRegisteredFragments.get(position);
        }

        /**
         * Called from onDestroy; empties the map only and does not remove fragments from the
         * FragmentManager.
         */
        public void destroy() {
            this.mRegisteredFragments.clear();
        }
    }

    /**
     * Pairs a tab title with a fragment built at construction time from its class.
     */
    class PagerItem {

        private final CharSequence mPageTitle;
        private Fragment mFragment;
        private Class<?> mFragmentClass;

        PagerItem(String pageTitle, Class<?> fragmentClass) {
            mPageTitle = pageTitle;
            mFragmentClass = fragmentClass;
            try {
                // newInstance needs a public no-argument constructor; if it fails, mFragment stays
                // null and getItem returns null for that page.
                mFragment = (Fragment) mFragmentClass.newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        CharSequence getPageTitle() {
            return mPageTitle;
        }

        Fragment getFragment() {
            return mFragment;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Runs on each page switch and once for page 0 from the runnable posted in onViewCreated.
     * Tells the activity the tab, reports a per-tab screen event and calls that fragment's
     * onVisible; a page not yet instantiated gets none of these.
     */
    @Override
    public void onPageSelected(int position) {
        ((CasesActivity)getActivity()).setCurrentCaseTab(position);
        ((CasesActivity)getActivity()).hideEmptyListLayout();
        Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(position);
        if(fragment != null) {
            if(fragment instanceof CaseInfoFragment) {
                MyApplication.reportEvent("screen-case-info");
                ((CaseInfoFragment)fragment).onVisible();
            } else if(fragment instanceof CaseEventsFragment) {
                MyApplication.reportEvent("screen-case-events");
                ((CaseEventsFragment)fragment).onVisible();
            } else if(fragment instanceof CaseNotesFragment) {
                MyApplication.reportEvent("screen-case-notes");
                ((CaseNotesFragment)fragment).onVisible();
            } else if(fragment instanceof CaseFilesFragment) {
                MyApplication.reportEvent("screen-case-files");
                ((CaseFilesFragment)fragment).onVisible();
            }
        }
        ((CasesActivity)getActivity()).finishActionMode();
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the activity must still be attached here.
        getActivity().unregisterReceiver(mFilesBroadcastReceiver);
        // The listener is dropped before the adapter is cleared and detached, so setAdapter(null)
        // triggers no onPageSelected callback into this fragment.
        mViewPager.clearOnPageChangeListeners();
        try {
            mFragmentPagerAdapter.destroy();
            mViewPager.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The guard skips delivery when the fragment has detached or the activity is finishing.
     */
    private void setCaseInfo(CaseInfo caseInfo) {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing() && activity instanceof CasesActivity) {
            ((CasesActivity)activity).setCaseInfo(caseInfo);
        }
    }

    /**
     * Queries all external MediaStore images with their file path and id, ordered by DATE_ADDED
     * ascending, so the newest images sit at the end of the cursor.
     */
    public Cursor loadCursor() {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_ADDED;
        return getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Returns File objects for cursor rows from `start` to the end, or null if there are none.
     * E.g. 120 images before the camera and 122 after give count 2, reading rows 120 and 121 into
     * result[0] and result[1].
     */
    public File[] getImagePaths(Cursor cursor, int start) {
        File[] result = null;
        int count = cursor.getCount() - start;
        if(count <= 0) return null;
        result = new File[count];
        int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // Each row is read through moveToPosition; the DATA column index is looked up once above,
        // before the loop.
        for(int i = start; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String absolutePathOfImage = cursor.getString(pathIndex);
            result[i - start] = new File(absolutePathOfImage);
        }
        return result;
    }

    /**
     * Sets IgnoreLocked on the activity and records the image count before launching the camera;
     * onActivityResult clears the flag and diffs the count.
     */
    private void startCamera() {
        ((CasesActivity)getActivity()).setIgnoreLocked(true);
        try {
            Cursor cursor = loadCursor();
            mImageCameraCount = cursor.getCount();
            // Only the count is kept; the cursor is closed before the camera starts.
            cursor.close();

            Utils.startCameraActivity(this, REQUEST_CODE_IMAGE_CAPTURE);
            MyApplication.reportEvent("button-addphoto-true");
        } catch (Exception e) {
            e.printStackTrace();
            ((CasesActivity) getActivity()).showToast(R.string.application_not_found_label);
            MyApplication.reportEvent("button-addphoto-false");
        }
    }

    @SuppressLint("NewApi")
    private void showFileChooser(String type) {
        try {
            ((CasesActivity)getActivity()).setIgnoreLocked(true);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY false lets the picker offer content that is not on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.setType(type);
            if (Utils.isAPI18plus()) {
                // Multiple selection is requested on API 18+; the picked items then come back as
                // ClipData, handled in onActivityResult.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            // From API 19 the intent is sent as is, with a toast about picking several files;
            // below that it is wrapped in a chooser with a title.
            if (Utils.isAPI19plus()) {
                ((CasesActivity) getActivity()).showToast(R.string.multiple_choise_files_label);
            } else {
                intent = Intent.createChooser(intent, getString(R.string.choise_application_label));
            }
            CaseTabsFragment.this.startActivityForResult(intent, REQUEST_CODE_FILE_SELECT);
            MyApplication.reportEvent("button-addfile-true");
        } catch (Exception e) {
            ((CasesActivity) getActivity()).showToast(R.string.application_not_found_label);
            MyApplication.reportEvent("button-addfile-false");
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_START_UPLOAD:
            case REQUEST_CODE_START_SCAN:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied and shows the dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == REQUEST_CODE_START_UPLOAD) {
                        showFileChooser("*/*");
                    } else if (requestCode == REQUEST_CODE_START_SCAN) {
                        startCamera();
                    }
                } else {
                    CasesActivity.showDialog(getActivity(), getString(R.string.dialog_permissions_storage_denied_label), R.string.ok_label, 0, 0, null);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both results go through uploadFile: picked files by their content Uri, camera photos by
        // file Uri from MediaStore.
        switch (requestCode) {
            case REQUEST_CODE_FILE_SELECT:
                // A cancelled pick leaves IgnoreLocked set; only RESULT_OK clears it here.
                if (resultCode == Activity.RESULT_OK) {
                    ((CasesActivity)getActivity()).setIgnoreLocked(false);

                    if (data != null) {
                        Uri uri = data.getData();
                        // A single pick arrives in getData(); a multi-select leaves it null and
                        // lists the items in ClipData, each uploaded in turn.
                        if (uri == null && Utils.isAPI18plus()) {
                            ClipData clipData = data.getClipData();
                            for (int i = 0, count = clipData.getItemCount(); i < count; ++i) {
                                uri = clipData.getItemAt(i).getUri();
                                uploadFile(uri);
                            }
                        } else {
                            uploadFile(uri);
                        }
                    }
                }
                break;
            case REQUEST_CODE_IMAGE_CAPTURE:
                ((CasesActivity)getActivity()).setIgnoreLocked(false);
                Cursor cursor = loadCursor();
                // Uses the count stored in startCamera; rows past it are the images added while
                // the camera ran.
                File[] paths = getImagePaths(cursor, mImageCameraCount);
                cursor.close();
                if(paths != null && paths.length > 0) {
                    for(File path:paths) {
                        uploadFile(Uri.fromFile(path));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Resolves the Uri to a local path, using the temp folder where Utils.getPath needs one, then
     * adds a FileInfo with 0 to the Files list for immediate feedback. Whenever the Uri is
     * non-null it starts UploadService for the current case and folder.
     */
    @SuppressLint("NewApi")
    private void uploadFile(Uri uri) {
        if (mTempFolder == null) {
            mTempFolder = Const.getFolderInAppTempCache(getActivity());
        }
        String path = Utils.getPath(getActivity(), uri, mTempFolder);
        if (path != null) {
            File file = new File(path);
            FileInfo info = new FileInfo(file, 0);
            Fragment fragment = mFragmentPagerAdapter.getRegisteredFragment(ETabs.TAB_FILES.ordinal() - 1);
            if(fragment != null && fragment instanceof CaseFilesFragment) {
                // Refreshed on each call while the Files page is registered; otherwise the adapter
                // from an earlier call is used.
                mFilesListAdapter = ((CaseFilesFragment) fragment).getAdapter();
            }
            if (mFilesListAdapter != null) {
                // The empty-list placeholder is hidden only when Files is the visible page (index
                // 3).
                if(mViewPager.getCurrentItem() == ETabs.TAB_FILES.ordinal() - 1) {
                    ((CasesActivity)getActivity()).hideEmptyListLayout();
                }
                mFilesListAdapter.addItem(info);
                mFilesListAdapter.notifyDataSetChanged();
            }
        }
        // Runs even when path is null, so the service gets the Uri and may handle it without a
        // local path.
        if(uri != null) {
            UploadService.start(getActivity(), path, uri, ((CasesActivity)getActivity()).getCurrentCaseId(), ((CasesActivity)getActivity()).getCurrentFilesTabId());
        }
    }

}
