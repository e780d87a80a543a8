/*
 * Writes a fixed set of ad settings into the "AdmobAsyncTask" shared preferences on a background
 * thread. startAdConfigTasks launches this save alongside the country check. The stored values are
 * constants in code, not downloaded.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class AdmobConfigTask extends AsyncTask<Void, Void, Void> {
    /**
     * These are preference keys in the "AdmobAsyncTask" file. The enable flag is stored as the int
     * 1 or 0 rather than a boolean.
     */
    public static final String ADMOB_ENABLE_KEY = "Keys.KEY_ADMOB_ENABLE";
    public static final String ADMOB_ID_KEY = "Keys.KEY_ADMOB_ID";
    public static final String INT_PLUS_KEY = "Keys.KEY_INT_PLUS";
    public static final String INT_RANDOM_KEY = "Keys.KEY_INT_RANDOM";
    public static final String INT_SMART_KEY = "Keys.KEY_INT_SMART";
    public static final int INT_PLUS_MODE = 2;
    public static final int INT_SMART_MODE = 1;
    private static final String INT_SERIES_URL = "http://ads.example/data/int_series.txt";

    private Context context = null;
    private SharedPreferences prefs = null;
    private String packageName = null;

    /**
     * A static guard shared by all instances: a save that finds it set returns at once. The
     * finally block clears it even after an exception.
     */
    private static boolean running = false;

    @Override
    protected Void doInBackground(Void... params) {
        return saveAdConfig(params);
    }

    public AdmobConfigTask(Context context) {
        this.context = context;

        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("AdmobAsyncTask", 0);

        packageName = context.getPackageName();
    }

    protected Void saveAdConfig(Void... params) {
        if (running) return null;

        try {
            running = true;

            boolean enabled = true;

            // Each put uses its own editor and apply, so the writes are queued asynchronously one
            // by one rather than as a single commit.
            prefs.edit().putInt(ADMOB_ENABLE_KEY, enabled ? 1 : 0).apply();

            prefs.edit().putString(ADMOB_ID_KEY, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").apply();
            prefs.edit().putInt(INT_PLUS_KEY, 2).apply();
            prefs.edit().putInt(INT_RANDOM_KEY, 3).apply();
            prefs.edit().putInt(INT_SMART_KEY, 1).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            running = false;
        }

        return null;
    }

    /**
     * Both tasks use the thread pool executor, so they run in parallel instead of queuing on the
     * serial default executor.
     */
    public static void startAdConfigTasks(Context context) {
        new AdmobConfigTask(context).executeOnExecutor(THREAD_POOL_EXECUTOR);
        new VietnamCheckTask(context).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
