/*
 * Shows the homework of the student saved as default in LocalDB as a live list, with response
 * buttons, attachments, a video thumbnail and images on each row. onCreate runs init and then
 * readStudent, which fetches the student's profile and on success calls readHomework; that reads
 * profile_short for the batch, builds a date-ordered query on the batch's homework and then calls
 * setupFirebaseRecyclerAdapter. Each bound row calls readHomeworkSubmission, which needs the batch
 * and key held in the student field, so the profile read has to finish before the adapter exists.
 * Attachment taps go through downloadFile, whose DownloadManager id waits in downloadIdUrlMap
 * until the completion receiver saves the local file under its URL in LocalDB and opens it.
 * onDestroy unregisters the receiver, releases thumbnail loaders and stops the adapters that are
 * still listening.
 */
package com.rallenix.edu.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallenix.edu.R;
import com.rallenix.edu.helper.ExpandableTextView;
import com.rallenix.edu.helper.LocalDB;
import com.rallenix.edu.helper.MyUtils;
import com.rallenix.edu.holder.HomeworkViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.HomeworkModel;
import com.rallenix.edu.model.StudentModel;
import com.rallenix.edu.model.StudentShortModel;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;
import com.google.android.material.navigation.NavigationView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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
 * Implements the drawer's item listener, so taps on the navigation menu arrive in
 * onNavigationItemSelected, which setupNavigationDrawer registers.
 */
public class UserHomeworkActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private Context context;
    private ProgressDialog progressDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Obtained when the activity object is built; in this class it only records a breadcrumb with
     * the center and student before the homework read.
     */
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter adapter;
    /**
     * Nested image adapters that are currently listening. A row drops its old one here when it is
     * rebound, and onDestroy stops whatever is left.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private LayoutInflater inflater;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    /**
     * Key of the homework to highlight, read once in init. It is set to an empty string after the
     * first matching bind, so the highlight plays only once.
     */
    private String notificationKey;

    /**
     * Both set in readHomework and null before it. The row adapter and the per-row image queries
     * are built on them.
     */
    private DatabaseReference refHomework;
    private Query querySortedChild;

    private LocalDB localDB;
    /**
     * The most recently initialised thumbnail loader. It is cleared when that same loader is
     * released during a rebind.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Maps each thumbnail view to the loader created for it, so a recycled view can release its
     * previous loader before it initialises a new one.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    /**
     * Set to true on the first auth callback that sees a signed-in user.
     */
    private Boolean authFlag = false;
    /**
     * An empty model until readStudent replaces it with the stored profile. readHomeworkSubmission
     * reads its batch and key for every row.
     */
    StudentModel student = new StudentModel();

    /**
     * Maps a DownloadManager id to the remote URL it fetches, so the completion handler knows
     * which URL to record the local file under.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // Shows the progress dialog; it stays up until one of the reads below hides it.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        // Starts the chain of reads: student profile, then batch, then homework list.
        readStudent();
    }

    /**
     * Two nested single reads. The student's short profile gives the batch, and the homework under
     * center/<center>/batch/homework/<batch> is then ordered by date. The second read only decides
     * whether to show the empty toast, after which the live adapter is built on the same query.
     */
    private void readHomework() {
        crashlytics.log("readHomework center = " + localDB.getDefaultStudentCenter() + " , student = " + localDB.getDefaultStudent());
        DatabaseReference batchDbRef = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile_short")
                .child(localDB.getDefaultStudent());
        // keepSynced keeps this location cached and refreshed even when no listener is attached,
        // so later reads can be served locally.
        batchDbRef.keepSynced(true);
        batchDbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                // Absent node: the dialog is hidden and the homework query is never built, so no
                // adapter appears.
                if (studentShortModel == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                refHomework = FirebaseDatabase
                        .getInstance()
                        .getReferenceFromUrl(getString(R.string.database_url))
                        .child("center").child(localDB.getDefaultStudentCenter())
                        .child("batch")
                        .child("homework")
                        .child(studentShortModel.getBatch());
                // Sorts the batch's homework ascending by its date child. With the reversed layout
                // set in init, the last entry in that order is drawn at the top.
                querySortedChild = refHomework
                        .orderByChild("date");
                querySortedChild.keepSynced(true);
                querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MyUtils.hideProgress(context, progressDialog);
                        // An empty batch still gets an adapter, so homework added later appears
                        // without reopening the screen.
                        if (!dataSnapshot.hasChildren()) {
                            Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        }
                        setupFirebaseRecyclerAdapter();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Prepares local storage, the progress dialog, the pending notification key and the list's
     * layout manager. It runs before any Firebase read.
     */
    private void init() {

        context = this;
        localDB = new LocalDB(context);
        localDB.setNewDataSeen("homework");

        mThumbnailViewToLoaderMap = new HashMap<>();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Shown here and hidden by whichever read ends the load chain, or by a row bind.
        MyUtils.showProgress(context, progressDialog);

        // The key is read and then removed, so reopening the screen later does not highlight the
        // same homework again.
        notificationKey = localDB.getString("homework");
        localDB.removeString("homework");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Together with reverse layout, position 0 sits at the bottom and the list fills from the
        // top, so the newest homework by date shows first.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Needs querySortedChild from readHomework. The adapter keeps listening for changes until
     * onDestroy stops it.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions firebaseRecyclerOptions =
                new FirebaseRecyclerOptions.Builder<HomeworkModel>()
                        .setQuery(querySortedChild, HomeworkModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<HomeworkModel, HomeworkViewHolder>(firebaseRecyclerOptions) {
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(itemView);
            }

            @Override
            protected void onBindViewHolder(HomeworkViewHolder viewHolder, int position, HomeworkModel model) {

                // The homework node's key. It drives the highlight, the submission lookup, the
                // image query and the extra handed to the response screen.
                final String postKey = getRef(position).getKey();

                // A null notificationKey never matches, so no row is highlighted when the screen
                // was not opened from a notification.
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown)
                            .duration(1500)
                            .interpolate(new AccelerateDecelerateInterpolator())
                            .playOn(viewHolder.linearLayoutContainer);

                    // Animates the container's backgroundColor property from amber to white over
                    // 2000 ms, on top of the 1500 ms fade-in.
                    ObjectAnimator colorFade = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorFade.setDuration(2000);
                    colorFade.start();
                    // Clearing the key stops the animation from replaying when this row is
                    // scrolled away and rebound.
                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());
                final String postTitle = model.getTitle();
                viewHolder.textViewPostTitle.setText(postTitle);
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                // Views are recycled, so the button is reset and hidden first on every bind. It is
                // shown again only when the homework is submittable and its lastDate (epoch
                // milliseconds) is still in the future.
                viewHolder.buttonResponse.setText("Response");
                viewHolder.buttonResponse.setEnabled(true);
                viewHolder.buttonResponse.setCompoundDrawables(null, null, null, null);
                viewHolder.buttonResponse.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                viewHolder.buttonResponse.setTextColor(getResources().getColor(R.color.white));
                viewHolder.buttonResponse.setVisibility(View.GONE);
                if (model.isSubmittable()) {
                    // Example: a lastDate of 1,700,000,000,000 ms shows the button only while the
                    // current epoch time is below it. A null lastDate keeps the button hidden.
                    if (model.getLastDate() != null && model.getLastDate() > System.currentTimeMillis()) {
                        viewHolder.buttonResponse.setVisibility(View.VISIBLE);
                    }
                }
                // Asynchronous. It can later switch this button to the saved state, guarded by the
                // tag it sets.
                readHomeworkSubmission(postKey, viewHolder.buttonResponse);

                viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hands the homework key to the submission screen. On return, onStart
                        // rebinds the rows so this button reflects the saved response.
                        Intent intent = new Intent(context, UserHomeworkSubmissionActivity.class);
                        intent.putExtra("key", postKey);
                        startActivity(intent);
                    }
                });

                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);

                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                // A recycled row may still carry the nested adapter of the homework it showed
                // before. Stopping it and dropping it from the set keeps it from loading that
                // homework's images into this row.
                if (viewHolder.recyclerViewImage.getAdapter() instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter) viewHolder.recyclerViewImage.getAdapter()).stopListening();
                    imageAdapters.remove(viewHolder.recyclerViewImage.getAdapter());
                }
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);

                // Both listeners are replaced on every bind so they act on the current holder's
                // button.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(UserHomeworkActivity.this.getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(UserHomeworkActivity.this.getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }
                });

                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });

                // Collapsed on every bind so an expanded state does not carry over to a recycled
                // row.
                viewHolder.textViewDescription.collapse();
                // The toggle appears only above 300 characters. For example, 301 characters shows
                // it and 300 does not.
                if (model.getDescription().length() > 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                }

                /* Set Attachments */
                viewHolder.linearLayoutAttachment.removeAllViews();
                // Attachment rows are rebuilt from scratch on each bind; removeAllViews above
                // drops those of the previous homework.
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                // Only the map's values are used, each being a remote file URL; keys serve just to
                // look the values up.
                Map<String, String> mapShortFiles = model.getFiles();
                if (mapShortFiles != null && mapShortFiles.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    for (Object key : mapShortFiles.keySet()) {
                        String attachmentUrl = mapShortFiles.get(key.toString());
                        Uri attachmentUri = Uri.parse(attachmentUrl);

                        // One row_attachment view per URL, labelled with the name
                        // MyUtils.getFileName derives from the URI.
                        View filesView = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        ((TextView) filesView.findViewById(R.id.textViewAttachment)).setText(MyUtils.getFileName(context, attachmentUri));
                        ImageView imageButtonDownload = filesView.findViewById(R.id.imageButtonDownloadAttachment);

                        imageButtonDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without storage permission, the tap only requests it; the user
                                // has to tap again once it is granted.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }

                                // LocalDB maps a remote URL to the local URI stored when its
                                // download completed. No record, a URI without a path, or a file
                                // that no longer exists all lead to a fresh download; otherwise
                                // the file is opened.
                                String localUrl = localDB.getString(attachmentUrl);

                                if (localUrl != null) {
                                    String urlAttachment = localDB.getString(attachmentUrl);
                                    Uri uricontent = Uri.parse(urlAttachment);
                                    if (uricontent.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                    } else {
                                        File file = new File(uricontent.getPath());
                                        if (!file.exists()) {
                                            downloadFile(attachmentUrl);
                                        } else {
                                            // The MIME type is taken from the remote URL, not from
                                            // the local copy.
                                            String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                            openDownloadedAttachment(context, uricontent, mimeType);
                                        }
                                    }
                                } else {
                                    downloadFile(attachmentUrl);
                                }
                            }

                        });
                        viewHolder.linearLayoutAttachment.addView(filesView);
                    }
                }

                // A video id of length 0 or 1 is treated as no video.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        // Tags the view with the video id it is meant to show.
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Releases the loader left on this recycled view before initialising a new
                        // one. If it is the one in the activity field, the field is cleared so
                        // onDestroy does not release it a second time.
                        YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.remove(viewHolder.youTubeThumbnailView);
                        if (previousLoader != null) {
                            if (previousLoader == UserHomeworkActivity.this.youTubeThumbnailLoader) {
                                UserHomeworkActivity.this.youTubeThumbnailLoader = null;
                            }
                            previousLoader.release();
                        }
                        // Initialisation is asynchronous. On success the loader is recorded
                        // against this view and asked to load this row's video thumbnail.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView,
                                                                        YouTubeThumbnailLoader youTubeThumbnailLoader) {

                                        UserHomeworkActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                        mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);

                                        youTubeThumbnailLoader.setVideo(model.getVideo());
                                    }

                                    @Override
                                    public void onInitializationFailure(
                                            YouTubeThumbnailView youTubeThumbnailView,
                                            YouTubeInitializationResult youTubeInitializationResult) {
                                    }
                                });

                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Playback happens in ActivityVideo, which receives the video id
                                // and the title.
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });
                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                }

                Map<String, String> mapImages = model.getImages();

                // Returns early, so image handling must stay last in this bind; everything above
                // has already been applied.
                if (mapImages == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }

                int imageCount = mapImages.size();
                String imageUrl = "";
                // The string form of this row's images reference is passed to ImageDetailsActivity
                // as "url" by both image branches.
                DatabaseReference imageUrlRef = getRef(position).child("images");
                imageUrlRef.keepSynced(true);

                String imageDbRef = imageUrlRef.getRef().toString();
                // Points to the same images node as imageUrlRef, built from refHomework and
                // ordered by key for the nested list.
                Query querySortedImage = refHomework.child(postKey).child("images").orderByKey();
                querySortedImage.keepSynced(true);

                // Leaves imageUrl holding the last value seen. With a single image, that is the
                // only one.
                for (Object key : mapImages.keySet()) {
                    imageUrl = mapImages.get(key.toString());
                }

                // Exactly one image uses the single ImageView; any other count, 0 included, goes
                // to the nested list.
                if (imageCount == 1) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                    // Loads the picture as a thumbnail through Glide; the tap below opens the full
                    // image.
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, imageUrl);

                    final String finalKeysValue = imageUrl;
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });
                } else {
                    // Multiple images are shown by a nested adapter that reads the image URLs live
                    // from the key-ordered query.
                    viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                    FirebaseRecyclerOptions imageOptions =
                            new FirebaseRecyclerOptions.Builder<String>()
                                    .setQuery(querySortedImage, String.class)
                                    .build();

                    FirebaseRecyclerAdapter imageAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(imageOptions) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View itemView = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.row_image, parent, false);
                            return new ImageViewHolder(itemView);
                        }

                        @Override
                        protected void onBindViewHolder(ImageViewHolder holder, int position, String model) {
                            // Each nested item loads its URL as a thumbnail and opens the detail
                            // screen with the same database reference as the single-image case.
                            MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, model);
                            holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", imageDbRef);
                                    intent.putExtra("imageUrl", model);
                                    startActivity(intent);
                                }
                            });
                        }
                    };

                    viewHolder.recyclerViewImage.setAdapter(imageAdapter);
                    // Each bind of a multi-image row creates and starts a new nested adapter; the
                    // next bind of the row or onDestroy stops it.
                    imageAdapter.startListening();
                    // Recorded so onDestroy can stop it if the row is never rebound.
                    imageAdapters.add(imageAdapter);
                }

            }
        };

        recyclerView.setAdapter(adapter);
        // Starts the live listener; rows bind as the query delivers data.
        adapter.startListening();
    }

    /**
     * Loads the full profile of the default student into the student field and only then starts
     * readHomework. Cancellation does nothing, so the dialog stays up.
     */
    private void readStudent() {
        DatabaseReference dbRefStudent = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("student")
                .child("profile")
                .child(localDB.getDefaultStudent());

        dbRefStudent.keepSynced(true);
        dbRefStudent.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the profile node is absent, getValue returns null and nothing more is loaded.
                StudentModel studentValue = dataSnapshot.getValue(StudentModel.class);
                if (studentValue == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    return;
                }
                student = studentValue;
                // The profile node's key, which identifies this student's entries under
                // homeworkSubmission.
                student.key = dataSnapshot.getKey();
                MyUtils.logThis("snapStudent=" + dataSnapshot.toString());
                readHomework();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Marks the row's button as saved when a node exists at
     * center/<center>/batch/homeworkSubmission/<batch>/<postKey>/<student key>. The tag is set
     * before the asynchronous read and checked in the callback. For example, a button bound to
     * homework A and rebound to B before A's reply carries tag B, so A's reply leaves it
     * unchanged.
     */
    private void readHomeworkSubmission(String postKey, Button buttonRegister) {
        MyUtils.logThis("Batch=" + student.getBatch() + " student=" + student.key);
        buttonRegister.setTag(postKey);

        FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch")
                .child("homeworkSubmission")
                .child(student.getBatch())
                .child(postKey)
                .child(student.key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MyUtils.logThis("readHomework = " + dataSnapshot.toString());
                        if (dataSnapshot.exists() && postKey.equals(buttonRegister.getTag())) {
                            buttonRegister.setText("Response Saved");
                            buttonRegister.setBackgroundColor(getResources().getColor(R.color.white));
                            buttonRegister.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_check_green), null, null, null);
                            buttonRegister.setTextColor(getResources().getColor(R.color.green));
                            // Disabled, so a saved response cannot be opened again from this
                            // button.
                            buttonRegister.setEnabled(false);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Runs on every row bind, before the submission read answers.
        MyUtils.hideProgress(context, progressDialog);
    }

    /**
     * Up navigation returns to the dashboard, clearing activities above it, and closes this one.
     * The method returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Guards the receiver so it is registered once and unregistered only if it was registered.
     */
    private boolean downloadReceiverRegistered = false;

    /**
     * Registered on the first downloadFile call and unregistered in onDestroy, so a completion
     * broadcast reaches it once.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the broadcast has no id extra.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Uses the receiver's context argument, which shadows the activity field here.
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Derives a file name and extension from the URL, registers the completion receiver if needed,
     * and queues the download into the public Downloads folder. The id is remembered against the
     * URL for the completion handler.
     */
    private void downloadFile(String url) {
        Uri uricontent = Uri.parse(url);
        String mimeType = MyUtils.getMimeType(uricontent.toString());
        String filename = new File(url).getName();
        int start = filename.lastIndexOf("%2F");

        String ext = "";
        int pos = filename.lastIndexOf(".");
        if (pos > 0) {
            ext = filename.substring(pos);
        }

        if (ext.contains("?")) {
            int endExt = ext.indexOf("?");
            ext = ext.substring(0, endExt);
        }

        // A null or empty name falls back to "file " plus the current milliseconds plus the
        // extension, for example "file 1700000000000.pdf".
        String fileName = MyUtils.getFileName(context, uricontent);
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + ext;
        } else if (fileName.length() < 1) {
            fileName = "file " + System.currentTimeMillis() + ext;
        }

        // Registered lazily on the first download and unregistered in onDestroy.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        // Keeps the system notification visible during the download and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the completion broadcast later carries.
        long downloadId = manager.enqueue(request);
        downloadIdUrlMap.put(downloadId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens a local attachment in another app. A file: URI is converted to a content: URI through
     * the FileProvider with authority package name plus ".provider", since newer Android versions
     * reject file: URIs passed to other apps. Read permission is granted, a null URI is ignored,
     * and a missing viewer only shows a toast.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up a finished download by id. The local URI is stored in LocalDB under the original
     * URL whenever the id has a row and a known URL, and the file is opened only when the status
     * is successful and the local URI is not null.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // An id with no row does nothing beyond closing the cursor.
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            // Remember the local file for this URL in local db
            String urlDownloadIdWise = downloadIdUrlMap.get(downloadId);
            // Ids not in the map, such as those from before the activity was recreated, skip the
            // record but can still be opened.
            if (urlDownloadIdWise != null && urlDownloadIdWise.length() > 1) {
                localDB.setString(urlDownloadIdWise, downloadLocalUri);
            }

            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Only builds the listener; onStart attaches it and onStop removes it. When sign-out is seen,
     * the dialog is hidden, OutActivity is opened with CLEAR_TOP and this screen finishes.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent1 = new Intent(context, OutActivity.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // The first callback with a signed-in user sets the flag; later ones leave it
                    // as it is.
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                    }
                }
            }
        };
    }

    /**
     * Sets the toolbar as the action bar, ties the drawer toggle to it and routes menu taps to
     * this activity.
     */
    private void setupNavigationDrawer() {
        // Initialize, assign variable and set Action Bar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.homework));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(UserHomeworkActivity.this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // Syncs the toggle icon with whether the drawer is currently open.
        actionBarDrawerToggle.syncState();

        // Initialize Navigation View and set Menu Item Selected Listener
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation itself is handled by MyUtils.navigateStudent; this activity only closes the
        // drawer afterwards.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);

        //Close drawer layout
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses Glide image loads while the screen is not in the foreground; onResume restarts
        // them.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Clears Glide's memory cache, unregisters the receiver if it was registered, releases
     * thumbnail loaders and stops the row adapter and any nested image adapters still in the set.
     */
    @Override
    protected void onDestroy() {
        Glide.get(this).clearMemory();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }

        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }

        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached while the activity is started, so a sign-out is acted on only then. The adapter
        // below is null on the first start, because it is created only after both reads finish.
        firebaseAuth.addAuthStateListener(authStateListener);
        // Back from the response screen: the rows read their submissions again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is created in onCreate, so it exists here in normal flow.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
