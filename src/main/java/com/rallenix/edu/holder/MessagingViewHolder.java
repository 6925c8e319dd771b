/*
 * Caches the views of one messaging row: date, subject and message text, a reply input and a reply
 * button, with the root kept in view.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class MessagingViewHolder extends RecyclerView.ViewHolder {

    public TextView textViewDate,  textViewMessage;
    public TextView textViewSubject;
    public TextView editTextReply;
    public Button buttonReply;
    public View view;

    public MessagingViewHolder(View itemView) {
        super(itemView);
        view = itemView;

        textViewDate = view.findViewById(R.id.textViewDate);
        textViewSubject = view.findViewById(R.id.textViewSubject);
        textViewMessage = view.findViewById(R.id.textViewMessage);
        // editTextReply is declared as TextView. An EditText in the layout fits, since EditText
        // extends TextView, but callers get only TextView methods unless they cast.
        editTextReply = view.findViewById(R.id.editTextReply);
        buttonReply = view.findViewById(R.id.buttonReply);
    }
}
