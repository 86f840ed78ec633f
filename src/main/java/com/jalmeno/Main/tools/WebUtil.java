/*
 * Talks to one HTTP server. It does a blocking read of a JSON config into a string map, a
 * background fetch of the image list, and a background download to a file behind a progress
 * dialog. All three go through read, which loads a whole response into memory with fixed timeouts.
 * getJsonConfig blocks its caller, so it has to run off Android's main thread, where network calls
 * throw.
 */
package com.jalmeno.Main.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The vendor's web server: the app's remote config, the list of net images, and downloads.
 */
public class WebUtil {
    private static final String TAG = "WebUtil";
    /**
     * Paths are appended right after SERVER, so it must end with a slash. NET_IMAGES is both the
     * list's address and the prefix of each image's address.
     */
    private static final String SERVER = "http://laser-vendor.example/";
    private static final String NET_IMAGES = SERVER + "images/";

    /**
     * Reads the project's config, a JSON object, into map as strings. Returns false when it can't.
     */
    public static boolean getJsonConfig(String projectName, Map<String, String> map) {
        try {
            JSONObject config = new JSONObject(new String(read(SERVER + "config/" + projectName + ".json"), "UTF-8"));
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString coerces numbers and booleans to text, so every value arrives as a
                // string. Keys already in map are overwritten; other keys are kept.
                map.put(key, config.getString(key));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "取config失败：" + e);
            return false;
        }
    }

    /**
     * Fills list, in the background, with the addresses of the images that the server lists.
     */
    public static void GetNetImageList(final List<String> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray names = new JSONArray(new String(read(NET_IMAGES), "UTF-8"));
                    // The list is cleared and refilled under its own lock, and only after the
                    // whole response has parsed. A reader that takes the same lock therefore sees
                    // either the old list or the full new one. On any failure the list keeps its
                    // old contents.
                    synchronized (list) {
                        list.clear();
                        for (int i = 0; i < names.length(); i++) {
                            list.add(NET_IMAGES + names.getString(i));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "取网络图片列表失败：" + e);
                }
            }
        }).start();
    }

    /**
     * Downloads url to path in the background behind a progress dialog, then runs onDone. On
     * failure it says so, and onDone is not run.
     */
    public static void DownloadFile(final Context context, final String url, final String path, final Runnable onDone) {
        // context must be an Activity, because the result is posted through its runOnUiThread.
        final Activity activity = (Activity) context;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Downloading...");
        dialog.setCancelable(false);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try (OutputStream out = new FileOutputStream(path)) {
                    out.write(read(url));
                    done = true;
                } catch (IOException e) {
                    Log.e(TAG, "下载失败：" + e);
                }
                final boolean success = done;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (!success) {
                            Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // onDone runs here on the worker thread, and the dialog's dismissal has only been
                // posted at this point. A caller that touches views must post back to the UI
                // thread itself.
                if (success) {
                    onDone.run();
                }
            }
        }).start();
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // getInputStream throws an IOException for statuses of 400 and above, so a failed request
        // never yields a body. disconnect runs in either case.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
