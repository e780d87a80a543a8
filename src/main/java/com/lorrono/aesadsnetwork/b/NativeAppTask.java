/*
 * Fetches the same line-per-record JSON app format as the cross-promotion list, but returns only
 * the first entry that parses and passes the package filter. The result reaches an optional
 * listener, set through the chainable setListener before the task is executed. A null result is
 * dropped without a callback; that happens when nothing matches, or the download fails.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.c.NotificationHelper;

public class NativeAppTask extends AsyncTask<Void, Void, AppInfo> {
    public static final String NATIVE_APPS_URL = "http://ads.example/data/native_apps.txt";

    String ownPackageName = "";

    NativeAppListener listener = null;
    Context context;

    public interface NativeAppListener {
        void onNativeAppLoaded(AppInfo appInfo);
    }

    @Override
    protected AppInfo doInBackground(Void... strings) {
        return fetchNativeApp(strings);
    }

    @Override
    protected void onPostExecute(AppInfo appInfo) {
        deliverResult(appInfo);
    }

    public NativeAppTask(Context context) {
        this.context = context;
    }

    /**
     * Returns this so calls can be chained, as in new NativeAppTask(ctx).setListener(l).execute().
     */
    public NativeAppTask setListener(NativeAppListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Lines are scanned in file order, not by prio. The first line that passes the filter wins,
     * and the stream is closed before that entry is returned.
     */
    protected AppInfo fetchNativeApp(Void... params) {
        String line;
        try {
            URL url = new URL(NATIVE_APPS_URL);

            URLConnection conn = url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));

            while ((line = in.readLine()) != null)
            {
                // A line that fails to parse is logged, and the scan moves on to the next line.
                try {
                    JSONObject appConfigData = new JSONObject(line);
                    AppInfo appInfo = new AppInfo();
                    appInfo.priority = appConfigData.getInt("prio");
                    appInfo.title = appConfigData.getString("title");
                    appInfo.id = appConfigData.getString("id");
                    appInfo.iconUrl = appConfigData.getString("icon_url");

                    if (!appInfo.id.equalsIgnoreCase(ownPackageName) && !NotificationHelper.isPackageInstalled(appInfo.id, context)) {
                        in.close();
                        return appInfo;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            in.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Called from onPostExecute on the main thread, where super.onPostExecute is AsyncTask's empty
     * default. The listener is skipped when no app was found.
     */
    protected void deliverResult(AppInfo appInfo) {
        super.onPostExecute(appInfo);

        if (appInfo != null && listener != null) listener.onNativeAppLoaded(appInfo);
    }
}
