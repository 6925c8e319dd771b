/*
 * Caches the views of one student search result row: the enclosing card, an image, and name,
 * center and programme text. Each is found once through itemView when the holder is created.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class SearchStudentViewHolder extends RecyclerView.ViewHolder {

    public CardView cardViewParent;
    public ImageView imageViewImage;
    public TextView textViewName, textViewCenter,textViewProgramme;

    public SearchStudentViewHolder(View itemView) {
        super(itemView);
        // Lookups go straight through itemView, and no separate root field is kept.
        cardViewParent = itemView.findViewById(R.id.cardViewParent);
        imageViewImage = itemView.findViewById(R.id.imageViewImage);
        textViewName = itemView.findViewById(R.id.textViewName);
        textViewCenter = itemView.findViewById(R.id.textViewCenter);
        textViewProgramme = itemView.findViewById(R.id.textViewProgramme);
    }
}
