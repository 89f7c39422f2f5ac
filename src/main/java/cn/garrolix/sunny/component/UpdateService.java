/*
 * Downloads an APK from the URL in the start Intent and opens the system installer for it.
 * Builder.create(url).build(context) starts the service. onStartCommand runs the download on a new
 * thread, writes it to update.apk in the cache directory, then hands a FileProvider content Uri to
 * an ACTION_VIEW Intent. Each start stops itself with its own startId when its thread ends, so an
 * earlier start that finishes first does not stop the service while a later one is still running.
 */
package cn.garrolix.sunny.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本安装包, 下载完成后打开安装界面
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";
    /**
     * This extra key is shared by Builder.build and onStartCommand.
     */
    public static final String EXTRA_URL = "url";
    /**
     * The file name is fixed, so each download overwrites the previous file.
     */
    public static final String APK_FILENAME = "update.apk";

    /**
     * Call create to hold the URL, then build with a Context that can start services.
     */
    public static class Builder {
        private String url;

        public static Builder create(String url) {
            Builder builder = new Builder();
            builder.url = url;
            return builder;
        }

        public void build(Context context) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra(EXTRA_URL, url);
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null Intent or a missing URL ends this start at once without downloading.
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The work runs on a new thread because onStartCommand runs on the main thread, where a
        // blocking network call is not allowed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(getCacheDir(), APK_FILENAME);
                // install runs only after download returns normally; any exception is logged and
                // no installer opens.
                try {
                    download(url, file);
                    install(file);
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + url, e);
                }
                // This runs whether the download succeeded or failed.
                stopSelf(startId);
            }
        }).start();
        // START_NOT_STICKY means the system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    private void download(String url, File file) throws Exception {
        // execute blocks until the response headers arrive, and a new client is built for each
        // download.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            // A non-2xx status throws, for example "HTTP 404", which is caught and logged in run.
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the body.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
        } finally {
            // Closing the response releases the connection and body stream even when an exception
            // is thrown.
            response.close();
        }
    }

    private void install(File file) {
        // The authority is the package name plus ".fileprovider". It must match a provider whose
        // paths cover the cache directory, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the service is not an Activity, and the read grant lets the
        // installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
