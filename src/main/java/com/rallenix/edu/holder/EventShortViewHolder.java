/*
 * Caches the views of one short event row: a container, a title, an event image, a description and
 * a date. The fields are public and set once per created holder, so they are reused each time the
 * row is bound.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class EventShortViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewTitle;
    public ImageView imageViewEvent;
    public TextView textViewDescription,textViewDate;
    public LinearLayout linearLayoutContainer;
    public View view;

    public EventShortViewHolder(View itemView) {
        super(itemView);
        // Keeps the row root alongside the inherited itemView.
        view = itemView;

        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        textViewTitle = view.findViewById(R.id.textViewTitle);
        imageViewEvent = view.findViewById(R.id.imageViewEvent);
        textViewDescription = view.findViewById(R.id.textViewDescription);
        textViewDate = view.findViewById(R.id.textViewDate);
    }
}
