/*
 * Shows the answer options of one exam question and records the student's answers in the Firebase
 * Realtime Database. Each row renders the option's HTML text and, when the option has images, a
 * horizontal list of them that a FirebaseRecyclerAdapter loads live from the paper's options node.
 * The type string chooses how a row behaves. Radio and checkbox rows pass taps to the registered
 * ClickListener, and toggleSelection is the method that flips a position and writes the matching
 * answer. Textfields and textarea rows write the typed text when the field loses focus. Selected
 * positions live in selectedItems and are mirrored in each model's answered flag, and every
 * started image adapter is tracked so onDetachedFromRecyclerView can stop them.
 */
package com.rallenix.edu.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.activity.ImageDetailsActivity;
import com.rallenix.edu.activity.UserExaminationActivity;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.helper.URLImageParser;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.holder.OptionViewHolder;
import com.rallenix.edu.model.OptionModel;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsRecyclerAdapter extends RecyclerView.Adapter<OptionViewHolder> {
    /**
     * Must be a UserExaminationActivity for textfields and textarea rows and for the image menu,
     * because those paths cast it to read saved answers and to start picker activities.
     */
    private Context context;
    private ArrayList<OptionModel> optionList;
    /**
     * Expected to be "radio", "checkbox", "textfields" or "textarea"; any other value leaves the
     * row's input views as inflated and wires no taps or saving. Must not be null, since it drives
     * a string switch and equals calls.
     */
    private String type;
    /**
     * Holds the selected positions and only ever stores true, so its size is the selected count
     * and its keys are the selected positions.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Points at this student's answers for one paper: center/<default
     * center>/exam/answer/examKey/paperKey/uid. Each question's answers sit under its question
     * key, with one child per option key.
     */
    private DatabaseReference answerRef;
    private LocalDB localDb;
    private String examKey, paperKey, uid;
    private ClickListener clickListener;
    /**
     * Only one field holds the image adapter, so each bind replaces the last one. Every started
     * image adapter is also kept in imageAdapters, so all get stopListening when the list is detached.
     */
    private FirebaseRecyclerAdapter firebaseRecyclerAdapterImage;
    private ArrayList<FirebaseRecyclerAdapter> imageAdapters = new ArrayList<>();
    /**
     * Holds the position last passed to toggleSelection, or -1; for non-text rows, the next bind
     * of that position sets it back to -1.
     */
    private int currentSelection = -1;

    /**
     * The default center is read from LocalDB once here for answerRef, so answer writes keep using
     * that center for the adapter's lifetime, while option image paths read it again on every
     * bind.
     */
    public OptionsRecyclerAdapter(Context context, ArrayList<OptionModel> optionList, String type, String examKey, String paperKey, String uid) {
        this.optionList = optionList;
        this.context = context;
        localDb = new LocalDB(context);

        LocalDB localDb = new LocalDB(context);
        this.type = type;
        this.examKey = examKey;
        this.paperKey = paperKey;
        this.uid = uid;
        selectedItems = new SparseBooleanArray();
        answerRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).
                child("center").
                child(localDb.getDefaultStudentCenter()).
                child("exam").
                child("answer").
                child(examKey).
                child(paperKey).
                child(uid);
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_options, parent, false);
        return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        OptionModel optionModel = optionList.get(position);
        // The URLImageParser is passed to Html.fromHtml as the image getter for img tags in the
        // option HTML, together with the checkbox the text is shown in.
        Spanned html = Html.fromHtml(optionModel.getOption(), new URLImageParser(holder.checkBox, context), null);
        // Linkify runs on a copy of the HTML text, so that plain URLs inside the option text
        // become clickable as well while the HTML links are kept.
        SpannableString linked = new SpannableString(html);
        // Linkify.addLinks drops any URLSpans already on the text it scans, which is why it runs
        // on linked and never on optionText.
        Linkify.addLinks(linked, Linkify.ALL);
        SpannableString optionText = new SpannableString(html);
        for (URLSpan span : linked.getSpans(0, linked.length(), URLSpan.class)) {
            int start = linked.getSpanStart(span), end = linked.getSpanEnd(span);
            // A Linkify span is copied only where optionText has no link yet, so an HTML link
            // wins. For example, when an anchor's visible text is itself a web address, Linkify
            // finds that address too, but its range already holds the HTML URLSpan and the copy is
            // skipped.
            if (optionText.getSpans(start, end, URLSpan.class).length == 0)
                optionText.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.checkBox.setText(optionText);
        // LinkMovementMethod is what lets a tap on a URLSpan open it. It is set only when at least
        // one link survived the merge.
        if (optionText.getSpans(0, optionText.length(), URLSpan.class).length > 0)
            holder.checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        holder.checkBox.setLinkTextColor(Color.parseColor("#000000"));

        holder.recyclerViewOptionImages.setHasFixedSize(true);
        holder.recyclerViewOptionImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Stops the image adapter a recycled row may still hold, before either branch runs.
        // Without this, a row whose new option has no images would keep listening to the previous
        // option's images node.
        stopImageAdapter(holder.recyclerViewOptionImages);
        // getImages only decides whether the list is shown. The image URLs themselves are read
        // from the database node below, not from the model.
        if (optionModel.getImages() == null) {
            holder.recyclerViewOptionImages.setVisibility(View.GONE);
        } else {
            // Option images sit under the question key and option key inside the paper, next to
            // the option's own data, not under the answers.
            DatabaseReference imagesRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).
                    child("center").
                    child(localDb.getDefaultStudentCenter()).
                    child("exam").
                    child("paper").
                    child(examKey).
                    child(paperKey).
                    child(optionModel.getQuestionKey()).
                    child("options").
                    child(optionModel.getKey()).
                    child("images");

            // Children are ordered by their database keys, and keepSynced keeps this node cached
            // and updated locally, even while no adapter is listening.
            Query query = imagesRef.orderByKey();
            query.keepSynced(true);
            FirebaseRecyclerOptions<String> options =
                    new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class)
                            .build();

            // Each child under images is read as a String URL. Tapping an image opens
            // ImageDetailsActivity with the node's full reference URL under "url" and the tapped
            // image URL under "imageUrl".
            firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                @Override
                public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_full_image, parent, false);
                    return new ImageViewHolder(itemView);
                }

                @Override
                protected void onBindViewHolder(ImageViewHolder holder, int position, String url) {
                    MyUtils.loadFullImageRetry(context, holder.imageViewSingleRecyclerImage, url, holder.imageViewLoading, holder.imageViewRetry);
                    holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imagesRef.getRef().toString());
                            intent.putExtra("imageUrl", url);
                            context.startActivity(intent);
                        }
                    });
                }
            };
            holder.recyclerViewOptionImages.setAdapter(firebaseRecyclerAdapterImage);
            // A new listener starts on every bind; the one this row showed before is stopped
            // above, so recycled rows keep a single listener.
            firebaseRecyclerAdapterImage.startListening();
            // Tracked so onDetachedFromRecyclerView can stop it; stopImageAdapter takes it out
            // again when this row is rebound.
            imageAdapters.add(firebaseRecyclerAdapterImage);
        }

        switch (type) {
            case "radio":
            case "checkbox":
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.editTextAnswer.setVisibility(View.GONE);
                // Radio and checkbox rows change no selection here. The tap goes to clickListener
                // with the bound option and position, and nothing happens when no listener is set.
                holder.cardViewParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener == null)
                            return;
                        // position is the one captured at bind time, not re-read when the tap
                        // happens.
                        clickListener.onItemClick(v, optionModel, position);
                    }
                });
                break;
            case "textfields":
                // A text field answer has no attached images, so the image button and answer image
                // list are hidden; a recycled textarea row may have left them visible.
                holder.buttonAddImages.setVisibility(View.GONE);
                holder.recyclerViewAnswerImages.setVisibility(View.GONE);
                holder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                // Prefills the field from the activity's stored answers, keyed by question key and
                // option key. The cast throws if context is not a UserExaminationActivity.
                String answer = ((UserExaminationActivity) context).getAnswer(optionModel.getQuestionKey(), optionModel.getKey());
                holder.editTextAnswer.setText(answer);

                // Text is written only when the field loses focus. An empty field removes the
                // option's answer node, and any other text is stored at
                // answerRef/questionKey/optionKey. For example, clearing a filled field and moving
                // to another field deletes that node.
                holder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String answer = holder.editTextAnswer.getText().toString();
                            if (TextUtils.isEmpty(answer)) {
                                answerRef.child(optionModel.getQuestionKey())
                                        .child(optionModel.getKey())
                                        .removeValue()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });
                            } else {
                                answerRef.child(optionModel.getQuestionKey())
                                        .child(optionModel.getKey())
                                        .setValue(answer)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });
                            }
                        }
                    }
                });
                break;
            case "textarea":
                // Works like textfields, but with a five-line field and an image button so photos
                // can be attached to the answer.
                holder.buttonAddImages.setVisibility(View.VISIBLE);
                holder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);
                holder.editTextAnswer.setLines(5);
                holder.editTextAnswer.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                // Prefilled the same way as the text field case, with the same cast requirement on
                // context.
                String answer2 = ((UserExaminationActivity) context).getAnswer(optionModel.getQuestionKey(), optionModel.getKey());
                holder.editTextAnswer.setText(answer2);

                // Same save rule as text fields: empty text removes the answer node, and other
                // text overwrites it, once focus leaves the field.
                holder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String answer = holder.editTextAnswer.getText().toString();
                            if (TextUtils.isEmpty(answer)) {
                                answerRef.child(optionModel.getQuestionKey())
                                        .child(optionModel.getKey())
                                        .removeValue()
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });

                            } else {
                                answerRef.child(optionModel.getQuestionKey())
                                        .child(optionModel.getKey())
                                        .setValue(answer)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                            }
                                        });
                            }
                        }
                    }
                });

                // The whole menu needs storage permission. Without it the menu is not opened; a
                // toast is shown and the permission is requested instead.
                holder.buttonAddImages.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MyUtils.hasStoragePermission(context)) {
                            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(context, R.style.DialogWhite), v);
                            popup.getMenuInflater().inflate(R.menu.menu_image, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_capture:
                                            // Capturing also needs camera permission. The file
                                            // name, a millisecond timestamp plus .jpg, is stored
                                            // in the activity's fileName field, and the cache path
                                            // for that name is given to the camera as its output
                                            // target.
                                            if (MyUtils.hasCameraPermission(context)) {
                                                ((UserExaminationActivity) context).fileName = System.currentTimeMillis() + ".jpg";
                                                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MyUtils.getCacheImagePath(context, ((UserExaminationActivity) context).fileName));
                                                // When no app can handle the capture intent, nothing
                                                // is started and no message is shown. Otherwise the
                                                // result returns to the activity with request code
                                                // 20.
                                                if (captureIntent.resolveActivity(((UserExaminationActivity) context).getPackageManager()) != null) {
                                                    ((UserExaminationActivity) context).startActivityForResult(captureIntent, 20);
                                                }
                                            } else {
                                                Toast.makeText(context, context.getResources().getString(R.string.requires_camera_permission), Toast.LENGTH_SHORT).show();
                                                MyUtils.requestCameraPermission(context);
                                            }
                                            break;
                                        case R.id.action_select_image:
                                            // Opens a chooser for content of any image type. The
                                            // pick returns to the activity with request code 21.
                                            if (MyUtils.hasStoragePermission(context)) {
                                                Intent intent = new Intent();
                                                intent.setType("image/*");
                                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                                ((UserExaminationActivity) context).startActivityForResult(Intent.createChooser(intent, "Select Image"), 21);
                                            } else {
                                                Toast.makeText(context, ((UserExaminationActivity) context).getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                                MyUtils.requestStoragePermission(context);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Returns true for every item, which marks the menu click as
                                    // handled.
                                    return true;
                                }
                            });
                            popup.show();
                        } else {
                            Toast.makeText(context, "Requires storage permission to proceed", Toast.LENGTH_SHORT).show();
                            MyUtils.requestStoragePermission(context);
                        }
                    }
                });

                // The answer image list is reset for each bind because the holder may last have
                // shown a different question's images.
                holder.recyclerViewAnswerImages.setHasFixedSize(true);
                holder.recyclerViewAnswerImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.recyclerViewAnswerImages.setVisibility(View.VISIBLE);


                // Answer images are stored under the student from LocalDB.getDefaultStudent and
                // the question key, not under the option key. Every textarea option of one
                // question therefore lists the same images.
                DatabaseReference imagesRef = FirebaseDatabase.getInstance().getReferenceFromUrl(context.getString(R.string.database_url)).
                        child("center").
                        child(localDb.getDefaultStudentCenter()).
                        child("exam").
                        child("answer").
                        child(examKey).
                        child(paperKey).
                        child(localDb.getDefaultStudent()).
                        child(optionModel.getQuestionKey()).
                        child("images");

                // Ordered by key and kept synced, as for the option images.
                Query query = imagesRef.orderByKey();
                query.keepSynced(true);
                FirebaseRecyclerOptions<String> options =
                        new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(query, String.class)
                                .build();
                // Unlike the option image list, each row here has a delete button.
                // getRef(position).getKey() gives that image's child key, so a delete removes
                // exactly that child.
                firebaseRecyclerAdapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                    @Override
                    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View itemView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_image_delete, parent, false);
                        return new ImageViewHolder(itemView);
                    }

                    @Override
                    protected void onBindViewHolder(ImageViewHolder holder, int position, String url) {
                        DatabaseReference ref = getRef(position);
                        String imageKey = ref.getKey();
                        MyUtils.loadFullImageRetry(context, holder.imageViewSingleRecyclerImage, url, holder.imageViewLoading, holder.imageViewRetry);

                        holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imagesRef.getRef().toString());
                                intent.putExtra("imageUrl", url);
                                context.startActivity(intent);
                            }
                        });

                        holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deleting asks for confirmation first. On Confirm the dialog
                                // closes and the child is removed; the toast appears only if the
                                // removal succeeds, and the listening adapter drops the row once
                                // the child disappears.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(
                                        new ContextThemeWrapper(context, R.style.DialogWhite));
                                dialog.setTitle("Confirm delete");
                                dialog.setMessage("Are you sure you want to delete this image");
                                dialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.cancel();
                                        imagesRef.child(imageKey)
                                                .removeValue()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void unused) {
                                                        Toast.makeText(context, "image deleted", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                });
                                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                };
                // Called after the new adapter is built but before setAdapter, so it stops
                // whatever adapter this recycled row's answer list still holds.
                stopImageAdapter(holder.recyclerViewAnswerImages);
                holder.recyclerViewAnswerImages.setAdapter(firebaseRecyclerAdapterImage);
                firebaseRecyclerAdapterImage.startListening();
                imageAdapters.add(firebaseRecyclerAdapterImage);
                break;
            default:
                break;
        }

        // set the row background according to its selection state
        toggleCheckedIcon(holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Every image adapter still listening is stopped.
        if (firebaseRecyclerAdapterImage != null)
            firebaseRecyclerAdapterImage.stopListening();
        // Stopping each tracked adapter and then clearing the list releases the references, so a
        // later attach and bind starts tracking from empty.
        for (FirebaseRecyclerAdapter adapter : imageAdapters)
            adapter.stopListening();
        imageAdapters.clear();
    }

    /**
     * Does nothing when the view has no adapter yet or holds one that is not a
     * FirebaseRecyclerAdapter. Otherwise it stops that adapter's listening and drops it from
     * imageAdapters. The adapter stays set on the view until setAdapter replaces it.
     */
    private void stopImageAdapter(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() instanceof FirebaseRecyclerAdapter) {
            ((FirebaseRecyclerAdapter) recyclerView.getAdapter()).stopListening();
            imageAdapters.remove(recyclerView.getAdapter());
        }
    }

    /**
     * A model already flagged answered also puts its position into selectedItems, and nothing here
     * takes it out again. Text rows always get the white stroke. Other rows get green when
     * selected and white otherwise, and binding the position held in currentSelection resets it to
     * -1.
     */
    private void toggleCheckedIcon(OptionViewHolder holder, int position) {
        OptionModel optionModel = getItem(position);

        if (optionModel.isAnswered()) {
            selectedItems.put(position, true);
        }

        if (type.equals("textfields") || type.equals("textarea")) {
            holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.white_stroke_select));
        } else if (selectedItems.get(position, false)) {
            holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.green_stroke_select));
            if (currentSelection == position)
                resetCurrentIndex();
        } else {
            holder.cardViewParent.setBackground(context.getResources().getDrawable(R.drawable.white_stroke_select));
            if (currentSelection == position)
                resetCurrentIndex();
        }
    }

    /**
     * Flips the selection of pos and writes the change under answerRef. For checkbox, options are
     * independent: selecting stores true at questionKey/optionKey, and deselecting removes that
     * node. For radio, selecting overwrites the whole question node with a one-entry map of the
     * chosen key, and tapping the selected option again removes the question node. Other types
     * only record currentSelection and refresh the row.
     */
    public void toggleSelection(int pos) {
        currentSelection = pos;
        OptionModel optionModel = getItem(pos);

        switch (type) {
            case "checkbox":
                if (selectedItems.get(pos, false)) {
                    selectedItems.delete(pos);
                    optionList.get(pos).setAnswered(false);

                    answerRef.child(optionModel.getQuestionKey())
                            .child(optionModel.getKey())
                            .removeValue()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                } else {
                    selectedItems.put(pos, true);
                    optionList.get(pos).setAnswered(true);

                    answerRef.child(optionModel.getQuestionKey())
                            .child(optionModel.getKey())
                            .setValue(true)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                }
                break;
            case "radio":
                // Example: with option 1 selected, tapping option 2 writes {key2: true} over the
                // question node, and the reset below leaves only position 2 selected. Tapping 2
                // again removes the node and leaves nothing selected.
                boolean isAnswered = false;
                if (selectedItems.get(pos, false)) {
                    isAnswered = false;
                    // currentSelection was just set to pos, so this is the tapped option.
                    optionList.get(currentSelection).setAnswered(false);

                    answerRef.child(optionModel.getQuestionKey())
                            .removeValue()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                } else {
                    HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                    map.put(optionList.get(currentSelection).getKey(), true);
                    isAnswered = true;
                    optionList.get(currentSelection).setAnswered(true);

                    answerRef.child(optionModel.getQuestionKey())
                            .setValue(map)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                }
                // Resetting every model and selectedItems, then re-adding only the chosen
                // position, keeps at most one radio option selected. notifyDataSetChanged redraws
                // the option that lost its highlight.
                for (int i = 0; i < optionList.size(); i++) {
                    optionList.get(i).setAnswered(false);
                }
                selectedItems.clear();
                if (isAnswered) {
                    selectedItems.put(currentSelection, true);
                    optionList.get(currentSelection).setAnswered(true);
                }
                notifyDataSetChanged();
                break;
        }
        // Runs for every type; for radio it follows the full refresh above.
        notifyItemChanged(pos);
    }

    /**
     * Counts the positions in selectedItems, which includes positions marked during binding
     * because their model was flagged answered.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Builds a new list of the selected positions in ascending order, since SparseBooleanArray
     * keeps its keys sorted. Changing the returned list does not change the selection.
     */
    public ArrayList<Integer> getSelectedItems() {
        ArrayList<Integer> items =
                new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    private void resetCurrentIndex() {
        currentSelection = -1;
    }

    /**
     * Reads straight from the list passed to the constructor, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public OptionModel getItem(int position) {
        return optionList.get(position);
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    /**
     * Clears selectedItems only; the models' answered flags stay set, so toggleCheckedIcon marks
     * those positions again when they rebind.
     */
    public void selectNone() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Only one listener is kept. A later call replaces it, and null turns tap forwarding off.
     */
    public void setOnClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Receives a radio or checkbox row tap, with the option bound to that row and its position at
     * bind time.
     */
    public interface ClickListener {
        void onItemClick(View v, OptionModel optionModel, int position);
    }
}
