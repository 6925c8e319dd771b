package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

/**
 * Caches the views of one student search result row.
 */
public class SearchStudentViewHolder extends RecyclerView.ViewHolder {

    public CardView cardViewParent;
    public ImageView imageViewImage;
    public TextView textViewName, textViewCenter,textViewProgramme;

    public SearchStudentViewHolder(View itemView) {
        super(itemView);
        // The card root is kept so the binder can handle a tap on the whole result.
        cardViewParent = (CardView) itemView.findViewById(R.id.cardViewParent);
        imageViewImage = (ImageView) itemView.findViewById(R.id.imageViewImage);
        textViewName = (TextView) itemView.findViewById(R.id.textViewName);
        textViewCenter = (TextView) itemView.findViewById(R.id.textViewCenter);
        textViewProgramme = (TextView) itemView.findViewById(R.id.textViewProgramme);
    }
}
