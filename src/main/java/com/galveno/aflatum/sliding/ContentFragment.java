/*
 * Shows one file of the pager. On view creation it asks the hosting FilesBrowsingActivity to fetch
 * the file through getImageFile, and gets progress, errors and the finished File back through a
 * Handler. The file then either goes to an external app (document mode) or is decoded to a Bitmap
 * on a worker and put in the ZoomImageView. A failed decode starts one forced reload before an
 * error label is shown. openPdf renders every PDF page to PNG and shows the pages stacked in a
 * WebView, and the getDocument methods return the sizes it recorded. mIsLoading stops a second
 * load from starting while one is running, and both handlers and the worker first check that the
 * activity is still attached and not finishing.
 */
package com.galveno.aflatum.sliding;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galveno.aflatum.FilesBrowsingActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.FileInfo;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFImage;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPaint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import net.sf.andpdf.nio.ByteBuffer;
import net.sf.andpdf.refs.HardReference;

import ru.pelvomex.utils.Utils;

/**
 * Fragment выполняет загрузку и отображение изображения вьюпейджера
 */
public class ContentFragment extends Fragment {

    /**
     * Read from the arguments in onViewCreated; its size becomes the progress bar maximum, and it
     * is passed to getImageFile.
     */
    private FileInfo mFileInfo;

    private TextView mProgressLabel;
    private ProgressBar mProgress;

    private ZoomImageView mImgView;
    private WebView mDocumentView;

    /**
     * Set true only when the WebView has finished loading the rendered PDF pages; openPdf resets
     * it to false.
     */
    private boolean mIsLoadDocument = false;
    /**
     * True from the start of loadFile until its handler gets a message whose arg1 is zero or less;
     * while it is true, further loadFile calls do nothing.
     */
    private boolean mIsLoading = false;
    /**
     * Counts resumes so that onResume calls saveOtherFile on every third one.
     */
    private int mResumeCount = 0;
    /**
     * Modification time of the file handed to an external app, read just before opening it and
     * passed to saveOtherFile on resume.
     */
    private long mLastModified = 0;

    /**
     * Size of the first PDF page and the factor that scales its width to the frame width; openPdf
     * uses the same factor for every page.
     */
    private float mPdfScale, mPdfWidth, mPdfHeight;
    private int mPdfPageCount;

    float usedScaleFactor;

    /**
     * Была ли ориентация экрана портретной
     */
    private boolean isPortrait = Utils.isPortrait(getActivity());

    /**
     * Request code sent with the intent that opens the file in an external app.
     */
    private static final int REQUEST_CODE_OPEN_FILE = 256;
    private static final String KEY_FILE_INFO = "fileInfo";

    /**
     * Puts the FileInfo in the argument bundle, so onViewCreated can read it back, also when the
     * system recreates the fragment from its arguments.
     */
    public static ContentFragment newInstance(FileInfo fileInfo) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_FILE_INFO, fileInfo);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pager_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, mFileInfo stays null.
        Bundle args = getArguments();
        if (args != null) {
            mFileInfo = (FileInfo) args.getSerializable(KEY_FILE_INFO);
        }

        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressLabel = (TextView) view.findViewById(R.id.progressLabel);

        mImgView = (ZoomImageView) view.findViewById(R.id.fileImg);
        // Starts the first load, with forceLoad false and isCopy true, only once the progress and
        // image views are found, because loadFile uses them at once.
        loadFile(false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // isLoadImage is true only after a decoded bitmap has been set, so a rotation is rescaled
        // only then.
        if (isLoadImage()) {
            // если телефон повернулся, то масщтабируем картинку
            if (isPortrait != Utils.isPortrait(getActivity())) {
                mImgView.onConfigurationChanged();
                isPortrait = Utils.isPortrait(getActivity());
            }
        }

        // Trace: the first two resumes raise the count to 1 and 2; the third resets it to 0 and
        // saves, so saveOtherFile runs on every third resume.
        if (mResumeCount < 2) {
            mResumeCount ++;
        } else {
            mResumeCount = 0;
            if (!isActivityFinishing())
                ((FilesBrowsingActivity)getActivity()).saveOtherFile(mLastModified);
        }
    }

    /**
     * forceLoad and isCopy are passed to getImageFile. A File that arrives from a load with both
     * set true is opened as a reload, so a decode failure then shows the error instead of loading
     * again.
     */
    public void loadFile(final boolean forceLoad, final boolean isCopy) {
        if (!mIsLoading) {
            mIsLoading = true;
            invalidateOptionsMenu();

            // показываем индикатор загрузки
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setIndeterminate(true);
            mProgressLabel.setText(R.string.loading_label);
            mProgressLabel.setVisibility(View.VISIBLE);

            // Hides and clears the previous image, so isLoadImage is false while the load runs.
            mImgView.setVisibility(View.INVISIBLE);
            mImgView.setImageDrawable(null);

            // The handler uses the looper of the calling thread and reads three kinds of message:
            // arg1 above zero is progress, what above zero is an error string id, and otherwise
            // obj carries the loaded File.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (isActivityFinishing())
                            return false;

                        // The first progress message makes the bar determinate, with the file size
                        // as its maximum; for example, size 2000 and arg1 500 fill a quarter.
                        // Progress messages leave mIsLoading set.
                        if (msg.arg1>0) {
                            if (mProgress.isIndeterminate()) {
                                mProgress.setIndeterminate(false);
                                mProgress.setProgress(0);
                                mProgress.setMax(mFileInfo.size);
                            }
                            mProgress.setProgress(msg.arg1);
                            return true;
                        }

                        // Any message that is not progress ends the load, so loadFile can run
                        // again.
                        mIsLoading = false;
                        if (msg.what > 0) {
                            mProgress.setVisibility(View.GONE);
                            mProgressLabel.setText(msg.what);
                        } else {
                            mProgress.setIndeterminate(true);
                            if (msg.obj != null && msg.obj instanceof File)
                                openFile((File) msg.obj, forceLoad && isCopy);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            // When the activity is gone or finishing, no request is made.
            if (!isActivityFinishing())
                ((FilesBrowsingActivity)getActivity()).getImageFile(mFileInfo, forceLoad, isCopy, handler);
        }
    }

    /**
     * In document mode the file goes to an external app. Otherwise it is decoded to a Bitmap
     * inside Utils.execute, and the result reaches the views only through the handler. A file
     * that came from the forced load that a decode failure starts is not loaded again.
     */
    private void openFile(final File file, final boolean isReload) {

        // обработчик вызывается после открытия и обработки файла, при ошибке
        // файл загружается заново
        final Handler handler = new Handler(new Handler.Callback() {
            // получаем из сообщения ошибку, если не ноль - повторная загрузка
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (isActivityFinishing())
                        return false;

                    // A decode failure starts a forced reload (forceLoad = true), unless this file
                    // already came from one; then the error is shown as for a failed load.
                    if (msg.what > 0 && !isReload) { // вызываем по новой загрузку файла
                        loadFile(true, true);
                    } else if (msg.what > 0) {
                        mProgress.setVisibility(View.GONE);
                        mProgressLabel.setText(msg.what);
                    } else {
                        // Success: the loading indicator is hidden, and the image is shown only
                        // when obj is a Bitmap.
                        mProgress.setVisibility(View.INVISIBLE);
                        mProgressLabel.setVisibility(View.INVISIBLE);

                        if (msg.obj instanceof Bitmap) {
                            mImgView.setImageBitmap((Bitmap)msg.obj);
                            mImgView.setVisibility(View.VISIBLE);
                            invalidateOptionsMenu();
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
                if (!isActivityFinishing()) {
                    if (isOpenDocument()) {
                        try {
                            // Stored before the hand-over, so that a later onResume can pass it to
                            // saveOtherFile.
                            mLastModified = file.lastModified();
                            Utils.openFile(ContentFragment.this, file.getPath(),
                                    getString(R.string.choise_application_label),
                                    REQUEST_CODE_OPEN_FILE);
                        } catch (ActivityNotFoundException e) {
                            // нет приложения для открытия файла
                            ((FilesBrowsingActivity) getActivity()).showToast(R.string.application_not_found_label);
                            // Without an app that can open the document, the activity is closed
                            // after the toast.
                            getActivity().finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Message msg = new Message();
                        // The message defaults to an error and is cleared only by a non-null
                        // bitmap. A null result or any Throwable, including OutOfMemoryError,
                        // therefore triggers a reload, or the error after one.
                        msg.what = R.string.err_dont_open_file;

                        try {
                            Bitmap bmp = getImage(file.getPath());
                            if (bmp != null) {
                                msg.obj = bmp;
                                msg.what = 0;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * BitmapFactory.decodeFile returns null when the file cannot be decoded, and openFile treats
     * null as an error.
     */
    public Bitmap getImage(String path) throws Throwable {
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refits the image to the new view size; ZoomImageView does this 200 ms later.
        mImgView.onConfigurationChanged();
    }

    /**
     * Skipped when the fragment is detached or the activity is finishing, since getActivity() may
     * then be null.
     */
    private void invalidateOptionsMenu() {
        if (!isActivityFinishing())
            getActivity().invalidateOptionsMenu();
    }

    public boolean isLoadImage() {
        return (mImgView != null && mImgView.getDrawable() != null);
    }

    public boolean isLoadDocument() {
        return mIsLoadDocument;
    }

    /**
     * A detached fragment counts as finishing, so callers stop when there is no activity.
     */
    private boolean isActivityFinishing() {
        Activity activity = getActivity();
        return activity != null ? activity.isFinishing() : true;
    }

    /**
     * The activity decides document mode; the result is false when the fragment is detached or the
     * activity is finishing.
     */
    private boolean isOpenDocument() {
        Activity activity = getActivity();
        return (activity != null && !activity.isFinishing()) ?
                ((FilesBrowsingActivity)activity).isOpenDocument() : false;
    }


    // ======== ======== ======== ======== ======== ======== ======== ========
    // Методы для работы с документом

    public View getDocumentView() {
        return mDocumentView;
    }

    /**
     * Uses the WebView's current width, so the result can differ from mPdfScale, which used the
     * frame width at render time; for example, 1080 / 612 gives about 1.76. openPdf must have run
     * first, because it sets both mDocumentView and mPdfWidth.
     */
    public float getDocumentScale() {
        return mDocumentView.getWidth() / mPdfWidth;
    }

    public float getDocumentWidth() {
        return mPdfWidth;
    }

    public float getDocumentHeight() {
        return mPdfHeight;
    }

    public int getDocumentPageCount() {
        return mPdfPageCount;
    }

    /**
     * Shows the WebView once the rendered pages have loaded, and marks the document as loaded so
     * the menu is rebuilt.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgress.setVisibility(View.INVISIBLE);
            mProgressLabel.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
            mIsLoadDocument = true;
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);

        }
    }

    /**
     * Renders all pages on a background thread into one HTML page of base64 PNG images, and shows
     * that page in a new WebView added to the contentFrame.
     */
    private void openPdf(final File file) {
        mIsLoadDocument = false;

        try {
            new AsyncTask<String, Void, String>() {

                private int viewSize = 0;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setIndeterminate(true);
                    mProgressLabel.setText(R.string.loading_label);
                    mProgressLabel.setVisibility(View.VISIBLE);

                    PDFImage.sShowImages = true; // show images
                    PDFPaint.s_doAntiAlias = true; // make text smooth
                    HardReference.sKeepCaches = true; // save images in cache

                    // The WebView is added hidden; MyWebViewClient shows it when the page has
                    // finished loading.
                    mDocumentView = new WebView(getActivity());
                    mDocumentView.setInitialScale(100);

                    FrameLayout fl = (FrameLayout)getView().findViewById(R.id.contentFrame);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    fl.addView(mDocumentView, lp);
                    mDocumentView.setVisibility(View.INVISIBLE);

                    mDocumentView.setWebViewClient(new MyWebViewClient());
                    mDocumentView.getSettings().setBuiltInZoomControls(true);
                    mDocumentView.getSettings().setDisplayZoomControls(false);
                    mDocumentView.getSettings().setSupportZoom(true);

                    // viewSize is the width the WebView fills, taken from its frame, which is
                    // laid out already; it is set here, before doInBackground reads it.
                    viewSize = fl.getWidth();
                }

                @Override
                protected String doInBackground(String... params) {
                    String html = null;
                    try {
                        // The whole file is mapped read-only. Closing the RandomAccessFile does
                        // not end the mapping, so PDFFile can still read it.
                        RandomAccessFile raf = new RandomAccessFile(file, "r");
                        FileChannel channel = raf.getChannel();
                        ByteBuffer bb = ByteBuffer.NEW(channel.map(
                                FileChannel.MapMode.READ_ONLY, 0, channel.size()));
                        raf.close();
                        PDFFile pdf = new PDFFile(bb);

                        // Pages are numbered from 1 here.
                        PDFPage pdfPage = pdf.getPage(1, true);
                        mPdfWidth = pdfPage.getWidth();
                        mPdfHeight = pdfPage.getHeight();
                        // Example: a frame width of 1080 and a page width of 612 give a scale of
                        // about 1.765.
                        mPdfScale = viewSize / mPdfWidth;
                        mPdfPageCount = pdf.getNumPages();

                        // Each dimension is cut by 20 pixels to leave room for hspace and vspace
                        // of 10 on both sides. In the example the image is 1060 wide, and with 20
                        // of spacing it fills the 1080-pixel frame.
                        Bitmap page = pdfPage.getImage(
                                (int) (pdfPage.getWidth() * mPdfScale) - 20,
                                (int) (pdfPage.getHeight() * mPdfScale) - 20,
                                null, true, true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        page.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                        // Each page bitmap is recycled after encoding and before the next page is
                        // rendered.
                        page.recycle();
                        String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                        html = "<!DOCTYPE html><html><body bgcolor=\"#7f7f7f\" leftmargin=0 rightmargin=0 topmargin=0 bottommargin=0>" +
                                "<img style=\"vertical-align:bottom;\" src=\"data:image/png;base64," +
                                base64 + "\" hspace=10 vspace=10><br>";

                        // The other pages use the first page's scale, so a page wider than the
                        // first renders wider than the frame.
                        for (int i = 2; i <= pdf.getNumPages(); i++) {
                            pdfPage = pdf.getPage(i, true);
                            page = pdfPage.getImage(
                                    (int) (pdfPage.getWidth() * mPdfScale) - 20,
                                    (int) (pdfPage.getHeight() * mPdfScale) - 20,
                                    null, true, true);
                            ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                            page.compress(Bitmap.CompressFormat.PNG, 100, stream1);
                            stream1.close();
                            page.recycle();
                            base64 = Base64.encodeToString(stream1.toByteArray(), Base64.DEFAULT);
                            html += "<img style=\"vertical-align:bottom;\" src=\"data:image/png;base64," +
                                    base64 + "\" hspace=10 vspace=10><br>";
                        }

                        html += "</body></html>";
                        channel.close();

                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Any failure, including running out of memory, makes the result null, and
                        // onPostExecute receives null.
                        html = null;
                    }

                    return html;
                }
                @Override
                protected void onPostExecute(String html) {
                    // onPostExecute runs on the UI thread.
                    // Loaded with a base URL, so the '#' of the colour and the rest of the page are
                    // taken as they are and not as an encoded URL.
                    mDocumentView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the bitmap and destroys the WebView so their memory can be freed together with the
        // view.
        super.onDestroyView();
        if (mImgView != null)
            mImgView.setImageDrawable(null);
        if (mDocumentView != null)
            mDocumentView.destroy();
        System.gc();
    }
}
