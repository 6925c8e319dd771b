/*
 * Caches the views of one attendee row: name, ID and roll text, an image, and the enclosing
 * CardView. Code that binds the row reads these public fields instead of calling findViewById
 * itself.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class AttendeeViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewName, textViewID, textViewRoll;
    public ImageView imageViewImage;
    public CardView cardViewParent;

    /**
     * Each lookup searches inside the given row view only, and findViewById returns null for an id
     * that the inflated layout lacks.
     */
    public AttendeeViewHolder(View view) {
        super(view);
        textViewName = view.findViewById(R.id.textViewName);
        textViewID = view.findViewById(R.id.textViewID);
        textViewRoll = view.findViewById(R.id.textViewRoll);
        imageViewImage = view.findViewById(R.id.imageViewImage);
        cardViewParent = view.findViewById(R.id.cardViewParent);
    }
}
