/*
 * Shows a list of programme name strings as checkbox rows and records which row positions are
 * selected in a SparseBooleanArray keyed by adapter position. Each bind sets the row text and
 * the box from the stored entry, and attaches a checked-change listener that passes the box's new
 * state to toggleSelection and then sets the box again from the stored entry. selectAll and
 * selectNone rewrite the whole map and rebind every row. getSelectedItems reports the stored
 * positions in ascending key order.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.CheckboxViewHolder;

import java.util.ArrayList;

public class ProgrammeRecyclerAdapter extends RecyclerView.Adapter<CheckboxViewHolder> {
    public ChangeListener changeListener;
    public ClickListener clickListener;
    private final Context context;
    /**
     * Keys are adapter positions, not item identities, so they only keep their meaning while list
     * keeps the same order and size.
     */
    private SparseBooleanArray selectedItems;
    private ArrayList<String> list;


    // Constructor
    public ProgrammeRecyclerAdapter(Context context, ArrayList<String> list) {
        // The list is stored by reference, so getItemCount, getItem and getAllItems follow any
        // change the caller makes to it.
        this.list = list;
        this.context = context;
        selectedItems = new SparseBooleanArray();
    }


    @Override
    public CheckboxViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_select_item, viewGroup, false);
        return new CheckboxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CheckboxViewHolder holder, final int position) {
        // position is final and captured by the listener below, so the listener always works with
        // the position this row had when it was bound.
        final String item = list.get(position);
        holder.checkBox.setText(item);
        // A recycled holder still carries the listener of the row it showed before, so that
        // listener is dropped before the box is set from the stored entry.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedItems.get(position));

        MyUtils.logThis("onBindViewHolder");

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MyUtils.logThis("onCheckedChanged");
                MyUtils.logThis(position + " , " + compoundButton.isChecked());
                toggleSelection(position, compoundButton.isChecked());

                MyUtils.logThis(" = " + selectedItems.get(position));

                if(selectedItems.get(position)) {

                    holder.checkBox.setChecked(true);
                }else{

                    holder.checkBox.setChecked(false);
                }


            }
        });

    }


    /**
     * A true flag stores the position in selectedItems and false removes it. notifyItemChanged
     * then asks RecyclerView to rebind only that row.
     */
    public void toggleSelection(int position, boolean b) {
        if(b) {

            selectedItems.put(position, true);
        }else {

            selectedItems.delete(position);
        }
        notifyItemChanged(position);
    }

    public void setOnChangeListener(ChangeListener changeListener){
        this.changeListener = changeListener;
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getItem(int position) {
        return list.get(position);
    }

    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Every position from 0 to getItemCount() - 1 is stored as true. For example, a list of 3
     * names gives keys 0, 1 and 2, so getSelectedItemCount returns 3.
     */
    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so positions come back ascending whatever order
     * they were selected in. Entries are deleted rather than set to false, so every key present
     * counts as selected.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public ArrayList<String> getAllItems() {
        return list;
    }

    public void resetCurrentIndex() {
    }

    public interface ClickListener {
        void onItemClick(View v, String superHero, int pos);
    }
    public interface ChangeListener {
        void onItemChange(View view, String superHero, int position);
    }

}
