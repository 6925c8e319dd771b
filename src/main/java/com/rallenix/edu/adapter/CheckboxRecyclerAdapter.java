package com.rallenix.edu.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.model.CheckedModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the checked state by position in a SparseBooleanArray, separate from the models, so state
 * is tied to the index and not to the item.
 */
public class CheckboxRecyclerAdapter extends RecyclerView.Adapter<CheckboxRecyclerAdapter.ViewHolder> {

    private List<CheckedModel> items = new ArrayList<>();
    SparseBooleanArray itemStateArray = new SparseBooleanArray();
    public ChangeListener changeListener;

    public interface ChangeListener {
        void onItemChange(View v, String tag, int pos);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CheckboxRecyclerAdapter.ViewHolder holder, int position) {
        // The checkbox and the whole row each toggle the state; both paths flip the stored flag
        // and then set the box to match it.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyUtils.logThis("onclcik" + itemStateArray.get(position, false));
                // Is the view now checked?
// If current checkbox is not checked, it means that it will be checked after click (or vice versa)
                if (!itemStateArray.get(position, false)) {
                    holder.checkBox.setChecked(true);
                    itemStateArray.put(position, true);
                } else {
                    holder.checkBox.setChecked(false);
                    itemStateArray.put(position, false);
                }
                MyUtils.logThis("array size = "+itemStateArray.size());
            }
        });
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null list from loadItems counts as zero rows.
        return items == null ? 0 : items.size();
    }

    /**
     * Replaces the list and clears itemStateArray, so no checked position carries over to the
     * items that now sit at those indices.
     */
    public void loadItems(List<CheckedModel> newItems) {
        items = newItems;
        itemStateArray.clear();
        notifyDataSetChanged();
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkBox);
            itemView.setOnClickListener(this);
        }

        /**
         * The stored state is set on every bind because holders are reused and would otherwise
         * show another row's check.
         */
        void bind(int position) {
            String batchKey;
            String name = items.get(position).getCourseName() + " - " + items.get(position).getBatchName();
            batchKey = items.get(position).getBatchKey();
            checkBox.setText(name);

            if (!itemStateArray.get(position, false)) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }
        }

        @Override
        public void onClick(View itemView) {
            MyUtils.logThis("clicked");
            // The holder's current position is read at click time rather than a position captured
            // at bind time.
            int adapterPosition = getAdapterPosition();
            // Is the view now checked?
// If current checkbox is not checked, it means that it will be checked after click (or vice versa)
            if (!itemStateArray.get(adapterPosition, false)) {
                checkBox.setChecked(true);
                itemStateArray.put(adapterPosition, true);
            } else {
                checkBox.setChecked(false);
                itemStateArray.put(adapterPosition, false);
            }
            MyUtils.logThis("array size = "+itemStateArray.size());
        }
    }

    /**
     * Returns every position currently checked, skipping ones unchecked again (unchecking stores
     * false instead of removing the key); positions come back in ascending order.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> selectedItemIds = new ArrayList<>(itemStateArray.size());

        for (int i = 0; i < itemStateArray.size(); i++) {
            int key = itemStateArray.keyAt(i);
            if (itemStateArray.valueAt(i)) {
                selectedItemIds.add(key);
            }
        }
        return selectedItemIds;
    }

    public void setOnChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }
}
