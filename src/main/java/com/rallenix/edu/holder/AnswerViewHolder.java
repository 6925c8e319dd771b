/*
 * Holds the views of one answer row: question info, question text, marks gained and marks lost,
 * plus a nested list of question images. Each field is looked up once in the constructor, so a
 * RecyclerView adapter can fill the row on every bind without searching the view tree again.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class AnswerViewHolder extends RecyclerView.ViewHolder{

    public TextView textViewQuestionInfo, textViewMarksGained,textViewMarksLost, textViewQuestion;
    public RecyclerView recyclerViewQuestionImages;
    public View view;

    public AnswerViewHolder(View itemView) {
        super(itemView);
        // Points to the same root view as the inherited itemView.
        view = itemView;

        textViewQuestionInfo = view.findViewById(R.id.textViewQuestionInfo);
        textViewMarksGained = view.findViewById(R.id.textViewMarksGained);
        textViewMarksLost = view.findViewById(R.id.textViewMarksLost);
        textViewQuestion = view.findViewById(R.id.textViewQuestion);
        recyclerViewQuestionImages = view.findViewById(R.id.recyclerViewQuestionImages);
    }
}
