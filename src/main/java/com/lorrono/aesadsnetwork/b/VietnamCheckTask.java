/*
 * Decides whether the device is in Vietnam and records a true flag under IS_VN in the shared
 * preferences, which isVietnam reads back. The checks run from cheapest to most expensive: SIM
 * country, network country, the locale's country, and last an IP geolocation query. The flag is
 * only ever set to true and is never cleared.
 */
package com.lorrono.aesadsnetwork.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class VietnamCheckTask extends AsyncTask<Void, Void, Void> {
    private static final String IP_API_URL = "http://ip-api.com/json";

    public static final String IS_VN_KEY = "IS_VN";

    private Context context = null;
    private SharedPreferences prefs = null;

    private static boolean running = false;

    @Override
    protected Void doInBackground(Void... params) {
        return detectVietnam(params);
    }

    public VietnamCheckTask(Context context) {
        this.context = context;

        prefs = this.context.getSharedPreferences("AdmobAsyncTask", 0);

        // Once the flag is stored, this sets the shared guard so detectVietnam returns
        // immediately. That early return happens before the try, so its finally never clears the
        // guard, and it stays set for later instances too.
        if (prefs.getBoolean(IS_VN_KEY, false)) {
            running = true;
        }
    }

    protected Void detectVietnam(Void... params) {
        String line;

        if (running) return null;

        try {
            running = true;

            // The locale country is the device region setting, an uppercase code such as "VN", so
            // it is lowercased before comparison.
            String countryCodeValue = context.getResources().getConfiguration().locale.getCountry();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // getSystemService can return null on devices without telephony, and in that case the
            // SIM and network checks are skipped.
            if (tm != null) {
                String simCountryIso = tm.getSimCountryIso();
                String networkCountryIso = tm.getNetworkCountryIso();

                // Each early return inside the try still runs finally, which clears the guard.
                if (simCountryIso != null && simCountryIso.toLowerCase().equals("vn")) {
                    prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                    return null;
                }

                if (networkCountryIso != null && networkCountryIso.toLowerCase().equals("vn")) {
                    prefs.edit().putBoolean(IS_VN_KEY, true).apply();

                    return null;
                }
            }

            if (countryCodeValue != null) {
                if (countryCodeValue.toLowerCase().equals("vn")) {
                    prefs.edit().putBoolean(IS_VN_KEY, true).apply();

                    return null;
                }
            }

            // This point is reached only when no local signal says "vn". The network call blocks
            // this background thread.
            URL url = new URL(IP_API_URL);
            URLConnection conn = url.openConnection();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                            conn.getInputStream()));

            StringBuilder sb = new StringBuilder();

            while ((line = in.readLine()) != null)
            {
                sb.append(line);
            }
            in.close();

            // The whole response is joined and parsed as one JSON object. A missing city, country
            // or countryCode key throws into the catch, leaving the flag unchanged.
            JSONObject jsonObj = new JSONObject(sb.toString());

            String city = jsonObj.getString("city");
            String country = jsonObj.getString("country").toLowerCase();
            String countryCode = jsonObj.getString("countryCode").toLowerCase();

            // Either the country name "vietnam" or the code "vn" sets the flag. A non-match writes
            // nothing.
            if (country.equals("vietnam") || countryCode.equals("vn")) {
                prefs.edit().putBoolean(IS_VN_KEY, true).apply();
                Log.d("vn", "got vn here");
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
     * Reads the stored flag, which stays false until some check has stored true. It does not wait
     * for a check that is still running.
     */
    public static boolean isVietnam(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AdmobAsyncTask", 0);

        return prefs.getBoolean(IS_VN_KEY, false);
    }
}
