/*
 * Plays one call recording and lists the recordings that a database search on the same phone
 * number returns, so the user can switch between them, seek, and act on any entry. Playback starts
 * in onCreate from the file path argument, before the views exist. initViews then binds the
 * controls, and LoadRecordsTask fills the shared records list off the main thread and marks the
 * entry whose id equals currentCallId. playRecord reuses the single MediaPlayer, and the prepared
 * flag guards the calls that need a loaded source. progressUpdater polls the player on the main
 * Handler to drive the seek bar and elapsed label, and the options sheet and the cut editor report
 * back through listener callbacks.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.adapters.RecordAdapter;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.dallavan.callrecorder.view.ToastUtils;
import com.dallavan.ringdroid.RingdroidEditFragment;
import com.lockscreen.recorder.callrecorder.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayRecordFragment extends BaseFragment
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		CallActionSheet.CallActionListener, RingdroidEditFragment.RingdroidListener {
	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	private static final String ARG_EXTRA_CALL_ID = "extra_call_id";
	private static final String ARG_EXTRA_PHONE_NUMBER = "extra_phone_number";
	private static final String ARG_EXTRA_PEOPLE_NAME = "extra_people_name";
	private static final String ARG_EXTRA_FILE_PATH = "extra_file_path";
	/**
	 * Static, so it is shared by every instance; onItemOptions sets it to the number of the entry
	 * whose options were last opened.
	 */
	public static String selectedPhoneNumber;

	private List<CallRecord> records;
	private RecordAdapter adapter;
	private MediaPlayer player;
	/**
	 * True only while the player holds a prepared source; play/pause, the duration label and
	 * seeking check it so they do nothing after a failed load.
	 */
	private boolean prepared;
	/**
	 * Record passed to onCut, kept so onRingtoneCut can copy its number, name and type into the
	 * new entry.
	 */
	private CallRecord selectedRecord;
	/**
	 * Adapter position of the entry whose options sheet was last opened; the note dialog and
	 * deleteRecord both write to the list at this index.
	 */
	private int selectedIndex;
	/**
	 * Id of the record loaded in the player; compared with list ids to find neighbours, to
	 * highlight the row and to refuse deletion.
	 */
	private int currentCallId;
	private String phoneNumber;
	private String peopleName;
	private String filePath;
	private CallDatabase database;
	private TextView currentDurationView;
	private TextView durationView;
	private SeekBar seekBar;
	private ImageView playPauseButton;
	private Handler handler = new Handler();
	/**
	 * Refreshes the elapsed label and seek bar, then reschedules itself every 200 ms; once the
	 * player is not playing the chain ends, so each start or seek must post it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player.isPlaying()) {
				long totalDuration = player.getDuration();
				long currentDuration = player.getCurrentPosition();
				currentDurationView.setText(AppUtils.formatDuration(currentDuration));
				int progress = AppUtils.calculateProgress(currentDuration, totalDuration);
				seekBar.setProgress(progress);
				handler.postDelayed(this, 200);
			}
		}
	};

	/**
	 * Packs the playing record's id, number, contact name and file path into the arguments, which
	 * the framework keeps when it re-creates the fragment.
	 */
	public static PlayRecordFragment newInstance(int currentCallId, String phoneNumber, String peopleName, String filePath) {
		PlayRecordFragment fragment = new PlayRecordFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_EXTRA_CALL_ID, currentCallId);
		args.putString(ARG_EXTRA_PHONE_NUMBER, phoneNumber);
		args.putString(ARG_EXTRA_PEOPLE_NAME, peopleName);
		args.putString(ARG_EXTRA_FILE_PATH, filePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = CallDatabase.getInstance(MyApplication.getAppContext());
		if (getArguments() != null) {
			currentCallId = getArguments().getInt(ARG_EXTRA_CALL_ID);
			phoneNumber = getArguments().getString(ARG_EXTRA_PHONE_NUMBER);
			peopleName = getArguments().getString(ARG_EXTRA_PEOPLE_NAME);
			filePath = getArguments().getString(ARG_EXTRA_FILE_PATH);
		}

		player = new MediaPlayer();
		// On completion this stops polling and pins the label and seek bar to the full duration,
		// because the last 200 ms tick can leave them short of the end.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				handler.removeCallbacks(progressUpdater);
				currentDurationView.setText(durationView.getText().toString());
				seekBar.setProgress(seekBar.getMax());
				playPauseButton.setImageResource(R.drawable.ic_pause);
				adapter.setPlaying(false);
			}
		});
		// The first record plays straight from the path argument; on failure prepared stays false,
		// so the duration shows zero and play/pause does nothing until another record is chosen.
		try {
			player.setDataSource(filePath);
			player.prepare();
			prepared = true;
			player.start();
			handler.post(progressUpdater);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_play_record, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	private void initViews(View view) {
		// Without a contact name the header falls back to the phone number.
		if (peopleName == null) {
			peopleName = phoneNumber;
		}
		TextView peopleNameView = (TextView) view.findViewById(R.id.text_people_name);
		peopleNameView.setText(peopleName);

		CircleImageView peopleImage = (CircleImageView) view.findViewById(R.id.iv_people);
		// Contact photos are stored as URI strings keyed by phone number; a missing key or an
		// unreadable image leaves the layout's default picture.
		String photoUri = AppUtils.getContactPhotoPreferences(getActivity()).getString(phoneNumber, null);
		if (photoUri != null) {
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(photoUri));
				if (bitmap != null) {
					peopleImage.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		durationView = (TextView) view.findViewById(R.id.text_duration);
		// The player was prepared in onCreate, so its duration is known here; if preparation
		// failed, zero is formatted instead.
		durationView.setText(AppUtils.formatDuration(prepared ? player.getDuration() : 0));
		currentDurationView = (TextView) view.findViewById(R.id.text_current_duration);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar_duration);
		playPauseButton = (ImageView) view.findViewById(R.id.btn_play_pause);

		setupRecordList(view);

		view.findViewById(R.id.btn_back).setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);
		view.findViewById(R.id.btn_pre).setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);

		// The task gets only a weak reference, so it does not keep a finished fragment alive until
		// the query returns.
		new LoadRecordsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setupRecordList(View view) {
		records = new ArrayList<>();
		adapter = new RecordAdapter(getActivity(), records);
		adapter.setItemClickListener(new RecordAdapter.RecordClickListener() {
			@Override
			public void onItemPlay(int pos) {
				// Tapping the record that is already loaded does nothing, so playback is not
				// restarted.
				if (currentCallId != records.get(pos).getId()) {
					playRecord(records.get(pos));
				}
			}

			@Override
			public void onItemOptions(int pos) {
				selectedPhoneNumber = records.get(pos).getPhoneNumber();
				selectedIndex = pos;
				CallRecord call = records.get(pos);
				// The sheet reports back through this fragment's CallActionListener methods, since
				// it is set as the target.
				BottomSheetDialogFragment bottomSheetDialogFragment = CallActionSheet.newInstance(call.getId(), call.getListPosition());
				bottomSheetDialogFragment.setTargetFragment(PlayRecordFragment.this, 1);
				bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), CallActionSheet.TAG);
			}
		});
		RecyclerView listView = (RecyclerView) view.findViewById(R.id.rv_call);
		listView.setLayoutManager(new LinearLayoutManager(getActivity()));
		listView.setAdapter(adapter);
	}

	private void playRecord(CallRecord newCall) {
		try {
			// Records flagged recent get their id added to the front of a ';'-delimited list in
			// the default preferences, e.g. ';' becomes ';7;' and then ';3;7;'; the semicolons on
			// both sides keep id 7 from matching inside 17.
			if (newCall.recent) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String playedList = prefs.getString("played_record_ids", ";");
				if (!playedList.contains(";" + newCall.getId() + ";")) {
					playedList = ";" + newCall.getId() + playedList;
					prefs.edit().putString("played_record_ids", playedList).apply();
				}
			}

			// reset returns the player to idle so a new data source can be set; prepared is
			// cleared first, so a failure below leaves it false.
			player.reset();
			prepared = false;
			player.setDataSource(newCall.getFilePath());
			player.prepare();
			prepared = true;
			player.start();
			handler.post(progressUpdater);
			currentCallId = newCall.getId();
			durationView.setText(AppUtils.formatDuration(player.getDuration()));
			playPauseButton.setImageResource(R.drawable.ic_play);
			// Marks only the new record as selected, so the list highlights it.
			for (CallRecord record : records) {
				record.selected = record.getId() == currentCallId;
			}
			adapter.setPlaying(true);
		} catch (Exception e) {
			e.printStackTrace();
			adapter.setPlaying(false);
			ToastUtils.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Finds the current record and plays the one after it; the loop stops one short of the end, so
	 * nothing happens at the last record or when the id is not in the list.
	 */
	private void playNext() {
		int length = records.size();
		for (int i = 0; i < length - 1; i++) {
			if (records.get(i).getId() == currentCallId) {
				playRecord(records.get(i + 1));
				break;
			}
		}
	}

	/**
	 * Mirrors playNext: because the loop starts at index 1, the first record has no predecessor
	 * and keeps playing.
	 */
	private void playPrevious() {
		int length = records.size();
		for (int i = 1; i < length; i++) {
			if (records.get(i).getId() == currentCallId) {
				playRecord(records.get(i - 1));
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_play_pause:
				// Pausing and resuming also stop or start the poller; when nothing is prepared the
				// press only resyncs the adapter's playing flag.
				if (player.isPlaying()) {
					playPauseButton.setImageResource(R.drawable.ic_pause);
					player.pause();
					handler.removeCallbacks(progressUpdater);
				} else if (prepared) {
					playPauseButton.setImageResource(R.drawable.ic_play);
					player.start();
					handler.post(progressUpdater);
				}
				adapter.setPlaying(player.isPlaying());
				break;
			case R.id.btn_pre:
				playPrevious();
				break;
			case R.id.btn_next:
				playNext();
				break;
			case R.id.btn_back:
				goBack();
				break;
		}
	}

	@Override
	public void onEdit(CallRecord call) {
		showEditNoteDialog(call);
	}

	@Override
	public void onDelete(CallRecord call) {
		// The record loaded in the player cannot be deleted; a message says so instead.
		if (call.getId() == currentCallId) {
			ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_playing), Toast.LENGTH_SHORT);
		} else {
			confirmDelete(call);
		}
	}

	@Override
	public void onCut(CallRecord call) {
		selectedRecord = call;
		// Playback is paused before the editor replaces this fragment, and the transaction goes on
		// the back stack so back returns to this screen.
		if (player.isPlaying()) {
			playPauseButton.setImageResource(R.drawable.ic_pause);
			player.pause();
			handler.removeCallbacks(progressUpdater);
		}
		RingdroidEditFragment fragment = RingdroidEditFragment.newInstance(call.getFilePath(), false);
		// This fragment becomes the editor's target, matching the RingdroidListener it implements.
		fragment.setTargetFragment(this, 1111);
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_layout, fragment)
				.addToBackStack(null)
				.commit();
	}

	private void showEditNoteDialog(final CallRecord call) {
		final View view = View.inflate(getContext(), R.layout.dialog_edit, null);
		final EditText editText = (EditText) view.findViewById(R.id.edit_text);
		// An existing note is filled in with the cursor placed at its end.
		if (!TextUtils.isEmpty(call.getNote())) {
			editText.setText(call.getNote());
			editText.setSelection(call.getNote().length());
		}
		dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(R.string.action_edit_note)
				.setView(view)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String note = editText.getText().toString().trim();
						call.setNote(note);
						// updateCall returns the affected row count; only a positive count updates
						// the list, at the index that onItemOptions saved.
						int result = database.updateCall(call);
						if (result > 0) {
							records.set(selectedIndex, call);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null)
				.create();
		// Opens the soft keyboard together with the dialog so the note can be typed at once.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}
		dialog.show();
	}

	private void confirmDelete(final CallRecord call) {
		showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(R.string.action_delete)
				.setMessage(R.string.confirm_delete_record)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteRecord(call);
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, null));
	}

	private void deleteRecord(CallRecord call) {
		// The database row is removed first, and the audio file is deleted only after that
		// succeeds. The id leaves played_record_ids only if the file was actually deleted (for id
		// 7, ';3;7;' becomes ';3;'). The list entry is removed either way.
		int result = database.deleteCall(call);
		if (result > 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String playedList = prefs.getString("played_record_ids", ";");
			boolean deleted = false;
			File file = new File(call.getFilePath());
			if (file.exists()) {
				deleted = file.delete();
			}
			if (deleted) {
				playedList = playedList.replace(";" + call.getId() + ";", ";");
				prefs.edit().putString("played_record_ids", playedList).apply();
				ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
			}
			records.remove(selectedIndex);
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Polling stops while the user drags, so the updater does not move the thumb under their
		// finger.
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		handler.removeCallbacks(progressUpdater);
		// Without a prepared source there is nothing to seek, and the poller stays stopped.
		if (!prepared) return;
		int totalDuration = player.getDuration();
		// AppUtils.progressToTimer maps the seek bar's progress back to a position within
		// totalDuration, and the player seeks there.
		int currentPosition = AppUtils.progressToTimer(seekBar.getProgress(), totalDuration);
		currentDurationView.setText(AppUtils.formatDuration(currentPosition));
		player.seekTo(currentPosition);
		// Posting while paused is harmless: the poller runs once, finds isPlaying false and stops.
		handler.post(progressUpdater);
	}

	@Override
	public void onRingtoneCut(String path) {
		AppLog.log("onCutSuccess");
		Uri fileUri = Uri.parse(path);
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(getActivity(), fileUri);
		int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		try {
			mmr.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		CallRecord call = new CallRecord(selectedRecord.getPhoneNumber(), selectedRecord.getName(), selectedRecord.getType(),
				System.currentTimeMillis(), "", false, path, duration, formatter.format(new Date()));
		database.insertCall(call);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen pauses playback but keeps the player prepared, so play/pause can
		// resume it.
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
				playPauseButton.setImageResource(R.drawable.ic_pause);
				handler.removeCallbacks(progressUpdater);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Callbacks are removed before the handler and player are nulled, so no queued update
		// reaches a released player.
		handler.removeCallbacks(progressUpdater);
		handler = null;
		player.release();
		player = null;
		super.onDestroy();
	}

	/**
	 * Marks the loaded record after a reload and redraws the whole list.
	 */
	private void updateSelection() {
		for (CallRecord call : records) {
			call.selected = call.getId() == currentCallId;
		}
		adapter.notifyDataSetChanged();
	}

	private List<CallRecord> loadRecords() {
		return database.searchCalls(phoneNumber);
	}

	/**
	 * Static and holding only a weak reference, so the task keeps no strong link to the fragment;
	 * each step checks that the fragment is still there.
	 */
	private static class LoadRecordsTask extends AsyncTask<Void, Void, List<CallRecord>> {
		private WeakReference<PlayRecordFragment> fragmentRef;

		LoadRecordsTask(PlayRecordFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected List<CallRecord> doInBackground(Void... params) {
			if (fragmentRef.get() != null) {
				return fragmentRef.get().loadRecords();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<CallRecord> calls) {
			if (fragmentRef.get() != null) {
				// The list is refilled in place because the adapter holds this same list object.
				fragmentRef.get().records.clear();
				fragmentRef.get().records.addAll(calls);
				fragmentRef.get().updateSelection();
			}
		}
	}
}
