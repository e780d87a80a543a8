/*
 * Static helpers shared by the app: preference files, the recordings folder, contact lookups,
 * avatar tinting and cropping, time and progress formatting, network and permission checks, store
 * and mail intents, and phone number country handling. Each method is independent and holds no
 * state beyond the constant avatar palette.
 */
package com.dallavan.callrecorder.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallavan.callrecorder.model.SortableContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Avatar palette of five colours, indexed by getColorFilter with the key modulo its length.
     */
    private static final int[] AVATAR_COLORS = {
            Color.parseColor("#ef5350"), Color.parseColor("#ab47bc"), Color.parseColor("#42a5f5"),
            Color.parseColor("#26a69a"), Color.parseColor("#ffa726")
    };

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Contact names and photos each have their own private preference file, separate from the
     * default preferences.
     */
    public static SharedPreferences getContactNamePreferences(Context context) {
        return context.getSharedPreferences("contact_names", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getContactPhotoPreferences(Context context) {
        return context.getSharedPreferences("contact_photos", Context.MODE_PRIVATE);
    }

    /**
     * Uses the "store_path" preference if one is set, otherwise a CallRecorder folder at the root
     * of external storage, and creates the folder on first use.
     */
    public static String getStorePath(Context context) {
        String path = getPreferences(context).getString("store_path", null);
        if (path == null) {
            path = Environment.getExternalStorageDirectory() + File.separator + "CallRecorder";
        }
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return path;
    }

    /**
     * Returns the display name of the first matching contact, or null when the number is empty,
     * READ_CONTACTS is not granted or nothing matches.
     */
    public static String lookupContactName(Context context, String number) {
        Cursor cursor = queryContact(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Returns the PhoneLookup _ID of the first match, or -1 in the same cases in which
     * lookupContactName returns null.
     */
    public static int getContactPosition(Context context, String number) {
        Cursor cursor = queryContact(context, number, ContactsContract.PhoneLookup._ID);
        int position = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0);
            }
            cursor.close();
        }
        return position;
    }

    /**
     * Returns null instead of querying when the number is empty or contacts permission is missing;
     * callers must close the cursor they get back.
     */
    private static Cursor queryContact(Context context, String number, String column) {
        if (TextUtils.isEmpty(number) || ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return context.getContentResolver().query(uri, new String[]{column}, null, null, null);
    }

    public static List<SortableContact> getContacts(Context context) {
        List<SortableContact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Keeps only digits and '+', so "(012) 345-678" becomes "012345678".
                String number = cursor.getString(0).replaceAll("[^0-9+]", "");
                contacts.add(new SortableContact(number, cursor.getString(1), cursor.getString(2)));
            }
            cursor.close();
        }
        return contacts;
    }

    public static String toEnglishName(String name) {
        if (name == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed: "Đà Nẵng" becomes "Đa Nang" here.
        String text = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // 'đ' and 'Đ' have no decomposition, so they are mapped by hand, giving "Da Nang".
        return text.replace('đ', 'd').replace('Đ', 'D');
    }

    public static int getNumberKey(String number, int n) {
        // Yields a value in 0..n-1 for positive n: a hash of -7 with n = 5 gives -2, then 2; null
        // gives 0.
        return number == null ? 0 : Math.abs(number.hashCode() % n);
    }

    public static ColorFilter getColorFilter(Context context, int key) {
        // SRC_ATOP paints the colour only over pixels the drawable already covers, keeping its
        // shape.
        return new PorterDuffColorFilter(AVATAR_COLORS[Math.abs(key) % AVATAR_COLORS.length], PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Centre-crops to a square of the shorter side and masks it to a circle: for 200x100 the size
     * is 100 and the crop starts at left 50.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle is.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * Takes milliseconds: 3725000 gives "1:02:05", 65000 gives "1:05"; the hour field appears only
     * from one hour up.
     */
    public static String formatDuration(long duration) {
        long seconds = duration / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static int calculateProgress(long position, long total) {
        // Percentage of total, 0 when total is not positive: 30000 of 120000 gives 25.
        return total <= 0 ? 0 : (int) (position * 100 / total);
    }

    public static int progressToTimer(int progress, int total) {
        // The cast to long keeps the product from overflowing int: 100 times 30000000 ms would
        // exceed the int range.
        return (int) ((long) progress * total / 100);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasDrivePermission(Context context) {
        // Drive access is gated on GET_ACCOUNTS alone.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestDrivePermission(Activity activity) {
        // The result comes back to the activity's onRequestPermissionsResult with request code
        // 200.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 200);
    }

    public static void openStorePage(Context context, String packageName) {
        // Prefers the market scheme and falls back to the web store page when no app can handle
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        // NEW_TASK lets this start an activity from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendEmail(Context context, String subject, String email) {
        // SENDTO with a mailto address limits the chooser to mail apps; the subject doubles as the
        // chooser title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty or missing SIM country yields "", as does a region the phone number library
        // maps to 0.
        String iso = manager.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) {
            return "";
        }
        // The library expects upper-case region codes, e.g. "vn" becomes "VN" and gives 84.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        return code == 0 ? "" : String.valueOf(code);
    }

    public static String formatPhoneNumber(String number, String countryCode) {
        // Turns an international number into its local form: "+84912345678" with "84" gives
        // "0912345678"; other numbers pass through.
        if (!TextUtils.isEmpty(countryCode) && number.startsWith("+" + countryCode)) {
            return "0" + number.substring(countryCode.length() + 1);
        }
        return number;
    }
}
