/*
 * Caches the views of one exam list row: the title, the date/time and status text, a LinearLayout
 * and the enclosing CardView.
 */
package com.rallenix.edu.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;

public class ExamViewHolder extends RecyclerView.ViewHolder {

    public TextView texViewExamTitle, texViewExamDateTime, texViewExamStatus;
    public LinearLayout linearLayoutExam;
    public CardView cardViewParent;

    public ExamViewHolder(View itemView) {
        super(itemView);
        // Lookups go straight through itemView, and no separate view field is kept. The texView
        // prefixes are used as they stand in both the fields and the ids.
        texViewExamTitle = itemView.findViewById(R.id.texViewExamTitle);
        texViewExamDateTime = itemView.findViewById(R.id.texViewExamDateTime);
        texViewExamStatus = itemView.findViewById(R.id.texViewExamStatus);
        linearLayoutExam = itemView.findViewById(R.id.linearLayoutExam);
        cardViewParent = itemView.findViewById(R.id.cardViewParent);
    }
}
