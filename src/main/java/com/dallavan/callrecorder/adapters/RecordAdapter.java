/*
 * Adapts a list of call records to rows showing the full date and time, duration, note, call
 * direction and a tinted avatar. The record whose selected flag is set is the one in the player.
 * Its row is highlighted and shows a state icon that follows the playing flag, and setPlaying
 * rebinds every row when that flag changes. Row taps and option taps are passed by position to one
 * listener.
 */
package com.dallavan.callrecorder.adapters;

import android.content.Context;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    private Context context;
    private List<CallRecord> records;
    private RecordClickListener listener;
    /**
     * Starts true; changed only through setPlaying.
     */
    private boolean playing = true;
    /**
     * Day, month, year, hour and minute, formatted with the default locale as it stood when the
     * adapter was built.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    public RecordAdapter(Context context, List<CallRecord> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, final int position) {
        CallRecord record = records.get(position);
        holder.callAtText.setText(dateFormat.format(new Date(record.getCallAt())));
        holder.durationText.setText("(" + AppUtils.formatDuration(record.getDuration()) + ")");
        holder.noteText.setText(record.getNote());
        holder.noteText.setVisibility(TextUtils.isEmpty(record.getNote()) ? View.GONE : View.VISIBLE);
        holder.typeIcon.setImageResource(record.getType() == CallRecord.TYPE_INCOMING
                ? R.drawable.ic_incoming_white : R.drawable.ic_outgoing_white);
        // The avatar's tint comes from a key taken from the phone number, passed on to AppUtils.
        holder.avatarView.setColorFilter(AppUtils.getColorFilter(context,
                AppUtils.getNumberKey(record.getPhoneNumber(), 5)));
        // the record in the player: its state icon as on the player's button
        if (record.selected) {
            // A playing flag of true gives the play icon, and false gives the pause icon.
            holder.stateIcon.setImageResource(playing ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.stateIcon.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the bind-time position; the listener must be set before taps arrive, as
                // it is called without a null check.
                listener.onItemPlay(position);
            }
        });
        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemOptions(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void setItemClickListener(RecordClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds all rows, since the highlighted row is not tracked by position here.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyDataSetChanged();
    }

    public interface RecordClickListener {
        void onItemPlay(int pos);

        void onItemOptions(int pos);
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView callAtText;
        TextView durationText;
        TextView noteText;
        ImageView avatarView;
        ImageView typeIcon;
        ImageView stateIcon;
        View optionsButton;

        public RecordViewHolder(View itemView) {
            super(itemView);
            callAtText = (TextView) itemView.findViewById(R.id.text_record_time);
            durationText = (TextView) itemView.findViewById(R.id.text_record_duration);
            noteText = (TextView) itemView.findViewById(R.id.text_record_note);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_record_avatar);
            typeIcon = (ImageView) itemView.findViewById(R.id.iv_record_type);
            stateIcon = (ImageView) itemView.findViewById(R.id.iv_record_state);
            optionsButton = itemView.findViewById(R.id.btn_record_options);
        }
    }
}
