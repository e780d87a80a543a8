/*
 * Downloads a per-app list of promote and recovery codes and stores the entry whose id equals this
 * app's package name in the "AdmobAsyncTask" preferences. Only the first matching line is applied,
 * and lines shorter than five characters are skipped. The APP_CONFIG flag records whether this app
 * has codes, and the two code strings are saved exactly as given. Nothing is written when no line
 * matches or the download fails, so previously stored values remain.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PromoteCodeTask extends AsyncTask<Void, Void, Void> {
    public static final String APP_CONFIG_KEY = "APP_CONFIG";
    public static final String PROMOTE_CODES_KEY = "promote_codes";
    public static final String RECOVERY_CODES_KEY = "recovery_codes";
    private static final String PROMOTE_CODE_URL = "http://ads.example/data/promote_code.txt";

    private Context context = null;
    private SharedPreferences prefs = null;

    /**
     * A static guard: a call that finds it set returns at once. The finally block clears it, even
     * after an exception.
     */
    private static boolean running = false;

    @Override
    protected Void doInBackground(Void... params) {
        return fetchPromoteCodes(params);
    }

    public PromoteCodeTask(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("AdmobAsyncTask", 0);
    }

    /**
     * The arguments are unused, and the method always returns null. Its only output is the
     * preferences it writes.
     */
    protected Void fetchPromoteCodes(Void... params) {
        String line;

        if (running) return null;

        try {
            running = true;

            URL url = new URL(PROMOTE_CODE_URL);
            URLConnection conn = url.openConnection();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));

            String packageName = context.getPackageName();

            while ((line = in.readLine()) != null)
            {
                // Lines under five characters, such as blank lines, are skipped before parsing.
                if (line != null && line.length() >= 5) {
                    // Here a parse error is not caught per line. It leaves the loop through the
                    // outer catch, so no later lines are read.
                    JSONObject appConfigData = new JSONObject(line);

                    String specifyApp = appConfigData.getString("id");
                    String appTitle = appConfigData.getString("title");
                    // has_code is read as a string and then parsed, so a non-numeric value throws
                    // NumberFormatException and ends the scan.
                    int hasCode = Integer.parseInt(appConfigData.getString("has_code"));
                    String promote_code = appConfigData.getString("promote_codes");
                    String recovery_code = appConfigData.getString("recovery_codes");

                    Log.d("app_config", "id: " + specifyApp);

                    // An exact, case-sensitive match against the package name.
                    if (packageName.equals(specifyApp)) {
                        // Any has_code other than 1, such as 0 or 2, stores false.
                        if (hasCode == 1) {
                            prefs.edit().putBoolean(APP_CONFIG_KEY, true).apply();
                        } else {
                            prefs.edit().putBoolean(APP_CONFIG_KEY, false).apply();
                        }

                        prefs.edit().putString(PROMOTE_CODES_KEY, promote_code).apply();
                        prefs.edit().putString(RECOVERY_CODES_KEY, recovery_code).apply();
                        // Stops at the first match, so later lines with the same id are ignored.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            running = false;
        }

        return null;
    }

    /**
     * The thread pool executor lets this task run alongside the other tasks instead of queuing
     * behind them.
     */
    public static void startPromoteCodeTask(Context context) {
        new PromoteCodeTask(context).executeOnExecutor(THREAD_POOL_EXECUTOR);
    }
}
