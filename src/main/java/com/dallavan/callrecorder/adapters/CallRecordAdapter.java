/*
 * Adapts a list of call records to rows showing name or number, time, duration, note, favorite
 * mark and a "new" badge. Clicks, long presses and the options button are reported by position to
 * one listener. Selection is kept twice, in each record's selected flag and in selectedRecords.
 * toggleSelection, clearSelection and refreshSelection keep both in step, and refreshSelection
 * rebuilds the list after the records are reloaded. While anything is selected, a click toggles
 * the row instead of asking to play it.
 */
package com.dallavan.callrecorder.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.RecordViewHolder> {

    private Context context;
    private List<CallRecord> records;
    /**
     * Holds the same record objects as records, in the order they were selected.
     */
    private List<CallRecord> selectedRecords = new ArrayList<>();
    private CallRecordAdapterListener listener;
    /**
     * Shows the hour and minute only, formatted with the default locale as it stood when the
     * adapter was built.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public CallRecordAdapter(Context context, List<CallRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, final int position) {
        final CallRecord record = records.get(position);
        // Falls back to the phone number when the record has no name.
        holder.nameText.setText(TextUtils.isEmpty(record.getName()) ? record.getPhoneNumber() : record.getName());
        holder.timeText.setText(timeFormat.format(new Date(record.getCallAt())));
        holder.durationText.setText("(" + AppUtils.formatDuration(record.getDuration()) + ")");
        holder.favoriteIcon.setVisibility(record.isFavorite() ? View.VISIBLE : View.GONE);
        holder.noteText.setText(record.getNote());
        holder.noteText.setVisibility(TextUtils.isEmpty(record.getNote()) ? View.GONE : View.VISIBLE);
        // The avatar's tint comes from a key taken from the phone number, passed on to AppUtils.
        holder.avatarView.setColorFilter(AppUtils.getColorFilter(context,
                AppUtils.getNumberKey(record.getPhoneNumber(), 5)));

        // mark a recent record that was not played yet
        String playedIds = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("played_record_ids", ";");
        // Played ids are stored as one string with each id wrapped in semicolons, so the check
        // matches whole ids. For example, ";12;5;" contains ";5;" but not ";1;". The badge shows
        // only on recent records whose id is absent; the default ";" holds no ids.
        holder.newText.setVisibility(record.recent && !playedIds.contains(";" + record.getId() + ";")
                ? View.VISIBLE : View.GONE);

        // A selected row shows the check icon in place of the call direction icon and a
        // highlighted background.
        if (record.selected) {
            holder.typeIcon.setImageResource(R.drawable.ic_record_check);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.typeIcon.setImageResource(record.getType() == CallRecord.TYPE_INCOMING
                    ? R.drawable.ic_incoming_white : R.drawable.ic_outgoing_white);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handlers capture the bind-time position and call the listener without a null
                // check, so setListener must run before rows can be clicked.
                if (getSelectedCount() > 0) {
                    toggleSelection(position);
                    listener.onItemSelectionChanged(position);
                } else {
                    listener.onItemPlay(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press only ever adds a row to the selection, never removes it. The
                // listener is told either way.
                if (!record.selected) toggleSelection(position);
                listener.onItemLongPress(position);
                return true;
            }
        });
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemOptions(position);
            }
        });
    }

    /**
     * Flips the record's flag and updates selectedRecords to match, then rebinds that one row.
     */
    private void toggleSelection(int position) {
        CallRecord record = records.get(position);
        record.selected = !record.selected;
        if (record.selected) selectedRecords.add(record);
        else selectedRecords.remove(record);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Clicks call this listener without a null check.
     */
    public void setListener(CallRecordAdapterListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedRecords.size();
    }

    public List<CallRecord> getSelectedRecords() {
        // Returns the adapter's own list, so later selection changes show up in it.
        return selectedRecords;
    }

    public void setSelectedRecords(List<CallRecord> records) {
        // Copies the given list but leaves every record's selected flag as it is.
        selectedRecords = new ArrayList<>(records);
    }

    public void clearSelection() {
        selectedRecords.clear();
        for (CallRecord record : records) {
            record.selected = false;
        }
        // Rebinds every row so none still shows the check icon.
        notifyDataSetChanged();
    }

    // rebuild the selection from the records' flags, after a reload
    public void refreshSelection() {
        selectedRecords.clear();
        for (CallRecord record : records) {
            if (record.selected) selectedRecords.add(record);
        }
        notifyDataSetChanged();
    }

    public interface CallRecordAdapterListener {
        void onItemPlay(int position);

        void onItemSelectionChanged(int position);

        void onItemOptions(int position);

        void onItemLongPress(int position);
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView timeText;
        TextView durationText;
        TextView noteText;
        TextView newText;
        ImageView avatarView;
        ImageView typeIcon;
        ImageView favoriteIcon;
        View optionsButton;

        public RecordViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_record_name);
            timeText = (TextView) itemView.findViewById(R.id.text_record_time);
            durationText = (TextView) itemView.findViewById(R.id.text_record_duration);
            noteText = (TextView) itemView.findViewById(R.id.text_record_note);
            newText = (TextView) itemView.findViewById(R.id.text_record_new);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_record_avatar);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_record_type);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.iv_record_favorite);
            optionsButton = itemView.findViewById(R.id.btn_record_options);
        }
    }
}
