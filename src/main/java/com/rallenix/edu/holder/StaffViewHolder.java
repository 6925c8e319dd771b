/*
 * Caches the views of one staff row: name, ID and designation text, an image, and the parent
 * container.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class StaffViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewName, textViewID, textViewDesignation;
    public ImageView imageViewImage;
    public CardView linearLayoutParent;

    public StaffViewHolder(View itemView) {
        super(itemView);
        textViewName = itemView.findViewById(R.id.textViewName);
        textViewID = itemView.findViewById(R.id.textViewID);
        textViewDesignation = itemView.findViewById(R.id.textViewDesignation);
        imageViewImage = itemView.findViewById(R.id.imageViewImage);
        // linearLayoutParent is declared as a CardView despite its name, so the view under
        // R.id.linearLayoutParent must be a CardView or the assignment fails with a
        // ClassCastException.
        linearLayoutParent = itemView.findViewById(R.id.linearLayoutParent);
    }
}
