/*
 * Wraps a row whose only cached view is the CheckBox found under R.id.checkBox.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class CheckboxViewHolder extends RecyclerView.ViewHolder{

    public CheckBox checkBox;

    public CheckboxViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.checkBox);
    }
}
