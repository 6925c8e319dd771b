/*
 * Lists the homework posts of one course and batch in the current center, read live from Firebase
 * Realtime Database, for staff to view, open or delete. Once a user is signed in, a lasting
 * listener on that user's node fills the authorization and the course spinner. Picking a course
 * refills the batch spinner, and picking a batch rebuilds the homework path and the main list
 * adapter. Each row binds its text, a submissions button, a delete action gated on write
 * permission, downloadable attachments, a YouTube thumbnail and its images. Downloads go through
 * DownloadManager, and the local URI of each finished file is stored in LocalDB under its remote
 * URL so a later tap opens it without downloading again. onDestroy releases the download receiver,
 * the thumbnail loaders, every adapter still listening and the user listener.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.GetUserCallback;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.HomeworkModel;
import com.rallenix.edu.model.ProgrammeModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the navigation listener so taps in the drawer's menu reach onNavigationItemSelected
 * below.
 */
public class StaffHomeworkListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this in init and used by the inner listeners, so nothing may read it before init has
     * run.
     */
    private Context context;
    private Toolbar toolbar;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private DrawerLayout drawer;
    private Menu navMenu;
    private Spinner spinnerCourse, spinnerBatch;
    private ArrayAdapter<String> spinnerAdapterCourse, spinnerAdapterBatch;
    private ProgrammeModel programmeModel;
    private ProgressDialog progressDialog;
    private LocalDB localDB;
    private RecyclerView recyclerView;
    /**
     * Replaced each time a batch is chosen; the old one is stopped first in
     * setupFirebaseRecyclerAdapter, and the last one is stopped in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Rebuilt in readHomework for the selected batch; the adapter's query, the delete path and
     * each row's image query all hang off it.
     */
    private DatabaseReference refHomework;
    /**
     * Written by the batch spinner just before readHomework, which needs it to build the path;
     * rows also read it at click time as the "key2" extra.
     */
    private String selectedBatchKey;
    private LayoutInflater inflater;
    /**
     * Set on the first signed-in auth callback and never reset, so readUser attaches the user
     * listener only once per activity instance.
     */
    private Boolean authFlag = false;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays null until the user node holds an authorization for the center; while null, rows show
     * no delete action and the add menu item stays visible.
     */
    AuthorizationModel authorization;
    /**
     * Holds the loader from the most recent successful thumbnail initialisation, and onDestroy
     * releases it.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Keyed by thumbnail view, so a recycled view keeps a single entry whose loader is replaced on
     * rebind; onDestroy releases every loader still held here.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * Kept so the user listener can hide the add action when the menu was created before the
     * authorization arrived.
     */
    private Menu optionsMenu;
    /**
     * Nested image adapters that are listening now: one is added when set on a row, removed when
     * that row is rebound, and all are stopped in onDestroy.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    /**
     * Remembered with the listener so onDestroy can detach exactly the listener attached in
     * readUser.
     */
    private DatabaseReference userReference;
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework);
        // Runs first because the drawer setup, the auth listener and the spinner listeners all use
        // the toolbar, context, dialog and views it assigns.
        init();
        setupNavigationDrawer();
        // Only builds the listener; it is registered in onStart and removed in onStop.
        setupAuthStateListener();
        setOnClickListeners();
        MyUtils.internetStateListener(context);
    }

    /**
     * Wires the two-step selection: course changes rebuild the batch list, and batch changes load
     * that batch's homework.
     */
    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes getCourseKeys, so it relies on that list being in
                // the same order as getCourseNames, which filled the spinner; for example, the
                // second course shown (position 1) maps to getCourseKeys().get(1).
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // A fresh batch adapter for each course change; the spinner's selection of its
                // first entry then reaches the batch listener, so a course change also reloads the
                // list. A course with no batches selects nothing, so the list shown before stays
                // in place.
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourseKey));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both positions are read again here because the course may have changed since the
                // batch list was built; the batch index maps into getBatchKeys in the same order
                // as getBatchNames.
                String selectedCourseKey = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourseKey).get(spinnerBatch.getSelectedItemPosition());
                // selectedBatchKey must be set before this call, since readHomework builds its
                // path from it.
                readHomework();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Receives the roles node for the current center; when it is missing, a dialog is shown and
     * programmeModel and both spinners keep what they had, so with no roles no homework is ever
     * loaded.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists())
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        else {
            // The spinner listeners only run once an adapter exists, and an adapter is only
            // created after programmeModel is set here, so they never see it null.
            programmeModel = new ProgrammeModel(dataSnapshot);
            spinnerAdapterCourse = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting the course adapter starts the chain of course selection, batch adapter,
            // batch selection and readHomework; since the user listener stays attached, each
            // change to the user node restarts it.
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        context = this;
        localDB = new LocalDB(context);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Shown at once and dismissed when the user node or the homework read comes back; back can
        // cancel it, but touches outside it cannot.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);
        recyclerView = findViewById(R.id.recyclerView);
        // Created here so thumbnail callbacks from bound rows can write into it.
        mThumbnailViewToLoaderMap = new HashMap<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // With reverse layout plus stack-from-end, the adapter's last item appears at the top and
        // the list fills downward, so rows read from the end of the query order backwards.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Kept for inflating attachment rows inside bound rows.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void readHomework() {
        // The path is center/<center from LocalDB>/batch/homework/<selected batch>, so each batch
        // has its own homework node.
        refHomework = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getCenter())
                .child("batch").child("homework").child(selectedBatchKey);
        // Keeps this node cached and in sync locally, so the list can be shown from the cache when
        // offline.
        refHomework.keepSynced(true);

        // This date-ordered query serves only the one-shot read below; the adapter is built on
        // refHomework itself, so rows follow the reference's default order, not date.
        Query queryOrderByDate = refHomework.orderByChild("date");

        // A single read used to dismiss the dialog and warn when the batch is empty before the
        // live adapter is built.
        queryOrderByDate.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren())
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();

                // The adapter is built even when nothing exists, so homework added later appears
                // through its live listener.
                setupFirebaseRecyclerAdapter();
            }

            // A cancelled read does nothing, so the dialog and the list shown before are left as
            // they are.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void setupFirebaseRecyclerAdapter() {
        // The list of the batch shown before stops listening before it is replaced.
        if (adapter != null)
            adapter.stopListening();
        // The live list follows refHomework, so each child under the batch node becomes one
        // HomeworkModel row.
        FirebaseRecyclerOptions<HomeworkModel> options
                = new FirebaseRecyclerOptions.Builder<HomeworkModel>()
                .setQuery(refHomework, HomeworkModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<HomeworkModel, HomeworkViewHolder>(options) {
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Homework rows reuse the row_bulletin_response layout.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull HomeworkViewHolder viewHolder, int position, @NonNull HomeworkModel model) {
                // The child key of this homework; the delete path, the submissions extra and the
                // images query are all built from it.
                final String postKey = getRef(position).getKey();
                MyUtils.logThis(model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                viewHolder.buttonResponse.setText("View Submissions");
                // Hidden first and shown only for submittable posts, because a recycled holder may
                // still show the button from a post bound earlier.
                viewHolder.buttonResponse.setVisibility(View.GONE);
                if (model.isSubmittable()) viewHolder.buttonResponse.setVisibility(View.VISIBLE);
                viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the submissions screen with the homework key as "key" and the
                        // batch key as "key2".
                        Intent intent = new Intent(context, StaffHomeworkSubmissionActivity.class);
                        intent.putExtra("key", postKey);
                        intent.putExtra("key2", selectedBatchKey);
                        startActivity(intent);
                    }
                });
                //hide all views by default
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                // expandable textview init
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // Keeps the button's label and icon in step with the text's expanded or collapsed
                // state.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }
                });
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Collapsing on every bind keeps a recycled row from showing the previous post
                // expanded.
                viewHolder.textViewDescription.collapse();
                // The toggle shows only for descriptions over 200 characters: a 200-character text
                // hides it and a 201-character one shows it.
                if (model.getDescription().length() <= 200)
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                else viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);

                //delete post
                if (authorization != null && authorization.isW_homework()) {
                    // Made visible and wired only when the authorization grants homework write.
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asks for confirmation before anything is removed.
                            AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            alert.setTitle("Confirm delete!");
                            alert.setMessage("Are you sure you want to delete ?");
                            alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                    // The progress dialog is shown only when
                                    // MyUtils.handleOfflineTask returns true; the removal below is
                                    // sent either way.
                                    if (MyUtils.handleOfflineTask(context, "Deleted Offline", null)) {
                                        progressDialog.show();
                                    }
                                    // Removing the child makes the live adapter drop the row
                                    // through its own listener, so the list needs no manual
                                    // update.
                                    refHomework.child(postKey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            progressDialog.dismiss();
                                            // firebaseUser is set by the auth listener before
                                            // readUser runs, so a delete button only exists once
                                            // it is non-null.
                                            MyUtils.logAction(context,
                                                    "delete",
                                                    firebaseUser.getUid(), postKey,
                                                    "homework deleted - " + model.getTitle(),
                                                    "homework");
                                            // A notice after success, with an empty callback.
                                            MyUtils.notifyTask(context, "Action complete", "Homework deleted successfully", new GetUserCallback() {
                                                @Override
                                                public void done() {

                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            // Cancel only closes the dialog.
                            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alert.show();
                        }
                    });
                }

                //create attachment views
                viewHolder.linearLayoutAttachment.removeAllViews();
                // Hidden unless the post has at least one file, and it is emptied first because
                // the holder may be recycled.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> filesMap = model.getFiles();
                if (filesMap != null && filesMap.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // One attachment row per map entry; each value is a remote URL, and the key is
                    // used only to look that value up.
                    for (Object key : filesMap.keySet()) {
                        String attachmentUrl = filesMap.get(key.toString());
                        Uri attachmentUri = Uri.parse(attachmentUrl);
                        View viewAttacment = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = viewAttacment.findViewById(R.id.textViewAttachment);
                        // The label comes from MyUtils.getFileName on the parsed URL.
                        textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));
                        ImageView imageButtonDownloadAttachment = viewAttacment.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without storage permission the tap only asks for it and returns,
                                // so the user has to tap again after granting.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }
                                // LocalDB maps the remote URL to the local URI recorded when its
                                // download finished.
                                if (localDB.getString(attachmentUrl) != null) {
                                    // already downloaded, open the file
                                    Uri localUri = Uri.parse(localDB.getString(attachmentUrl));
                                    // A stored URI with no path cannot be checked on disk, so the
                                    // file is fetched again.
                                    if (localUri.getPath() == null)
                                        downloadFile(attachmentUrl);
                                    else {
                                        File file = new File(localUri.getPath());
                                        if (file.exists()) {
                                            // The MIME type comes from the remote URL, not from
                                            // the local file.
                                            String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                            openDownloadedAttachment(context, localUri, mimeType);
                                        } else {
                                            //deleted in downloads dir, so download again
                                            downloadFile(attachmentUrl);
                                        }
                                    }

                                } else {
                                    //download
                                    downloadFile(attachmentUrl);
                                }
                            }
                        });
                        // Each attachment row is added to the row's container, in the map's
                        // iteration order.
                        viewHolder.linearLayoutAttachment.addView(viewAttacment);
                    }
                }

                //attach youtube video thumbnail
                if (model.getVideo() != null) {
                    // Values of length 0 or 1 count as no video, so both "" and a single character
                    // hide the thumbnail.
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        // The video id is stored as the view's tag.
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // The thumbnail view is initialised on every bind; on success its loader
                        // is stored in the field and in the map under this view, then pointed at
                        // the video.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoaderResponse) {
                                youTubeThumbnailLoader = youTubeThumbnailLoaderResponse;
                                mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            // A failed initialisation is ignored, leaving the thumbnail blank
                            // while the container stays visible.
                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });

                        // Play opens ActivityVideo with the video id and title.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    } else
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                } else
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);

                // With no images map, both single-image views stay hidden.
                Map<String, String> imageMap = model.getImages();
                if (imageMap == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int imageCount = imageMap.size();
                    // Both this reference and queryImages point to the same images child, because
                    // the adapter's query is refHomework and postKey is this row's key.
                    DatabaseReference refImages = getRef(position).child("images");
                    refImages.keepSynced(true);
                    // The full database URL of the images node, passed to the detail screen as
                    // "url".
                    final String imageDbRef = refImages.getRef().toString();
                    Query queryImages = refHomework.child(postKey).child("images").orderByKey();
                    queryImages.keepSynced(true);

                    String imageUrl = "";
                    // The loop leaves imageUrl as the last value in iteration order; it is used
                    // only when the map has exactly one entry, so it is that image.
                    for (Object key : imageMap.keySet()) {
                        imageUrl = imageMap.get(key.toString());
                    }
                    // Exactly one image uses the single image view; any other count, an empty map
                    // included, goes to the nested list.
                    if (imageCount == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, imageUrl);
                        final String finalImageUrl = imageUrl;
                        viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ImageDetailsActivity.class);
                                intent.putExtra("url", imageDbRef);
                                intent.putExtra("imageUrl", finalImageUrl);
                                startActivity(intent);
                            }
                        });
                    } else { // if attached images are more than 1, use recycler view
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                        FirebaseRecyclerOptions<String> optionsRecyclerImage
                                = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(queryImages, String.class)
                                .build();

                        // A nested live list over the images child, where each child value is an
                        // image URL string.
                        FirebaseRecyclerAdapter<String, ImageViewHolder> imagesAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsRecyclerImage) {

                            @Override
                            public ImageViewHolder onCreateViewHolder(ViewGroup parent, int i) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);

                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(ImageViewHolder holder, final int position, String urlOfImage) {
                                // Loads each image URL as a thumbnail, and a tap opens the detail
                                // screen with the node URL and that image.
                                MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, urlOfImage);

                                holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(context, ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", urlOfImage);
                                        startActivity(intent);
                                    }
                                });
                            }
                        };

                        // The nested adapter of the post this row showed before stops listening.
                        RecyclerView.Adapter previousImages = viewHolder.recyclerViewImage.getAdapter();
                        // Only a FirebaseRecyclerAdapter left by an earlier bind is stopped; a
                        // fresh holder has no adapter here.
                        if (previousImages instanceof FirebaseRecyclerAdapter) {
                            ((FirebaseRecyclerAdapter) previousImages).stopListening();
                            // Dropped from the set so onDestroy does not stop it a second time.
                            imageAdapters.remove(previousImages);
                        }
                        viewHolder.recyclerViewImage.setAdapter(imagesAdapter);
                        // The nested adapter starts listening here, as nothing else starts it;
                        // onDestroy stops the ones still running.
                        imagesAdapter.startListening();
                        // Tracked so onDestroy can stop it if the row is never rebound.
                        imageAdapters.add(imagesAdapter);
                    }
                }
            }
        };

        // The main adapter is not started in onStart, so it begins listening only here, once per
        // batch selection.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    private void downloadFile(String attachmentUrlToDownload) {
        MyUtils.logThis("downloadFile");
        Uri uri = Uri.parse(attachmentUrlToDownload);
        String mimeType = MyUtils.getMimeType(uri.toString());
        // Takes the last path segment of the URL, which still carries any query string, for
        // example "notes.pdf?x=1".
        String fileName = new File(attachmentUrlToDownload).getName();

        // Extracts the extension from the last dot up to any "?": "notes.pdf?x=1" gives ".pdf?x=1"
        // and then ".pdf"; a name with no dot, or only a leading one, gives "".
        int dotPosition = fileName.lastIndexOf(".");
        String type = "";
        if (dotPosition > 0)
            type = fileName.substring(dotPosition);
        if (type.contains("?"))
            type = type.substring(0, type.indexOf("?"));

        fileName.lastIndexOf("%2F");

        // The shown name comes from MyUtils.getFileName; the earlier name only served to derive
        // the extension.
        fileName = MyUtils.getFileName(context, uri);
        // A null or empty name falls back to "file " plus the current milliseconds plus the
        // extension, for example "file <millis>.pdf".
        if (fileName == null)
            fileName = "file " + System.currentTimeMillis() + type;

        else if (fileName.length() < 1)
            fileName = "file " + System.currentTimeMillis() + type;

        // The completion receiver is registered once, on the first download, and the flag tells
        // onDestroy whether to unregister it.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrlToDownload));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        // The file goes to the public Downloads directory under the chosen name, with a
        // notification shown while it runs and after it completes.
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
//Notify client once download is completed!
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id DownloadManager returns is mapped to its URL so the completion broadcast can
        // record the local file against that URL.
        long fileDownloadedId = dm.enqueue(request);
        downloadIdUrlMap.put(fileDownloadedId, attachmentUrlToDownload); // map downloaded file id to url
        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Held in memory only, so ids enqueued by an earlier instance of this activity are unknown
     * here.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();

    private boolean downloadReceiverRegistered = false;
    /**
     * Receives DownloadManager completion broadcasts and hands each id to the id-based opener
     * below.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast with no id extra yields 0.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks the download up by id, records its local URI in LocalDB under the original URL, and
     * opens the file when it succeeded.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            String fileDownloadUrl = downloadIdUrlMap.get(downloadId);
            // The record is written whatever the status, but only for ids this activity enqueued,
            // found through downloadIdUrlMap.
            if (fileDownloadUrl != null && fileDownloadUrl.length() > 1)
                localDB.setString(fileDownloadUrl, downloadLocalUri);// map url with local uri
            // The file opens only when the status is successful and a local URI exists.
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Opens a local file in another app; a null URI does nothing.
     */
    private void openDownloadedAttachment(final Context context, final Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            Uri contentUri = attachmentUri;
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                contentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }
            Intent openDownloadedAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openDownloadedAttachmentIntent.setDataAndType(contentUri, attachmentMimeType);
            // setFlags replaces any earlier flags with the read grant for the content URI.
            openDownloadedAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // With no app able to view this type, a toast is shown instead of crashing.
                context.startActivity(openDownloadedAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupNavigationDrawer() {
        // Looks up the same drawer view that init stored in the field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar's drawer icon match the drawer's current state.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so the user listener can render the drawer items from the authorization.
        navMenu = navigationView.getMenu();
    }

    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // A signed-out user goes to LoginActivity, and this activity finishes so it cannot
                // be returned to.
                if (firebaseAuth.getCurrentUser() == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Firebase calls this listener each time it is registered, so every onStart
                    // lands here; authFlag keeps readUser from attaching a second user listener.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readUser();
                        }
                    }
                }
            }
        };
    }

    private void readUser() {
        DatabaseReference refUser = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("user").child(firebaseUser.getUid());
        refUser.keepSynced(true);

        // This listener stays attached until onDestroy, so a change to the user's authorization or
        // roles re-renders the drawer and re-initialises the programme spinners.
        userReference = refUser;
        userListener = refUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The authorization is read per center; if none exists, the field and the drawer
                // are left as they were.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);
                    MyUtils.renderDrawerUI(navMenu, authorization);
                    // The add action is hidden when the user lacks homework write permission; a
                    // menu created after this point hides it in onCreateOptionsMenu.
                    if (optionsMenu != null && !authorization.isW_homework())
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                }
                // The roles for the center are passed on every change, even a missing node, which
                // initProgramme turns into a dialog.
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                // Dismisses the dialog shown in init; a later dismiss in readHomework covers the
                // case where this one ran first.
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is delegated to MyUtils.navigate, and the drawer is closed; returning true
        // marks the item as handled.
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so a later authorization update can hide the add action.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // While authorization is still null, the add action stays visible until the user listener
        // hides it.
        if (authorization != null && !authorization.isW_homework()) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // Opens the screen for adding homework; the tap still reaches super.
            Intent intent = new Intent(context, StaffHomeworkAddActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering triggers a callback with the current state, which starts readUser on the
        // first signed-in pass.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart so no auth callbacks arrive while the activity is stopped.
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Image loads pause while the screen is in the background and resume in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only then leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache for the whole app.
        Glide.get(this).clearMemory();
        // Guarded by the flag because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        // Release all thumbnail loaders
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }

        // The most recent loader is released as well.
        if (youTubeThumbnailLoader != null)
            youTubeThumbnailLoader.release();
        // Stops the main list and every nested image list still running, so none keep Firebase
        // listeners after the activity is gone.
        if (adapter != null)
            adapter.stopListening();
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        // userReference is set together with userListener in readUser, so it is non-null whenever
        // this check passes.
        if (userListener != null)
            userReference.removeEventListener(userListener);

        super.onDestroy();
    }
}
