/*
 * Caches the views of one log entry row: the card, a date, an image, action, name, page and
 * message text, and a second ImageView found under R.id.imageViewVia. Lookups use itemView
 * directly, and no separate root field is stored.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class LogViewHolder extends RecyclerView.ViewHolder{
    public CardView cardViewParent;
    public TextView textViewDate;
    public ImageView imageViewImage;
    public TextView textViewAction, textViewName,textViewPage,textViewMessage;
    public ImageView imageViewVia;

    public LogViewHolder(View itemView) {
        super(itemView);
        // Each findViewById searches this row's subtree. A missing id leaves that field null, and
        // code that binds the row would then fail when it uses the field.
        cardViewParent = itemView.findViewById(R.id.cardViewParent);
        textViewDate = itemView.findViewById(R.id.textViewDate);
        imageViewImage = itemView.findViewById(R.id.imageViewImage);
        textViewAction = itemView.findViewById(R.id.textViewAction);
        textViewName = itemView.findViewById(R.id.textViewName);
        textViewPage = itemView.findViewById(R.id.textViewPage);
        textViewMessage = itemView.findViewById(R.id.textViewMessage);
        imageViewVia = itemView.findViewById(R.id.imageViewVia);
    }
}
