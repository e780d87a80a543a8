/*
 * Backs a RecyclerView of contacts that the user can filter by text and select several of by
 * tapping rows. Two lists are kept: allItems, a copy taken at construction that filter searches,
 * and visibleItems, the list on screen, which filter empties and refills from allItems. Selection
 * is recorded twice, as each contact's selected flag (read while binding) and as a
 * SparseBooleanArray of adapter positions (read by the count and getter methods), and the toggle
 * methods update both. A tap flips the row icon through FlipAnimator and then passes the position
 * to the optional ItemClickListener.
 */
package com.dallavan.callrecorder.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallavan.callrecorder.model.SortableContact;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.FlipAnimator;
import com.lockscreen.recorder.callrecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    /**
     * Keys are positions in visibleItems at the time of selection. The stored value is always
     * true, so only the set of keys matters.
     */
    private SparseBooleanArray selectedPositions;

    /**
     * Holds the constructor's list by reference, not a copy, so filter, removeItem and addItem
     * change that list in place.
     */
    private List<SortableContact> visibleItems;
    /**
     * The full set that filter searches. It is copied at construction so it keeps every contact
     * when filter clears visibleItems.
     */
    private List<SortableContact> allItems;
    private ItemClickListener listener;

    public ContactAdapter(Context context, List<SortableContact> contacts) {
        this.context = context;
        this.visibleItems = contacts;
        selectedPositions = new SparseBooleanArray();
        allItems = new ArrayList<>();
        allItems.addAll(contacts);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        bindContact(holder, position);
    }

    public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Fills one row from visibleItems at the given position: photo or tinted placeholder, name and
     * number lines, selection look, then the tap handler.
     */
    public void bindContact(final ContactViewHolder holder, final int position) {
        SortableContact sortableContact = visibleItems.get(position);
        // A contact with no photo URI is looked up in the contact-photo preferences, keyed by
        // phone number. A URI that is found is stored on the contact, so later binds skip the
        // lookup.
        if (TextUtils.isEmpty(sortableContact.photoUri)) {
            sortableContact.photoUri = AppUtils.getContactPhotoPreferences(context).getString(
                    sortableContact.number, null);
        }
        if (sortableContact.photoUri != null) {
            // Decodes the whole image through the content resolver and passes it through
            // AppUtils.toCircleBitmap. On IOException the row falls back to the same tinted
            // placeholder used when there is no URI.
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        context.getContentResolver(), Uri.parse(sortableContact.photoUri));
                holder.photoView.setImageBitmap(AppUtils.toCircleBitmap(bitmap));
                // Clears any tint left on this recycled view by an earlier binding that showed a
                // placeholder.
                holder.photoView.setColorFilter(null);
                holder.placeholderIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                holder.photoView.setColorFilter(AppUtils.getColorFilter(context, sortableContact.sortKey));
                holder.placeholderIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // The placeholder tint comes from AppUtils.getColorFilter for the contact's sortKey,
            // so the colour depends on that key.
            holder.photoView.setColorFilter(AppUtils.getColorFilter(context, sortableContact.sortKey));
            holder.placeholderIcon.setVisibility(View.VISIBLE);
        }
        // When the name equals the number (for example both are "5551234"), the number is shown
        // once and the second line is hidden.
        if (sortableContact.name.equals(sortableContact.number)) {
            holder.nameText.setText(sortableContact.number);
            holder.numberText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(sortableContact.name);
            holder.numberText.setText(sortableContact.number);
            holder.numberText.setVisibility(View.VISIBLE);
        }

        // change the row state to activated
        if (sortableContact.selected) {
            // Binding sets the final state without animation. resetRotation clears any Y rotation
            // that an earlier flip left on the recycled icon.
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        // onItemClick
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when the row was bound. The selection is toggled
                // before the listener runs, so the listener already sees the new count.
                toggleSelection(holder, position);
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Flips the contact's flag and mirrors it in selectedPositions. Unselecting deletes the key,
     * so size() equals the number selected. Only this row is then animated, without rebinding the
     * list.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        SortableContact sortableContact = visibleItems.get(position);
        if (sortableContact.selected) {
            sortableContact.selected = false;
            selectedPositions.delete(position);
        } else {
            sortableContact.selected = true;
            selectedPositions.put(position, true);
        }
        updateItemView(holder, position);
    }

    private void updateItemView(final ContactViewHolder holder, int position) {
        if (visibleItems.get(position).selected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            // In both branches the face being shown is made visible, unrotated and fully opaque
            // before FlipAnimator.flip runs, and the boolean picks the direction of the flip.
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            FlipAnimator.flip(context, holder.iconBack, holder.iconFront, false);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * A query of exactly one space is ignored and the list is left as it is. Any other query
     * rebuilds visibleItems. Names match case-insensitively as substrings and numbers as raw
     * substrings, so "ann" matches "Joanne" and "12" matches "0123". An empty query matches every
     * item and brings back the full list.
     */
    public void filter(String queryStr) {
        if (queryStr.equals(" ")) return;
        visibleItems.clear();
        queryStr = queryStr.toLowerCase();
        for (SortableContact item : allItems) {
            if (item.name.toLowerCase().contains(queryStr) ||
                    item.number.contains(queryStr)) {
                visibleItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The number of keys in selectedPositions.
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Positions come back in ascending order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(selectedPositions.keyAt(i));
        }
        return items;
    }

    /**
     * Each stored position is looked up again in visibleItems, so the result is whatever sits at
     * those positions now.
     */
    public List<SortableContact> getSelectedItems() {
        List<SortableContact> items = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            items.add(visibleItems.get(selectedPositions.keyAt(i)));
        }
        return items;
    }

    /**
     * Empties the position set and unflags every visible contact, then rebinds all rows, which
     * redraw without the flip animation.
     */
    public void clearSelection() {
        selectedPositions.clear();
        for (SortableContact item : visibleItems) {
            item.selected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Selects every row unless all are already selected, in which case it deselects them all. For
     * example, with 5 rows and 2 selected it selects all 5, and with 5 of 5 selected it clears
     * them.
     */
    public void toggleSelectAll() {
        int count = getItemCount();
        boolean selectAll = count != getSelectedCount();
        if (selectAll) {
            for (int i = 0; i < count; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < count; i++) {
                selectedPositions.delete(i);
            }
        }
        for (SortableContact item : visibleItems) {
            item.selected = selectAll;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the search source. visibleItems and the display stay unchanged until filter is
     * called again.
     */
    public void replaceAll(List<SortableContact> items) {
        allItems.clear();
        allItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Removes the contact from both lists by equals. No notify call is made here.
     */
    public void removeItem(SortableContact sortableContact) {
        visibleItems.remove(sortableContact);
        allItems.remove(sortableContact);
    }

    /**
     * Appends the contact to both lists and re-sorts each by SortableContact's natural ordering,
     * so the new item lands in place, then rebinds everything.
     */
    public void addItem(SortableContact sortableContact) {
        visibleItems.add(sortableContact);
        allItems.add(sortableContact);
        Collections.sort(visibleItems);
        Collections.sort(allItems);
        notifyDataSetChanged();
    }

    /**
     * Receives the adapter position of a tapped row after its selection has been toggled.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Looks up the row's child views once per inflated item, so binding does not repeat
     * findViewById.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView numberText;
        ImageView photoView;
        ImageView placeholderIcon;
        View contentView;
        RelativeLayout iconBack;
        RelativeLayout iconFront;
        RelativeLayout iconContainer;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_people_name);
            numberText = (TextView) itemView.findViewById(R.id.text_phone_number);
            contentView = itemView.findViewById(R.id.item_contact);
            photoView = (ImageView) itemView.findViewById(R.id.ic_profile);
            placeholderIcon = (ImageView) itemView.findViewById(R.id.ic_people);
            iconBack = (RelativeLayout) itemView.findViewById(R.id.icon_back);
            iconFront = (RelativeLayout) itemView.findViewById(R.id.icon_front);
            iconContainer = (RelativeLayout) itemView.findViewById(R.id.icon_container);
        }
    }
}
