/*
 * Keeps call-recording metadata in one SQLite table behind a single shared helper instance.
 * getInstance first moves a database file from a folder on external storage into the app's
 * database path, then builds the helper. Every row becomes a CallRecord through readCall. readCall
 * overlays contact names from preferences, flags recent calls and looks up the contact list
 * position. Each read or write runs in its own transaction, committed only when
 * setTransactionSuccessful is reached, so a failed insert or an empty result rolls back.
 * queryCalls and deleteOldCalls also prune rows, and deleteOldCalls deletes recording files too.
 */
package com.dallavan.callrecorder.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dallavan.callrecorder.model.CallRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CallDatabase extends SQLiteOpenHelper {

    private static final boolean DEBUG = false;
    /**
     * Changing this makes SQLiteOpenHelper call onUpgrade on databases created with the old
     * number.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "callRecorder";
    /**
     * Path under the external storage root that getInstance creates and checks for a database file
     * to move into app storage.
     */
    private static final String DB_DIR = "CallRecorder" + File.separator + ".db";

    private static final String TABLE_CALLS = "calls";
    private static final String COL_ID = "id";
    private static final String COL_PHONE_NUMBER = "phoneNumber";
    private static final String COL_PEOPLE_NAME = "peopleName";
    /**
     * Holds AppUtils.toEnglishName of the name, written on every insert or update so searchCalls
     * can match it alongside the raw name.
     */
    private static final String COL_PEOPLE_NAME_EN = "peopleNameEn";
    private static final String COL_TYPE = "type";
    private static final String COL_CALL_AT = "callAt";
    private static final String COL_NOTE = "note";
    private static final String COL_IS_FAV = "isFav";
    private static final String COL_FILE_PATH = "filePath";
    private static final String COL_FILE_DURATION = "fileDuration";
    private static final String COL_CREATE_DAY = "createDay";

    private static final String TAG = "DatabaseHelper";

    /**
     * Weak so the helper does not keep a context alive; readCall dereferences it through get() for
     * preferences and contact lookups.
     */
    private WeakReference<Context> contextRef;

    /**
     * Shared helper; queryCalls and deleteOldCalls set it back to null when opening the database
     * throws, so the next getInstance builds a new one.
     */
    private static CallDatabase instance = null;

    /**
     * Synchronized so that only one caller can create the helper or run the file move; the
     * external folder is checked and created on every call, even when an instance already exists.
     */
    public synchronized static CallDatabase getInstance(Context context) {
        final File folder = new File(Environment.getExternalStorageDirectory() + File.separator + DB_DIR);
        if (!folder.exists())
            folder.mkdirs();

        // The file move runs only before the first instance is built.
        if (instance == null) {
            AppLog.log("_instance == null");
            // the database of earlier versions moves from shared storage into the app's own folder
            File old = new File(folder, DB_NAME);
            File db = context.getDatabasePath(DB_NAME);
            // Copies only when the old file exists and the app database does not, so an existing
            // app database is never overwritten.
            if (old.exists() && !db.exists()) {
                try {
                    // The database directory may not exist before the first open, and
                    // FileOutputStream cannot create missing parent folders.
                    db.getParentFile().mkdirs();
                    FileInputStream in = new FileInputStream(old);
                    FileOutputStream out = new FileOutputStream(db);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                    in.close();
                    out.close();
                    // The source is removed only after the whole copy has been written.
                    old.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes a partial copy, so the helper creates a fresh database through
                    // onCreate instead of opening a truncated file.
                    db.delete();
                }
            }
            // Uses the application context, so the long-lived singleton does not hold on to an
            // activity.
            instance = new CallDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public CallDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // INTEGER PRIMARY KEY makes id an alias of the rowid, so SQLite assigns it when
            // insertCall leaves it out; if this statement throws, the error is only logged and no
            // table exists.
            db.execSQL("CREATE TABLE " + TABLE_CALLS + "("
                    + COL_ID + " INTEGER PRIMARY KEY,"
                    + COL_PHONE_NUMBER + " TEXT,"
                    + COL_PEOPLE_NAME + " TEXT,"
                    + COL_PEOPLE_NAME_EN + " TEXT,"
                    + COL_TYPE + " INTEGER,"
                    + COL_CALL_AT + " LONG,"
                    + COL_NOTE + " TEXT,"
                    + COL_IS_FAV + " INTEGER,"
                    + COL_FILE_PATH + " TEXT,"
                    + COL_FILE_DURATION + " LONG,"
                    + COL_CREATE_DAY + " LONG" + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLS);
        }
    }


    // CRUD operation

    public boolean insertCall(CallRecord call) {
        // Returns false without committing if insert reports -1 or throws, and true only after the
        // transaction is marked successful.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COL_PEOPLE_NAME, call.getName());
            values.put(COL_PEOPLE_NAME_EN, AppUtils.toEnglishName(call.getName()));
            values.put(COL_TYPE, call.getType());
            values.put(COL_CALL_AT, call.getCallAt());
            values.put(COL_NOTE, call.getNote());
            // readCall treats only the stored value 1 as favorite.
            values.put(COL_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COL_FILE_PATH, call.getFilePath());
            values.put(COL_FILE_DURATION, call.getDuration());
            values.put(COL_CREATE_DAY, call.getCreateDay());
            // Returning here still runs the finally block, and endTransaction without
            // setTransactionSuccessful rolls the insert back.
            if (db.insert(TABLE_CALLS, null, values) == -1)
                return false;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to add call to database");
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns null when no row has this id or the query throws; the transaction is marked
     * successful only when a row was found.
     */
    public CallRecord getCallById(int id) {
        CallRecord call = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_CALLS, null, COL_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                call = readCall(cursor);
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get call from database");
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
        return call;
    }

    /**
     * Reads the cursor's current row without moving it. The stored name is only the default: a
     * contact-name preference keyed by phone number wins. For example, a preference "0901" to
     * "Mom" yields "Mom" whatever peopleName holds.
     */
    private CallRecord readCall(Cursor cursor) {
        if (cursor == null)
            return null;
        CallRecord call = new CallRecord();
        call.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        call.setPhoneNumber(cursor.getString(cursor.getColumnIndex(COL_PHONE_NUMBER)));
        /* name */
        SharedPreferences preferences = AppUtils.getContactNamePreferences(contextRef.get());
        String name = preferences.getString(call.getPhoneNumber(), cursor.getString(cursor.getColumnIndex(COL_PEOPLE_NAME)));
        call.setName(name);
        call.setType(cursor.getInt(cursor.getColumnIndex(COL_TYPE)));
        call.setCallAt(cursor.getLong(cursor.getColumnIndex(COL_CALL_AT)));
        call.setNote(cursor.getString(cursor.getColumnIndex(COL_NOTE)));
        int fav = cursor.getInt(cursor.getColumnIndex(COL_IS_FAV));
        call.setFavorite(fav == 1);
        call.setFilePath(cursor.getString(cursor.getColumnIndex(COL_FILE_PATH)));
        call.setDuration(cursor.getLong(cursor.getColumnIndex(COL_FILE_DURATION)));
        call.setCreateDay(cursor.getString(cursor.getColumnIndex(COL_CREATE_DAY)));

        /* calls made within the last 5 minutes */
        long timeIntervals = System.currentTimeMillis() - call.getCallAt();
        // 300000 ms is 5 × 60 × 1000; the flag depends on the clock at read time, so the same row
        // can read differently later.
        if (timeIntervals < 300000)
            call.recent = true;

        /* get position in contacts */
        call.setListPosition(AppUtils.getContactPosition(contextRef.get(), call.getPhoneNumber()));
        return call;
    }

    /**
     * Removes non-favorite calls older than the age chosen in the auto_delete_record preference,
     * deleting both the row and its recording file, all in one transaction.
     */
    public void deleteOldCalls(Context context) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                // Every row is read and checked on its own; the descending order does not end the
                // scan early.
                cursor = db.query(TABLE_CALLS, null, null, null, null, null, COL_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {

                    SharedPreferences preferences = AppUtils.getPreferences(context.getApplicationContext());
                    // This default of one day applies only when the preference holds a value
                    // outside 0 to 5.
                    long deleteAfter = 24 * 60 * 60 * 1000;
                    // Maps the setting to an age: 0 turns deletion off, and 1, 2, 3, 4, 5 mean 1,
                    // 2, 7, 14 and 30 days.
                    switch (preferences.getInt("auto_delete_record", 0)) {
                        case 0:
                            deleteAfter = 0;
                            break;
                        case 1:
                            deleteAfter = 24 * 60 * 60 * 1000;
                            break;
                        case 2:
                            deleteAfter = 24 * 60 * 60 * 1000 * 2;
                            break;
                        case 3:
                            deleteAfter = 24 * 60 * 60 * 1000 * 7;
                            break;
                        case 4:
                            deleteAfter = 24 * 60 * 60 * 1000 * 14;
                            break;
                        case 5:
                            // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647,
                            // so the long literal is needed here; 14 days, 1,209,600,000 ms, still
                            // fits in an int.
                            deleteAfter = 24L * 60 * 60 * 1000 * 30;
                            break;
                    }

                    long time = System.currentTimeMillis();
                    do {
                        CallRecord call = readCall(cursor);
                        // delete db
                        if (!call.isFavorite() && deleteAfter != 0 && time - call.getCallAt() >= deleteAfter) {
                            db.delete(TABLE_CALLS, COL_ID + "=?", new String[]{String.valueOf(call.getId())});

                            // delete file
                            File file = new File(call.getFilePath());
                            if (file.exists()) {
                                boolean isSuccess = file.delete();
                                if (isSuccess) {
                                    AppLog.print("delete " + call.getFilePath());
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                    // Commits the deletions; an empty table never reaches this point and has
                    // nothing to commit.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null)
                    cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            // Reached when opening the database fails; closing and clearing the singleton makes
            // the next getInstance reopen it.
            e.printStackTrace();
            close();
            instance = null;
        }
    }

    /**
     * Runs the given selection with its arguments, or all rows when both are null, newest first.
     * Rows whose recording file no longer exists are deleted in the same transaction, so the list
     * only holds calls with a file on disk.
     */
    public List<CallRecord> queryCalls(String selection, String[] selectionArgs) {
        List<CallRecord> calls = new ArrayList<CallRecord>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_CALLS, null, selection, selectionArgs, null, null, COL_CALL_AT + " DESC");
                if (cursor.moveToFirst()) {
                    do {
                        CallRecord call = readCall(cursor);
                        if (new File(call.getFilePath()).exists()) {
                            calls.add(call);
                        } else { // xoa neu ton tai trong db ma khong ton tai file
                            db.delete(TABLE_CALLS, COL_ID + "=?", new String[]{String.valueOf(call.getId())});
                        }
                    } while (cursor.moveToNext());
                    // Makes those deletions permanent; with no matching rows there is nothing to
                    // commit.
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error while trying to get all calls from database");
            } finally {
                if (cursor != null)
                    cursor.close();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
            instance = null;
        }
        return calls;
    }

    public List<CallRecord> getAllCalls() {
        return queryCalls(null, null);
    }

    public List<CallRecord> getIncomingCalls() {
        // Matches type 1, which TYPE_DEFAULT shares with TYPE_INCOMING.
        return queryCalls(COL_TYPE + "=?", new String[]{String.valueOf(CallRecord.TYPE_INCOMING)});
    }

    public List<CallRecord> getOutgoingCalls() {
        return queryCalls(COL_TYPE + "=?", new String[]{String.valueOf(CallRecord.TYPE_OUTGOING)});
    }

    public List<CallRecord> getFavoriteCalls() {
        // Matches the 1 that insertCall and updateCall store for favorites.
        return queryCalls(COL_IS_FAV + "=?", new String[]{String.valueOf(1)});
    }

    public List<CallRecord> getCallsByNumber(String number) {
        // Exact match on the stored number string; no normalisation is applied.
        return queryCalls(COL_PHONE_NUMBER + "=?", new String[]{number});
    }

    /**
     * Returns an empty list for null, "" or a single space without opening the database. Other
     * input is wrapped in % for a substring LIKE on name, number and English name; for example,
     * "09" becomes "%09%". Unlike queryCalls, rows are not checked for an existing file. A % or _
     * in the input also acts as a LIKE wildcard.
     */
    public List<CallRecord> searchCalls(final String number) {

        List<CallRecord> calls = new ArrayList<CallRecord>();
        if (TextUtils.isEmpty(number) || number.equals(" "))
            return calls;

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String where = number;
            if (where.length() != 0) {
                where = "%" + where + "%";
            }
            String rawQuery = "select * from " + TABLE_CALLS + " where " + COL_PEOPLE_NAME + " like ? or " + COL_PHONE_NUMBER +
                    " like ? or " + COL_PEOPLE_NAME_EN + " like ? order by " + COL_CALL_AT + " desc";

            // The same pattern fills all three placeholders, and SQLite's default LIKE ignores
            // ASCII case.
            cursor = db.rawQuery(rawQuery, new String[]{where, where, where});
            if (cursor.moveToFirst()) {
                do {
                    calls.add(readCall(cursor));
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to get all calls from database");
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
        return calls;
    }


    /**
     * Overwrites every column of the row with this id and recomputes peopleNameEn. Returns the
     * number of rows changed, which is 0 when the id is absent, or -1 when the update throws.
     */
    public int updateCall(CallRecord call) {
        int res = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_PHONE_NUMBER, call.getPhoneNumber());
            values.put(COL_PEOPLE_NAME, call.getName());
            values.put(COL_PEOPLE_NAME_EN, AppUtils.toEnglishName(call.getName()));
            values.put(COL_TYPE, call.getType());
            values.put(COL_CALL_AT, call.getCallAt());
            values.put(COL_NOTE, call.getNote());
            values.put(COL_IS_FAV, call.isFavorite() ? 1 : 0);
            values.put(COL_FILE_PATH, call.getFilePath());
            values.put(COL_FILE_DURATION, call.getDuration());
            values.put(COL_CREATE_DAY, call.getCreateDay());
            res = db.update(TABLE_CALLS, values, COL_ID + "=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }

        return res;
    }

    /**
     * Renames every row that has this number, so three recordings of one number return 3. The
     * outer catch covers a failure to open the database, which leaves -1.
     */
    public int updatePeopleName(String phoneNumber, String peopleName){
        int res = -1;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put(COL_PEOPLE_NAME, peopleName);
                values.put(COL_PEOPLE_NAME_EN, AppUtils.toEnglishName(peopleName));
                res = db.update(TABLE_CALLS, values, COL_PHONE_NUMBER + "=?", new String[]{phoneNumber});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public List<String> getPhoneNumbers() {
        List<String> list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            // Grouping by phone number yields one entry per distinct number; no order is
            // requested.
            Cursor cursor = db.query(TABLE_CALLS, new String[]{COL_PHONE_NUMBER}, null, null, COL_PHONE_NUMBER, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex(COL_PHONE_NUMBER)));
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return list;
    }

    /**
     * Returns the stored name of the first matching row, limited by "1", or null when none
     * matches. Unlike readCall, it does not apply the contact-name preference.
     */
    public String getPeopleName(String number) {
        String name = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_CALLS, new String[]{COL_PEOPLE_NAME}, COL_PHONE_NUMBER + "=?", new String[]{number}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(COL_PEOPLE_NAME));
            }
            if (cursor != null)
                cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return name;
    }

    /**
     * Removes only the row with this id and leaves the recording file on disk; returns the row
     * count, or -1 when delete throws.
     */
    public int deleteCall(CallRecord call) {
        int res = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            res = db.delete(TABLE_CALLS, COL_ID + "=?", new String[]{String.valueOf(call.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to update call from database");
        } finally {
            db.endTransaction();
        }

        return res;
    }
}
