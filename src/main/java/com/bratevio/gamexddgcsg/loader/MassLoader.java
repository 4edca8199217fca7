/*
 * Downloads a URL into memory over HttpURLConnection, with a bounded number of attempts. loadSync
 * does the work on the calling thread and returns a LoaderInfo. load runs loadSync on a new thread
 * and posts the result to the main looper, so the callback can touch views.
 */
package com.bratevio.gamexddgcsg.loader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MassLoader {

    public static final String TAG = "MassLoader";

    // 在后台线程下载，下载完成后在主线程回调
    public static void load(final int times, final String url, final MassLoaderCallback<LoaderInfo, LoaderInfo> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, because Android refuses blocking network I/O on the
                // main thread.
                final LoaderInfo info = loadSync(times, url);
                // A Handler on the main looper moves the callback to the UI thread;
                // onProgressUpdate is never called from here.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(info);
                    }
                });
            }
        }).start();
    }

    // 同步下载，最多尝试times次，全部失败时buf为null
    public static LoaderInfo loadSync(int times, String url) {
        LoaderInfo info = new LoaderInfo();
        // The loop stops at the first success because buf becomes non-null. For example, with
        // times 2, a 404 followed by a 200 makes two requests. With times 0 or less, no request is
        // made and buf stays null.
        for (int i = 0; i < times && info.buf == null; i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Allows 5 s to connect and 10 s between reads; a timeout throws IOException,
                // which counts as one failed attempt.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] bytes = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until the end of the stream, so the whole body ends up
                    // in memory.
                    while ((n = in.read(bytes)) != -1) {
                        out.write(bytes, 0, n);
                    }
                    in.close();
                    info.buf = out.toByteArray();
                } else {
                    // Any code other than 200 counts as a failed attempt and leaves buf null for
                    // the next try.
                    Log.e(TAG, url + " " + conn.getResponseCode());
                }
                conn.disconnect();
            } catch (IOException e) {
                Log.e(TAG, url + " " + e);
            }
        }
        return info;
    }
}
