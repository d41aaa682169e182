package ru.pelvomex.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Util Class for managing network
 */
public class NetworkUtils {
    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // Counts a network that is still connecting as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Начать скачивание файла
     *
     * @param context - Контекст
     * @param url     - ссылка на скачивание
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public static long download(Context context, String url, String subPath) {
        // Use DownloadManager to download the file.
        DownloadManager dm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // Request the download through the DownloadManager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDescription(url)
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, subPath)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Returns the DownloadManager id; the file goes to the public Downloads directory under
        // subPath, with a notification kept after completion.
        return dm.enqueue(request);
    }


    // Загрузка файла с протоколом HTTP
    public static void httpDownload(String url, File fileOut, Handler handler) throws Exception {
        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection httpConnection = null;
        long rangeStart = 0; // Начальная позиция для загрузки (продолжение загрузки)

        try {
            URL httpURL = new URL(url);
            httpConnection = (HttpURLConnection) httpURL.openConnection();

            httpConnection.setRequestMethod("GET");
            // Connecting and each read each time out after 10 seconds.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setRequestProperty("Connection", "close"); // No re-use connection

            // If the file exists, then open - put the variable rangeStart
            if (fileOut.exists()) {
                rangeStart = fileOut.length(); // Continue upload - keep the value
                // Resumes from the bytes already on disk: a 1024-byte file sends "bytes=1024-".
                httpConnection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }

            int response = httpConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) { // Type download partial file (file in already exists)
                // Check potential redirect
                if (!httpURL.getHost().equals(httpConnection.getURL().getHost())) {
                    throw new Exception("Redirected to " + httpConnection.getURL());
                }
                is = new BufferedInputStream(httpConnection.getInputStream());
                // A 200 answer ignored the range and brings the whole file, which replaces the
                // bytes on disk. A 206 is appended after them; rangeStart is passed along as the
                // count already on disk.
                if (response == HttpURLConnection.HTTP_OK) {
                    rangeStart = 0;
                }
                os = new FileOutputStream(fileOut, rangeStart > 0);
                Utils.copyStream(is, os, rangeStart, handler);

            } else {
                throw new Exception("Invalid HTTP response " + response);
            }
        } finally {
            if (os != null) {
                try {
                    os.flush();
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
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Загрузка файла с безопасным протоколом HTTPS
     *
     * @param url     - url для скачивания
     * @param fileOut - файл для выходного потока
     * @param handler - хендлер
     * @throws Exception - Ошибка
     */
    public static void httpsDownload(String url, File fileOut, Handler handler) throws Exception {
        OutputStream os = null;
        InputStream is = null;
        HttpsURLConnection httpsConnection = null;
        long rangeStart = 0; // Начальная позиция для загрузки (продолжение загрузки)

        try {
            // Generate Certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The trust store built below holds only this one certificate, so the server's chain
            // must lead to it or the handshake fails.
            InputStream caInput = new BufferedInputStream(new FileInputStream("load-der.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our certificate
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore;
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls creates an empty key store to hold that single entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create SSLContext using our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the socket factory of this connection uses this context; other connections keep
            // the default trust.
            context.init(null, tmf.getTrustManagers(), null);

            // Get the HttpsURLConnection and set the factory
            URL httpsURL = new URL(url);
            httpsConnection = (HttpsURLConnection) httpsURL.openConnection();
            httpsConnection.setSSLSocketFactory(context.getSocketFactory());
            httpsConnection.setRequestMethod("GET");
            httpsConnection.setConnectTimeout(10000);
            httpsConnection.setReadTimeout(10000);
            httpsConnection.setRequestProperty("Connection", "close"); // No re-use connection

            // If the file exists, then open - put the variable rangeStart
            if (fileOut.exists()) {
                rangeStart = fileOut.length(); // Continue upload - keep the value
                httpsConnection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }

            int response = httpsConnection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) { // Type download partial file (file in already exists)
                // Check potential redirect
                if (!httpsURL.getHost().equals(httpsConnection.getURL().getHost())) {
                    throw new Exception("Redirected to " + httpsConnection.getURL());
                }
                is = new BufferedInputStream(httpsConnection.getInputStream());
                // As in httpDownload: a 200 replaces the bytes on disk, a 206 is appended.
                if (response == HttpURLConnection.HTTP_OK) {
                    rangeStart = 0;
                }
                os = new FileOutputStream(fileOut, rangeStart > 0);
                Utils.copyStream(is, os, rangeStart, handler);

            } else {
                throw new Exception("Invalid HTTP response " + response);
            }
        } finally {
            if (os != null) {
                try {
                    os.flush();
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
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    // Это строка ссылка ?
    public static boolean isURL(String url) {
        boolean state = false;
        try {
            // Optional scheme and www, a host that may contain Cyrillic letters, then a 2–3 letter
            // top-level domain: "site.ru" matches, "site.info" does not.
            Pattern p = Pattern.compile("^(https?\\://)?(www.)?[a-zA-Z0-9\\-\\.\\u0410-\\u044F]+\\.[a-zA-Z\\u0410-\\u044F]{2,3}(/\\S*)?(/.*?)?");
            Matcher m = p.matcher(url);
            if (m.matches() && ((m.regionEnd() - m.regionStart()) == url.length()))
                state = true;
        } catch (NullPointerException e) {
        }
        return state;
    }

    @SuppressLint("InlinedApi")
    public static void openURL(Context context, String url, String agentString) throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Открыть в браузере и подставить эмулируемый UserAgent
        if (agentString != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bundle bundle = new Bundle();
            bundle.putString("User-Agent", agentString);
            i.putExtra("com.android.browser.headers", bundle);
        }
        Utils.startActivity(context, i, -1);
    }

    public static void openThisPackageInGooglePlay(Context context) throws Exception {
        // Builds the Google Play page link for this app's own package name.
        openURL(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName(), null);
    }
}
