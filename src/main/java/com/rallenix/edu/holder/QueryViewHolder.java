/*
 * Caches the views of one query thread row: the message, a reply, other text, a date, an outer
 * container and two sections, linearLayoutTeam and linearLayoutYou.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class QueryViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewMessage;
    public TextView textViewReply, textViewOther, textViewQueryDate;
    public LinearLayout linearLayoutContainer,linearLayoutTeam,linearLayoutYou;
    public View view;

    public QueryViewHolder(View itemView) {
        super(itemView);
        view = itemView;

        linearLayoutContainer = view.findViewById(R.id.linearLayoutContainer);
        // The field textViewQueryDate is bound to R.id.textViewDate. Code that looks for the date
        // view by id has to use textViewDate, not the field's name.
        textViewQueryDate = view.findViewById(R.id.textViewDate);
        textViewMessage = view.findViewById(R.id.textViewMessage);
        textViewReply = view.findViewById(R.id.textViewReply);
        textViewOther = view.findViewById(R.id.textViewOther);
        linearLayoutTeam = view.findViewById(R.id.linearLayoutTeam);
        linearLayoutYou = view.findViewById(R.id.linearLayoutYou);
    }
}
