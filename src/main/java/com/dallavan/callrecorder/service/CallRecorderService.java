package com.dallavan.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Foreground service that follows phone state broadcasts and records each call from off-hook to
 * idle, then saves it to CallDatabase in the background.
 */
public class CallRecorderService extends Service {
    private static final String CHANNEL_ID = "call_recorder";
    private static final int SAMPLE_RATE = 44100;
    // in list_record_from order
    private static final int[] AUDIO_SOURCES = {MediaRecorder.AudioSource.VOICE_CALL, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER};

    private CallReceiver callReceiver;
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private Thread captureThread;
    /**
     * Set by the outgoing-call or ringing broadcast before off-hook, and cleared on idle.
     */
    private String number;
    private int type = CallRecord.TYPE_OUTGOING;
    private long startTime;
    private int bitrate;
    /**
     * Non-null while a recording is running; startRecording and stopRecording both key off it.
     */
    private String filePath;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches neither action and leaves the service as it is.
        String action = intent == null ? null : intent.getAction();
        if ("action_start_foreground".equals(action)) {
            // Id 1 is the running notification; the finished-call notice uses 2 so neither
            // replaces the other.
            startForeground(1, buildNotification(getString(R.string.msg_recorder_running)));
            // The null check keeps a repeated start action from registering a second receiver.
            if (callReceiver == null) {
                callReceiver = new CallReceiver();
                IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
                registerReceiver(callReceiver, filter);
            }
        } else if ("action_stop_foreground".equals(action)) {
            if (callReceiver != null) {
                unregisterReceiver(callReceiver);
                callReceiver = null;
            }
            stopForeground(true);
            stopSelf();
        }
        // If the process is killed, the last intent is redelivered, so the start action registers
        // the receiver again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String text) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void startRecording() {
        SharedPreferences prefs = AppUtils.getPreferences(this);
        // With no number received the name becomes "", so the file name starts with "_" and the
        // exclusion check still runs.
        if (number == null) {
            number = "";
        }
        // Skipped while already recording, when recording is off, or for an excluded number.
        // Entries must end in ';': "123;456;" becomes ";123;456;", which contains ";456;".
        if (filePath != null || !prefs.getBoolean("enable_record", false)
                || (";" + prefs.getString("excluded_numbers", "")).contains(";" + number + ";")) {
            return;
        }
        // The "record_from" preference indexes AUDIO_SOURCES, so it must stay within 0 to 4.
        int source = AUDIO_SOURCES[prefs.getInt("record_from", 0)];
        int format = prefs.getInt("format_type", 0);
        bitrate = prefs.getInt("bitrate_value", 0);
        startTime = System.currentTimeMillis();
        // Name pattern is "<number>_<yyyyMMdd>_<HHmmss>", local time.
        String name = number + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(startTime));
        // Format 1 gives .m4a, 2 gives .ogg, anything else .mp3; format 0 captures to this path
        // plus ".wav" and encodes to this path when the call ends.
        filePath = AppUtils.getStorePath(this) + File.separator + name + (format == 1 ? ".m4a" : format == 2 ? ".ogg" : ".mp3");
        try {
            if (format == 0) {
                startCapture(source, filePath + ".wav");
                return;
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(source);
            if (format == 1) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            }
            if (bitrate > 0) {
                // The preference is in kbps; MediaRecorder takes bits per second, so 128 becomes
                // 128000.
                mediaRecorder.setAudioEncodingBitRate(bitrate * 1000);
            }
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception ex) {
            AppLog.logError("start recording", ex.toString());
            // Clearing filePath lets the next off-hook try again and turns stopRecording into a
            // no-op.
            mediaRecorder = null;
            filePath = null;
        }
    }

    // MP3: 16-bit mono PCM into a WAV file, encoded when the call ends
    private void startCapture(int source, final String wavPath) {
        // The smallest buffer the platform accepts; each read takes at most this many bytes.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Started before the thread runs, or the loop's state check fails at once and only a
        // header is written.
        record.startRecording();
        audioRecord = record;
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RandomAccessFile file = null;
                try {
                    file = new RandomAccessFile(wavPath, "rw");
                    file.setLength(0);
                    // Reserve the 44-byte header, which needs the data length known only after
                    // capture ends.
                    file.write(new byte[44]);
                    byte[] buffer = new byte[bufferSize];
                    int length = 0;
                    // Ends when stopRecording calls audioRecord.stop().
                    while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            length += read;
                        }
                    }
                    // PCM header: byte rate 44100 * 2 = 88200 for 16-bit mono, block align 2, RIFF
                    // size 36 + data length. Sizes are 32-bit, enough for about 6.7 hours at 88200
                    // bytes a second.
                    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                    header.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16)
                            .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(length);
                    file.seek(0);
                    file.write(header.array());
                    file.close();
                } catch (Exception ex) {
                    AppLog.logError("capture", ex.toString());
                    try {
                        if (file != null)
                            file.close();
                    } catch (IOException ignored) {
                    }
                }
                // The capture thread releases the recorder itself, after the header is written or
                // the write failed.
                record.release();
            }
        });
        captureThread.start();
    }

    private void stopRecording() {
        if (filePath == null) {
            return;
        }
        // Field state is copied here before being cleared below, so the background task is
        // unaffected by the next call.
        final Thread capture = captureThread;
        final String kbps = String.valueOf(bitrate);
        // Duration is taken here, before the stop and encode work.
        final CallRecord record = new CallRecord(number, AppUtils.lookupContactName(this, number), type, startTime, "", false,
                filePath, System.currentTimeMillis() - startTime,
                new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(startTime)));
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException ex) {
                // no valid data was recorded: the file is no recording
                AppLog.logError("stop recording", ex.toString());
                new File(filePath).delete();
                record.setFilePath(null);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        } else {
            // A null mediaRecorder means the WAV capture path.
            try {
                audioRecord.stop();
            } catch (IllegalStateException ex) { // the capture failed and released it
                AppLog.logError("stop capture", ex.toString());
            }
            audioRecord = null;
            captureThread = null;
        }
        // Cleared at once so the next call can start while this one is still being encoded.
        filePath = null;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (capture != null) {
                    String wav = record.getFilePath() + ".wav";
                    try {
                        // Wait for the capture thread to finish writing the WAV header before
                        // encoding.
                        capture.join();
                        // Bitrate 0 leaves the encoder's default; otherwise "-b" takes kbps.
                        String[] args = "0".equals(kbps) ? new String[]{"--silent", wav, record.getFilePath()}
                                : new String[]{"--silent", "-b", kbps, wav, record.getFilePath()};
                        if (new de.sciss.jump3r.Main().run(args) != 0) {
                            throw new IOException("cannot write " + record.getFilePath());
                        }
                    } catch (Exception ex) {
                        AppLog.logError("encode", ex.toString());
                        // the raw capture stays as the recording, unless it holds no sound
                        new File(record.getFilePath()).delete();
                        // 44 bytes is the bare header, meaning no samples were captured.
                        record.setFilePath(new File(wav).length() > 44 ? wav : null);
                    }
                    // The WAV file is removed unless it became the recording.
                    if (!wav.equals(record.getFilePath())) {
                        new File(wav).delete();
                    }
                }
                // Nothing is stored when the file was discarded or the insert fails; the contact
                // name is cached under the number only after a saved call.
                if (record.getFilePath() == null || !CallDatabase.getInstance(CallRecorderService.this).insertCall(record)) {
                    return false;
                }
                if (record.getName() != null) {
                    AppUtils.getContactNamePreferences(CallRecorderService.this).edit()
                            .putString(record.getPhoneNumber(), record.getName()).apply();
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Sent whether or not the call was saved.
                sendBroadcast(new Intent(MainFragment.ACTION_FINISH_RECORD));
                if (saved && AppUtils.getPreferences(CallRecorderService.this).getBoolean("show_notification", false)) {
                    String who = record.getName() != null ? record.getName() : record.getPhoneNumber();
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                            .notify(2, buildNotification(getString(R.string.msg_call_recorded, who)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Outgoing or ringing broadcasts set number and type, off-hook starts recording, idle stops it
     * and resets.
     */
    private class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                type = CallRecord.TYPE_OUTGOING;
                return;
            }
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                // Android 9+ sends each state twice, once without the number
                if (incoming != null) {
                    number = incoming;
                }
                type = CallRecord.TYPE_INCOMING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                startRecording();
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                stopRecording();
                number = null;
                // Reset so the next call counts as outgoing until a ringing state says otherwise.
                type = CallRecord.TYPE_OUTGOING;
            }
        }
    }
}
