/*
 * Downloads a line-based promo list over HTTP on a background thread and picks the first enabled
 * entry that is neither this app nor an installed package. Once that entry's icon has loaded, it
 * opens MyInterstitialActivity for it. Constructing the object starts the work at once, and
 * start() does nothing more than construct one. The background step returns the chosen AppInfo or
 * null, and onPostExecute passes it on the main thread to showAd, which hands the icon to Glide.
 */
package com.lorrono.aesadsnetwork;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.c.NotificationHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class InterstitialConfigFetcher {

    /**
     * The code expects each line at this address to be one JSON object with prio, title, id,
     * icon_url and enable fields.
     */
    private static final String INTERSTITIAL_CONFIG_URL = "http://ads-config.example/promo/my_interstitial.txt";
    private Context context = null;

    public InterstitialConfigFetcher(Context context) {
        this.context = context;
        fetchConfig();
    }

    public void fetchConfig() {
        // Read on the calling thread before the task starts, so the background code compares
        // entries against a captured string.
        final String ownPackageName = context.getPackageName();
        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this task in parallel with other
        // AsyncTasks instead of waiting in the default serial queue.
        new  AsyncTask<Void, Void, AppInfo>() {
            @Override
            protected AppInfo doInBackground(Void... params) {
                return fetchAppInfo(params);
            }

            @Override
            protected void onPostExecute(AppInfo appInfo) {
                showAd(appInfo);
            }

            // Lines are tried in file order and the first acceptable one wins; prio is read but
            // does not affect the choice. A line that is not valid JSON or lacks a field throws
            // inside the inner try and is skipped. A connection or read failure goes to the outer
            // catch, and the result is null.
            protected AppInfo fetchAppInfo (Void... params) {
                try {
                    URL url = new URL(INTERSTITIAL_CONFIG_URL);
                    URLConnection conn = url.openConnection();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while((line = reader.readLine()) != null) {
                        try {
                            final JSONObject jsonObject = new JSONObject(line);

                            AppInfo appInfo = new AppInfo();
                            appInfo.priority = jsonObject.getInt("prio");
                            appInfo.title = jsonObject.getString("title");
                            appInfo.id = jsonObject.getString("id");
                            appInfo.iconUrl = jsonObject.getString("icon_url");
                            // An entry qualifies only with enable equal to 1, an id that differs
                            // from this app's package name ignoring case, and no installed package
                            // of that id according to NotificationHelper.
                            if(jsonObject.getInt("enable") == 1 && !appInfo.id.equalsIgnoreCase(ownPackageName) && !NotificationHelper.isPackageInstalled(appInfo.id, context)) {
                                // The reader is closed before the early return, because the close
                                // after the loop is skipped on this path.
                                reader.close();
                                return appInfo;
                            }
                        } catch (Exception aE) {
                            aE.printStackTrace();
                        }
                    }
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            protected void showAd (AppInfo appInfo) {
                // A null result means no entry qualified or the download failed; in either case no
                // activity is started.
                if(appInfo != null) {
                    super.onPostExecute(appInfo);
                    final String id = appInfo.id;
                    final String iconUrl = appInfo.iconUrl;
                    // The activity is started only from the Glide callback, so if the icon fails
                    // to load nothing opens. The bitmap itself is not passed on; only the package
                    // id and icon URL go in the intent.
                    Glide.with(context).load(appInfo.iconUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            Intent mIntent = new Intent(context, MyInterstitialActivity.class);
                            // NEW_TASK is needed to start an activity from a non-activity context.
                            // Combined with it, CLEAR_TASK clears any existing task for the
                            // activity before it starts.
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            mIntent.putExtra("APP_PCK", id);
                            mIntent.putExtra("APP_URL_IMAGE", iconUrl);
                            context.startActivity(mIntent);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any Context works, but it is kept by the anonymous task and used after the download for
     * Glide and startActivity.
     */
    public static void start(Context context) {
        new InterstitialConfigFetcher(context);
    }
}
