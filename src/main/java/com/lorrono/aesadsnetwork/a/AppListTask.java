/*
 * Downloads a promoted-app list, one JSON object per line, on a background thread. It drops
 * entries that are this app or already installed, sorts the rest by descending priority, trims
 * them to six, and hands the list to a listener on the main thread. The result travels in the apps
 * field rather than the AsyncTask result, which is always null.
 */
package com.lorrono.aesadsnetwork.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import com.lorrono.aesadsnetwork.c.NotificationHelper;

public class AppListTask extends AsyncTask<String, Void, String> {
    public static final String CROSS_APPS_URL = "https://ads.example/data/cross_apps.txt";

    @Override
    protected String doInBackground(String... strings) {
        return fetchApps(strings);
    }

    @Override
    public void onPostExecute(String s) {
        deliverResult(s);
    }

    /**
     * Receives the filtered list, which is empty when the download fails or no line passes the
     * filter.
     */
    public interface AppListListener {
        void onAppsLoaded(List<AppInfo> apps);
    }

    List<AppInfo> apps = new ArrayList<>();
    AppListListener listener;
    Context context;
    String ownPackageName = "";

    public AppListTask(AppListListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        // Read once here so fetchApps can skip the host app's own entry.
        ownPackageName = context.getPackageName();
        Log.d("tag", "myPck: " + ownPackageName);
    }

    /**
     * The arguments are ignored, and the source is always CROSS_APPS_URL. The method returns null
     * in every case, and the results go into apps.
     */
    protected String fetchApps(String... params) {
        String line;
        try {
            URL url = new URL(CROSS_APPS_URL);

            URLConnection conn = url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));

            // Each line is parsed on its own. A malformed line, or one missing a key, is logged
            // and skipped without stopping the loop.
            while ((line = in.readLine()) != null)
            {
                try {
                    JSONObject appConfigData = new JSONObject(line);
                    AppInfo appInfo = new AppInfo();
                    appInfo.priority = appConfigData.getInt("prio");
                    appInfo.title = appConfigData.getString("title");
                    appInfo.id = appConfigData.getString("id");
                    appInfo.iconUrl = appConfigData.getString("icon_url");

                    // The own-package comparison ignores case.
                    if (!appInfo.id.equalsIgnoreCase(ownPackageName) && !NotificationHelper.isPackageInstalled(appInfo.id, context)) {
                        apps.add(appInfo);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            in.close();

            // Sorting must come before trimming so the six entries kept are the highest
            // priorities.
            sortByPriority(apps);
            selectTopApps();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps the first six entries of apps in their current order, and a shorter list is kept
     * whole. The copy is needed because apps is cleared before it is refilled.
     */
    private void selectTopApps() {
        List<AppInfo> list = new ArrayList<>();
        list.addAll(apps);

        apps.clear();

        for (int i = 0 ; i < list.size() ; i++) {
            apps.add(list.get(i));

            if (apps.size() >= 6) break;
        }
    }

    private void sortByPriority(List<AppInfo> apps) {
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                return compareApps(o1, o2);
            }

            public int compareApps(AppInfo a1, AppInfo a2) {
                int result = 0;

                // A higher prio sorts first. Comparing prio 5 with prio 2 gives 2 - 5 = -3, so 5
                // goes first. Collections.sort is stable, so equal priorities keep their file
                // order.
                result += a2.priority - a1.priority;

                return result;
            }
        });
    }

    /**
     * The string argument is unused. The listener receives the shared apps list itself.
     */
    public void deliverResult(String s) {
        if (listener != null) listener.onAppsLoaded(apps);
    }
}
