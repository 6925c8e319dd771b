/*
 * Shows exam papers as rows whose status label and color come from each paper's flags, then hides
 * rows that are unpublished or whose status is switched off through repaint. A text filter narrows
 * the shown list by paper name, starting each time from a snapshot taken at construction, while
 * the status switches act at bind time, so a row appears only if it passes both.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.holder.ExamViewHolder;

import java.util.ArrayList;

public class ExamRecyclerAdapter extends RecyclerView.Adapter<ExamViewHolder> implements Filterable  {
    /**
     * The caller's own list object, so publishResults refills that list in place.
     */
    private ArrayList<ExamUiModel> examsList;
    /**
     * Copied once in the constructor; each filter pass starts from it, so a narrower search never
     * loses rows dropped by an earlier one.
     */
    private ArrayList<ExamUiModel> examsListAll;
    private Context context;
    public ClickListener clickListener;
    /**
     * All switches start on, so no status is hidden until repaint is called.
     */
    private boolean ongoing = true;
    private boolean upcoming = true;
    private boolean finished = true;

    public ExamRecyclerAdapter(Context context, ArrayList<ExamUiModel> examsList) {
        this.examsList = examsList;
        this.examsListAll = new ArrayList<>(examsList);
        this.context = context;
    }

    @Override
    public ExamViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_exam, viewGroup, false);
        return new ExamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExamViewHolder holder, final int position) {
        final ExamUiModel examPaperCard = examsList.get(position);

        holder.texViewExamTitle.setText(examPaperCard.getExamName() + " - " + examPaperCard.getPaperName());
        holder.texViewExamDateTime.setText(examPaperCard.getPaperDate() + " " + examPaperCard.getPaperTime());

        // canStart wins over upcoming: a startable paper is ONGOING if published, else
        // UNAVAILABLE; otherwise upcoming gives UPCOMING, and the rest are FINISHED, green with
        // answers and blue-grey without.
        if (examPaperCard.isCanStart()) {
            if (examPaperCard.isPublished()) {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.blueDarken2));
                holder.texViewExamStatus.setText("ONGOING");
            } else {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.lightBlueLighten2));
                holder.texViewExamStatus.setText("UNAVAILABLE");
            }

        } else {
            if (examPaperCard.isUpcoming()) {
                holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.amber));
                holder.texViewExamStatus.setText("UPCOMING");
            } else {
                if (examPaperCard.isHasAnswers()) {
                    holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.green));
                } else {
                    holder.linearLayoutExam.setBackgroundColor(context.getResources().getColor(R.color.blueGrey));
                }
                holder.texViewExamStatus.setText("FINISHED");
            }
        }

        // set default visibility and layout params
        holder.itemView.setVisibility(View.VISIBLE);
        // Holders are recycled, so full size is restored on every bind; a holder hidden for one
        // paper would otherwise stay hidden when reused for another.
        RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.setMargins(10, 10, 10, 10);
        holder.itemView.setLayoutParams(param);

        // hide non published exams
        if (!examPaperCard.isPublished()) {
            // The 0 by 0 params also drop the 10-pixel margins, so the row takes no space.
            // UNAVAILABLE arises only for unpublished papers, so such rows are always hidden here.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }

        // hide based on status & filter
        if (!ongoing && holder.texViewExamStatus.getText().equals("ONGOING")) {
            // These checks compare the label text just set, so the strings must match the status
            // branches above exactly.
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
        if (!upcoming && holder.texViewExamStatus.getText().equals("UPCOMING")) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
        if (!finished && holder.texViewExamStatus.getText().equals("FINISHED")) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }

        // Built on each bind to carry this row's paper and position; taps do nothing while no
        // ClickListener is set.
        holder.linearLayoutExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener == null) return;
                clickListener.onItemClick(v, examPaperCard, position);
            }
        });
    }

    public ExamUiModel getItem(int i) {
        return examsList.get(i);
    }

    @Override
    public int getItemCount() {
        // Includes hidden rows, which stay in the list at zero size.
        return this.examsList.size();
    }

    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, ExamUiModel examPaperCard, int pos);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private Filter filter = new Filter() {
        // Case-insensitive substring match on paper name only: "math" keeps "Mathematics II" but
        // not "Physics", and an empty query restores every row from the snapshot.
        @Override
        protected FilterResults performFiltering(CharSequence search) {
            ArrayList<ExamUiModel> filteredList = new ArrayList<>();
            if (search.toString().isEmpty()) {
                filteredList.addAll(examsListAll);
            } else {
                for (int i = 0; i < examsListAll.size(); i++) {
                    if (examsListAll.get(i).getPaperName().toLowerCase().contains(search.toString().toLowerCase())) {
                        filteredList.add(examsListAll.get(i));
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        // Replaces the shown contents in place and rebinds every row, which reapplies the status
        // switches.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            examsList.clear();
            examsList.addAll((ArrayList<ExamUiModel>) results.values);
            notifyDataSetChanged();
        }
    };

    /**
     * Changes only which rows are shrunk, not the list itself, then rebinds all rows.
     */
    public void repaint(boolean ongoing, boolean upcoming, boolean finished) {
        this.ongoing = ongoing;
        this.upcoming = upcoming;
        this.finished = finished;
        notifyDataSetChanged();
    }
}
