/*
 * A RecyclerView adapter that lists StudentModel entries as attendee rows showing name, id and
 * roll, with a gender-based placeholder avatar replaced by a thumbnail when the student has an
 * image. Tapping a row opens StudentProfileActivity for that student's key. Selection state is
 * kept as a sparse map keyed by position and exposed as a count and a list of positions, alongside
 * a current-selection index that can be reset.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.StudentProfileActivity;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.AttendeeViewHolder;
import com.rallenix.edu.model.StudentModel;

import java.util.ArrayList;

public class ListAdmissionsAdapter extends RecyclerView.Adapter<AttendeeViewHolder> {

    public ClickListener clickListener;
    private ArrayList<StudentModel> attendeeList;
    /**
     * Keys are item positions; size() counts stored keys whether their value is true or false, so
     * that is what getSelectedItemCount reports.
     */
    private SparseBooleanArray selectedItems;
    /**
     * -1 means no current selection, and resetCurrentIndex restores that value.
     */
    private int currentSelection = -1;
    private final Context context;

    public ListAdmissionsAdapter(Context context, ArrayList<StudentModel> list) {
        attendeeList = list;
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AttendeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_attendee, parent, false);
        return new AttendeeViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull AttendeeViewHolder holder, final int index) {
        final StudentModel attendee = attendeeList.get(index);

        holder.textViewName.setText(String.valueOf(attendee.getName()));
        holder.textViewID.setText(String.valueOf(attendee.getId()));
        holder.textViewRoll.setText(String.valueOf(attendee.getRoll()));



        // The male icon is set first on every bind so a recycled holder drops an earlier row's
        // female icon or thumbnail; getGender must be non-null because equals is called on it, and
        // only the exact string "Female" switches the icon.
        holder.imageViewImage.setImageResource(R.drawable.ic_student_male);
        if (attendee.getGender().equals("Female")) {
            holder.imageViewImage.setImageResource(R.drawable.ic_student_female);
        }
        // A thumbnail is loaded over the placeholder only when the image string is non-null and
        // non-empty.
        if (!(attendee.getImage() == null)) {
            if (!attendee.getImage().equals("")) {
                MyUtils.loadThumbnailGlide(context, holder.imageViewImage, attendee.getImage());
            }
        }
        holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, StudentProfileActivity.class);
                // The profile screen receives the student's key under the extra name "key", read
                // from the model's key field.
                intent.putExtra("key", attendee.key);
                context.startActivity(intent);

            }
        });

    }


    public StudentModel getItem(int i) {
        return attendeeList.get(i);
    }

    @Override
    public int getItemCount() {
        return attendeeList.size();
    }


    /**
     * Return the selected item count.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Return the indexes of the selected items.
     */
    public ArrayList<Integer> getSelectedItems() {
        // Positions come out in ascending order, because SparseBooleanArray keeps its keys sorted.
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }


    public ArrayList<StudentModel> getAllItems() {
        // Returns the list instance the adapter binds from, not a copy, so changes to it change
        // what the adapter shows.
        return attendeeList;
    }


    public void resetCurrentIndex() {
        currentSelection = -1;
    }

    public interface ClickListener {
        void onItemClick(View v, StudentModel att, int pos);
    }
}
