/*
 * Shows call recordings from CallDatabase for one filter mode and groups them under day headers.
 * It also handles per-record actions (edit note, delete, cut, play) and multi-selection.
 * reloadRecords cancels any running LoadCallsTask, clears the shared records list and starts a new
 * task. The task loads into its own list off the main thread, builds headers, then on the main
 * thread appends its records to the shared list that CallRecordAdapter wraps and passes the
 * headers to CallSectionAdapter. The loadCancelled flag, shared by fragment and task, lets stale
 * loads stop early. After data changes, refreshMainTabs reloads sibling tabs, and played ids are
 * kept in preferences as a ';'-delimited string.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.adapters.CallRecordAdapter;
import com.dallavan.callrecorder.adapters.CallSectionAdapter;
import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.model.Label;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.dallavan.callrecorder.view.ToastUtils;
import com.dallavan.ringdroid.RingdroidEditFragment;
import com.lockscreen.recorder.callrecorder.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for row events from the adapter, for action-sheet choices and for the cut
 * result from RingdroidEditFragment.
 */
public class CallListFragment extends BaseFragment implements CallRecordAdapter.CallRecordAdapterListener, CallActionSheet.CallActionListener, RingdroidEditFragment.RingdroidListener {
    /**
     * fillRecords switches on these values; FILTER_ALL_CALLS has no case of its own, so it and any
     * other unmatched value take the default branch and load all calls.
     */
    public static final String FILTER_ALL_CALLS = "filter_all_calls";
    public static final String FILTER_CALLS_HISTORY = "filter_calls_history";
    public static final String FILTER_INCOMING_CALL = "filter_incoming_call";
    public static final String FILTER_OUTGOING_CALL = "filter_outgoing_call";
    public static final String FILTER_FAVORITE_CALL = "filter_favorite_call";
    public static final String FILTER_SEARCH_CALL = "filter_search_call";

    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it is shared by every instance; each options sheet opened here overwrites it.
     */
    public static String selectedPhoneNumber;
    /**
     * Index into records of the row whose options sheet was last opened; the edit and delete
     * callbacks use it to update or remove that row.
     */
    private int selectedPosition = 0;
    private CallSectionAdapter sectionAdapter;
    private CallRecordAdapter recordAdapter;
    /**
     * One list instance, created in onViewCreated and shared with CallRecordAdapter; it is cleared
     * and filled in place, so the adapter always sees the current contents.
     */
    private List<CallRecord> records;
    /**
     * phoneNumber is the exact number for FILTER_CALLS_HISTORY and the query text for
     * FILTER_SEARCH_CALL.
     */
    private String callFilter, emptyMessage, phoneNumber;
    private CallDatabase database;
    private TextView emptyText;
    private LoadCallsTask loadTask;
    /**
     * Reset to false when a LoadCallsTask is built and set true in onCallCancelled only for the
     * current task; buildSectionHeaders and applyResult check it to abandon stale work.
     */
    private boolean loadCancelled;
    /**
     * Set by onCut and read by onRingtoneCut, which copies its number, name and type into the new
     * record.
     */
    private CallRecord pendingRecord;

    /**
     * The filter goes under "extra_call_filter", which onCreate reads back.
     */
    public static CallListFragment newInstance(String callFilter) {
        CallListFragment fragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", callFilter);
        fragment.setArguments(args);
        return fragment;
    }

    public static CallListFragment newInstance(String callFilter, String phoneNumber) {
        CallListFragment fragment = new CallListFragment();
        Bundle args = new Bundle();
        args.putString("extra_call_filter", callFilter);
        args.putString("extra_phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = CallDatabase.getInstance(MyApplication.getAppContext());
        // Use a factory method: fillRecords switches on callFilter, and a switch on a null String
        // throws NullPointerException.
        if (getArguments() != null) {
            callFilter = getArguments().getString("extra_call_filter");
            phoneNumber = getArguments().getString("extra_phone_number");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calls_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadRecords();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        RecyclerView recyclerView = view.findViewById(R.id.rv_call);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // records must exist before the adapters are built, because both wrap this list.
        // reloadRecords and onResume use these views, so they depend on this method having run.
        records = new ArrayList<>();
        recordAdapter = new CallRecordAdapter(getActivity(), records);
        recordAdapter.setListener(this);
        sectionAdapter = new CallSectionAdapter(getActivity(), recordAdapter);
        recyclerView.setAdapter(sectionAdapter);
        emptyText = view.findViewById(R.id.text_no_record);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips reloading while rows are selected, because reloadRecords clears the selection.
        if (recordAdapter.getSelectedCount() == 0) reloadRecords();
    }

    public void setPhoneNumberFilter(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        reloadRecords();
    }

    /**
     * Runs on the LoadCallsTask background thread, filling the task's own list rather than the
     * shared one; headers are built from that same list.
     */
    public List<Label> prepareSections(List<CallRecord> records) {
        fillRecords(records);
        return buildSectionHeaders(records);
    }

    /**
     * Walks records in order and adds a Label at the first index of each distinct getCreateDay
     * value, using the LinkedHashMap of day to first index. For example, days A, A, B give labels
     * at 0 and 2. A day that reappears later gets no second header, so records are expected to be
     * grouped by day.
     */
    public List<Label> buildSectionHeaders(List<CallRecord> records) {
        List<Label> sections = new ArrayList<>();
        if (isAdded() && !loadCancelled) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
            SimpleDateFormat ssdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // fill all section header
            HashMap<String, Integer> headerMap = new LinkedHashMap<>();
            if (records != null && !records.isEmpty()) {
                for (int i = 0; i < records.size(); i++) {
                    // Checked on every item so a cancelled reload or a detached fragment stops
                    // partway and returns the headers built so far.
                    if (!isAdded() || loadCancelled) return sections;
                    CallRecord record = records.get(i);
                    String day = record.getCreateDay();
                    if (headerMap.get(day) == null) {
                        headerMap.put(day, i);
                        // Only the first header can read "today". That happens when its yyyyMMdd
                        // day key equals today's; every other header shows the call time formatted
                        // as "EEE, MMM d, yyyy".
                        if (i == 0 && ssdf.format(new Date()).equals(day))
                            sections.add(new Label(i, getString(R.string.today)));
                        else sections.add(new Label(i, sdf.format(new Date(record.getCallAt()))));
                    }
                }
            }
        }
        return sections;
    }

    /**
     * Appends to the given list without clearing it, and sets emptyMessage for the active filter
     * so showSections or a delete can show it later. Java matches case labels regardless of where
     * default appears in the switch.
     */
    public void fillRecords(List<CallRecord> records) {
        switch (callFilter) {
            case FILTER_CALLS_HISTORY:
                records.addAll(database.getCallsByNumber(phoneNumber));
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            default:
                records.addAll(database.getAllCalls());
                emptyMessage = getString(R.string.msg_no_call_record);
                break;
            case FILTER_INCOMING_CALL:
                records.addAll(database.getIncomingCalls());
                emptyMessage = getString(R.string.msg_no_incoming_call_record);
                break;
            case FILTER_OUTGOING_CALL:
                records.addAll(database.getOutgoingCalls());
                emptyMessage = getString(R.string.msg_no_outgoing_call_record);
                break;
            case FILTER_FAVORITE_CALL:
                records.addAll(database.getFavoriteCalls());
                emptyMessage = getString(R.string.msg_no_fav_call_record);
                break;
            case FILTER_SEARCH_CALL:
                records.addAll(database.searchCalls(phoneNumber));
                emptyMessage = getString(R.string.msg_not_found_call_record);
                break;
        }
    }

    /**
     * Cancels a running task and drops the reference before starting a new one. A later
     * onCancelled from the old task then sees loadTask pointing at the new task and leaves
     * loadCancelled false. The shared list and selection are cleared first, so the adapter shows
     * nothing while loading. THREAD_POOL_EXECUTOR runs the load in parallel instead of on the
     * serial default executor.
     */
    public void reloadRecords() {
        if (loadTask != null) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                loadTask.cancel(true);
            loadTask = null;
        }
        // The spinner started here is stopped by showSections once the load finishes.
        refreshLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(true);
        emptyText.setVisibility(View.GONE);
        records.clear();
        recordAdapter.clearSelection();
        recordAdapter.refreshSelection();
        loadTask = new LoadCallsTask(this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds the fragment through a WeakReference so a pending task does not keep it alive. It
     * collects rows in its own list off the main thread and only touches the fragment's list in
     * onPostExecute.
     */
    private static class LoadCallsTask extends AsyncTask<Void, Void, List<Label>> {
        private WeakReference<CallListFragment> fragmentRef;
        private List<CallRecord> records = new ArrayList<>();

        LoadCallsTask(CallListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // Dereferences at once; construction needs a live fragment, which reloadRecords
            // guarantees by passing this.
            this.fragmentRef.get().loadCancelled = false;
        }

        @Override
        protected List<Label> doInBackground(Void... params) {
            // Returns null when the fragment has been collected; applyResult ignores a null
            // result.
            return fragmentRef.get() != null ? fragmentRef.get().prepareSections(records) : null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The identity check keeps a superseded task from marking the newer load as cancelled.
            if (fragmentRef.get() != null && fragmentRef.get().loadTask == this)
                fragmentRef.get().loadCancelled = true;
            AppLog.log("onCancelled");
        }

        @Override
        protected void onPostExecute(List<Label> result) {
            applyResult(result);
        }

        /**
         * Does nothing for a null result, a collected fragment or a cancelled load. Otherwise it
         * appends the loaded rows to the shared list, which reloadRecords emptied, then shows the
         * headers.
         */
        protected void applyResult(List<Label> result) {
            if (result == null || fragmentRef.get() == null || fragmentRef.get().loadCancelled)
                return;
            fragmentRef.get().records.addAll(records);
            fragmentRef.get().showSections(result);
        }
    }

    /**
     * An empty header list means no records, because every non-empty list yields at least one
     * header; the empty message then replaces the list. Otherwise the headers go to the section
     * adapter as an array. The refresh spinner is stopped in both cases.
     */
    private void showSections(List<Label> sections) {
        // show list
        if (sections.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMessage);
            refreshLayout.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            Label[] labels = new Label[sections.size()];
            sectionAdapter.setSections(sections.toArray(labels));
            recordAdapter.refreshSelection();
            sectionAdapter.notifyDataSetChanged();
        }
        refreshLayout.setRefreshing(false);
    }

    /**
     * From the outgoing or favorite tab, reloads the favorite tab of MainFragment. It does nothing
     * outside MainActivity, for an empty filter or for other filters.
     */
    public void refreshRelatedTabs() {
        if (!(getActivity() instanceof MainActivity) || TextUtils.isEmpty(callFilter))
            return;
        switch (callFilter) {
            case FILTER_OUTGOING_CALL:
            case FILTER_FAVORITE_CALL:
                Fragment mainFragment = getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.main_layout);
                if (mainFragment instanceof MainFragment) {
                    CallListFragment fragment = ((MainFragment) mainFragment).
                            getCallListFragment(MainFragment.FILTER_FAVORITE);
                    if (fragment != null) fragment.reloadRecords();
                }
                break;
        }
    }

    /**
     * Reloads the sibling tabs that may show a changed record: all reloads incoming; incoming
     * reloads all and outgoing; outgoing reloads favorite and incoming; favorite reloads outgoing.
     * History and search filters match no case. This fragment's own list is not reloaded here;
     * callers update it directly.
     */
    public void refreshMainTabs() {
        if (!(getActivity() instanceof MainActivity) || TextUtils.isEmpty(callFilter))
            return;
        Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout);
        if (fragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment) fragment;
            switch (callFilter) {
                case FILTER_ALL_CALLS: {
                    CallListFragment incomingList = mainFragment.getCallListFragment(MainFragment.FILTER_INCOMING);
                    if (incomingList != null) incomingList.reloadRecords();
                    break;
                }

                case FILTER_INCOMING_CALL: {
                    CallListFragment allList = mainFragment.getCallListFragment(MainFragment.FILTER_ALL);
                    if (allList != null) allList.reloadRecords();
                    CallListFragment outgoingList = mainFragment.getCallListFragment(MainFragment.FILTER_OUTGOING);
                    if (outgoingList != null) outgoingList.reloadRecords();
                    break;
                }

                case FILTER_OUTGOING_CALL: {
                    CallListFragment favoriteList = mainFragment.getCallListFragment(MainFragment.FILTER_FAVORITE);
                    if (favoriteList != null) favoriteList.reloadRecords();
                    CallListFragment incomingList = mainFragment.getCallListFragment(MainFragment.FILTER_INCOMING);
                    if (incomingList != null) incomingList.reloadRecords();
                    break;
                }

                case FILTER_FAVORITE_CALL: {
                    CallListFragment outgoingList = mainFragment.getCallListFragment(MainFragment.FILTER_OUTGOING);
                    if (outgoingList != null) outgoingList.reloadRecords();
                    break;
                }

            }
        }
    }

    /**
     * Prefills the current note with the cursor at its end. On OK the trimmed text is stored on
     * the record and persisted; a positive updateCall count counts as success, and only then are
     * sibling tabs reloaded and the row refreshed.
     */
    private void showEditNoteDialog(final CallRecord record) {
        View view = View.inflate(getContext(), R.layout.dialog_edit, null);
        final EditText editText = view.findViewById(R.id.edit_text);
        if (!TextUtils.isEmpty(record.getNote())) {
            editText.setText(record.getNote());
            editText.setSelection(record.getNote().length());
        }
        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_edit_note).setView(view)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = editText.getText().toString().trim();
                        record.setNote(note);
                        if (database.updateCall(record) > 0) {
                            refreshMainTabs();
                            // Relies on selectedPosition having been set by onItemOptions for this
                            // same record.
                            records.set(selectedPosition, record);
                            recordAdapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(getActivity(), R.string.msg_error_update_record,
                                    Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null).create();
        // getWindow can return null, so it is checked before use; SOFT_INPUT_STATE_VISIBLE opens
        // the keyboard together with the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void confirmDelete(final CallRecord record) {
        showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete).setMessage(R.string.confirm_delete_record)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord(record);
                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    /**
     * Runs only when deleteCall reports at least one row removed. The id leaves the played list
     * and the success toast shows only if the file also deletes. For example, ";7;3;" minus id 7
     * becomes ";3;". The row at selectedPosition is then removed and headers rebuilt, since it may
     * have started its day.
     */
    private void deleteRecord(CallRecord record) {
        if (database.deleteCall(record) > 0) {
            refreshMainTabs();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The ";" default lets the ";id;" replacement work on an empty list.
            String play_ids = pref.getString("played_record_ids", ";");
            File file = new File(record.getFilePath());
            if (file.exists() && file.delete()) {
                play_ids = play_ids.replace(";" + record.getId() + ";", ";");
                pref.edit().putString("played_record_ids", play_ids).apply();
                ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            }
            records.remove(selectedPosition);
            List<Label> sections = buildSectionHeaders(records);
            Label[] labels = new Label[sections.size()];
            sectionAdapter.setSections(sections.toArray(labels));
            recordAdapter.notifyItemChanged(selectedPosition);
            sectionAdapter.notifyDataSetChanged();

            // No headers left means the list is now empty.
            if (sections.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
        } else Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEdit(CallRecord record) {
        showEditNoteDialog(record);
    }

    @Override
    public void onDelete(CallRecord record) {
        confirmDelete(record);
    }

    /**
     * Keeps the record for onRingtoneCut, leaves the search screen if it is showing, then opens
     * the editor in main_layout on the back stack. The target is the parent fragment when nested,
     * otherwise this one, with request code 1111.
     */
    @Override
    public void onCut(CallRecord record) {
        pendingRecord = record;
        Fragment mainFragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout);
        if (mainFragment instanceof SearchFragment)
            ((SearchFragment) mainFragment).goBack();
        RingdroidEditFragment fragment = RingdroidEditFragment
                .newInstance(record.getFilePath(), false);
        fragment.setTargetFragment(getParentFragment() != null ? getParentFragment() : this, 1111);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Plays only when the file exists. A recent record's id is prepended once to the played list,
     * so ";3;" with id 7 becomes ";7;3;" and the default ";" becomes ";7;".
     * commitAllowingStateLoss avoids an exception if state was already saved.
     */
    @Override
    public void onItemPlay(int position) {
        if (new File(records.get(position).getFilePath()).exists()) {
            CallRecord record = records.get(position);
            if (record.recent) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String play_ids = pref.getString("played_record_ids", ";");
                if (!play_ids.contains(";" + record.getId() + ";")) {
                    play_ids = ";" + record.getId() + play_ids;
                    pref.edit().putString("played_record_ids", play_ids).apply();
                }
            }
            Fragment mainFragment = getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.main_layout);
            if (mainFragment instanceof SearchFragment)
                ((SearchFragment) mainFragment).goBack();
            PlayRecordFragment fragment = PlayRecordFragment.newInstance(record.getId(),
                    record.getPhoneNumber(), record.getName(), record.getFilePath());
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else
            ToastUtils.show(getActivity(), getString(R.string.msg_record_file_not_exist), Toast.LENGTH_SHORT);
    }

    /**
     * Every selection change pushes the adapter's current count to MainActivity.
     */
    @Override
    public void onItemSelectionChanged(int position) {
        showSelectionCount(recordAdapter.getSelectedCount());
    }

    /**
     * Calls startSelectionMode before each count update; this does nothing when hosted outside
     * MainActivity.
     */
    public void showSelectionCount(int count) {
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.startSelectionMode();
            mainActivity.setSelectionCount(count);
        }
    }

    /**
     * Clears search focus, then records the row's number and position for the edit and delete
     * callbacks. It opens CallActionSheet targeting this fragment, which implements
     * CallActionSheet.CallActionListener, with request code 1.
     */
    @Override
    public void onItemOptions(int position) {
        Fragment fragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.main_layout);
        if (fragment instanceof SearchFragment)
            ((SearchFragment) fragment).clearSearchFocus();

        selectedPhoneNumber = records.get(position).getPhoneNumber();
        selectedPosition = position;
        CallRecord record = records.get(position);
        BottomSheetDialogFragment actionSheet = CallActionSheet.newInstance(record.getId(), record.getListPosition());
        actionSheet.setTargetFragment(this, 1);
        actionSheet.show(getFragmentManager(), CallActionSheet.TAG);
    }

    @Override
    public void onItemLongPress(int position) {
        showSelectionCount(recordAdapter.getSelectedCount());
    }

    /**
     * Turns the swipe-to-refresh gesture on or off.
     */
    public void setRefreshEnabled(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    /**
     * Notifies the adapter only when something was selected.
     */
    public void clearSelection() {
        if (recordAdapter.getSelectedCount() > 0) {
            recordAdapter.clearSelection();
            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The local records shadows the field, hence this.records below. For each selected record it
     * deletes the database row and the file, ignoring both results, removes it from the shared
     * list and strips its id from the played string. Preferences are written once after the loop,
     * then headers are rebuilt from what remains and sibling tabs reload.
     */
    public void deleteSelected() {
        List<CallRecord> records = recordAdapter.getSelectedRecords();
        if (!records.isEmpty()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String ids = pref.getString("played_record_ids", ";");
            for (CallRecord record : records) {
                database.deleteCall(record);
                File file = new File(record.getFilePath());
                if (file.exists()) file.delete();
                this.records.remove(record);
                ids = ids.replace(";" + record.getId() + ";", ";");
            }
            pref.edit().putString("played_record_ids", ids).apply();
            List<Label> sections = buildSectionHeaders(this.records);
            Label[] labels = new Label[sections.size()];
            sectionAdapter.setSections(sections.toArray(labels));
            recordAdapter.notifyDataSetChanged();
            sectionAdapter.notifyDataSetChanged();
            if (sections.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(emptyMessage);
                refreshLayout.setVisibility(View.GONE);
            }
            refreshMainTabs();
            ToastUtils.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Selects all unless every row is already selected, in which case it clears all. For example,
     * 1 of 3 selected gives true and marks all 3; 3 of 3 gives false and clears them. The count
     * goes to MainActivity only when selecting, and the new state is returned.
     */
    public boolean toggleSelectAll() {
        boolean selected = recordAdapter.getSelectedCount() != records.size();
        for (CallRecord record : records) {
            record.selected = selected;
        }
        recordAdapter.notifyDataSetChanged();
        if (selected) {
            // Passes the shared list itself as the selection.
            recordAdapter.setSelectedRecords(records);
            showSelectionCount(recordAdapter.getSelectedCount());
        } else {
            recordAdapter.setSelectedRecords(new ArrayList<CallRecord>());
        }
        return selected;
    }

    /**
     * Needs pendingRecord from onCut. It reads the cut file's duration metadata, in milliseconds,
     * then releases the retriever. It stores a new record that copies the number, name and type,
     * using the current time, the new path, that duration and today's yyyyMMdd day key, and then
     * reloads sibling tabs.
     */
    @Override
    public void onRingtoneCut(String path) {
        AppLog.log("onCutSuccess");

        // insert cut record
        Uri uri = Uri.parse(path);
        android.media.MediaMetadataRetriever mediaMetadataRetriever = new android.media.MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getActivity(), uri);
        int duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat ssdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        CallRecord record = new CallRecord(pendingRecord.getPhoneNumber(), pendingRecord.getName(),
                pendingRecord.getType(), System.currentTimeMillis(), "", false,
                path, duration, ssdf.format(new Date()));

        database.insertCall(record);
        refreshMainTabs();
    }
}
