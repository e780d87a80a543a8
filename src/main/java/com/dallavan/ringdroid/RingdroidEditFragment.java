/*
 * Screen for trimming a recording: two seek bars set the start and end in milliseconds, a player
 * previews the chosen range, and save writes a new file next to the source. onCreate prepares the
 * player, onViewCreated sizes both bars to its duration, and a polling runnable pauses preview at
 * the end mark. Saving runs off the main thread: MP3 files are cut by copying whole MPEG frames,
 * others by remuxing samples with MediaExtractor and MediaMuxer, then the target fragment is told
 * the new path.
 */
package com.dallavan.ringdroid;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.fragment.BaseFragment;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.lockscreen.recorder.callrecorder.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Locale;

public class RingdroidEditFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Bitrates in kbit/s by the header's 4-bit index; index 0 and 15 are rejected before use.
     */
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Sample rates by header index for MPEG-1; sampleRate halves or quarters them for MPEG-2 and
     * 2.5.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private String filePath;
    private MediaPlayer player;
    private boolean prepared;
    private SeekBar startBar, endBar;
    private TextView startText, endText;
    private ImageView playButton;
    /**
     * Created with the fragment on the main thread, so endChecker runs there and may touch the
     * views.
     */
    private Handler handler = new Handler();
    private Runnable endChecker = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms and pauses once playback reaches the end bar's position or has
            // stopped.
            if (player.isPlaying() && player.getCurrentPosition() < endBar.getProgress())
                handler.postDelayed(this, 100);
            else stopPlaying();
        }
    };

    public interface RingdroidListener {
        void onRingtoneCut(String path);
    }

    public static RingdroidEditFragment newInstance(String filePath, boolean wasGetContentIntent) {
        RingdroidEditFragment fragment = new RingdroidEditFragment();
        Bundle args = new Bundle();
        args.putString("extra_file_path", filePath);
        args.putBoolean("was_get_content_intent", wasGetContentIntent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getArguments().getString("extra_file_path");
        // Prepared synchronously; if it fails, prepared stays false, the bars get a duration of 0
        // and play does nothing.
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ringdroid_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_cut_record);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        int duration = prepared ? player.getDuration() : 0;
        ((TextView) view.findViewById(R.id.text_duration))
                .setText(getString(R.string.cut_duration, AppUtils.formatDuration(duration)));
        startText = (TextView) view.findViewById(R.id.text_start);
        endText = (TextView) view.findViewById(R.id.text_end);
        startBar = (SeekBar) view.findViewById(R.id.seek_bar_start);
        endBar = (SeekBar) view.findViewById(R.id.seek_bar_end);
        startBar.setMax(duration);
        endBar.setMax(duration);
        endBar.setProgress(duration);
        // Called once by hand so both time labels show their values before the user touches a bar.
        onProgressChanged(startBar, 0, false);
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        playButton = (ImageView) view.findViewById(R.id.btn_play_pause);
        playButton.setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play_pause:
                if (player.isPlaying()) {
                    stopPlaying();
                } else if (prepared) {
                    // Preview always starts from the start bar's position.
                    player.seekTo(startBar.getProgress());
                    player.start();
                    playButton.setImageResource(R.drawable.ic_play);
                    handler.post(endChecker);
                }
                break;
            case R.id.btn_save:
                // An end at or before the start is refused, since the cut would be empty.
                if (endBar.getProgress() <= startBar.getProgress()) {
                    ToastUtils.show(getActivity(), getString(R.string.msg_cut_invalid_range), Toast.LENGTH_SHORT);
                } else {
                    stopPlaying();
                    saveCut(startBar.getProgress(), endBar.getProgress());
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both labels are refreshed whichever bar moved.
        startText.setText(getString(R.string.cut_start, AppUtils.formatDuration(startBar.getProgress())));
        endText.setText(getString(R.string.cut_end, AppUtils.formatDuration(endBar.getProgress())));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPlaying();
    }

    @Override
    public void onDestroy() {
        // Pending checks are removed before release so endChecker never calls a released player.
        handler.removeCallbacks(endChecker);
        player.release();
        super.onDestroy();
    }

    private void stopPlaying() {
        if (player.isPlaying()) player.pause();
        handler.removeCallbacks(endChecker);
        playButton.setImageResource(R.drawable.ic_pause);
    }

    private void saveCut(final long startMs, final long endMs) {
        int dot = filePath.lastIndexOf('.');
        // The original extension picks the cut method and is kept, so "/x/rec.ogg" becomes
        // "/x/rec_cut_<millis>.ogg".
        final String ext = filePath.substring(dot).toLowerCase(Locale.US);
        final String outPath = filePath.substring(0, dot) + "_cut_" + System.currentTimeMillis() + filePath.substring(dot);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // ".mp3" is cut frame by frame, ".ogg" is remuxed to OGG, and any other
                    // extension is remuxed to MPEG-4.
                    if (ext.equals(".mp3")) cutMp3(filePath, outPath, startMs, endMs);
                    else cutSamples(filePath, outPath, startMs, endMs, ext.equals(".ogg")
                            ? MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed cut deletes any partial output file.
                    new File(outPath).delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // The fragment may have been removed while the cut ran; without this check
                // getActivity and getTargetFragment would be used after detach.
                if (!isAdded()) return;
                if (done) {
                    ((RingdroidListener) getTargetFragment()).onRingtoneCut(outPath);
                    goBack();
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.msg_cut_fail), Toast.LENGTH_SHORT);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // copies the MPEG audio frames that start within [startMs, endMs)
    private static void cutMp3(String in, String out, long startMs, long endMs) throws IOException {
        RandomAccessFile file = new RandomAccessFile(in, "r");
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(out));
            // Large enough for the longest Layer III frame: 144000 * 320 / 32000 + 1 padding byte
            // = 1441.
            byte[] frame = new byte[1441];
            long size = file.length();
            // Scanning starts right after any ID3v2 tag, since its bytes could look like frame
            // headers.
            long pos = id3Size(file);
            double time = 0;
            boolean first = true;
            // The loop stops at end of file or once the running time reaches endMs, so a frame
            // that starts before the end is kept whole.
            while (pos + 4 <= size && time < endMs) {
                file.seek(pos);
                int header = file.readInt();
                int length = frameLength(header);
                // No valid header here, so the scan steps one byte and tries again.
                if (length == 0) {
                    pos++;
                    continue;
                }
                if (first) {
                    // an encoder's "Xing" / "Info" frame follows the CRC and side information: not sound, skipped
                    first = false;
                    // Channel mode 3 is mono; side information is 17 or 32 bytes for MPEG-1 and 9
                    // or 17 for MPEG-2, plus 2 CRC bytes when the protection bit is 0.
                    boolean mono = ((header >> 6) & 3) == 3;
                    file.seek(pos + 4 + (((header >> 16) & 1) == 0 ? 2 : 0)
                            + (((header >> 19) & 3) == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17)));
                    int tag = file.readInt();
                    // The tag is compared as four big-endian ASCII bytes; such a frame is skipped
                    // and adds no time.
                    if (tag == 0x58696E67 || tag == 0x496E666F) {
                        pos += length;
                        continue;
                    }
                }
                // Frames before the start mark are passed over but still counted toward the
                // running time.
                if (time >= startMs) {
                    file.seek(pos);
                    os.write(frame, 0, file.read(frame, 0, length));
                }
                // Each frame holds 1152 samples in MPEG-1 and 576 otherwise; at 44100 Hz one
                // MPEG-1 frame adds about 26.12 ms.
                time += (((header >> 19) & 3) == 3 ? 1152000.0 : 576000.0) / sampleRate(header);
                pos += length;
            }
        } finally {
            file.close();
            if (os != null) os.close();
        }
    }

    private static long id3Size(RandomAccessFile file) throws IOException {
        byte[] tag = new byte[10];
        // Any read shorter than 10 bytes or a header not beginning with "ID3" means no tag, so
        // scanning starts at 0.
        if (file.read(tag) < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3') return 0;
        // The tag size is four 7-bit bytes plus the 10-byte header: bytes 0, 0, 2, 1 give 2 << 7 |
        // 1 = 257, so frames start at 267.
        return 10 + ((tag[6] & 0x7f) << 21 | (tag[7] & 0x7f) << 14 | (tag[8] & 0x7f) << 7 | (tag[9] & 0x7f));
    }

    // Layer III frame size in bytes, 0 when the header is not a valid one
    private static int frameLength(int header) {
        int version = (header >> 19) & 3, bitrate = (header >> 12) & 15;
        // Rejects a header without the 11 sync bits, with the reserved version 1, not Layer III,
        // with a free or bad bitrate, or a reserved sample rate.
        if ((header & 0xFFE00000) != 0xFFE00000 || version == 1 || ((header >> 17) & 3) != 1
                || bitrate == 0 || bitrate == 15 || ((header >> 10) & 3) == 3) return 0;
        // MPEG-1 at 128 kbit/s and 44100 Hz without padding gives 144000 * 128 / 44100 = 417
        // bytes; bit 9 adds the padding byte.
        if (version == 3) return 144000 * MPEG1_BITRATES[bitrate] / sampleRate(header) + ((header >> 9) & 1);
        return 72000 * MPEG2_BITRATES[bitrate] / sampleRate(header) + ((header >> 9) & 1);
    }

    private static int sampleRate(int header) {
        int version = (header >> 19) & 3;
        // Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5, so index 0 gives 44100, 22050 or
        // 11025.
        return SAMPLE_RATES[(header >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static void cutSamples(String in, String out, long startMs, long endMs, int format) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(in);
            // Only the first track is copied, with its format unchanged, so samples are written
            // without re-encoding.
            extractor.selectTrack(0);
            muxer = new MediaMuxer(out, format);
            int track = muxer.addTrack(extractor.getTrackFormat(0));
            muxer.start();
            // Seeking lands on the sync sample at or before the start; earlier samples are then
            // skipped by the check below.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // readSampleData returns a negative size at end of stream; a sample at or past the end
            // mark also stops the loop.
            while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() < endMs * 1000) {
                if (extractor.getSampleTime() >= startMs * 1000) {
                    // Times are shifted so the output starts at zero: a sample at 5200000 µs with
                    // a start of 5000 ms becomes 200000 µs.
                    info.presentationTimeUs = extractor.getSampleTime() - startMs * 1000;
                    info.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) muxer.release();
        }
    }
}
