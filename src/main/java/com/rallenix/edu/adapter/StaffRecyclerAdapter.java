/*
 * Lists staff members in a RecyclerView, showing name, ID, designation and a gender-based icon or
 * loaded photo, with optional per-row selection and filtering by name. Selection is a
 * SparseBooleanArray keyed by adapter position. toggleSelection flips one entry and rebinds that
 * row, and when the adapter is selectable the bind paints the row green if selected or red if not.
 * Clicks and long clicks are forwarded to listeners the caller sets. The filter always searches a
 * copy taken at construction and rewrites the displayed list in place, and that list is the
 * caller's own object.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.StaffViewHolder;
import com.rallenix.edu.model.StaffModelShort;

import java.util.ArrayList;
import java.util.Collection;

public class StaffRecyclerAdapter extends RecyclerView.Adapter<StaffViewHolder> implements Filterable {
    private final Context context;
    public ClickListener clickListener;
    public LongClickListener longClickListener;
    /**
     * This is the list shown on screen and the same object passed to the constructor, so
     * publishResults also changes the caller's list.
     */
    private ArrayList<StaffModelShort> attendeeList;
    /**
     * This copy is taken at construction, so items added to the caller's list later are never
     * found by the filter.
     */
    private ArrayList<StaffModelShort> attendeeListAll;
    private SparseBooleanArray selectedItems;
    /**
     * -1 means no toggle is pending. toggleSelection sets it, and the next bind of that row puts
     * it back to -1.
     */
    private int currentSelection = -1;
    private boolean isSelectable;


    // Constructor
    public StaffRecyclerAdapter(Context context, ArrayList<StaffModelShort> list, boolean isSelectable) {
        this.attendeeList = list;
        this.attendeeListAll = new ArrayList<>(list);
        this.context = context;
        this.isSelectable = isSelectable;
        selectedItems = new SparseBooleanArray();
    }


    @Override
    public StaffViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_staff, viewGroup, false);
        return new StaffViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final StaffViewHolder holder, final int position) {
        final StaffModelShort attendee = attendeeList.get(position);

        //SET DATA
        holder.textViewName.setText(String.valueOf(attendee.getName()));
        holder.textViewID.setText(String.valueOf(attendee.getId()));
        holder.textViewDesignation.setText(String.valueOf(attendee.getDesignation()));


        //HANDLE SELECTION
        holder.linearLayoutParent.setActivated(selectedItems.get(position, false));

        // Clicks that arrive before a listener is set are ignored rather than throwing.
        holder.linearLayoutParent.setOnClickListener(v -> {
            if (clickListener == null) return;
            clickListener.onItemClick(v, attendee, position);
        });
        holder.linearLayoutParent.setOnLongClickListener(v -> {
            if (longClickListener == null) return false;
            longClickListener.onItemLongClick(v, attendee, position);
            // Returning true reports the long press as consumed.
            return true;
        });


        //LOAD IMAGES
        holder.imageViewImage.setImageResource(R.drawable.ic_staff_male);
        if ("Female".equals(attendee.getGender()))
            holder.imageViewImage.setImageResource(R.drawable.ic_staff_female);

        // A photo is loaded over the icon only when its URL is neither null nor empty.
        if (attendee.getImage() != null && !attendee.getImage().equals(""))
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());

        if (isSelectable) {
            toggleCheckedIcon(holder, position);
        }

    }

    /**
     * Example: toggleSelection(3) sets currentSelection to 3 and stores key 3, and
     * notifyItemChanged(3) rebinds the row. Here the row turns green, and because currentSelection
     * equals 3 it is reset to -1. Both branches reset in the same way.
     */
    private void toggleCheckedIcon(final StaffViewHolder holder, final int position) {
        if (selectedItems.get(position, false)) {
            holder.linearLayoutParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.linearLayoutParent.setBackgroundColor(context.getResources().getColor(R.color.redLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }

    public StaffModelShort getItem(int position) {
        return attendeeList.get(position);
    }

    //Toggles the selection status of the item
    public void toggleSelection(int pos) {
        currentSelection = pos;
        // The default false treats a missing key as unselected. Deleting instead of storing false
        // keeps size() equal to the number of selected rows.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }


    //Clear the selection status for all items
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    //Select all items
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return attendeeList.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    // Indicates which items are selected;
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<StaffModelShort> getAllItems() {
        return attendeeList;
    }

    /**
     * Resets current selectedItem index.
     */
    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public interface ClickListener {
        void onItemClick(View v, StaffModelShort attendeeModel, int pos);
    }

    public interface LongClickListener {
        void onItemLongClick(View v, StaffModelShort attendeeModel, int pos);
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<StaffModelShort> filteredList = new ArrayList<>();
            // constraint must not be null, since toString is called on it. An empty string
            // restores the full list.
            if (constraint.toString().isEmpty()) {
                filteredList.addAll(attendeeListAll);
            } else {
                for (int i = 0; i < attendeeListAll.size(); i++) {
                    // The match is a case-insensitive substring test. For example, "an" matches
                    // both "Anita" and "Ryan".
                    if (attendeeListAll.get(i).getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        filteredList.add(attendeeListAll.get(i));
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls publishResults on the UI thread. Refilling the same list object keeps
            // getItem and getAllItems in step with what is shown.
            attendeeList.clear();

            attendeeList.addAll((Collection<? extends StaffModelShort>) results.values);
            selectedItems.clear();
            notifyDataSetChanged();
        }
    };
}
