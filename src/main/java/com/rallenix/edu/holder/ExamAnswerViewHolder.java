/*
 * Caches the views of one exam answer review row. They cover the question info and text, time
 * spent, marks gained, marks lost and unattempted figures, two containers for marked and actual
 * options, an answer section with an explanation, and two nested image lists, one for the question
 * and one for the answer. The constructor only looks these views up. It gives them no content,
 * visibility or layout, so whatever binds the row has to set all of that.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ExamAnswerViewHolder extends RecyclerView.ViewHolder{

    public TextView textViewQuestionInfo,textViewQuestion;

    public TextView textViewTimeSpent,textViewMarksGained,textViewMarksLost,textViewUnattempted;
    public LinearLayout linearLayoutMarkedOptions, linearLayoutActualOptions;
    public LinearLayout linearLayoutAnswer;
    public RecyclerView recyclerViewQuestionImages;
    public TextView textViewExplanation;
    public RecyclerView recyclerViewAnswerImages;

    public View view;

    public ExamAnswerViewHolder(View itemView) {
        super(itemView);
        // Same root view as the inherited itemView.
        view = itemView;

        textViewQuestionInfo = view.findViewById(R.id.textViewQuestionInfo);
        textViewQuestion = view.findViewById(R.id.textViewQuestion);

        textViewTimeSpent = view.findViewById(R.id.textViewTimeSpent);
        textViewMarksGained = view.findViewById(R.id.textViewMarksGained);
        textViewMarksLost = view.findViewById(R.id.textViewMarksLost);
        textViewUnattempted = view.findViewById(R.id.textViewUnattempted);
        linearLayoutMarkedOptions = view.findViewById(R.id.linearLayoutMarkedOptions);
        linearLayoutActualOptions = view.findViewById(R.id.linearLayoutActualOptions);

        linearLayoutAnswer = view.findViewById(R.id.linearLayoutAnswer);
        // Neither image list gets a layout manager here. Unless the layout XML supplies one, the
        // binding code must set it, because a RecyclerView without a layout manager lays out no
        // items.
        recyclerViewQuestionImages = view.findViewById(R.id.recyclerViewQuestionImages);
        textViewExplanation = view.findViewById(R.id.textViewExplanation);
        recyclerViewAnswerImages = view.findViewById(R.id.recyclerViewAnswerImages);
    }
}
