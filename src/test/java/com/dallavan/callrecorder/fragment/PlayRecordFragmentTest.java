/*
 * Tests the player screen: opening it from the newest record of a number, pausing, seeking, and
 * stepping through that number's records with next and previous. Three records share one number
 * and only the two newest get media info, so stepping onto the oldest must end in the error toast.
 * The fragment's private player field is read by reflection to check what is playing.
 */
package com.dallavan.callrecorder.fragment;

import android.media.MediaPlayer;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.TestApp;
import com.dallavan.callrecorder.model.CallRecord;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static com.dallavan.callrecorder.adapters.CallSectionAdapterTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayRecordFragmentTest {

    @After
    public void tearDown() {
        TestApp.resetDatabase();
    }

    private static DataSource source(CallRecord record) {
        return DataSource.toDataSource(record.getFilePath());
    }

    @Test
    public void playsPausesSeeksAndSteps() {
        long now = System.currentTimeMillis();
        TestApp.insertRecord("0931", null, CallRecord.TYPE_INCOMING, now - 2000, false); // no media info: unplayable
        CallRecord second = TestApp.insertRecord("0931", null, CallRecord.TYPE_INCOMING, now - 1000, false);
        // first is the newest, so it is row 1 under the today header and the first entry in the
        // player's list.
        CallRecord first = TestApp.insertRecord("0931", null, CallRecord.TYPE_OUTGOING, now, false);
        for (CallRecord record : new CallRecord[]{first, second}) {
            ShadowMediaPlayer.addMediaInfo(source(record), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        MainActivity activity = TestApp.startMain();
        FragmentManager fm = activity.getSupportFragmentManager();
        View list = loaded(((MainFragment) fm.findFragmentById(R.id.main_layout)).getCallListFragment(0));
        ((RecyclerView) list.findViewById(R.id.rv_call)).getChildAt(1).performClick();
        // The player's list must hold all three records of 0931, the unplayable one included.
        TestApp.waitFor(() -> fm.findFragmentById(R.id.main_layout) instanceof PlayRecordFragment && ((RecyclerView)
                fm.findFragmentById(R.id.main_layout).getView().findViewById(R.id.rv_call)).getChildCount() == 3);

        PlayRecordFragment fragment = (PlayRecordFragment) fm.findFragmentById(R.id.main_layout);
        View view = fragment.getView();
        // Read by field name, so renaming player breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(fragment, "player");
        assertTrue(player.isPlaying());
        assertEquals(source(first), shadowOf(player).getDataSource());
        view.findViewById(R.id.btn_play_pause).performClick();
        TestApp.idleFor(100);
        assertFalse(player.isPlaying());
        ImageView state = (ImageView) ((RecyclerView) view.findViewById(R.id.rv_call)).getChildAt(0)
                .findViewById(R.id.iv_record_state);
        // While paused, the row of the current record shows the ic_pause drawable.
        assertEquals(R.drawable.ic_pause, shadowOf(state.getDrawable()).getCreatedFromResId());
        SeekBar seek = (SeekBar) view.findViewById(R.id.seek_bar_duration);
        seek.setProgress(50);
        // Seeking is applied when the touch ends, so the callback is called by hand after
        // setProgress; 50 must land at 30000 of the 60000 ms duration.
        fragment.onStopTrackingTouch(seek);
        TestApp.idleFor(100);
        assertEquals(30000, player.getCurrentPosition());
        View next = view.findViewById(R.id.btn_next);
        // Next moves to the older record and previous back to the newest, each loading its file
        // into the same player.
        next.performClick();
        assertEquals(source(second), shadowOf(player).getDataSource());
        view.findViewById(R.id.btn_pre).performClick();
        assertEquals(source(first), shadowOf(player).getDataSource());
        // Two steps from first reach the oldest record, which has no media info, so playing it
        // fails and the error toast shows.
        next.performClick();
        next.performClick();
        assertEquals(activity.getString(R.string.msg_error_play_record), ShadowToast.getTextOfLatestToast());
    }
}
