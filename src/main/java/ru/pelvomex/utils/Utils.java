/*
 * Static helpers shared across the app: two lazily built executors (a cached pool and a
 * single-thread queue) that are rebuilt after shutdown, API-level checks that choose between a
 * newer framework call and its deprecated form, view and keyboard helpers, image download and
 * sampled decoding, stream and file copying, mapping a Uri to a file path, a persistent device id,
 * and intent launchers for viewing, sending and printing. The two executor fields are the only
 * mutable shared state, and every method that touches them is synchronized on the class.
 * loadDrawable runs on the cached pool and reports through a Handler, and copyStream reports
 * progress the same way.
 */
package ru.pelvomex.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galveno.aflatum.engine.FileSystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Общие вспомогательные методы
 */
public class Utils {
    /**
     * Block size for copyStream; a progress message goes out after each read that returns data, so
     * a smaller buffer means more Handler messages.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Backs execute; null until first use and set back to null by shutdownMultiExecutor.
     */
    private static ExecutorService sMultiExecutor;
    /**
     * Backs executeSingle; null until first use and set back to null by shutdownSingleExecutor.
     */
    private static ExecutorService sSingleExecutor;

    // ---------------------------------------------------------------------------------------------
    // Потоки

    /**
     * Выполнить в общем пуле потоков. После shutdownMultiExecutor пул создаётся заново.
     */
    public static synchronized void execute(Runnable runnable) {
        // Builds the pool on first use or when the previous one is shut down, so callers never
        // need to create it.
        if (sMultiExecutor == null || sMultiExecutor.isShutdown()) {
            // A cached pool reuses idle threads and starts new ones when all are busy, so tasks
            // can run in parallel with no fixed thread limit.
            sMultiExecutor = Executors.newCachedThreadPool();
        }
        sMultiExecutor.execute(runnable);
    }

    /**
     * Выполнить в одном потоке, задачи идут по очереди. После shutdownSingleExecutor поток
     * создаётся заново.
     */
    public static synchronized void executeSingle(Runnable runnable) {
        if (sSingleExecutor == null || sSingleExecutor.isShutdown()) {
            // One worker thread, so tasks run one at a time in the order they were submitted.
            sSingleExecutor = Executors.newSingleThreadExecutor();
        }
        sSingleExecutor.execute(runnable);
    }

    public static synchronized void shutdownMultiExecutor() {
        if (sMultiExecutor != null) {
            // shutdown lets queued and running tasks finish but refuses new ones; clearing the
            // field makes the next execute build a fresh pool.
            sMultiExecutor.shutdown();
            sMultiExecutor = null;
        }
    }

    public static synchronized void shutdownSingleExecutor() {
        if (sSingleExecutor != null) {
            sSingleExecutor.shutdown();
            sSingleExecutor = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Версии API

    public static boolean isAPI11plus() {
        // Each check compares the running SDK level with a named version code; the helpers below
        // use them to pick the newer API or its deprecated older form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAPI14plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isAPI16plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAPI18plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAPI19plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAPI21plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAPI23plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // ---------------------------------------------------------------------------------------------
    // Ресурсы и вью

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static int getColor(Resources resources, int colorRes) {
        // From API 23 getColor takes a theme; null applies none.
        return isAPI23plus() ? resources.getColor(colorRes, null) : resources.getColor(colorRes);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources resources, int drawableRes) {
        // From API 21 getDrawable takes a theme; null applies none.
        return isAPI21plus() ? resources.getDrawable(drawableRes, null) : resources.getDrawable(drawableRes);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // setBackground exists only from API 16; older levels use setBackgroundDrawable for the
        // same effect.
        if (isAPI16plus()) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void setTextAppearance(TextView textView, int styleRes) {
        if (isAPI23plus()) {
            // The single-argument setTextAppearance exists only from API 23; older levels need the
            // view's context.
            textView.setTextAppearance(styleRes);
        } else {
            textView.setTextAppearance(textView.getContext(), styleRes);
        }
    }

    public static int dipToPix(int dp, Context context) {
        // Scales by display density and truncates toward zero: 10 dp at density 1.5 gives 15 px,
        // and 1 dp at 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Большой экран (large или xlarge)
     */
    public static boolean isTablet(Context context) {
        // Masks out the size bits; the size constants rise from small to xlarge, so both large and
        // xlarge pass the comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Портретная ориентация. Без контекста (null) берётся конфигурация системы.
     */
    public static boolean isPortrait(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Прокрутка остановилась на последней строке списка
     */
    public static boolean isOverScroll(int scrollState, int lastVisiblePosition, int count) {
        // True only when scrolling is idle and the last visible row is the last item: count 20
        // with last visible 19 gives true; count 0 gives false.
        return scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && count > 0 && lastVisiblePosition >= count - 1;
    }

    /**
     * Цвет свечения при прокрутке за край. С API 21 оно берёт цвет из темы.
     */
    @SuppressWarnings("deprecation")
    public static void brandGlowEffect(Context context, int color) {
        // From API 21 nothing is tinted here.
        if (isAPI21plus()) {
            return;
        }
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no drawable of that name, so each filter
        // is set only on a drawable that exists; SRC_IN replaces its colour and keeps its alpha.
        int glowId = resources.getIdentifier("overscroll_glow", "drawable", "android");
        if (glowId != 0) {
            resources.getDrawable(glowId).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        int edgeId = resources.getIdentifier("overscroll_edge", "drawable", "android");
        if (edgeId != 0) {
            resources.getDrawable(edgeId).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void showPopupMenu(Context context, int menuRes, View anchor,
                                     PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        // The menu is inflated and the listener set before show, so the first click is already
        // handled.
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    // ---------------------------------------------------------------------------------------------
    // Клавиатура

    public static void hideKeyboard(Activity activity) {
        // A null activity is ignored.
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused the decor view still gives a token for the window, which
            // hideSoftInputFromWindow needs.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view.getWindowToken());
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then nothing is done.
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Показать клавиатуру для поля. Если передан контейнер (например, TextInputLayout), клавиатура
     * открывается для его поля в фокусе. Показ откладывается, пока вью не будет в окне.
     */
    public static void showKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // findFocus returns the view itself or a focused descendant, or null when none has focus,
        // and then the view itself is the target.
        View focused = view.findFocus();
        final View target = focused != null ? focused : view;
        // Posting runs the request on the view's message queue after pending layout, since
        // showSoftInput works only for a view attached to a window.
        target.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Матрица изображения

    public static float getScaleValue(Matrix matrix) {
        float[] values = new float[9];
        // getValues fills the 3x3 matrix row by row; MSCALE_X equals the zoom only while the
        // matrix has no rotation or skew.
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public static PointF getTranslateValue(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The translation part of the same nine values, in pixels.
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    // ---------------------------------------------------------------------------------------------
    // Изображения

    /**
     * Загрузить картинку по ссылке в фоне. В handler приходит сообщение, obj которого Drawable
     * (null, если загрузить не удалось).
     */
    public static void loadDrawable(final String url, final Handler handler) {
        execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                // A null or empty url skips the download, but the handler still gets a message
                // with a null drawable.
                if (!TextUtils.isEmpty(url)) {
                    HttpURLConnection connection = null;
                    InputStream is = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        // Connect and read each time out after 10 seconds; a timeout throws, is
                        // caught below, and leaves drawable null.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        is = connection.getInputStream();
                        // createFromStream returns null when the data cannot be decoded.
                        drawable = Drawable.createFromStream(is, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing happens in finally so a failed download still frees the stream
                        // and the connection; close errors are ignored.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                if (handler != null) {
                    // Sent from the worker thread with what 0; the Handler delivers it on its own
                    // looper's thread.
                    handler.sendMessage(handler.obtainMessage(0, drawable));
                }
            }
        });
    }

    /**
     * Декодировать картинку с уменьшением (inSampleSize) примерно до reqWidth x reqHeight
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size: with inJustDecodeBounds decodeFile returns no bitmap and
        // just fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Doubles the sample while both halved sides still reach the request. For 4000x3000 asked
        // as 1000x750: halves are 2000 and 1500, sample 1 passes, 2 passes, 4 fails (375 < 750),
        // so 4 gives 1000x750.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        // Second pass decodes the pixels at the chosen power-of-two sample.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // ---------------------------------------------------------------------------------------------
    // Файлы

    /**
     * Скопировать поток. Потоки не закрываются. Если handler задан, после каждого блока в него
     * уходит сообщение, arg1 которого - сколько байт уже есть (начиная с alreadyDone).
     */
    public static void copyStream(InputStream is, OutputStream os, long alreadyDone, Handler handler) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // Starting from alreadyDone lets a resumed transfer report the overall total: with 1000
        // done and blocks of 8192 and 500 bytes, arg1 is 9192 then 9692.
        long total = alreadyDone;
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
            total += count;
            if (handler != null) {
                // The int cast keeps only the low 32 bits, so totals past Integer.MAX_VALUE come
                // out negative.
                handler.sendMessage(handler.obtainMessage(0, (int) total, 0));
            }
        }
    }

    /**
     * Скопировать файл. false, если не удалось.
     */
    public static boolean copyFile(File src, File dst) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            // false truncates an existing destination instead of appending.
            os = new FileOutputStream(dst, false);
            copyStream(is, os, 0, null);
            os.flush();
            // The finally block still closes both streams after this return.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, including a missing source, gives false.
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Удалить всё содержимое папки, сама папка остаётся
     */
    public static void clearDirectory(File folder) {
        if (folder == null) {
            return;
        }
        // listFiles returns null for a path that is not a readable directory, so such a path is
        // left alone.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolders are emptied first because File.delete removes only an empty
                // directory; failed deletes are not reported.
                clearDirectory(file);
            }
            file.delete();
        }
    }

    public static long getFolderSize(File folder) {
        return FileSystemInfo.getFolderSize(folder);
    }

    /**
     * Расширение без точки ("" если его нет)
     */
    public static String getFileExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Uses the last dot, so "a.tar.gz" gives "gz", "name." gives "" and a name without a dot
        // gives "".
        int index = fileName.lastIndexOf('.');
        return index >= 0 ? fileName.substring(index + 1) : "";
    }

    /**
     * Путь к файлу для Uri. Для content без файла на диске возвращается путь с именем документа
     * в tempFolder: содержимое копирует туда загрузка (UploadService), она же удаляет копию.
     * null, если путь получить не удалось.
     */
    public static String getPath(Context context, Uri uri, File tempFolder) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme, or a file Uri, is already a path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        // Only file and content schemes are handled; any other gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    String data = cursor.getString(index);
                    // The DATA column is used only when it names a file this app can read.
                    if (data != null && new File(data).canRead()) {
                        return data;
                    }
                }
                // Otherwise the display name is kept for the temp-copy path below.
                index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // A failed query is logged and the name fallbacks still run.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            // With no display name, the last path segment of the Uri is the name.
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name) || tempFolder == null) {
            return null;
        }
        // new File(name).getName() drops any directory parts, so "a/b.pdf" becomes
        // tempFolder/b.pdf; the file itself is not created here.
        return new File(tempFolder, new File(name).getName()).getPath();
    }

    // ---------------------------------------------------------------------------------------------
    // Устройство

    /**
     * Постоянный код устройства: ANDROID_ID, а если его нет - сохранённый случайный UUID
     */
    @SuppressLint("HardwareIds")
    public static String getUniqueDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, a random UUID stored in the "device" preferences is
        // used instead.
        if (TextUtils.isEmpty(id)) {
            SharedPreferences pref = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = pref.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so later calls read back the same id.
                pref.edit().putString("deviceId", id).commit();
            }
        }
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // Запуск других приложений

    private static String getMimeType(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                getFileExt(fileName).toLowerCase(Locale.US));
        return mime != null ? mime : "*/*";
    }

    /**
     * Открыть файл во внешнем приложении (выбор приложения). Нет подходящего приложения -
     * ActivityNotFoundException.
     */
    public static void openFile(Fragment fragment, String path, String chooserTitle, int requestCode) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
        // resolveActivity is null when no app handles the intent, so the caller gets
        // ActivityNotFoundException before any chooser appears.
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            throw new ActivityNotFoundException();
        }
        fragment.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
    }

    /**
     * Запустить камеру. Нет приложения камеры - ActivityNotFoundException.
     */
    public static void startCameraActivity(Fragment fragment, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            throw new ActivityNotFoundException();
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * requestCode -1 - обычный запуск, иначе с ожиданием результата (нужна Activity)
     */
    public static void startActivity(Context context, Intent intent, int requestCode) {
        // A result is requested only from an Activity; otherwise the intent starts normally and
        // requestCode is dropped.
        if (requestCode != -1 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            startActivity(context, intent);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Intent getSendIntent(String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (email != null) {
            // EXTRA_EMAIL takes an array of addresses, here of one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return intent;
    }

    /**
     * Отправить текст (письмо) через выбранное приложение
     */
    public static void share(Context context, String chooserTitle, String email, String subject, String text) {
        Intent intent = getSendIntent(email, subject);
        intent.setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Отправить файл через выбранное приложение
     */
    public static void share(Context context, String chooserTitle, String email, String subject, File file) {
        Intent intent = getSendIntent(email, subject);
        intent.setType(getMimeType(file.getName()));
        // The file goes as a file Uri in EXTRA_STREAM, typed from its extension.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(context, Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Печать картинки (с API 19)
     */
    public static void print(Context context, String jobName, Bitmap bitmap) {
        // A null bitmap or a system without print support returns silently.
        if (bitmap == null || !PrintHelper.systemSupportsPrint()) {
            return;
        }
        PrintHelper printHelper = new PrintHelper(context);
        // SCALE_MODE_FIT fits the whole image on the page.
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap(jobName, bitmap);
    }
}
