/*
 * Shows student rows in a RecyclerView and adds a selection set, optional click and long-click
 * callbacks, and a case-insensitive name filter. The constructor keeps the passed list as the live
 * list and also takes a snapshot of it. The filter rebuilds the live list from that snapshot, so
 * the caller's list object is cleared and refilled in place. Selection is keyed by position in the
 * live list, not by student. toggleSelection records the touched row as currentSelection and asks
 * for a rebind; when isSelectable is set, that bind colours the row and clears currentSelection
 * again.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.AttendeeViewHolder;
import com.rallenix.edu.model.StudentShortModel;

import java.util.ArrayList;
import java.util.Collection;

public class StudentRecyclerAdapter extends RecyclerView.Adapter<AttendeeViewHolder> implements Filterable {

    private final Context context;
    /**
     * The same list object the caller passed in; getItem, getItemCount and binding all read it,
     * and publishResults mutates it in place.
     */
    private ArrayList<StudentShortModel> attendeeList;
    /**
     * Last position given to toggleSelection, or NO_POSITION; toggleCheckedIcon resets it when
     * that row is rebound.
     */
    private int currentSelection = RecyclerView.NO_POSITION;
    /**
     * Keys are positions in attendeeList. Only true values are ever stored because toggleSelection
     * deletes instead of storing false, so size() is the selected count.
     */
    private SparseBooleanArray selectedItems;
    private boolean isSelectable;
    public ClickListener clickListener;
    public LongClickListener longClickListener;
    /**
     * Snapshot taken at construction; both filter branches read only this list, so rows added to
     * attendeeList later are never returned by a filter.
     */
    private ArrayList<StudentShortModel> attendeeListAll;

    public StudentRecyclerAdapter(Context context, ArrayList<StudentShortModel> attendeeList, boolean isSelectable) {
        this.attendeeList = attendeeList;
        // A copy is needed because publishResults clears attendeeList; without it the first filter
        // would also empty the source it searches.
        this.attendeeListAll = new ArrayList<>(attendeeList);
        this.context = context;
        this.isSelectable = isSelectable;
        selectedItems = new SparseBooleanArray();
    }


    @NonNull
    @Override
    public AttendeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attendee, parent, false);
        return new AttendeeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttendeeViewHolder holder, final int position) {
        // The listeners capture this bind-time position and student, so callbacks report where the
        // row was when it was last bound.
        final StudentShortModel attendee = attendeeList.get(position);
        holder.textViewName.setText(String.valueOf(attendee.getName()));
        holder.textViewID.setText(String.valueOf(attendee.getId()));
        holder.textViewRoll.setText(String.valueOf(attendee.getRoll()));
        // change the row state to activated
        holder.cardViewParent.setActivated(selectedItems.get(position, false));
        // handle item clicks
        holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener == null) return;

                clickListener.onItemClick(v, attendee, position);
            }
        });

        // handle item long clicks
        holder.cardViewParent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener == null)
                    return false;

                longClickListener.onItemLongClick(v, attendee, position);
                return true;
            }
        });

        //set default image first
        holder.imageViewImage.setImageResource(R.drawable.ic_student_male);
        // Only the exact value "Female" switches to the female icon; any other gender keeps the
        // male default set above.
        if (attendee.getGender().equals("Female")) {
            holder.imageViewImage.setImageResource(R.drawable.ic_student_female);
        }
        //load from url
        if (attendee.getImage() != null && !attendee.getImage().equals("")) {
            // When a non-empty image URL exists, the loaded thumbnail replaces the gender icon.
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());
        }

        if (isSelectable) toggleCheckedIcon(holder, position);

    }

    /**
     * Paints selected rows green and others red. Both branches clear currentSelection when this is
     * the row just toggled, so it lasts only until the rebind that toggleSelection requests.
     */
    private void toggleCheckedIcon(AttendeeViewHolder holder, int position) {
        if (selectedItems.get(position, false)) {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.greenLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        } else {
            holder.cardViewParent.setBackgroundColor(context.getResources().getColor(R.color.redLighten2));
            if (currentSelection == position) {
                resetCurrentIndex();
            }
        }
    }

    public StudentShortModel getItem(int position) {
        return attendeeList.get(position);
    }

    /**
     * Flips one position. For example, toggleSelection(3) twice first stores key 3 (count 1), then
     * deletes it (count 0); notifyItemChanged rebinds just that row.
     */
    public void toggleSelection(int pos) {
        currentSelection = pos;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks positions 0 to getItemCount()-1 of the current list; after a filter leaves 5 rows,
     * keys 0 to 4 are stored.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i += 1) {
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

    /**
     * keyAt walks the keys in ascending order, so the result lists selected positions from
     * smallest to largest.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i += 1) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Returns the live list itself, which after a filter holds only the matches.
     */
    public ArrayList<StudentShortModel> getAllItems() {
        return attendeeList;
    }

    public void resetCurrentIndex() {
        currentSelection = RecyclerView.NO_POSITION;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, StudentShortModel student, int pos);
    }

    public interface LongClickListener {
        void onItemLongClick(View v, StudentShortModel student, int pos);
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread. An empty constraint restores every student; otherwise a name matches when it
     * contains the constraint ignoring case, so "an" matches both "Anita" and "Rohan".
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<StudentShortModel> filteredStudentList = new ArrayList<>();

            if (constraint.toString().isEmpty()) {
                filteredStudentList.addAll(attendeeListAll);
            } else {
                for (int i = 0; i < attendeeListAll.size(); i++) {

                    if (attendeeListAll.get(i).getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredStudentList.add(attendeeListAll.get(i));
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredStudentList;

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is refilled in place before the notify; selectedItems is not touched, so
            // stored positions now refer to rows of the new list.
            attendeeList.clear();
            attendeeList.addAll((Collection<? extends StudentShortModel>) results.values);
            notifyDataSetChanged();
        }
    };


}
