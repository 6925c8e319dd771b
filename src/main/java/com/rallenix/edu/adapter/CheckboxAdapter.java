/*
 * Shows each CheckedModel as a checkbox row labelled "course - batch" and keeps each row's check
 * state in its model rather than in the view. Because of this, a recycled row gets the right tick
 * back on every bind, and getSelectedItems can find the checked rows by scanning the same list.
 * The adapter holds the caller's list itself, not a copy, so the caller sees every check change in
 * that list.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.model.CheckedModel;

import java.util.ArrayList;
import java.util.List;

public class CheckboxAdapter extends RecyclerView.Adapter<CheckboxAdapter.ProgrammeCheckboxHolder> {
    List<CheckedModel> list;
    Context context;

    public CheckboxAdapter(Context context, List<CheckedModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ProgrammeCheckboxHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_select_item, parent, false);
        return new ProgrammeCheckboxHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgrammeCheckboxHolder holder, int position) {
        // The check state is set again from the model on every bind, because a recycled holder
        // still shows the tick of the row it last displayed.
        CheckedModel model = list.get(position);

        holder.checkBox.setText(String.valueOf(model.getCourseName() + " - " + model.getBatchName()));
        //check state
        holder.checkBox.setChecked(model.isChecked());

        // The row's model is attached to the checkbox as its tag, so the click handler can read
        // the model back from the view.
        holder.checkBox.setTag(list.get(position));

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckedModel contact = (CheckedModel) holder.checkBox.getTag();

                // By the time onClick runs, the click has already toggled the CompoundButton, so
                // isChecked() gives the new state, which is copied into the model.
                contact.setChecked(holder.checkBox.isChecked());
                list.get(position).setChecked(holder.checkBox.isChecked());

            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Walks the list in order and returns the checked models in that same order; an empty list, or
     * one with nothing checked, gives an empty list.
     */
    public List getSelectedItems() {
        List items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked())
                items.add(list.get(i));
        }
        return items;
    }

    /**
     * Returns the same list the adapter reads and writes check states into.
     */
    public List<CheckedModel> getList() {
        return list;
    }

    public static class ProgrammeCheckboxHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        public ProgrammeCheckboxHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }
}
