/*
 * Binds search results into rows that show a name, a centre in parentheses, a programme and a
 * thumbnail. The adapter holds the given list by reference and reads it for every bind and count.
 * It has no click callbacks or selection handling.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.SearchStudentViewHolder;
import com.rallenix.edu.model.SearchStudentModel;

import java.util.ArrayList;

public class StudentSearchRecyclerAdapter extends RecyclerView.Adapter<SearchStudentViewHolder> {

    private final Context context;
    private ArrayList<SearchStudentModel> attendeeList;
    private boolean isSelectable;

    public StudentSearchRecyclerAdapter(Context context, ArrayList<SearchStudentModel> attendeeList, boolean isSelectable) {
        this.attendeeList = attendeeList;
        this.context = context;
        this.isSelectable = isSelectable;
    }


    @NonNull
    @Override
    public SearchStudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_search_student, parent, false);
        return new SearchStudentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchStudentViewHolder holder, final int position) {
        final SearchStudentModel model = attendeeList.get(position);
        holder.textViewName.setText(String.valueOf(model.getName()));
        // The centre is wrapped as " (centre)" after the name; string concatenation turns a null
        // centre into the text "null".
        holder.textViewCenter.setText(String.valueOf(" (" + model.getCenter() + ")"));
        holder.textViewProgramme.setText(String.valueOf(model.getProgramme()));


        //set default image first
        holder.imageViewImage.setImageResource(R.drawable.ic_student_male);

        //load from url
        if (model.getImage() != null && !model.getImage().equals("")) {
            MyUtils.loadThumbnailGlide(context, holder.imageViewImage, model.getImage());
        }

    }

    public SearchStudentModel getItem(int position) {
        return attendeeList.get(position);
    }


    @Override
    public int getItemCount() {
        return attendeeList.size();
    }



}
