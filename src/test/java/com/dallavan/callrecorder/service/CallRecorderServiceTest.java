/*
 * Runs CallRecorderService under Robolectric with a fake microphone and drives it with phone state
 * and outgoing call broadcasts. It then checks the rows, files and notifications each call leaves
 * behind. setUp grants the permissions, turns recording on, installs the tone source and starts
 * the service in the foreground. Each test plays calls through call or phoneState and waits for
 * the service's finish broadcasts before reading CallDatabase. tearDown removes the audio source
 * and resets the database.
 */
package com.dallavan.callrecorder.service;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderServiceTest {
    private Application app;
    private ServiceController<CallRecorderService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        AppUtils.getPreferences(app).edit().putBoolean("enable_record", true).putInt("bitrate_value", 64).apply();
        // the microphone plays a 440 Hz tone
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    // The sample counter carries over between reads, so the wave stays continuous
                    // across buffers.
                    int sample;

                    @Override
                    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                        // Writes 16-bit little-endian samples two bytes at a time; an odd last
                        // byte is left untouched.
                        for (int i = offset; i + 1 < offset + size; i += 2) {
                            // This is a 440 Hz sine at a 44100 Hz sample rate with amplitude 8000.
                            // For example, sample 25 gives 8000·sin(2π·440·25/44100) =
                            // 8000·sin(1.567), which is about 8000.
                            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                            buffer[i] = (byte) s;
                            buffer[i + 1] = (byte) (s >> 8);
                        }
                        try {
                            // Each read takes about 20 ms, so capture is paced over time instead
                            // of filling the file at once.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // Turns an interrupt into a test failure instead of ignoring it.
                            throw new AssertionError(e);
                        }
                        // Reports the whole request as read, so the recorder never sees a short
                        // read.
                        return size;
                    }
                };
            }
        });
        // as MainFragment's switch starts it
        Intent start = new Intent(app, CallRecorderService.class).setAction("action_start_foreground");
        // Uses start id 1; the stop later reuses this controller with a new intent and id 2.
        controller = Robolectric.buildService(CallRecorderService.class, start).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        TestApp.resetDatabase();
    }

    private void phoneState(String state, String number) {
        // The incoming number is null except for ringing, as the call helper passes it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Gives the service time to act on each state before the next one arrives.
        TestApp.idleFor(150);
    }

    private void call(boolean incoming, String number) {
        // An incoming call rings with its number, and an outgoing call announces its number
        // through the new outgoing call broadcast. Both then go off hook and back to idle, which
        // ends the recording.
        if (incoming) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        } else {
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int finishBroadcasts(int expected) {
        // Polls up to 500 times, idling 20 ms on each pass and recounting every
        // ACTION_FINISH_RECORD broadcast sent so far. It stops once the count reaches expected and
        // returns the count, which is more than expected if extra broadcasts had arrived.
        int count = 0;
        for (int i = 0; i < 500 && count < expected; i++) {
            TestApp.idleFor(20);
            count = 0;
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (MainFragment.ACTION_FINISH_RECORD.equals(intent.getAction())) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void outgoingCallIsStoredAsMp3AndStopEndsListening() throws Exception {
        // The foreground start must already have posted its ongoing notification.
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        AppUtils.getPreferences(app).edit().putBoolean("show_notification", true).apply();
        TestApp.setContacts(new String[]{"0901234567", "Ana", null});
        call(false, "0901234567");
        assertEquals(1, finishBroadcasts(1));
        // With show_notification on, a finished recording posts notification id 2.
        assertNotNull(shadowOf(notifications()).getNotification(2));

        List<CallRecord> calls = CallDatabase.getInstance(app).getOutgoingCalls();
        assertEquals(1, calls.size());
        CallRecord record = calls.get(0);
        assertEquals("0901234567", record.getPhoneNumber());
        assertEquals("Ana", record.getName());
        assertEquals(CallRecord.TYPE_OUTGOING, record.getType());
        // With format_type unset the recording is an MP3 in the store path, and the .wav capture
        // beside it must be gone.
        assertTrue(record.getFilePath().startsWith(AppUtils.getStorePath(app)) && record.getFilePath().endsWith(".mp3"));
        assertTrue(record.getDuration() > 0);
        assertFalse(new File(record.getFilePath() + ".wav").exists());

        // The first 10 bytes are either an ID3v2 header or the start of the first MP3 frame.
        byte[] head = new byte[10];
        FileInputStream in = new FileInputStream(record.getFilePath());
        in.read(head);
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            // The ID3v2 size is four synchsafe bytes of 7 bits each; for example, 00 00 02 01
            // gives (2<<7)|1 = 257 bytes to skip after the 10-byte header.
            in.skip(((head[6] & 0x7f) << 21) | ((head[7] & 0x7f) << 14) | ((head[8] & 0x7f) << 7) | (head[9] & 0x7f));
            in.read(head);
        }
        in.close();
        // An MPEG audio frame starts with 11 sync bits set: 0xFF, then the top three bits of the
        // next byte.
        assertTrue((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);

        // The stop action arrives as a second start command; the service must stop itself and
        // unregister its phone state receiver.
        controller.withIntent(new Intent(app, CallRecorderService.class).setAction("action_stop_foreground")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)));
    }

    @Test
    public void excludedNumberAndRecordingOffLeaveNoRow() {
        // format_type 2 records OGG, and the excluded list holds two numbers separated by
        // semicolons.
        AppUtils.getPreferences(app).edit().putInt("format_type", 2).putString("excluded_numbers", "0900000001;0900000002;").apply();
        // An excluded number is not recorded.
        call(true, "0900000002");
        // With recording off, this outgoing call leaves nothing behind.
        AppUtils.getPreferences(app).edit().putBoolean("enable_record", false).apply();
        call(false, "0900000003");

        AppUtils.getPreferences(app).edit().putBoolean("enable_record", true).apply();
        call(true, "0900000004");
        // Only the last call sends a finish broadcast; the second count, taken after more idling,
        // shows that no late one came from the earlier calls.
        assertEquals(1, finishBroadcasts(1));
        TestApp.idleFor(100);
        assertEquals(1, finishBroadcasts(1));
        // OGG: Robolectric's MediaRecorder writes no file, so read rows without the file check
        List<CallRecord> rows = CallDatabase.getInstance(app).searchCalls("09000");
        assertEquals(1, rows.size());
        assertEquals("0900000004", rows.get(0).getPhoneNumber());
        assertEquals(CallRecord.TYPE_INCOMING, rows.get(0).getType());
        assertTrue(rows.get(0).getFilePath().endsWith(".ogg"));
        // show_notification was never set in this test, so no recording notification appears.
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void failedCaptureOrEncodingSavesOnlyWhatWasRecorded() throws Exception {
        AppUtils.getPreferences(app).edit().putBoolean("show_notification", true).apply();
        // the storage folder can't be made: the call's end neither crashes nor lists a recording
        File blocker = new File(AppUtils.getStorePath(app), "blocker");
        // A plain file sits where a directory is needed, so blocker/calls can never be created.
        assertTrue(blocker.createNewFile());
        AppUtils.getPreferences(app).edit().putString("store_path", blocker + "/calls").apply();
        call(false, "0900000005");
        // The failed call still sends its finish broadcast, but it adds no row and no
        // notification.
        assertEquals(1, finishBroadcasts(1));
        assertTrue(CallDatabase.getInstance(app).searchCalls("0900000005").isEmpty());
        assertNull(shadowOf(notifications()).getNotification(2));

        // the MP3 can't be written: the raw capture stays as the recording
        AppUtils.getPreferences(app).edit().remove("store_path").apply();
        // The call is begun by hand, so the MP3 target can be blocked while capture is still
        // running.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0900000006"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        for (File file : new File(AppUtils.getStorePath(app)).listFiles()) {
            if (file.getName().endsWith(".mp3.wav")) {
                // A non-empty directory at the MP3's path, found from the name of the .mp3.wav
                // capture, makes writing the MP3 fail.
                assertTrue(new File(file.getPath().replace(".wav", ""), "taken").mkdirs());
            }
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Expects two broadcasts, because the record of sent broadcasts still holds the first
        // call's.
        assertEquals(2, finishBroadcasts(2));
        List<CallRecord> calls = CallDatabase.getInstance(app).getOutgoingCalls();
        assertEquals(1, calls.size());
        // The capture file is kept as the recording and is longer than the 44-byte WAV header, so
        // audio was written.
        assertTrue(calls.get(0).getFilePath().endsWith(".mp3.wav") && new File(calls.get(0).getFilePath()).length() > 44);
    }

    @Test
    public void databaseMovesOffSharedStorage() {
        TestApp.insertRecord("0900000007", null, CallRecord.TYPE_INCOMING, System.currentTimeMillis(), false);
        // The row is written first; then the instance is reset and the file moved to the location
        // on shared storage.
        TestApp.resetDatabase();
        File old = new File(Environment.getExternalStorageDirectory(), "CallRecorder/.db/callRecorder");
        assertTrue(app.getDatabasePath("callRecorder").renameTo(old));
        // Opening the database again must find the row and move the file back into the app's
        // database directory.
        assertEquals(1, CallDatabase.getInstance(app).getIncomingCalls().size());
        assertFalse(old.exists());
        assertTrue(app.getDatabasePath("callRecorder").exists());
    }
}
