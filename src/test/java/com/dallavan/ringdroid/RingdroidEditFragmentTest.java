package com.dallavan.ringdroid;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditFragmentTest {

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    @Test
    public void savesTheFramesOfTheChosenRangeAsANewRecord() throws Exception {
        // a 420-byte ID3 tag that starts like a frame, then 20 frames of MPEG1 Layer III 128 kbps 44.1 kHz
        // (26.12 ms each, odd ones padded), each payload filled with its index
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream(), expected = new ByteArrayOutputStream();
        // The syncsafe size bytes 3, 36 give 3 × 128 + 36 = 420: the 4 frame-like bytes plus 416
        // zeros. Syncing on FF FB inside the tag would shift every frame time.
        mp3.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 3, 36, (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0});
        mp3.write(new byte[416]);
        for (int i = 0; i < 20; i++) {
            // At 128 kbps and 44.1 kHz, 144 × 128000 / 44100 = 417 bytes, plus one when the
            // padding bit 0x02 is set; 1152 samples take 26.12 ms.
            byte[] frame = new byte[417 + i % 2];
            Arrays.fill(frame, (byte) i);
            System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) (0x90 | (i % 2) << 1), 0}, 0, frame, 0, 4);
            mp3.write(frame);
            // Frame 3 starts at 78.4 ms, 4 at 104.5, 11 at 287.3 and 12 at 313.5.
            if (i >= 4 && i < 12) expected.write(frame); // frames starting within [100 ms, 300 ms)
        }
        CallRecord record = TestApp.insertRecord("0941", "Lan", CallRecord.TYPE_INCOMING, System.currentTimeMillis(), false);
        FileOutputStream out = new FileOutputStream(record.getFilePath());
        out.write(mp3.toByteArray());
        out.close();
        // 522 ms is the length of the 20 frames (20 × 26.12), and preparation has no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getFilePath()), new ShadowMediaPlayer.MediaInfo(522, 0));

        MainActivity activity = TestApp.startMain();
        Fragment list = ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)).getCallListFragment(0);
        // Row 0 is a header, so row 1 is the one record.
        Fragment cutter = openCutter(activity, list, 1);
        View view = cutter.getView();
        ((SeekBar) view.findViewById(R.id.seek_bar_start)).setProgress(100);
        ((SeekBar) view.findViewById(R.id.seek_bar_end)).setProgress(300);
        MediaPlayer player = ReflectionHelpers.getField(cutter, "player");
        view.findViewById(R.id.btn_play_pause).performClick(); // plays the chosen part only
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, player.getCurrentPosition());
        // 500 ms runs past the 200 ms range but not to the 522 ms end, so playback must have
        // stopped at the end mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(player.isPlaying());
        assertEquals(300, player.getCurrentPosition());
        File cut = saveCut(activity, cutter, list, record.getFilePath(), 3); // header, 2 records

        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(cut.toPath()));
        List<CallRecord> calls = CallDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllCalls();
        assertEquals(2, calls.size());
        assertEquals(cut.getPath(), calls.get(0).getFilePath());
        assertEquals(209, calls.get(0).getDuration());

        // a cut from 0 of a recording made by jump3r leaves out the encoder's "Info" frame
        File wav = new File(cut.getParentFile(), "silence.wav");
        // 44100 bytes of 16-bit mono are 22050 frames, half a second of silence.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100]), new AudioFormat(44100, 16, 1, true, false),
                22050), AudioFileFormat.Type.WAVE, wav);
        new de.sciss.jump3r.Main().run(new String[]{"--silent", wav.getPath(), record.getFilePath()});
        // Row 2 is the original record, whose file jump3r has just overwritten.
        cutter = openCutter(activity, list, 2);
        ((SeekBar) cutter.getView().findViewById(R.id.seek_bar_end)).setProgress(100);
        // ISO-8859-1 maps each byte to one char, so the tag names can be searched as text.
        String head = new String(Files.readAllBytes(saveCut(activity, cutter, list, record.getFilePath(), 4).toPath()), 0, 64, "ISO-8859-1");
        assertFalse(head.contains("Info") || head.contains("Xing"));
    }

    /**
     * Opens the cutter for a row through its options sheet; each 300 ms idle lets the next screen
     * appear.
     */
    private static Fragment openCutter(MainActivity activity, Fragment list, int row) {
        TestApp.clickInRow((RecyclerView) list.getView().findViewById(R.id.rv_call), row, R.id.btn_record_options);
        TestApp.idleFor(300);
        CallActionSheet sheet = (CallActionSheet) list.getFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        sheet.getDialog().findViewById(R.id.action_cut).performClick();
        TestApp.idleFor(300);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Saves the cut of {@code original} and waits until the list is back with {@code rows} rows. */
    private static File saveCut(MainActivity activity, Fragment cutter, Fragment list, String original, int rows) throws Exception {
        File dir = new File(original).getParentFile();
        // Files that exist before saving are left out, so only the new cut matches.
        List<File> before = Arrays.asList(dir.listFiles());
        cutter.getView().findViewById(R.id.btn_save).performClick();
        File cut = null;
        // Polls for up to 250 × 20 ms = 5 s; if no cut appears, cut stays null and the next line
        // throws.
        for (int i = 0; i < 250 && cut == null; i++) {
            Thread.sleep(20);
            for (File file : dir.listFiles()) {
                if (file.getName().startsWith("0941_") && file.getName().contains("_cut_") && !before.contains(file)) cut = file;
            }
        }
        // Robolectric's retriever knows only registered metadata; 8 frames × 26.12 ms ≈ 209 ms.
        ShadowMediaMetadataRetriever.addMetadata(cut.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "209");
        TestApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MainFragment
                && ((RecyclerView) list.getView().findViewById(R.id.rv_call)).getAdapter().getItemCount() == rows);
        return cut;
    }
}
