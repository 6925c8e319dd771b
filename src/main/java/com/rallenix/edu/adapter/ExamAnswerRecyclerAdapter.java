/*
 * Renders a scored review of one exam attempt as a RecyclerView list, one row per question, from
 * three snapshots handed in at construction: the question paper, the student's answers and the
 * corrections. Each bind resets the recycled row, draws the question and its explanation, and sums
 * the time spent from the corrections. It then takes one of three paths by question type: radio
 * and checkbox rows compare marked options with the paper's correct flags, textfields rows compare
 * typed text with the paper's option text, and every other type is scored by whether a mark exists
 * in the corrections. Images for the question, its options and a free answer come from live
 * Firebase queries, each wrapped in a FirebaseRecyclerAdapter that starts listening during bind.
 * Every such adapter is tracked in imageAdapters, so a rebound row stops its old ones before
 * building new ones, and onDestroy stops whatever is still listening.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ExamAnswerViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;

/**
 * Row i shows questionList.get(i); the three snapshots are assigned only in the constructor and
 * only read here, so rows show the data as it stood when the adapter was built.
 */
public class ExamAnswerRecyclerAdapter extends RecyclerView.Adapter<ExamAnswerViewHolder> {

    /**
     * Used for colour resources, HTML image parsing, the database URL string and startActivity on
     * image taps.
     */
    private final Context context;
    /**
     * Supplies the default student center, the segment under "center" in every database path built
     * here, and the default student, used only in the answer-image path.
     */
    private final LocalDB localDb;
    /**
     * examKey and paperKey pick the exam and paper under both the "paper" and "answer" branches of
     * the database paths.
     */
    private String examKey;
    private String paperKey;
    /**
     * Gives the row count and order; each model's key indexes all three snapshots.
     */
    private ArrayList<QuestionModel> questionList;
    /**
     * Assigned only in onBindViewHolder and stopped in onDestroy when non-null.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage;
    /**
     * Inflates the option rows; the answer rows themselves are inflated from the parent's context
     * in onCreateViewHolder.
     */
    private LayoutInflater inflater;
    /**
     * Children are keyed by question key; under each are the marked option keys or typed field
     * keys, or "o0" and "images" for a free answer.
     */
    private DataSnapshot snapAnswers;
    /**
     * Read as question key, then "options", then option key, each child mapping to an OptionModel.
     */
    private DataSnapshot snapQuestionPaper;
    /**
     * Read under "time" for start and end timestamps per question and under "marks", whose mere
     * presence for a question counts a free answer as awarded.
     */
    private DataSnapshot snapCorrections;
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterQuestionImage;
    /**
     * Holds every image adapter started in bind; stopImageAdapter removes one when it stops it and
     * onDestroy clears the list.
     */
    private final ArrayList<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * The unattempted label's text as inflated from the layout; free-answer rows replace it with
     * "N/A", so each bind writes this back before deciding visibility.
     */
    private CharSequence unattemptedText;

    /**
     * Keeps the given list and snapshots by reference and builds its own LocalDB from the context.
     */
    public ExamAnswerRecyclerAdapter(Context context, ArrayList<QuestionModel> questionList, String examKey, String paperKey, LayoutInflater inflater, DataSnapshot snapQuestionPaper, DataSnapshot snapAnswers, DataSnapshot snapCorrections) {
        this.questionList = questionList;
        this.context = context;
        this.localDb = new LocalDB(context);
        this.inflater = inflater;
        this.snapAnswers = snapAnswers;
        this.snapQuestionPaper = snapQuestionPaper;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.snapCorrections = snapCorrections;
    }

    @Override
    public ExamAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_answer, parent, false);

        ExamAnswerViewHolder holder = new ExamAnswerViewHolder(itemView);
        // Taken before any bind can change the label; the null check keeps the first holder's
        // layout text and skips later holders.
        if (unattemptedText == null) {
            unattemptedText = holder.textViewUnattempted.getText();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ExamAnswerViewHolder holder, int position) {
        QuestionModel questionModel = questionList.get(position);
        holder.textViewQuestionInfo.setText(String.valueOf(position));
        // Labels are one-based, so position 0 shows "Q1" and position 9 shows "Q10".
        holder.textViewQuestionInfo.setText(String.valueOf("Q" + (1 + position)));
        // Inline image sources in the HTML go through a URLImageParser that is given the target
        // text view.
        Spanned questionHtml = Html.fromHtml(questionModel.getQuestion(), new URLImageParser(holder.textViewQuestion, context), null);
        holder.textViewQuestion.setText(questionHtml);
        // Linkify runs on the text already set, and then restoreHtmlLinks gets the parsed HTML
        // too; marked option text below goes through the same three steps in the same order.
        Linkify.addLinks(holder.textViewQuestion, Linkify.ALL);
        QuestionAdapter.restoreHtmlLinks(holder.textViewQuestion, questionHtml);
        holder.textViewQuestion.setLinkTextColor(Color.parseColor("#000000"));
        // Adapters must be stopped before removeAllViews: once the option rows are detached,
        // stopOptionImageAdapters can no longer reach their image recyclers.
        stopOptionImageAdapters(holder.linearLayoutActualOptions);
        stopOptionImageAdapters(holder.linearLayoutMarkedOptions);
        stopImageAdapter(holder.recyclerViewAnswerImages);
        stopImageAdapter(holder.recyclerViewQuestionImages);
        holder.linearLayoutActualOptions.removeAllViews();
        holder.linearLayoutMarkedOptions.removeAllViews();
        holder.recyclerViewQuestionImages.setVisibility(View.GONE);
        holder.recyclerViewAnswerImages.setVisibility(View.GONE);
        // Undoes an "N/A" left by a free-answer question that used this holder before.
        holder.textViewUnattempted.setText(unattemptedText);
        if (questionModel.getExplanation() != null) {
            holder.textViewExplanation.setText(Html.fromHtml(questionModel.getExplanation(), new URLImageParser(holder.textViewExplanation, context), null));
        } else {
            // Clears explanation text left by an earlier question on a reused holder.
            holder.textViewExplanation.setText("");
        }

        // each child is keyed by the start timestamp and holds the end timestamp
        long timeSum = 0;
        // Each key must parse as a long and each value must read as a non-null Long; a question
        // with no time node gives no iterations and shows "0 min 0 sec". For key 1000 with value
        // 61000 the loop adds 60000 ms.
        for (DataSnapshot timeSnap : snapCorrections.child("time").child(questionModel.getKey()).getChildren()) {
            long fromTimeStamp = Long.parseLong(timeSnap.getKey());
            long toTimeStamp = timeSnap.getValue(Long.class);
            timeSum = timeSum + (toTimeStamp - fromTimeStamp);
        }

        // timeSum is in milliseconds. Integer division truncates, and
        // shifting by 0 leaves the value unchanged. For example, 125000 ms gives 2 min and 5 sec.
        // The text reads "2 min 5 sec".
        holder.textViewTimeSpent.setText("Time spent : " + (timeSum / 1000 / 60 << 0) + " min " + (timeSum / 1000 % 60) + " sec");

        // Radio and checkbox share one scoring path; the answer node may hold one or several
        // option keys and each is handled the same way.
        if (questionModel.getType().equals("radio") || questionModel.getType().equals("checkbox")) {
            int correct = 0;
            int answered = 0;
            // With no marked options the loop never runs, answered stays 0 and the row is shown as
            // unattempted.
            for (DataSnapshot answerSnap : snapAnswers.child(questionModel.getKey()).getChildren()) {
                // The option is looked up in the paper under the answer's own key, so it is null
                // when the paper no longer has that key.
                OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options").child(answerSnap.getKey()).getValue(OptionModel.class);
                if (optionModel != null) {
                    optionModel.setKey(answerSnap.getKey());
                    optionModel.setQuestionKey(questionModel.getKey());
                }
                // Inflating with a null root drops the layout's own layout_ attributes, which is
                // why params are built by hand; setMargins takes pixels, here 5 on each side.
                View views = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 5, 5, 5);
                views.setLayoutParams(param);
                final TextView textView = views.findViewById(R.id.textViewOption);
                final View viewStatus = views.findViewById(R.id.viewStatus);
                final RecyclerView recyclerView = views.findViewById(R.id.recyclerViewOptionImages);
                Spanned optionHtml = null;
                if (optionModel != null) {
                    optionHtml = Html.fromHtml(optionModel.getOption(), new URLImageParser(textView, context), null);
                    textView.setText(optionHtml);
                } else {
                    // A marked key missing from the paper gets this fixed text, a red status, no
                    // option images and no link restore.
                    textView.setText("option has been changed by admin");
                }
                Linkify.addLinks(textView, Linkify.ALL);
                if (optionHtml != null) {
                    QuestionAdapter.restoreHtmlLinks(textView, optionHtml);
                }
                textView.setLinkTextColor(Color.parseColor("#000000"));
                boolean answerExists;
                if (optionModel != null) {
                    // Checked in the same answers node the loop walks, under the option's question
                    // key and key.
                    answerExists = snapAnswers.child(optionModel.getQuestionKey()).child(optionModel.getKey()).exists();
                } else {
                    answerExists = false;
                }
                // The question counts as correct only when every marked option is a correct
                // option; one wrong mark makes it wrong.
                if (optionModel != null && answerExists && optionModel.isCorrect()) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                    // For marks A (correct) then B (wrong), A sets correct to 1 and B resets it to
                    // 0. For B then A, answered is already 1 when A arrives, so correct stays 0.
                    // Unmarked options are not checked, so marking only some of the correct
                    // options still scores as correct.
                    if (answered == 0)
                        correct = 1;
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                    correct = 0;
                }
                recyclerView.removeAllViews();
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                // Image lists are built only for options that have images; the adapter reads the
                // option's "images" node in the paper.
                if (optionModel != null && optionModel.getImages() != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                    DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(optionModel.getQuestionKey()).child("options").child(optionModel.getKey()).child("images");
                    Query imageQuery = dataRef.orderByKey();
                    // keepSynced keeps this location's data cached locally even while no listener
                    // is attached.
                    imageQuery.keepSynced(true);
                    FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                    // Each image child is read as a String, which the bind method receives as
                    // userModel.
                    FirebaseRecyclerAdapter adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.row_full_image, parent, false);

                            return new ImageViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int i, @NonNull String userModel) {
                            // Hands the image value and the holder's loading and retry views to
                            // MyUtils.loadFullImageRetry.
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, userModel, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);

                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The "url" extra is the full URL of the images node and
                                    // "imageUrl" the tapped item's value.
                                    Intent i = new Intent(context, ImageDetailsActivity.class);
                                    i.putExtra("url", dataRef.getRef().toString());
                                    i.putExtra("imageUrl", userModel);
                                    context.startActivity(i);
                                }
                            });
                        }
                    };
                    recyclerView.setAdapter(adapterImage);
                    // Started right away so the list fills from the query; tracking it lets a
                    // rebind or onDestroy stop it.
                    adapterImage.startListening();
                    imageAdapters.add(adapterImage);
                } else {
                    recyclerView.setVisibility(View.GONE);
                }
                holder.linearLayoutMarkedOptions.addView(views);
                // Set after the first marked option, which is what makes the answered == 0 test
                // true only on that first pass.
                answered = 1;
            }
            // Shows every option in the paper, marked or not, coloured by its correct flag; each
            // option node must map to a non-null OptionModel.
            for (DataSnapshot questionSnap : snapQuestionPaper.child(questionModel.getKey()).child("options").getChildren()) {
                OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options").child(questionSnap.getKey()).getValue(OptionModel.class);
                optionModel.setKey(questionSnap.getKey());
                optionModel.setQuestionKey(questionModel.getKey());
                View views = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 5, 5, 5);
                views.setLayoutParams(param);
                final TextView textView = views.findViewById(R.id.textViewOption);
                final View viewStatus = views.findViewById(R.id.viewStatus);
                final RecyclerView recyclerView = views.findViewById(R.id.recyclerViewOptionImages);
                // Unlike marked options, this text gets no Linkify or link restore.
                textView.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(textView, context), null));
                if (optionModel.isCorrect()) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                }
                recyclerView.removeAllViews();
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                if (optionModel.getImages() == null) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(optionModel.getQuestionKey()).child("options").child(optionModel.getKey()).child("images");
                    Query imageQuery = dataRef.orderByKey();
                    imageQuery.keepSynced(true);
                    FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                    FirebaseRecyclerAdapter adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.row_full_image, parent, false);

                            return new ImageViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int i, @NonNull String userModel) {
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, userModel, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);

                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, ImageDetailsActivity.class);
                                    i.putExtra("url", dataRef.getRef().toString());
                                    i.putExtra("imageUrl", userModel);
                                    context.startActivity(i);
                                }
                            });
                        }
                    };
                    recyclerView.setAdapter(adapterImage);
                    adapterImage.startListening();
                    imageAdapters.add(adapterImage);
                }
                holder.linearLayoutActualOptions.addView(views);
            }
            // Three outcomes: every mark correct gives the marks in green, any wrong mark gives
            // the loss in red, and no marks give the unattempted label on grey.
            if (answered == 1) {
                if (correct == 1) {
                    // A question worth 4 marks shows "+4"; the lost value is shown with a leading
                    // "-" the same way.
                    holder.textViewMarksGained.setText(String.valueOf("+" + questionModel.getMarks()));
                    holder.textViewMarksGained.setVisibility(View.VISIBLE);
                    holder.textViewMarksLost.setVisibility(View.GONE);
                    holder.textViewUnattempted.setVisibility(View.GONE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    holder.textViewMarksLost.setText(String.valueOf("-" + questionModel.getLost()));
                    holder.textViewMarksGained.setVisibility(View.GONE);
                    holder.textViewMarksLost.setVisibility(View.VISIBLE);
                    holder.textViewUnattempted.setVisibility(View.GONE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.redLighten5));
                }
            } else {
                holder.textViewMarksGained.setVisibility(View.GONE);
                holder.textViewMarksLost.setVisibility(View.GONE);
                holder.textViewUnattempted.setVisibility(View.VISIBLE);
                holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }
        } else if (questionModel.getType().equals("textfields")) {
            int correct = 0;
            int answered = 0;
            for (DataSnapshot answerSnap : snapAnswers.child(questionModel.getKey()).getChildren()) {
                // The paper must have an option for every answer key and the answer must read as a
                // String, since both are dereferenced without checks.
                OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options").child(answerSnap.getKey()).getValue(OptionModel.class);
                optionModel.setKey(answerSnap.getKey());
                optionModel.setQuestionKey(questionModel.getKey());
                View views = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 5, 5, 5);
                views.setLayoutParams(param);
                final TextView textView = views.findViewById(R.id.textViewOption);
                final View viewStatus = views.findViewById(R.id.viewStatus);
                final RecyclerView recyclerView = views.findViewById(R.id.recyclerViewOptionImages);
                // Trimmed before display and comparison, so " Paris " matches an option text of
                // "paris".
                String ans = snapAnswers.child(questionModel.getKey()).child(answerSnap.getKey()).getValue(String.class).trim();
                textView.setText(Html.fromHtml(ans, new URLImageParser(textView, context), null));
                if (ans.equalsIgnoreCase(optionModel.getOption())) {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                    // Never reset to 0, so a match in any one field scores the whole question:
                    // fields "x" (wrong) then "Paris" (match) end with correct 1.
                    correct = 1;
                } else {
                    viewStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                }
                recyclerView.removeAllViews();
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                if (optionModel.getImages() == null) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(optionModel.getQuestionKey()).child("options").child(optionModel.getKey()).child("images");
                    Query imageQuery = dataRef.orderByKey();
                    imageQuery.keepSynced(true);
                    FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                    FirebaseRecyclerAdapter adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.row_full_image, parent, false);

                            return new ImageViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull ImageViewHolder imageDataViewHolder, int i, @NonNull String s) {
                            MyUtils.loadFullImageRetry(context, imageDataViewHolder.imageViewSingleRecyclerImage, s, imageDataViewHolder.imageViewLoading, imageDataViewHolder.imageViewRetry);

                            imageDataViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, ImageDetailsActivity.class);
                                    i.putExtra("url", dataRef.getRef().toString());
                                    i.putExtra("imageUrl", s);
                                    context.startActivity(i);
                                }
                            });
                        }
                    };
                    recyclerView.setAdapter(adapterImage);
                    adapterImage.startListening();
                    imageAdapters.add(adapterImage);
                }
                holder.linearLayoutMarkedOptions.addView(views);
                answered = 1;
            }
            // Lists every paper option as the expected text.
            for (DataSnapshot questionSnap : snapQuestionPaper.child(questionModel.getKey()).child("options").getChildren()) {
                OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options").child(questionSnap.getKey()).getValue(OptionModel.class);
                optionModel.setKey(questionSnap.getKey());
                optionModel.setQuestionKey(questionModel.getKey());
                View views = inflater.inflate(R.layout.row_option, null);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(5, 5, 5, 5);
                views.setLayoutParams(param);
                final TextView textView = views.findViewById(R.id.textViewOption);
                final View viewStatus = views.findViewById(R.id.viewStatus);
                final RecyclerView recyclerView = views.findViewById(R.id.recyclerViewOptionImages);
                textView.setText(Html.fromHtml(optionModel.getOption(), new URLImageParser(textView, context), null));
                // Always green, since each option here is an accepted answer rather than a choice.
                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
                recyclerView.removeAllViews();
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                if (optionModel.getImages() == null) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(optionModel.getQuestionKey()).child("options").child(optionModel.getKey()).child("images");
                    Query imageQuery = dataRef.orderByKey();
                    imageQuery.keepSynced(true);
                    FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                    FirebaseRecyclerAdapter adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater
                                    .from(parent.getContext())
                                    .inflate(R.layout.row_full_image, parent, false);

                            return new ImageViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(@NonNull ImageViewHolder imageViewHolder, int i, @NonNull String userModel) {
                            MyUtils.loadFullImageRetry(context, imageViewHolder.imageViewSingleRecyclerImage, userModel, imageViewHolder.imageViewLoading, imageViewHolder.imageViewRetry);

                            imageViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(context, ImageDetailsActivity.class);
                                    i.putExtra("url", dataRef.getRef().toString());
                                    i.putExtra("imageUrl", userModel);
                                    context.startActivity(i);
                                }
                            });
                        }
                    };
                    recyclerView.setAdapter(adapterImage);
                    adapterImage.startListening();
                    imageAdapters.add(adapterImage);
                }
                holder.linearLayoutActualOptions.addView(views);
            }
            // Same three outcomes as the radio and checkbox path, using the field comparison
            // above.
            if (answered == 1) {
                if (correct == 1) {
                    holder.textViewMarksGained.setText(String.valueOf("+" + questionModel.getMarks()));
                    holder.textViewMarksGained.setVisibility(View.VISIBLE);
                    holder.textViewMarksLost.setVisibility(View.GONE);
                    holder.textViewUnattempted.setVisibility(View.GONE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    holder.textViewMarksLost.setText(String.valueOf("-" + questionModel.getLost()));
                    holder.textViewMarksGained.setVisibility(View.GONE);
                    holder.textViewMarksLost.setVisibility(View.VISIBLE);
                    holder.textViewUnattempted.setVisibility(View.GONE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.redLighten5));
                }
            } else {
                holder.textViewMarksGained.setVisibility(View.GONE);
                holder.textViewMarksLost.setVisibility(View.GONE);
                holder.textViewUnattempted.setVisibility(View.VISIBLE);
                holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }
        } else {
            // Null when the student left no answer, in which case no answer row is added below.
            String ans = snapAnswers.child(questionModel.getKey()).child("o0").getValue(String.class);
            boolean marked = snapCorrections.child("marks").child(questionModel.getKey()).exists();
            boolean answeredDB = snapAnswers.child(questionModel.getKey()).child("o0").exists();
            // The paper must have an "o0" option for this question, since its model is
            // dereferenced without a check.
            OptionModel optionModel = snapQuestionPaper.child(questionModel.getKey()).child("options").child("o0").getValue(OptionModel.class);
            optionModel.setKey("o0");
            optionModel.setQuestionKey(questionModel.getKey());
            // No LayoutParams are set on this row, so addView gives it the LinearLayout's default
            // params.
            View views = inflater.inflate(R.layout.row_option, null);
            TextView textView = views.findViewById(R.id.textViewOption);
            final View viewStatus = views.findViewById(R.id.viewStatus);
            final RecyclerView recyclerViewOptionImages = views.findViewById(R.id.recyclerViewOptionImages);
            if (ans != null) {
                textView.setText(Html.fromHtml(ans, new URLImageParser(textView, context), null));
            }
            Linkify.addLinks(textView, Linkify.ALL);
            textView.setLinkTextColor(Color.parseColor("#000000"));
            // Green once a mark exists, yellow while none does.
            if (marked) {
                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.green));
            } else {
                viewStatus.setBackgroundColor(context.getResources().getColor(R.color.yellow));
            }
            recyclerViewOptionImages.removeAllViews();
            recyclerViewOptionImages.setHasFixedSize(true);
            recyclerViewOptionImages.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            // The images shown here are the paper's "o0" option images.
            if (optionModel.getImages() == null) {
                recyclerViewOptionImages.setVisibility(View.GONE);
            } else {
                recyclerViewOptionImages.setVisibility(View.VISIBLE);
                DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(optionModel.getQuestionKey()).child("options").child(optionModel.getKey()).child("images");
                Query imageQuery = dataRef.orderByKey();
                imageQuery.keepSynced(true);
                FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                FirebaseRecyclerAdapter adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                    @NonNull
                    @Override
                    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater
                                .from(parent.getContext())
                                .inflate(R.layout.row_full_image, parent, false);

                        return new ImageViewHolder(itemView);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull ImageViewHolder imageDataViewHolder, int i, @NonNull String s) {
                        MyUtils.loadFullImageRetry(context, imageDataViewHolder.imageViewSingleRecyclerImage, s, imageDataViewHolder.imageViewLoading, imageDataViewHolder.imageViewRetry);

                        imageDataViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(context, ImageDetailsActivity.class);
                                i.putExtra("url", dataRef.getRef().toString());
                                i.putExtra("imageUrl", s);
                                context.startActivity(i);
                            }
                        });
                    }
                };
                recyclerViewOptionImages.setAdapter(adapterImage);
                adapterImage.startListening();
                imageAdapters.add(adapterImage);
            }
            // Only rows with answer text are attached; an image adapter built above is still
            // started and tracked when the row is not attached, and stopOptionImageAdapters only
            // finds attached rows, so such an adapter is stopped by onDestroy.
            if (ans != null) {
                holder.linearLayoutMarkedOptions.addView(views);
            }
            // Answered and marked shows the marks on green; answered but not marked shows "N/A" on
            // yellow with both mark labels hidden; not answered shows the unattempted label on
            // grey.
            if (answeredDB) {
                if (marked) {
                    holder.textViewMarksGained.setText(String.valueOf("+" + questionModel.getMarks()));
                    holder.textViewMarksGained.setVisibility(View.VISIBLE);
                    holder.textViewMarksLost.setVisibility(View.GONE);
                    holder.textViewUnattempted.setVisibility(View.GONE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greenLighten5));
                } else {
                    holder.textViewMarksLost.setText(String.valueOf("-" + questionModel.getLost()));
                    holder.textViewMarksGained.setVisibility(View.GONE);
                    holder.textViewMarksLost.setVisibility(View.GONE);
                    // Overwrites the layout text, which the next bind restores from
                    // unattemptedText.
                    holder.textViewUnattempted.setText("N/A");
                    holder.textViewUnattempted.setVisibility(View.VISIBLE);
                    holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.yellowLighten5));
                }
            } else {
                holder.textViewMarksGained.setVisibility(View.GONE);
                holder.textViewMarksLost.setVisibility(View.GONE);
                holder.textViewUnattempted.setVisibility(View.VISIBLE);
                holder.linearLayoutAnswer.setBackgroundColor(context.getResources().getColor(R.color.greyLighten5));
            }
            // The student's own uploaded images, read from the answers snapshot rather than the
            // paper.
            if (!snapAnswers.child(questionModel.getKey()).child("images").exists()) {
                holder.recyclerViewAnswerImages.setVisibility(View.GONE);
            } else {
                holder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);
                // Points into the "answer" branch for the default student, unlike the option and
                // question images, which come from the "paper" branch.
                DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("answer").child(examKey).child(paperKey).child(localDb.getDefaultStudent()).child(questionModel.getKey()).child("images");
                Query imageQuery = dataRef.orderByKey();
                imageQuery.keepSynced(true);
                FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
                // This field is overwritten on every bind of a free-answer row with images, so it
                // holds only the most recently created adapter. Every adapter is also kept in
                // imageAdapters and stopped when its row is rebound or in onDestroy.
                firebaseRecyclerAdapterQuestionImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @NonNull
                    @Override
                    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater
                                .from(parent.getContext())
                                .inflate(R.layout.row_full_image, parent, false);

                        return new ImageViewHolder(itemView);
                    }

                    @Override
                    protected void onBindViewHolder(@NonNull ImageViewHolder imageDataViewHolder, int i, @NonNull String s) {
                        MyUtils.loadFullImageRetry(context, imageDataViewHolder.imageViewSingleRecyclerImage, s, imageDataViewHolder.imageViewLoading, imageDataViewHolder.imageViewRetry);
                        imageDataViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(context, ImageDetailsActivity.class);
                                i.putExtra("url", dataRef.getRef().toString());
                                i.putExtra("imageUrl", s);
                                context.startActivity(i);
                            }
                        });
                    }
                };
                holder.recyclerViewAnswerImages.setHasFixedSize(true);
                holder.recyclerViewAnswerImages.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                holder.recyclerViewAnswerImages.setAdapter(firebaseRecyclerAdapterQuestionImage);
                firebaseRecyclerAdapterQuestionImage.startListening();
                imageAdapters.add(firebaseRecyclerAdapterQuestionImage);
            }
        }

        // Question images are handled last and for every question type.
        holder.recyclerViewQuestionImages.setVisibility(View.GONE);
        if (questionModel.getImages() != null) {
            holder.recyclerViewQuestionImages.setVisibility(View.VISIBLE);
            // Reads the question's own "images" node in the paper.
            DatabaseReference dataRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).child("center").child(localDb.getDefaultStudentCenter()).child("exam").child("paper").child(examKey).child(paperKey).child(questionModel.getKey()).child("images");
            Query imageQuery = dataRef.orderByKey();
            imageQuery.keepSynced(true);
            FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>().setQuery(imageQuery, String.class).build();
            // Like the answer-image field, this holds only the adapter from the latest bind that
            // had question images. All image adapters, including the option-image adapters created
            // above, are also kept in imageAdapters.
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                @NonNull
                @Override
                public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.row_full_image, parent, false);

                    return new ImageViewHolder(itemView);
                }

                @Override
                protected void onBindViewHolder(@NonNull ImageViewHolder imageDataViewHolder, int i, @NonNull String s) {
                    MyUtils.loadFullImageRetry(context, imageDataViewHolder.imageViewSingleRecyclerImage, s, imageDataViewHolder.imageViewLoading, imageDataViewHolder.imageViewRetry);
                    imageDataViewHolder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, ImageDetailsActivity.class);
                            i.putExtra("url", dataRef.getRef().toString());
                            i.putExtra("imageUrl", s);
                            context.startActivity(i);
                        }
                    });
                }
            };
            holder.recyclerViewQuestionImages.setHasFixedSize(true);
            holder.recyclerViewQuestionImages.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            holder.recyclerViewQuestionImages.setAdapter(firebaseRecyclerAdapterImage);
            firebaseRecyclerAdapterImage.startListening();
            imageAdapters.add(firebaseRecyclerAdapterImage);
        }
    }

    /**
     * Returns the model at the same index the adapter binds; ArrayList.get throws for a position
     * outside the list.
     */
    public QuestionModel getItem(int position) {
        return questionList.get(position);
    }

    @Override
    public int getItemCount() {
        // One row per question in the list.
        return questionList.size();
    }

    /**
     * Does nothing for a null recycler or one whose adapter is not a FirebaseRecyclerAdapter.
     * Removing the adapter from imageAdapters keeps the list to adapters still in use.
     */
    private void stopImageAdapter(RecyclerView recyclerView) {
        if (recyclerView != null && recyclerView.getAdapter() instanceof FirebaseRecyclerAdapter) {
            FirebaseRecyclerAdapter adapter = (FirebaseRecyclerAdapter) recyclerView.getAdapter();
            adapter.stopListening();
            imageAdapters.remove(adapter);
        }
    }

    /**
     * Walks the rows currently attached to the layout; a row without an option image recycler
     * gives null and is skipped by stopImageAdapter.
     */
    private void stopOptionImageAdapters(LinearLayout layout) {
        for (int c = 0; c < layout.getChildCount(); c++) {
            stopImageAdapter(layout.getChildAt(c).findViewById(R.id.recyclerViewOptionImages));
        }
    }

    /**
     * Stops the image adapters that are still listening. It should be called when the host
     * screen is destroyed.
     */
    public void onDestroy() {
        // The two single-adapter fields are stopped first, then every adapter still tracked in
        // imageAdapters.
        if (firebaseRecyclerAdapterImage != null)
            firebaseRecyclerAdapterImage.stopListening();
        if (firebaseRecyclerAdapterQuestionImage != null)
            firebaseRecyclerAdapterQuestionImage.stopListening();
        for (FirebaseRecyclerAdapter adapter : imageAdapters) {
            adapter.stopListening();
        }
        // Emptied so a later call does not stop the same adapters again.
        imageAdapters.clear();
    }

}
