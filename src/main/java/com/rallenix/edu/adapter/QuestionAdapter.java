/*
 * Builds one ViewPager page per question, showing the question number, the marks, the HTML
 * question text, an optional horizontal strip of question images and a vertical list of answer
 * options. Images and options are read from the realtime database under a path built from the
 * student's default center, the exam key, the paper key and the question key. Images come from a
 * live FirebaseRecyclerAdapter. Options are read once, marked with any answer already held by the
 * hosting UserExaminationActivity, and handed to an OptionsRecyclerAdapter. The pager calls
 * instantiateItem as pages come into range and destroyItem as they leave.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.rallenix.edu.model.QuestionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class QuestionAdapter extends PagerAdapter {

    private Context context;
    private String examKey, paperKey;
    private ArrayList<QuestionModel> questionArrayList;
    /**
     * This single field is shared by all pages, so it holds the image adapter of the most recently
     * created page that has images.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage;
    private ArrayList<OptionModel> arrayOptions;
    /**
     * LocalDB supplies the default student center, which is one segment of every database path
     * built here.
     */
    private LocalDB localDb;
    private String uid;

    public QuestionAdapter(Context con, ArrayList<QuestionModel> list, String examKey, String paperKey, String uid) {
        context = con;
        questionArrayList = list;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.uid = uid;
        localDb = new LocalDB(this.context);

    }

    public QuestionModel getItem(int position) {

        return questionArrayList.get(position);
    }

    @Override
    public int getCount() {

        return questionArrayList.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view itself as the page key, so a page matches
        // its object only by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup parent, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated with attachToRoot false; it is added to parent explicitly just
        // before being returned.
        View itemView = inflater.inflate(R.layout.row_question, parent, false);

        TextView textViewQuestionInfo, textViewQuestion, textViewMarksGained, textViewMarksLost;
        RecyclerView recyclerViewQuestionImages, recyclerViewOptions;

        textViewQuestionInfo = itemView.findViewById(R.id.textViewQuestionInfo);
        textViewQuestion = itemView.findViewById(R.id.textViewQuestion);
        textViewMarksGained = itemView.findViewById(R.id.textViewMarksGained);
        textViewMarksLost = itemView.findViewById(R.id.textViewMarksLost);
        recyclerViewQuestionImages = itemView.findViewById(R.id.recyclerViewQuestionImages);
        recyclerViewOptions = itemView.findViewById(R.id.recyclerViewOptions);


        recyclerViewQuestionImages.setHasFixedSize(true);
        recyclerViewQuestionImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        QuestionModel question = questionArrayList.get(position);


        // Pages are numbered from 1, so position 0 shows "Question 1".
        textViewQuestionInfo.setText(String.valueOf("Question " + (position + 1)));
        // With getMarks() of 4 and getLost() of 1, the two labels read "+4" and " -1".
        textViewMarksGained.setText(String.valueOf("+" + question.getMarks()));
        textViewMarksLost.setText(String.valueOf(" -" + question.getLost()));

        // img tags in the question HTML are resolved through URLImageParser, which is given the
        // target TextView and the context. No tag handler is passed.
        Spanned questionHtml = Html.fromHtml(question.getQuestion(),
                new URLImageParser(textViewQuestion, context), null);
        textViewQuestion.setText(questionHtml);

        // Linkify runs after setText so it scans the final text. Linkify.ALL turns web, email,
        // phone and map matches into clickable spans, which are then coloured black.
        Linkify.addLinks(textViewQuestion, Linkify.ALL);
        restoreHtmlLinks(textViewQuestion, questionHtml);
        textViewQuestion.setLinkTextColor(Color.parseColor("#000000"));          //set your text color



        // A null images value hides the strip with GONE so it takes no space. Any non-null value
        // shows the strip and queries the images node.
        if (question.getImages() == null) {
            recyclerViewQuestionImages.setVisibility(View.GONE);
        } else {
            recyclerViewQuestionImages.setVisibility(View.VISIBLE);
            DatabaseReference refImage = FirebaseDatabase.getInstance().
                    getReferenceFromUrl(context.getString(R.string.database_url))
                    .child("center")
                    .child(localDb.getDefaultStudentCenter())
                    .child("exam")
                    .child("paper")
                    .child(examKey)
                    .child(paperKey)
                    .child(question.getKey())
                    .child("images");

            // Ordering by key keeps the images in their stored key order. keepSynced keeps this
            // node cached locally while the app runs.
            Query queryImages = refImage.orderByKey();
            queryImages.keepSynced(true);
            // Each child under images is read as a String, the image URL that is later passed to
            // loadFullImageRetry and to the details screen.
            FirebaseRecyclerOptions<String> optionsSlider = new FirebaseRecyclerOptions.Builder<String>().setQuery(queryImages, String.class).build();
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsSlider) {

                @NonNull
                @Override
                public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup
                                                                  viewGroup, int i) {
                    View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_full_image, viewGroup, false);
                    return new ImageViewHolder(itemView);
                }

                @Override
                protected void onBindViewHolder(@NonNull final ImageViewHolder holder, int position, @NonNull final String model) {

                    // The holder's image, loading and retry views are all handed over, so the
                    // helper can switch between them as the load progresses or fails.
                    MyUtils.loadFullImageRetry(context, holder.imageViewSingleRecyclerImage, model, holder.imageViewLoading, holder.imageViewRetry);
                    holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentImage = new Intent(context, ImageDetailsActivity.class);
                            // The details screen receives the images node reference as text along
                            // with the URL of the tapped image.
                            intentImage.putExtra("url", refImage.getRef().toString());
                            intentImage.putExtra("imageUrl", model);
                            context.startActivity(intentImage);

                        }
                    });
                }
            };

            recyclerViewQuestionImages.setAdapter(firebaseRecyclerAdapterImage);
            // A FirebaseRecyclerAdapter receives no data until startListening is called, so
            // without this call the strip stays empty.
            firebaseRecyclerAdapterImage.startListening();
        }


        recyclerViewOptions.setHasFixedSize(true);
        recyclerViewOptions.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        // This is the same path as the images node, but it ends in options.
        DatabaseReference ref = FirebaseDatabase.getInstance().
                getReferenceFromUrl(context.getString(R.string.database_url))
                .child("center")
                .child(localDb.getDefaultStudentCenter())
                .child("exam")
                .child("paper")
                .child(examKey)
                .child(paperKey)
                .child(question.getKey())
                .child("options");

        ref.keepSynced(true);
        // The options are read only once, each time a page is created. Later database changes show
        // only when the pager builds the page again.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The field is replaced by a fresh list on every callback, so options from another
                // page are never mixed in.
                arrayOptions = new ArrayList<>();
                for (DataSnapshot dataSnapshotChild : dataSnapshot.getChildren()) {

                    // Each child is mapped to an OptionModel. The option is given its snapshot key
                    // and its question's key so the options adapter can identify it.
                    OptionModel option = dataSnapshotChild.getValue(OptionModel.class);
                    option.setKey(dataSnapshotChild.getKey());
                    option.setQuestionKey(question.getKey());
                    // context must be a UserExaminationActivity, or this cast throws
                    // ClassCastException. hasAnswer is asked with the question key and the option
                    // key.
                    option.setAnswered(((UserExaminationActivity) context).hasAnswer(question.getKey(), dataSnapshotChild.getKey()));
                    arrayOptions.add(option);
                }

                // The adapter is created only after all options are collected, so the list it
                // receives is already complete and marked.
                OptionsRecyclerAdapter optionsRecyclerAdapter = new OptionsRecyclerAdapter(context, arrayOptions, question.getType(), examKey, paperKey, uid);
                recyclerViewOptions.setAdapter(optionsRecyclerAdapter);
                optionsRecyclerAdapter.setOnClickListener(new OptionsRecyclerAdapter.ClickListener() {
                    @Override
                    public void onItemClick(View v, OptionModel optionModel, int position) {
                        // A tap only toggles the tapped option's selection inside this page's
                        // options adapter.
                        optionsRecyclerAdapter.toggleSelection(position);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


        // PagerAdapter requires instantiateItem to add the page to the container itself; returning
        // the view alone would leave the page blank.
        parent.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // The cast requires the root of row_question to be a NestedScrollView, or it throws
        // ClassCastException.
        container.removeView((NestedScrollView) object);

        FirebaseRecyclerAdapter images = (FirebaseRecyclerAdapter) ((View) object).<RecyclerView>findViewById(R.id.recyclerViewQuestionImages).getAdapter();
        if (images != null) {
            images.stopListening();
        }
    }

    static void restoreHtmlLinks(TextView textView, Spanned html) {
        URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
        if (links.length == 0) {
            return;
        }
        SpannableString text = new SpannableString(textView.getText());
        for (URLSpan link : links) {
            int start = html.getSpanStart(link);
            int end = html.getSpanEnd(link);
            for (URLSpan old : text.getSpans(start, end, URLSpan.class)) {
                text.removeSpan(old);
            }
            text.setSpan(new URLSpan(link.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }



}
