/*
 * Shows a set of files as swipeable pager tabs and, for the open image or document, offers
 * freehand drawing, saving, uploading, printing, sharing and position-anchored comments.
 * onViewCreated builds the tabs from the arguments and the activity's list, and onPageSelected
 * keeps mCurrentFileInfo and mImgView in step with the shown page and appends more tabs near the
 * end. The edit menu item runs initEditLayout, which swaps a mutable copy of the bitmap into the
 * view; myOnTouchListener then draws strokes on that copy, and undo, redo and the eye toggle
 * redraw it from the untouched original. Comments are fetched and created through the activity,
 * with Handlers that deliver results back to the UI thread. initEditLayout must run before any
 * drawing, undo, redo or save, because those use mCanvas, mPaint and mOriginalBitmap, which it
 * sets up.
 */
package com.galveno.aflatum.sliding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galveno.aflatum.FilesBrowsingActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.adapters.ColorAdapter;
import com.galveno.aflatum.adapters.CommentsListAdapter;
import com.galveno.aflatum.engine.ColorItem;
import com.galveno.aflatum.engine.Const;
import com.galveno.aflatum.engine.FileCommentInfo;
import com.galveno.aflatum.engine.FileInfo;
import com.galveno.aflatum.engine.FilesStore;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.Utils;

public class SlidingTabsFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, IAdapterCallback {

    /**
     * Alpha given to marker strokes, about half of the full 255, so the image shows through them;
     * setColor and each stored PathInfo use it.
     */
    private static final int MARKER_ALPHA_VALUE = 128;
    /**
     * Keys under which newInstance stores its arguments and onViewCreated reads them back.
     */
    private static final String KEY_CASE_ID = "caseId";
    private static final String KEY_FILE_POS = "filePos";
    private static final String KEY_FILE_INFO = "fileInfo";

    /**
     * One pager tab: the full file name used as the activity title, a shortened name used as the
     * tab label, and the file's fragment.
     */
    static class SamplePagerItem {
        private final CharSequence mTitle;
        private final CharSequence mPageTitle;
        private final FileInfo mFileInfo;
        /**
         * Set by createFragment; getFragment builds it on first use and then returns the same
         * instance.
         */
        private ContentFragment mFragment;

        SamplePagerItem(FileInfo fileInfo) {
            this.mTitle = fileInfo.name;
            this.mPageTitle = Const.getCutFileName(fileInfo.name);
            this.mFileInfo = fileInfo;
        }

        /**
         * Always builds a new ContentFragment and replaces the stored one, so callers that want
         * the cached one go through getFragment.
         */
        Fragment createFragment() {
            this.mFragment = ContentFragment.newInstance(this.mFileInfo);
            return this.mFragment;
        }

        CharSequence getPageTitle() {
            return mPageTitle;
        }

        CharSequence getTitle() {
            return mTitle;
        }

        FileInfo getFileInfo() {
            return mFileInfo;
        }

        ContentFragment getFragment() {
            if (this.mFragment == null) {
                this.createFragment();
            }
            return this.mFragment;
        }
    }

    /**
     * Pager adapter that reads mTabs at call time, so adding to mTabs and then calling
     * notifyDataSetChanged extends the pager, as updateTabs does.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments keyed by position, added in instantiateItem and removed in destroyItem, so it
         * holds only the pages the pager currently has instantiated.
         */
        private SparseArray<Fragment> mRegisteredFragments = new SparseArray<Fragment>();

        MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the tab's cached fragment, creating it the first time the position is asked
            // for.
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
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Records the fragment the base class returns for this position, whether it was just
            // created or already existed.
            mRegisteredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            // SparseArray.get gives null for a position that is not instantiated at the moment.
            return mRegisteredFragments.get(position);
        }

        public void destroy() {
            mRegisteredFragments.clear();
        }
    }

    /**
     * One entry per pager page, in page order; rebuilt in onViewCreated and appended to by
     * updateTabs.
     */
    private List<SamplePagerItem> mTabs;
    private MyFragmentPagerAdapter mFragmentPagerAdapter;
    private CustomViewPager mViewPager;
    private RadioButton mMarkerBtn;
    private RadioButton mPenBtn;
    private RadioButton mMoveBtn;
    private CheckedTextView mEyeBtn;
    /**
     * File of the page now shown; the menu, save, send and all comment requests act on it.
     */
    private FileInfo mCurrentFileInfo;
    /**
     * Comment panel, inflated once; visibleCommentsLayout attaches it to the sliding layout while
     * it is shown and detaches it after it slides out.
     */
    private View mCommentsLayout;
    private CommentsListAdapter mCommentsListAdapter;
    /**
     * Whether the comment panel should be open; it is set false before edit mode or comment
     * placement starts.
     */
    private boolean mCommentVisible = false;
    private View mEditLayout;
    /**
     * Non-null only while waiting for the tap that places a new comment; myOnTouchListener checks
     * it to choose between comment placement and drawing.
     */
    private ActionMode actModeComment;
    private TextView mToolsInfoLabel;
    private View mSizeColorLayout;
    private SeekBar mSizeSeekBar;
    /**
     * RGB picked in the colour spinner; the alpha is applied separately by setColor from the
     * selected tool.
     */
    private int selectedColor = Color.WHITE;
    private Spinner mColorView;
    /**
     * Created on the first initEditLayout and then kept, so the chosen width and colour carry over
     * between edit sessions.
     */
    private Paint mPaint;
    /**
     * Mutable copy of the shown bitmap that strokes are drawn into; mCanvas draws into it.
     */
    private Bitmap mCurrentBitmap;
    /**
     * The bitmap as loaded; undo, redo, the eye toggle and cancel paint it back over the copy
     * before redrawing strokes.
     */
    private Bitmap mOriginalBitmap;
    private Canvas mCanvas;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private ZoomImageView mImgView;
    private Path mPath;
    /**
     * Finished strokes in the order drawn; repaint replays them over the original.
     */
    private ArrayList<PathInfo> mPaths = new ArrayList<PathInfo>();
    /**
     * Strokes removed by undo, last one at the end; redo takes from there, and any new stroke
     * empties it.
     */
    private ArrayList<PathInfo> undonePaths = new ArrayList<PathInfo>();
    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state for the move tool: DRAG after one finger goes down, ZOOM after a second finger
     * lands far enough away, NONE once a finger lifts.
     */
    int mode = NONE;
    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Scale and translation of the image matrix, used by getCoordinates to turn view touch points
     * into bitmap pixels.
     */
    float mImgScale;
    PointF mImgTrans;

    /**
     * Packs the case id, the starting tab index and the opened file into the arguments that
     * onViewCreated reads.
     */
    public static SlidingTabsFragment newInstance(int caseId, int filePos, FileInfo fileInfo) {
        Bundle args = new Bundle();
        args.putInt(KEY_CASE_ID, caseId);
        args.putInt(KEY_FILE_POS, filePos);
        args.putSerializable(KEY_FILE_INFO, fileInfo);
        SlidingTabsFragment fragment = new SlidingTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tabs are rebuilt whenever the view is created, so a recreated view starts again from the
        // activity's list.
        mTabs = new ArrayList<SamplePagerItem>();
        boolean isDocument = false;
        int filePos = 0;
        FileInfo fileInfo;
        Bundle args = getArguments();
        if (args != null) {
            mCaseId = args.getInt(KEY_CASE_ID);
            filePos = args.getInt(KEY_FILE_POS);
            fileInfo = (FileInfo) args.getSerializable(KEY_FILE_INFO);
            // An existing preview file selects image mode, in which every file of the activity's
            // list becomes a tab; otherwise only the opened file is shown, as a document.
            File previewFile = FilesStore.getPreviewFile(getActivity(),
                    mCaseId, fileInfo.tabId, fileInfo.name);
            if (previewFile.exists()) {
                List<FileInfo> imagesList = ((FilesBrowsingActivity) getActivity()).getFileInfoList();
                for (FileInfo info : imagesList) {
                    mTabs.add(new SamplePagerItem(info));
                }
            } else {
                isDocument = true;
                mTabs.add(new SamplePagerItem(fileInfo));
            }
        }
        mFragmentPagerAdapter = new MyFragmentPagerAdapter(getFragmentManager());
        mViewPager = (CustomViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        // The page listener is attached only in image mode, so a single document never triggers
        // updateTabs or the per-page refresh.
        if (!isDocument) {
            mViewPager.addOnPageChangeListener(this);
        }
        // Inflated without a parent; visibleCommentsLayout adds it to the sliding layout on the
        // right when the panel opens.
        mCommentsLayout = View.inflate(getActivity(), R.layout.comment_list, null);
        mEditLayout = view.findViewById(R.id.editLayout);
        mEditLayout.setVisibility(View.GONE);
        mToolsInfoLabel = (TextView) view.findViewById(R.id.toolsInfoLabel);
        mToolsInfoLabel.setVisibility(View.GONE);
        mSizeColorLayout = view.findViewById(R.id.sizeColorLayout);
        mSizeColorLayout.setVisibility(View.VISIBLE);
        mSizeSeekBar = (SeekBar) mEditLayout.findViewById(R.id.sizeSeekBar);
        // A width the user drags to is applied when the finger lifts, while a width set from code,
        // such as the 50 or 5 set by the marker and pen buttons, is applied at once through the
        // fromUser false branch.
        mSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mPaint.setStrokeWidth(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    mPaint.setStrokeWidth(progress);
                }
            }
        });
        mColorView = (Spinner) mEditLayout.findViewById(R.id.colorView);
        mColorView.setAdapter(ColorAdapter.getAdapter(getActivity(), true, R.layout.color_spinner_item, R.array.file_edit_colors));
        // Stores the RGB of the picked colour and reapplies it with the alpha of the current tool.
        mColorView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedColor = ((ColorItem) parentView.getItemAtPosition(position)).color;
                setColor(selectedColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        mEyeBtn = (CheckedTextView) mEditLayout.findViewById(R.id.eyeBtn);
        mEyeBtn.setOnClickListener(this);
        ImageView undoBtn = (ImageView) mEditLayout.findViewById(R.id.undoBtn);
        undoBtn.setOnClickListener(this);
        ImageView redoBtn = (ImageView) mEditLayout.findViewById(R.id.redoBtn);
        redoBtn.setOnClickListener(this);
        mMarkerBtn = (RadioButton) mEditLayout.findViewById(R.id.markerBtn);
        mMarkerBtn.setOnClickListener(this);
        mPenBtn = (RadioButton) mEditLayout.findViewById(R.id.penBtn);
        mPenBtn.setOnClickListener(this);
        mMoveBtn = (RadioButton) mEditLayout.findViewById(R.id.moveBtn);
        mMoveBtn.setOnClickListener(this);
        // Position 0 is the pager's start, so setting it is skipped; the title is the opened file's
        // name in either case.
        if (filePos != 0) {
            mViewPager.setCurrentItem(filePos);
        }
        // Read after the jump to filePos, so it names the page actually shown.
        mCurrentFileInfo = getCurrentFileInfo();
        getActivity().setTitle(mTabs.get(mViewPager.getCurrentItem()).getTitle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this fragment from the pager and drops the registered fragments so neither is
        // kept past destruction.
        mViewPager.clearOnPageChangeListeners();
        mFragmentPagerAdapter.destroy();
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the current file, the image view, the title, the menu and an open comment panel in
     * step with the page just selected.
     */
    @Override
    public void onPageSelected(int position) {
        mCurrentFileInfo = getCurrentFileInfo();
        // Asks for the next batch once one of the last two tabs is reached; with 20 tabs,
        // selecting position 18 or 19 calls updateTabs.
        if (position >= mTabs.size() - 2) {
            updateTabs();
        }
        // Replaced by the new page's image view, which can be null when that page has none yet.
        mImgView = mViewPager.getCurrentImageView();
        if (mImgView != null) {
            mImgView.scaleRectImage();
        }
        getActivity().setTitle(mTabs.get(position).getTitle());
        getActivity().invalidateOptionsMenu();
        // An open panel is emptied and reloaded so it lists the new file's comments rather than
        // the previous file's.
        if (mCommentVisible) {
            if (mCommentsListAdapter != null) {
                mCommentsListAdapter.clear();
            }
            showCommentList();
        }
    }

    /**
     * After a configuration change, places the comment markers again using the image's current
     * matrix, but only when comments are listed and an image is loaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCommentsListAdapter != null) {
            if (mCommentsListAdapter.getCount() > 0 && mViewPager.getCurrentFragment().isLoadImage()) {
                if (mImgView == null) {
                    mImgView = mViewPager.getCurrentImageView();
                }
                Matrix m = mImgView.getImageMatrix();
                mCommentsListAdapter.updateCircle((ViewGroup) mViewPager.getCurrentFragment().getView(),
                        Utils.getScaleValue(m), Utils.getTranslateValue(m),
                        mViewPager.getCurrentImageView().getDrawable().getIntrinsicWidth(),
                        mViewPager.getCurrentImageView().getDrawable().getIntrinsicHeight());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.image_browser, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mViewPager != null) {
            // Comment entries need a file id other than -1 and a loaded image or document; edit
            // needs a loaded image, whose bitmap it draws on. The edit group shows only while the
            // pager is disabled.
            boolean isUploaded = mCurrentFileInfo.id != -1;
            boolean isLoadImage = mViewPager.isEnabled() &&
                    (mViewPager.getCurrentFragment().isLoadImage() ||
                            mViewPager.getCurrentFragment().isLoadDocument());
            menu.setGroupVisible(R.id.group_comment, isLoadImage && isUploaded);
            menu.setGroupVisible(R.id.group_view, isLoadImage);
            menu.setGroupVisible(R.id.group_edit, !mViewPager.isEnabled());
            // The show or hide title follows mCommentVisible, which is why the comment toggle
            // invalidates the menu.
            MenuItem miCommentVisible = menu.findItem(R.id.menu_comment_visible);
            miCommentVisible.setTitle(mCommentVisible ? R.string.comment_hide_label : R.string.comment_show_label);
            MenuItem miEdit = menu.findItem(R.id.menu_edit);
            // Edit is hidden for documents, since drawing needs the bitmap of an image view.
            miEdit.setVisible(isLoadImage && isUploaded
                    && !mViewPager.getCurrentFragment().isLoadDocument());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit, share, comment toggle and print return at once; save, send, both loads and cancel
        // break to the common tail that closes the edit panel.
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Any Throwable from initEditLayout is printed and swallowed, so the item is still
                // reported as handled.
                try {
                    initEditLayout();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.menu_share:
                // The stored image is copied into the temporary cache folder under the file's own
                // name, and that copy is what Utils.share receives.
                File file = FilesStore.getImageFile(getActivity(), mCaseId, mCurrentFileInfo);
                File folder = Const.getFolderOutAppTempCache(getActivity());
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File shareFile = new File(folder, mCurrentFileInfo.name);
                Utils.copyFile(file, shareFile);
                Utils.share(getActivity(), getString(R.string.share_label), null, null, shareFile);
                return true;
            case R.id.menu_comment_visible:
                // Flips the flag first, because visibleCommentsLayout opens or closes the panel
                // according to it.
                mCommentVisible = !mCommentVisible;
                visibleCommentsLayout(false);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.menu_print:
                // Prints the bitmap the view now shows, which during editing is the drawn-on copy.
                Utils.print(getActivity(), getActivity().getTitle().toString(), getCurrentBitmap());
                return true;
            case R.id.menu_save:
                saveUseProgressDialog();
                break;
            case R.id.menu_send:
                send();
                break;
            case R.id.menu_load:
                // Both load items reload the current page's file through its fragment and then
                // delete its preview file; they differ only in the second argument to loadFile.
                mViewPager.getCurrentFragment().loadFile(true, false);
                FilesStore.deletePreviewFile(getActivity(),
                        mCaseId, mCurrentFileInfo.tabId, mCurrentFileInfo.name);
                break;
            case R.id.menu_load_copy:
                mViewPager.getCurrentFragment().loadFile(true, true);
                FilesStore.deletePreviewFile(getActivity(),
                        mCaseId, mCurrentFileInfo.tabId, mCurrentFileInfo.name);
                break;
            case R.id.menu_cancel:
                // Paints the original back over the canvas; mPaths and undonePaths are left as
                // they are.
                undoAll();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every action that reaches here leaves edit mode: the panel slides out, the pager is
        // enabled again and the touch listener is removed.
        visibleEditLayout(false);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eyeBtn:
                // The CheckedTextView does not toggle itself here, so the click flips it, and
                // visibleEdit then shows or hides the strokes.
                mEyeBtn.setChecked(!mEyeBtn.isChecked());
                visibleEdit(mEyeBtn.isChecked());
                break;
            case R.id.undoBtn:
                undo();
                break;
            case R.id.redoBtn:
                redo();
                break;
            case R.id.markerBtn:
                mToolsInfoLabel.setVisibility(View.GONE);
                mSizeColorLayout.setVisibility(View.VISIBLE);
                // Marker default: width 50 at alpha 128; the pen below uses width 5 at alpha 255.
                mSizeSeekBar.setProgress(50);
                setColor(selectedColor);
                break;
            case R.id.penBtn:
                mToolsInfoLabel.setVisibility(View.GONE);
                mSizeColorLayout.setVisibility(View.VISIBLE);
                mSizeSeekBar.setProgress(5);
                setColor(selectedColor);
                break;
            case R.id.moveBtn:
                // The move tool hides the size and colour controls and shows a hint, since touches
                // then pan and zoom instead of drawing.
                mToolsInfoLabel.setVisibility(View.VISIBLE);
                mToolsInfoLabel.setText(R.string.click_for_move_image_label);
                mSizeColorLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens or closes the comment panel according to mCommentVisible; with isCreate true the list
     * is not loaded, because showCreateComment reuses the panel for a new comment form.
     */
    private void visibleCommentsLayout(boolean isCreate) {
        final ViewGroup slidingLayout = (ViewGroup) getView().findViewById(R.id.slidingLayout);
        if (mCommentVisible) {
            if (!isCreate) {
                showCommentList();
            }
            // The panel is 250 dp wide, full height and pinned to the right edge of the sliding
            // layout.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.dipToPix(250, getActivity()), WindowManager.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
            slidingLayout.addView(mCommentsLayout, lp);
        } else {
            if (mCommentsListAdapter != null) {
                mCommentsListAdapter.clear();
            }
            // Dropping the zoom callback stops marker updates once the panel is closed.
            if (mImgView != null) {
                mImgView.setCallback(null);
            }
        }
        // The panel becomes visible when the slide-in starts and is hidden and detached only when
        // the slide-out ends, so it stays in view through the animation.
        AnimationUtils.translate(mCommentsLayout, mCommentVisible, 300, AnimationUtils.ETranslateType.RIGHT_TO_LEFT, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mCommentVisible) {
                    mCommentsLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mCommentVisible) {
                    mCommentsLayout.setVisibility(View.INVISIBLE);
                    slidingLayout.removeView(mCommentsLayout);
                }
            }
        });
    }

    /**
     * Posts the rescale to the image view's message queue instead of running it inside the
     * animation callback that calls it.
     */
    private void updateScaleImage() {
        mImgView.post(new Runnable() {
            @Override
            public void run() {
                mImgView.scaleRectImage();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void visibleEditLayout(final boolean visible) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (visible) {
                    mEditLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!visible) {
                    mEditLayout.setVisibility(View.GONE);
                    updateScaleImage();
                }
                // The menu is refreshed when the animation ends, so the edit group follows the
                // pager's enabled state set below.
                getActivity().invalidateOptionsMenu();
            }
        };
        AnimationUtils.translate(mEditLayout, visible, 300, AnimationUtils.ETranslateType.BOTTOM_TO_TOP, listener);
        // A disabled pager both blocks swiping while drawing and signals edit mode to
        // onPrepareOptionsMenu.
        mViewPager.setEnabled(!visible);
        // mImgView is still null if no page change has happened since the view was created.
        if (mImgView == null) {
            mImgView = mViewPager.getCurrentImageView();
        }
        mImgView.setOnTouchListener(visible ? myOnTouchListener : null);
        if (visible) {
            // Strokes start out visible in each new edit session.
            mEyeBtn.setChecked(true);
        }
    }

    private FileInfo getCurrentFileInfo() {
        return mTabs.get(mViewPager.getCurrentItem()).getFileInfo();
    }

    /**
     * Assumes the current image view holds a BitmapDrawable; any other drawable makes the cast
     * throw.
     */
    private Bitmap getCurrentBitmap() {
        return ((BitmapDrawable)mViewPager.getCurrentImageView().getDrawable()).getBitmap();
    }

    /**
     * Order matters: the panels are switched first, which also sets mImgView, then the mutable
     * copy is swapped into that view and its matrix captured for coordinate mapping.
     */
    private void initEditLayout() throws Throwable {
        mCommentVisible = false;
        visibleCommentsLayout(false);
        visibleEditLayout(true);
        mOriginalBitmap = getCurrentBitmap();
        // The copy must be mutable to back a Canvas; RGB_565 uses 16 bits per pixel and has no
        // alpha channel.
        mCurrentBitmap = mOriginalBitmap.copy(Bitmap.Config.RGB_565, true);
        mCanvas = new Canvas(mCurrentBitmap);
        mImgView.setImageBitmap(mCurrentBitmap);
        Matrix m = mImgView.getImageMatrix();
        mImgScale = Utils.getScaleValue(m);
        mImgTrans = Utils.getTranslateValue(m);
        if (mPath == null) {
            mPath = new Path();
        }
        if (mPaint == null) {
            mPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            setColor(selectedColor);
        }
        // Strokes from an earlier session are forgotten, since the copy is made fresh from the
        // shown bitmap.
        mPaths.clear();
        undonePaths.clear();
        // Sets the width from the current progress in case the setProgress(50) below changes
        // nothing and so fires no progress callback.
        mPaint.setStrokeWidth(mSizeSeekBar.getProgress());
        mMarkerBtn.setChecked(true);
        // Checks the marker before calling onClick, so setColor sees the marker and applies alpha
        // 128.
        onClick(mMarkerBtn);
    }

    /**
     * Keeps the RGB of color and replaces its alpha by tool: opaque red 0xFFFF0000 becomes
     * 0x80FF0000 with the marker checked. Does nothing before mPaint exists; initEditLayout
     * applies selectedColor once it creates it.
     */
    private void setColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int alpha = mMarkerBtn.isChecked() ? MARKER_ALPHA_VALUE : 255;
        if (mPaint != null) {
            mPaint.setColor(Color.argb(alpha, r, g, b));
        }
    }

    /**
     * Pull-to-refresh on the comment panel reloads the list with showCommentList.
     */
    private void initSwipeRefreshLayout() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mCommentsLayout.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showCommentList();
            }
        });
    }

    /**
     * Puts the panel in list mode, asks the activity for the current file's comments and fills the
     * list when the Handler receives them.
     */
    private void showCommentList() {
        if (mImgView == null) {
            mImgView = mViewPager.getCurrentImageView();
        }
        // Whenever the image scale changes, the markers are placed again: documents use the
        // document scale with no translation, images use the current image matrix and the
        // drawable's intrinsic size.
        mImgView.setCallback(new ZoomImageView.ICallback() {
            @Override
            public void onChangeScale() {
                if (mCommentsListAdapter != null) {
                    if (mViewPager.getCurrentFragment().isLoadDocument()) {
                        mCommentsListAdapter.updateCircle((ViewGroup) mViewPager
                                .getCurrentFragment().getDocumentView(),
                                mViewPager.getCurrentFragment().getDocumentScale(), new PointF(0, 0),
                                mViewPager.getCurrentFragment().getDocumentWidth(),
                                mViewPager.getCurrentFragment().getDocumentHeight());
                    } else {
                        Matrix m = mImgView.getImageMatrix();
                        mCommentsListAdapter.updateCircle((ViewGroup) mViewPager
                                .getCurrentFragment().getView(),
                                Utils.getScaleValue(m), Utils.getTranslateValue(m),
                                mViewPager.getCurrentImageView().getDrawable().getIntrinsicWidth(),
                                mViewPager.getCurrentImageView().getDrawable().getIntrinsicHeight());
                    }
                }
            }
        });
        final ListView commentList = (ListView) mCommentsLayout.findViewById(R.id.commentList);
        commentList.setVisibility(View.VISIBLE);
        // The adapter is created once and then reused, which is why page changes clear it before
        // reloading.
        if (mCommentsListAdapter == null) {
            mCommentsListAdapter = CommentsListAdapter.getAdapter(getActivity(), this);
            commentList.setAdapter(mCommentsListAdapter);
        }
        final TextView commentEmptyLabel = (TextView) mCommentsLayout.findViewById(R.id.commentEmptyLabel);
        commentEmptyLabel.setVisibility(View.INVISIBLE);
        if (mSwipeRefreshLayout == null) {
            initSwipeRefreshLayout();
        }
        // Starts the refresh spinner through the layout's queue; the Handler stops it when the
        // reply arrives.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        final View commentsListLayout = mCommentsLayout.findViewById(R.id.commentsListLayout);
        View commentsBtn = mCommentsLayout.findViewById(R.id.commentsBtn);
        commentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsListLayout.setVisibility(commentsListLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        View commentsHeadLayout = mCommentsLayout.findViewById(R.id.commentsHeadLayout);
        commentsHeadLayout.setVisibility(View.VISIBLE);
        // Hides the new-comment editor and its cancel button left over from showCreateComment.
        View comment = mCommentsLayout.findViewById(R.id.comment);
        comment.setVisibility(View.GONE);
        final Button actionBtn = (Button) mCommentsLayout.findViewById(R.id.actionBtn);
        actionBtn.setText(R.string.comment_add_label);
        actionBtn.setVisibility(View.VISIBLE);
        // Add closes the panel and starts an action mode whose touch listener waits for a tap;
        // myOnTouchListener passes that tap's ACTION_UP to showCreateComment, which ends the
        // action mode.
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentVisible = false;
                visibleCommentsLayout(false);
                actModeComment = getActivity().startActionMode(new ActionMode.Callback() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                        // Documents take the tap on the document view; images take it on the image
                        // view with the pager disabled so the tap is not read as a swipe.
                        if (mViewPager.getCurrentFragment().isLoadDocument()) {
                            mViewPager.getCurrentFragment().getDocumentView().setOnTouchListener(myOnTouchListener);
                        } else {
                            if (mImgView == null) {
                                mImgView = mViewPager.getCurrentImageView();
                            }
                            mImgView.setOnTouchListener(myOnTouchListener);
                            mImgView.scaleRectImage();
                            mViewPager.setEnabled(false);
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Clearing the field returns myOnTouchListener to drawing behaviour and
                        // lets showCommentList start a new placement.
                        actModeComment = null;
                        if (mViewPager.getCurrentFragment().isLoadDocument()) {
                            mViewPager.getCurrentFragment().getDocumentView().setOnTouchListener(null);
                        } else {
                            mImgView.setOnTouchListener(null);
                            mViewPager.setEnabled(true);
                        }
                    }
                });
                actModeComment.setCustomView(View.inflate(getActivity(), R.layout.actionmode_textview, null));
            }
        });
        final View cancelBtn = mCommentsLayout.findViewById(R.id.cancelBtn);
        cancelBtn.setVisibility(View.GONE);
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // arg1 carries the id of the file the reply belongs to, so a late reply for a
                    // page the user has left is dropped.
                    if (!isActivityFinishing() && msg.arg1 == mCurrentFileInfo.id) {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        // msg.what above 0 is a string resource shown as the error, but only when
                        // the list is empty; otherwise msg.obj is read as the comment list.
                        if (msg.what > 0 && mCommentsListAdapter.getCount() == 0) {
                            commentEmptyLabel.setVisibility(View.VISIBLE);
                            commentEmptyLabel.setText(msg.what);
                        } else {
                            @SuppressWarnings("unchecked")
                            List<FileCommentInfo> list = (List<FileCommentInfo>) msg.obj;
                            if (list != null) {
                                // A non-empty list replaces the adapter contents and places the
                                // markers; an empty one shows the empty label.
                                if (list.size() > 0) {
                                    mCommentsListAdapter.clear();
                                    mCommentsListAdapter.addAll(list);
                                    commentList.setVisibility(View.VISIBLE);
                                    commentEmptyLabel.setVisibility(View.INVISIBLE);
                                    if (mViewPager.getCurrentFragment().isLoadDocument()) {
                                        mCommentsListAdapter.updateCircle((ViewGroup) mViewPager.getCurrentFragment().getDocumentView(),
                                                mViewPager.getCurrentFragment().getDocumentScale(), new PointF(0, 0),
                                                mViewPager.getCurrentFragment().getDocumentWidth(),
                                                mViewPager.getCurrentFragment().getDocumentHeight());
                                    } else {
                                        Matrix m = mViewPager.getCurrentImageView().getImageMatrix();
                                        mCommentsListAdapter.updateCircle((ViewGroup) mViewPager.getCurrentFragment().getView(),
                                                Utils.getScaleValue(m), Utils.getTranslateValue(m),
                                                mViewPager.getCurrentImageView().getDrawable().getIntrinsicWidth(),
                                                mViewPager.getCurrentImageView().getDrawable().getIntrinsicHeight());
                                    }
                                } else {
                                    commentEmptyLabel.setVisibility(View.VISIBLE);
                                    commentEmptyLabel.setText(R.string.comment_empty_list_label);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        ((FilesBrowsingActivity) getActivity()).getCommentList(mCurrentFileInfo.id, mCurrentFileInfo.ownerId, handler);
    }

    /**
     * Opens the panel as a new-comment form for a tap at p, in view coordinates, and turns p into
     * the page number and percentage position sent with the comment.
     */
    private void showCreateComment(PointF p) {
        // Ends the placement action mode, whose destroy callback removes the touch listener.
        actModeComment.finish();
        mCommentVisible = true;
        visibleCommentsLayout(true);
        final View commentsListLayout = mCommentsLayout.findViewById(R.id.commentsListLayout);
        View commentsBtn = mCommentsLayout.findViewById(R.id.commentsBtn);
        commentsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentsListLayout.setVisibility(commentsListLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mCommentsLayout.findViewById(R.id.commentsHeadLayout).setVisibility(View.VISIBLE);
        mCommentsLayout.findViewById(R.id.commentEmptyLabel).setVisibility(View.GONE);
        ListView commentList = (ListView) mCommentsLayout.findViewById(R.id.commentList);
        commentList.setVisibility(View.GONE);
        if (mCommentsListAdapter == null) {
            mCommentsListAdapter = CommentsListAdapter.getAdapter(getActivity(), this);
            commentList.setAdapter(mCommentsListAdapter);
        }
        // A document frame scrolls, so its scroll offset is added to place the temporary circle in
        // content coordinates.
        float y = p.y;
        ViewGroup frame;
        if (mViewPager.getCurrentFragment().isLoadDocument()) {
            frame = (ViewGroup) mViewPager.getCurrentFragment().getDocumentView();
            y += frame.getScrollY();
        } else {
            frame = (ViewGroup) mViewPager.getCurrentFragment().getView();
        }
        mCommentsListAdapter.setFrameCircle(frame);
        // Draws the temporary circle at the tap position; -1 is passed as its index.
        mCommentsListAdapter.drawCircle(-1, true, p.x, y);
        final EditText comment = (EditText) mCommentsLayout.findViewById(R.id.comment);
        comment.setText("");
        comment.setVisibility(View.VISIBLE);
        comment.requestFocus();
        Utils.showKeyboard(getActivity(), comment);
        final View cancelBtn = mCommentsLayout.findViewById(R.id.cancelBtn);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommentVisible = false;
                visibleCommentsLayout(false);
                Utils.hideKeyboard(getActivity());
            }
        });
        // pageNum stays 0 for images; only documents compute a page.
        int pageNum = 0;
        float width;
        float height;
        float x;
        if (mViewPager.getCurrentFragment().isLoadDocument()) {
            View docView = mViewPager.getCurrentFragment().getDocumentView();
            width = mViewPager.getCurrentFragment().getDocumentWidth();
            height = mViewPager.getCurrentFragment().getDocumentHeight();
            float scale = mViewPager.getCurrentFragment().getDocumentScale();
            // Document example: height 800 at scale 1, scrollY 1000, tap y 300 gives page (1300 /
            // 800) + 1 = 2, y = 1000 − 800 = 200, and ((200 + 300) × 100) / 800 = 62.5 percent
            // down page 2.
            height *= scale;
            pageNum = (int) ((docView.getScrollY() + p.y) / height) + 1;
            // x is divided by the scale to reach unscaled units and then taken as a percentage of
            // the unscaled page width.
            x = p.x / scale * 100 / width;
            y = docView.getScrollY() - ((pageNum - 1) * height);
            y = ((y + p.y) * 100) / height;
        } else {
            width = mViewPager.getCurrentImageView().getDrawable().getIntrinsicWidth();
            height = mViewPager.getCurrentImageView().getDrawable().getIntrinsicHeight();
            Matrix m = mViewPager.getCurrentImageView().getImageMatrix();
            float s = Utils.getScaleValue(m);
            PointF t = Utils.getTranslateValue(m);
            // Image example: tap x 300, translation 50, scale 0.5, width 1000 gives ((300 − 50) /
            // 0.5 × 100) / 1000 = 50 percent.
            x = ((p.x - t.x) / s * 100) / width;
            y = ((p.y - t.y) / s * 100) / height;
        }
        final FileCommentInfo fileCommentInfo = new FileCommentInfo();
        fileCommentInfo.xAxis = x;
        fileCommentInfo.yAxis = y;
        fileCommentInfo.pageNum = pageNum;

        final Button actionBtn = (Button) mCommentsLayout.findViewById(R.id.actionBtn);
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setText(R.string.comment_create_label);
        // The computed position rides on the button's tag, and the click reads it back from there.
        actionBtn.setTag(fileCommentInfo);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored; otherwise the form is hidden while the request runs and
                // the list is reloaded when the reply arrives.
                if (comment.getText().toString().length() != 0) {
                    Utils.hideKeyboard(getActivity());
                    if (mSwipeRefreshLayout == null) {
                        initSwipeRefreshLayout();
                    }
                    mSwipeRefreshLayout.setRefreshing(true);
                    commentList.setVisibility(View.GONE);
                    comment.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.GONE);
                    actionBtn.setVisibility(View.GONE);
                    FileCommentInfo fileCommentInfo = (FileCommentInfo) v.getTag();
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                if (!isActivityFinishing()) {
                                    // An error code is shown as a toast, and the list is reloaded
                                    // whether or not the create succeeded.
                                    if (msg.what > 0) {
                                        ((FilesBrowsingActivity) getActivity()).showToast(msg.what);
                                    }
                                    showCommentList();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                    ((FilesBrowsingActivity) getActivity()).createComment(
                            mCurrentFileInfo.id, mCurrentFileInfo.ownerId,
                            fileCommentInfo.pageNum, fileCommentInfo.xAxis, fileCommentInfo.yAxis,
                            comment.getText().toString(), 0, handler);
                }
            }
        });
    }

    /**
     * Distance between the first two pointers; points (0,0) and (3,4) give 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the point halfway between the first two pointers into point, so the caller's PointF
     * is reused.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Maps a view touch point to bitmap pixels by undoing the stored translation and then the
     * scale, one scale for both axes; touch x 150 with translation 50 and scale 2 gives 50.
     */
    private PointF getCoordinates(MotionEvent event) {
        float x = (event.getX() - mImgTrans.x) / mImgScale;
        float y = (event.getY() - mImgTrans.y) / mImgScale;
        return new PointF(x, y);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void visibleEdit(boolean draw) {
        mCanvas.drawBitmap(mOriginalBitmap, 0, 0, null);
        if (draw) {
            // A copy of mPaint is styled per stroke so mPaint keeps the user's current colour and
            // width.
            Paint paint = new Paint(mPaint);
            for(PathInfo pathInfo : mPaths) {
                paint.setColor(Color.argb(pathInfo.alpha, Color.red(pathInfo.color),
                        Color.green(pathInfo.color), Color.blue(pathInfo.color)));
                paint.setStrokeWidth(pathInfo.width);
                mCanvas.drawPath(pathInfo.path, paint);
            }
        }
        mImgView.invalidate();
        mImgView.setOnTouchListener(draw ? myOnTouchListener : null);
    }

    /**
     * Strokes are baked into the bitmap, so removing one needs a full repaint from the original.
     */
    private void undo() {
        if (mPaths.size() > 0) {
            undonePaths.add(mPaths.remove(mPaths.size() - 1));
            repaint();
        }
    }

    /**
     * Paints the original over the copy and replays each stroke in mPaths with its own alpha,
     * colour and width.
     */
    private void repaint() {
        mCanvas.drawBitmap(mOriginalBitmap, 0, 0, null);
        Paint paint = new Paint(mPaint);
        for(PathInfo pathInfo : mPaths) {
            paint.setColor(Color.argb(pathInfo.alpha, Color.red(pathInfo.color), Color.green(pathInfo.color), Color.blue(pathInfo.color)));
            paint.setStrokeWidth(pathInfo.width);
            mCanvas.drawPath(pathInfo.path, paint);
        }
        mImgView.invalidate();
    }

    /**
     * Only the pixels are reset; mPaths still holds the strokes, so a later repaint brings them
     * back.
     */
    private void undoAll() {
        if (mOriginalBitmap != null) {
            mCanvas.drawBitmap(mOriginalBitmap, 0, 0, null);
            mImgView.invalidate();
        }
    }

    /**
     * Moves the most recently undone stroke back onto mPaths and repaints.
     */
    private void redo() {
        if (undonePaths.size() > 0) {
            mPaths.add(undonePaths.remove(undonePaths.size() - 1));
            repaint();
        }
    }

    /**
     * Shows a modal, non-cancellable spinner while save runs through Utils.execute, and closes it
     * from that runnable when save returns.
     */
    private void saveUseProgressDialog() {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.save_label),
                getString(R.string.please_wait_label), true, false);
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                save();
                dialog.cancel();
            }
        });
    }

    /**
     * Writes the shown bitmap to the file's image path at quality 100 in the format its extension
     * names and records that path; returns null on an IOException.
     */
    private File save() {
        File file = null;
        OutputStream outStream = null;
        try {
            String ext = Utils.getFileExt(mCurrentFileInfo.name);
            Bitmap.CompressFormat compressFormat;
            // Extension comparison ignores case, so PHOTO.JPG is written as JPEG.
            if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
                compressFormat = Bitmap.CompressFormat.JPEG;
            } else if ("png".equalsIgnoreCase(ext)) {
                compressFormat = Bitmap.CompressFormat.PNG;
            } else {
                // Any other extension writes nothing and returns the file's other-file path, which
                // send then uploads.
                return FilesStore.getOtherFile(getActivity(), mCaseId, mCurrentFileInfo);
            }
            file = FilesStore.getImageFile(getActivity(), mCaseId, mCurrentFileInfo);
            outStream = new FileOutputStream(file);
            ((BitmapDrawable) mImgView.getDrawable()).getBitmap().compress(compressFormat, 100, outStream);
            mCurrentFileInfo.path = file.getPath();
        } catch (IOException e) {
            file = null;
            e.printStackTrace();
        } finally {
            // Flushes and closes the stream whether or not compress succeeded; errors while
            // closing are ignored.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException _ignore) {
                }
            }
        }
        return file;
    }

    /**
     * Saves and uploads the edited file off the UI thread; the Handler, built here on the UI
     * thread, closes the dialog and updates the local files when the activity replies.
     */
    private void send() {
        final Context context = getActivity();
        final ProgressDialog dialog = ProgressDialog.show(context,
                getString(R.string.send_to_server_label), getString(R.string.please_wait_label), true, false);
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    dialog.cancel();
                    // Files with a preview URL get their preview rebuilt from the file in msg.obj;
                    // files without one have their other local file deleted.
                    if (mCurrentFileInfo.previewUrl != null) {
                        FilesStore.createPreviewImageFile(context, FilesStore.getPreviewFile(context,
                                mCaseId, mCurrentFileInfo.tabId, mCurrentFileInfo.name), (File) msg.obj);
                    } else {
                        FilesStore.deleteOtherFile(context, mCaseId, mCurrentFileInfo);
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
                // If the activity is gone, nothing is saved or uploaded, no message arrives, and
                // the dialog stays open.
                if (!isActivityFinishing()) {
                    File file = save();
                    ((FilesBrowsingActivity) getActivity()).uploadFileEdit(
                            mCurrentFileInfo.id, mCurrentFileInfo.ownerId, file, handler);
                }
            }
        });
    }

    /**
     * Appends the next batch of files, starting at the current tab count. The batch is read in the
     * background and added to the tabs by the handler, on the UI thread, just before the pager is
     * told. The flag lets one load run at a time, and the handler clears it whatever the result.
     * When the activity is finishing, no message is sent and the flag stays set.
     */
    private void updateTabs() {
        if (!mIsUpdateTabs) {
            mIsUpdateTabs = true;
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == 0) {
                            // The list comes from the background runnable below; adding it here
                            // keeps all changes to mTabs on the UI thread.
                            mTabs.addAll((List<SamplePagerItem>) msg.obj);
                            mViewPager.getAdapter().notifyDataSetChanged();
                        }
                        mIsUpdateTabs = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false lets the Handler's own handleMessage run as well.
                    return false;
                }
            });
            Utils.execute(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityFinishing()) {
                        int msgId = 0;
                        List<SamplePagerItem> tabs = new ArrayList<SamplePagerItem>();
                        try {
                            // The next batch is asked for starting at the current tab count; an
                            // empty list still sends a message, which clears the flag.
                            List<FileInfo> list = ((FilesBrowsingActivity) getActivity()).getFileInfoList(mTabs.size());
                            if (!list.isEmpty()) {
                                for(int i = 0; i < list.size(); i++) {
                                    tabs.add(new SamplePagerItem(list.get(i)));
                                }
                            }
                        } catch (ServiceException e) {
                            e.printStackTrace();
                            // The message id of the ServiceException becomes msg.what, so a failed
                            // load appends nothing but still clears the flag.
                            msgId = e.getMessageId();
                        }
                        handler.sendMessage(handler.obtainMessage(msgId, tabs));
                    }
                }
            });
        }
    }

    /**
     * Set while a tab batch is loading so that repeated page selections near the end start only
     * one load.
     */
    boolean mIsUpdateTabs = false;
    private int mCaseId;

    /**
     * A fragment with no activity is treated as finishing, so background callbacks skip their UI
     * work.
     */
    private boolean isActivityFinishing() {
        Activity activity = getActivity();
        return activity != null ? activity.isFinishing() : true;
    }

    /**
     * Deletes the comment through the activity by its id; only on success is it removed from the
     * adapter and the list reloaded.
     */
    @Override
    public void onRemove(final BaseAdapter adapter, final int pos) {
        if (adapter instanceof CommentsListAdapter) {
            FileCommentInfo fileCommentInfo = ((CommentsListAdapter) adapter).getItem(pos);
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == 0) {
                            ((CommentsListAdapter) adapter).remove(pos, true);
                            showCommentList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            ((FilesBrowsingActivity) getActivity()).deleteComment(fileCommentInfo.id, handler);
        }
    }

    /**
     * Scrolls the list to the comment, and for documents scrolls the document so the comment's
     * point lands in the middle of the view.
     */
    @Override
    public void onEdit(BaseAdapter adapter, int pos) {
        if (adapter instanceof CommentsListAdapter) {
            ListView commentList = (ListView) mCommentsLayout.findViewById(R.id.commentList);
            commentList.smoothScrollToPosition(pos);
            if (mViewPager.getCurrentFragment().isLoadDocument()) {
                FileCommentInfo fileCommentInfo = ((CommentsListAdapter) adapter).getItem(pos);
                ViewGroup docView = (ViewGroup) mViewPager.getCurrentFragment().getDocumentView();
                float height = mViewPager.getCurrentFragment().getDocumentHeight();
                height *= mViewPager.getCurrentFragment().getDocumentScale();
                float offsetPage = 0f;
                if (fileCommentInfo.pageNum > 1) {
                    offsetPage = height * (fileCommentInfo.pageNum - 1);
                }
                // Example: scaled page height 800, page 3, yAxis 25 give 200 + 1600 = 1800; with a
                // 600-high view the scroll is 1500, within the limit of 2400 for four pages.
                float y = (height / 100) * fileCommentInfo.yAxis + offsetPage;
                int yScroll = (int) y - docView.getHeight() / 2;
                int maxScroll = (int) height * (mViewPager.getCurrentFragment().getDocumentPageCount() - 1);
                // The scroll is clamped between 0 and the top of the last page.
                if (yScroll < 0) {
                    yScroll = 0;
                } else if (yScroll > maxScroll) {
                    yScroll = maxScroll;
                }
                docView.setScrollY(yScroll);
            }
            View commentsListLayout = mCommentsLayout.findViewById(R.id.commentsListLayout);
            if (commentsListLayout.getVisibility() == View.GONE) {
                commentsListLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Nothing happens when the adapter reports an empty list.
     */
    @Override
    public void onEmptyList() {

    }

    /**
     * Asks for reply text in a dialog and sends it as a comment on the same page and position as
     * the chosen comment.
     */
    @Override
    public void onSend(final BaseAdapter adapter, final int pos) {
        if (adapter instanceof CommentsListAdapter) {
            final FileCommentInfo fileCommentInfo = ((CommentsListAdapter) adapter).getItem(pos);
            final EditText textEdit = (EditText) View.inflate(getActivity(),
                    R.layout.text_edit, null);
            textEdit.setHint(R.string.enter_comment_label);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (textEdit.getText().length() != 0) {
                        Handler handler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                try {
                                    Utils.hideKeyboard(getActivity());
                                    // The list is reloaded only when the create succeeded.
                                    if (msg.what == 0) {
                                        showCommentList();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                        });
                        // The negative button shares this listener but matches no case, so it only
                        // closes the dialog.
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                ((FilesBrowsingActivity) getActivity()).createComment(
                                        mCurrentFileInfo.id, mCurrentFileInfo.ownerId,
                                        fileCommentInfo.pageNum, fileCommentInfo.xAxis,
                                        fileCommentInfo.yAxis, textEdit.getText().toString(),
                                        fileCommentInfo.parentId > 0 ?
                                                fileCommentInfo.parentId : fileCommentInfo.id, handler);
                                break;
                        }
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.answer_label);
            builder.setView(textEdit);
            builder.setNegativeButton(R.string.cancel_label, clickListener);
            builder.setPositiveButton(R.string.done_label, clickListener);
            builder.show();
        }
    }

    /**
     * One finished stroke with the alpha, RGB and width in use when it was drawn, so repaint can
     * redraw each stroke in its own style.
     */
    class PathInfo {
        public Path path;
        public int alpha;
        public int color;
        public float width;

        public PathInfo(Path path, int alpha, int color, float width) {
            this.path = path;
            this.alpha = alpha;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * Shared by edit mode and comment placement: while actModeComment is set, down and move are
     * swallowed and the lift places a comment; otherwise the move tool pans and pinches the matrix
     * and the other tools draw a path in bitmap coordinates.
     */
    View.OnTouchListener myOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (actModeComment == null) {
                        if (mMoveBtn.isChecked()) {
                            matrix.set(((ImageView) v).getImageMatrix());
                            savedMatrix.set(matrix);
                            start.set(event.getX(), event.getY());
                            mode = DRAG;
                        } else {
                            // The scale and translation are read again at each stroke start
                            // because the move tool may have changed the matrix.
                            matrix.set(((ImageView) v).getImageMatrix());
                            mImgScale = Utils.getScaleValue(matrix);
                            mImgTrans = Utils.getTranslateValue(matrix);
                            PointF p = getCoordinates(event);
                            // A new Path for each stroke, so every PathInfo keeps its own path.
                            mPath = new Path();
                            mPath.moveTo(p.x, p.y);
                        }
                    } else {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (mMoveBtn.isChecked()) {
                        oldDist = spacing(event);
                        // oldDist becomes the divisor in ACTION_MOVE, so a second finger landing
                        // within 5 pixels does not start a pinch.
                        if (oldDist > 5f) {
                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        // After a pinch the new scale is kept for getCoordinates; the translation
                        // is picked up on ACTION_UP.
                        mImgScale = Utils.getScaleValue(matrix);
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    if (actModeComment != null) {
                        showCreateComment(new PointF(event.getX(), event.getY()));
                        return true;
                    }
                    if (!mMoveBtn.isChecked()) {
                        // The stroke is stored with the tool's alpha, the current RGB and width,
                        // and any redo history is dropped.
                        mPaths.add(new PathInfo(mPath, mMarkerBtn.isChecked() ? MARKER_ALPHA_VALUE : 255,
                                selectedColor, mPaint.getStrokeWidth()));
                        undonePaths.clear();
                        if (mMarkerBtn.isChecked()) {
                            // During the move the whole path was drawn again on every event,
                            // stacking the translucent marker; repainting from the original leaves
                            // the stroke at alpha 128.
                            repaint();
                            return true;
                        }
                    } else {
                        // Keeps mImgTrans in step with the panned matrix.
                        mImgTrans = Utils.getTranslateValue(matrix);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (actModeComment != null) {
                        return true;
                    }
                    if (mMoveBtn.isChecked()) {
                        if (mode == DRAG) {
                            // The offset is applied to the matrix saved at touch-down, so it is
                            // the total since the finger went down: down at x 100 and now at 130
                            // shifts 30.
                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            if (newDist > 5f) {
                                matrix.set(savedMatrix);
                                // Scale is relative to the spacing at pinch start, so fingers
                                // moving from 200 to 300 apart scale 1.5 about the pinch centre.
                                float scale = newDist / oldDist;
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                        }
                    } else {
                        PointF p = getCoordinates(event);
                        mPath.lineTo(p.x, p.y);
                        // Draws the whole path so far onto the bitmap on each move, so the stroke
                        // appears while the finger moves.
                        mCanvas.drawPath(mPath, mPaint);
                    }
                    break;
            }
            // The move tool pushes the changed matrix into the view; drawing only needs the view
            // redrawn to show the changed bitmap.
            if (mMoveBtn.isChecked()) {
                ((ImageView) v).setImageMatrix(matrix);
            } else {
                v.invalidate();
            }
            return true; // indicate event was handled
        }
    };
}
