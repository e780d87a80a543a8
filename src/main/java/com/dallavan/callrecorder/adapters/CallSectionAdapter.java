/*
 * Wraps a call record adapter and inserts section header rows between its records. Each Label
 * gives the record position where its section starts. setSections turns that into the header's
 * row, and positionToRow and rowToPosition convert between record positions and rows in both
 * directions. Record rows are created and bound by the wrapped adapter with shifted view types.
 * Changes to the wrapped adapter are relayed through an observer as row changes.
 */
package com.dallavan.callrecorder.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.callrecorder.model.Label;
import com.lockscreen.recorder.callrecorder.R;

public class CallSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Record view types are shifted up by one, so they never collide with this type.
     */
    private static final int TYPE_SECTION = 0;

    private Context context;
    private CallRecordAdapter baseAdapter;
    private Label[] sections = new Label[0];
    /**
     * False while the wrapped adapter is empty; this adapter then reports zero rows, headers
     * included.
     */
    private boolean valid = true;

    public CallSectionAdapter(Context context, CallRecordAdapter baseAdapter) {
        this.context = context;
        this.baseAdapter = baseAdapter;
        // rows follow the records; while the records are reloading (emptied) no row is shown
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Recomputed on every full change, so rows come back once the records are
                // reloaded.
                valid = CallSectionAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    // Each changed record is mapped to its row, past the headers before it.
                    notifyItemChanged(positionToRow(i));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // An insert or removal moves the rows of later headers, so it is handled as a full
                // change.
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        });
    }

    /**
     * Labels must come in rising order of firstPosition, because both row conversions stop at the
     * first label past the target. Nothing is notified here.
     */
    public void setSections(Label[] sections) {
        this.sections = sections;
        for (int i = 0; i < sections.length; i++) {
            // Each header sits after its own first record position plus the headers before it.
            // With sections starting at positions 0 and 3, the headers land on rows 0 and 4.
            sections[i].index = sections[i].firstPosition + i;
        }
    }

    private int positionToRow(int position) {
        int offset = 0;
        while (offset < sections.length && sections[offset].firstPosition <= position) offset++;
        return position + offset;
    }

    private int rowToPosition(int row) {
        int offset = 0;
        while (offset < sections.length && sections[offset].index < row) offset++;
        return row - offset;
    }

    private Label getSection(int row) {
        for (Label label : sections) {
            if (label.index == row) return label;
        }
        return null;
    }

    @Override
    public int getItemViewType(int row) {
        // A header row is type 0; any record row gets its wrapped type plus one.
        return getSection(row) != null ? TYPE_SECTION : baseAdapter.getItemViewType(rowToPosition(row)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_call_section, parent, false);
            return new SectionViewHolder(view);
        }
        // Undoes the shift before handing creation to the wrapped adapter.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int row) {
        Label section = getSection(row);
        if (section != null) {
            ((SectionViewHolder) holder).titleText.setText(section.text);
        } else {
            baseAdapter.onBindViewHolder((CallRecordAdapter.RecordViewHolder) holder, rowToPosition(row));
        }
    }

    @Override
    public int getItemCount() {
        // One row for each record plus one for each header.
        return valid ? baseAdapter.getItemCount() + sections.length : 0;
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        SectionViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_section);
        }
    }
}
