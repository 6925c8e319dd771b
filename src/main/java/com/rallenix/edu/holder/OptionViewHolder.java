/*
 * Caches the views of one option row: a checkable text view, the enclosing card, an answer
 * EditText, an add-images button and two nested image lists for option and answer images.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class OptionViewHolder extends RecyclerView.ViewHolder{

    public CheckedTextView checkBox;
    public CardView cardViewParent;
    public EditText editTextAnswer;
    public RecyclerView recyclerViewOptionImages, recyclerViewAnswerImages;
    public Button buttonAddImages;
    public View view;

    public OptionViewHolder(View itemView) {
        super(itemView);
        view = itemView;

        // Although the field is named checkBox, it is typed CheckedTextView, so the view under
        // R.id.checkBox must be a CheckedTextView. Its checked state is set with setChecked and is
        // not toggled by the view itself on a tap.
        checkBox = view.findViewById(R.id.checkBox);
        cardViewParent = view.findViewById(R.id.cardViewParent);
        editTextAnswer = view.findViewById(R.id.editTextAnswer);
        recyclerViewOptionImages = view.findViewById(R.id.recyclerViewOptionImages);
        buttonAddImages = view.findViewById(R.id.buttonAddImages);
        recyclerViewAnswerImages = view.findViewById(R.id.recyclerViewAnswerImages);
    }
}
