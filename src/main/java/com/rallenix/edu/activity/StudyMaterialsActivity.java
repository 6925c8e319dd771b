/*
 * Shows the study materials of one course batch, read live from a Firebase Realtime Database under
 * the center stored in LocalDB. An auth listener attached in onStart either sends a signed-out
 * user to LoginActivity or, once per instance, starts a continuous listener on the user's record.
 * The user's roles fill the course spinner, the chosen course fills the batch spinner, and the
 * chosen batch builds a FirebaseRecyclerAdapter over that batch's entries. Each row shows text, a
 * collapsible description, a delete action when authorization permits, attachments fetched through
 * DownloadManager and then opened, a YouTube thumbnail, and either one image or a nested live
 * image list. onDestroy releases the receiver, thumbnail loaders, adapters and user listener that
 * this chain created.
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
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.AuthorizationModel;
import com.rallenix.edu.model.CircularModel;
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
 * The activity is also the navigation drawer's item listener, so drawer choices are handled by
 * onNavigationItemSelected.
 */
public class StudyMaterialsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Kept from onCreateOptionsMenu so that a later user-data update can hide the add action. It
     * is null until the menu has been created.
     */
    private Menu optionsMenu;
    /**
     * The outer list adapter for the batch now shown. It is replaced on every batch read, and
     * stopped before replacement and again in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Set by the batch spinner just before readStudyMaterials uses it as the last path segment. It
     * is null until a batch has been chosen.
     */
    private String selectedBatchKey;
    private Spinner spinnerBatch, spinnerCourse;
    private RecyclerView recyclerViewStudyMaterials;
    private ArrayAdapter<String> spinnerAdapterBatch, spinnerAdapterCourse;
    /**
     * Built from the user's roles snapshot. Its course and batch lists are indexed by spinner
     * position, so the spinner adapters must come from this same model for the positions to line
     * up.
     */
    private ProgrammeModel programmeModel;
    private Menu navMenu;
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private Context context;
    private FirebaseAuth firebaseAuth;
    private FirebaseAnalytics firebaseAnalytics;
    private LocalDB localDB;
    private FirebaseUser firebaseUser;
    /**
     * Set on the first signed-in callback, so readUser attaches its listener only once even though
     * the auth listener is added again on every onStart.
     */
    private Boolean authFlag = false;
    /**
     * The selected batch's node. The outer adapter's query, row deletes and the per-row image
     * queries all use it, so it must be set before setupFirebaseRecyclerAdapter runs.
     */
    private DatabaseReference databaseReferenceMaterials;
    /**
     * Shown in init. The first user or batch read dismisses it, and it can be shown again around a
     * delete.
     */
    private ProgressDialog progressDialog;
    private FirebaseAuth.AuthStateListener authStateListener;
    private LayoutInflater inflater;
    /**
     * The permissions for the current center. While it is null, rows get no delete listener, but
     * the add action in the options menu stays visible.
     */
    AuthorizationModel authorization;
    /**
     * Maps each DownloadManager id enqueued here to its source URL, so the completion handler can
     * store the file's local location under that URL in LocalDB.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Holds one loader per thumbnail view, so that every loader created by binds can be released
     * in onDestroy.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * The receiver is registered lazily on the first download. This flag stops a second
     * registration and guards the unregister in onDestroy.
     */
    private boolean downloadReceiverRegistered = false;
    /**
     * Holds the nested image adapters that are currently listening, so that onDestroy can stop
     * each of them.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    private DatabaseReference userReference;
    /**
     * Kept with userReference so onDestroy can detach the continuous user listener. It stays null
     * if readUser never ran.
     */
    private ValueEventListener userListener;
    /**
     * Handles DownloadManager completion broadcasts while it is registered. It passes the
     * completed id on, and the status and file location are looked up from that id.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // When the extra is missing, an id of 0 is used and passed to the query unchanged.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };


    /**
     * init must run first, because the later steps use the context, toolbar, spinners and
     * FirebaseAuth it sets. setupAuthStateListener only builds the listener, which is attached in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_materials);
        init();
        setupNavigationDrawer();
        setupAuthStateListener();
        setOnClickListeners();

        MyUtils.internetStateListener(context);
    }

    /**
     * Chains the two spinners. Picking a course gives the batch spinner a new adapter of that
     * course's batches, and a batch selection loads the list for that batch.
     */
    private void setOnClickListeners() {
        spinnerCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position indexes getCourseKeys, which assumes the key list is in the
                // same order as getCourseNames. For example, position 1 picks the second course
                // key.
                String selectedCourse = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                spinnerAdapterBatch = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, programmeModel.getBatchNames(selectedCourse));
                spinnerAdapterBatch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerBatch.setAdapter(spinnerAdapterBatch);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerBatch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedCourse = programmeModel.getCourseKeys().get(spinnerCourse.getSelectedItemPosition());
                // Both positions are read from the spinners themselves rather than from the
                // callback arguments, so the course key and batch key always match the current
                // selections.
                selectedBatchKey = programmeModel.getBatchKeys(selectedCourse).get(spinnerBatch.getSelectedItemPosition());
                readStudyMaterials();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * With no roles snapshot for the center, only a permission dialog is shown and the course
     * spinner is left as it was, so no batch is loaded on this pass. Because this is called from
     * the continuous user listener, the course spinner is rebuilt on every change to the user
     * record.
     */
    private void initProgramme(DataSnapshot dataSnapshot) {
        if (!dataSnapshot.exists()) {
            MyUtils.showSimpleDialog(context, "Permission Required", getString(R.string.no_roles));
        } else {
            programmeModel = new ProgrammeModel(dataSnapshot);
            spinnerAdapterCourse = new ArrayAdapter<>(StudyMaterialsActivity.this, android.R.layout.simple_spinner_item, programmeModel.getCourseNames());
            spinnerAdapterCourse.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCourse.setAdapter(spinnerAdapterCourse);
        }
    }

    /**
     * Sets the shared fields that every later step uses, including context, which is this
     * activity. The loading dialog is shown at once: back can cancel it, but a touch outside
     * cannot.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        context = this;
        localDB = new LocalDB(context);

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        spinnerCourse = findViewById(R.id.spinnerCourse);
        spinnerBatch = findViewById(R.id.spinnerBatch);


        recyclerViewStudyMaterials = findViewById(R.id.recyclerViewStudyMaterials);
        mThumbnailViewToLoaderMap = new HashMap<>();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // Reversing the layout and stacking from the end puts the last item of the adapter's query
        // at the top. That query is the plain batch reference, so the list is in key order and the
        // last key is shown first.
        mLayoutManager.setStackFromEnd(true);
        mLayoutManager.setReverseLayout(true);
        recyclerViewStudyMaterials.setLayoutManager(mLayoutManager);
        recyclerViewStudyMaterials.setHasFixedSize(true);
        // Used to inflate the attachment rows that are added by hand inside each list row.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads the batch node once, only to dismiss the loading dialog and to toast when it has no
     * children. The live list comes from the adapter that is built afterwards. The date ordering
     * affects only this one-time read, whose result is used just for hasChildren. keepSynced keeps
     * a local copy of the node. If the read is cancelled, nothing happens, and no adapter is
     * built.
     */
    private void readStudyMaterials() {
        databaseReferenceMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center").child(localDB.getCenter()).child("batch").child("studyMaterials").child(selectedBatchKey);
        databaseReferenceMaterials.keepSynced(true);
        databaseReferenceMaterials.orderByChild("date").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                if (!dataSnapshot.hasChildren())
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                setupFirebaseRecyclerAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Builds the live outer adapter over every child of the selected batch node, mapping each
     * child to a CircularModel. It runs after each batch read.
     */
    private void setupFirebaseRecyclerAdapter() {
        // The list of the batch shown before stops listening before it is replaced.
        if (adapter != null)
            adapter.stopListening();

        FirebaseRecyclerOptions<CircularModel> options =
                new FirebaseRecyclerOptions.Builder<CircularModel>()
                        .setQuery(databaseReferenceMaterials, CircularModel.class)
                        .build();
        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @Override
            public CircularViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View rowItem = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(rowItem);
            }

            @Override
            protected void onBindViewHolder(final CircularViewHolder viewHolder, int position, final CircularModel model) {
                // The row's database key is captured at bind time for the delete action and the
                // images query.
                final String postKey = getRef(position).getKey();
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Holders are recycled, so every media view is hidden first. Each later branch
                // shows only what this entry has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // The button's label and icon follow the description's state: "show less" once it
                // is expanded, "show more" once it is collapsed.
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
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });

                // Collapses the description on every bind, so a recycled holder does not keep the
                // previous entry's expanded state.
                viewHolder.textViewDescription.collapse();
                // Descriptions of at most 200 characters get no toggle. For example, a length of
                // 200 hides the button and a length of 201 shows it.
                if (model.getDescription().length() <= 200) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                    if (model.getDescription().length() < 200)
                        model.getDescription().length();
                }

                // The delete button is shown only when the center's authorization grants write
                // access to study materials.
                if ((authorization != null) && (authorization.isW_study_materials())) {
                    viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
                    viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogWhite));
                            builder.setTitle("Confirm delete!");
                            builder.setMessage("Are you sure you want to delete ?");

                            builder.setPositiveButton(
                                    "Confirm",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The progress dialog is shown only when
                                            // MyUtils.handleOfflineTask returns true. removeValue
                                            // is issued either way, and the dialog is dismissed
                                            // only by the success listener.
                                            if (MyUtils.handleOfflineTask(context, "Deleted Offline", null))
                                                progressDialog.show();
                                            databaseReferenceMaterials.child(postKey).removeValue()
                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {
                                                            progressDialog.dismiss();
                                                            // Logs the delete under the signed-in user's uid
                                                            // with the post key and title, then posts a
                                                            // completion notice.
                                                            MyUtils.logAction(context, "delete", firebaseUser.getUid(), postKey, "study material deleted - " + model.getTitle(), "study material");
                                                            MyUtils.notifyTask(context, "Action complete", "Study material deleted successfully", new GetUserCallback() {
                                                                @Override
                                                                public void done() {

                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                    });

                            builder.setNegativeButton(
                                    "Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                        }
                                    });

                            builder.show();
                        }
                    });
                }


                // Clears the attachment rows left from the holder's previous entry before new ones
                // are added.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachments = model.getFiles();
                if (attachments != null && attachments.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    // Each value in the files map is an attachment URL, and each one gets its own
                    // inflated row with a name and a download button.
                    for (Object key : attachments.keySet()) {
                        final String attachmentUrl = attachments.get(key.toString());
                        Uri uri = Uri.parse(attachmentUrl);
                        View v = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = v.findViewById(R.id.textViewAttachment);
                        String fileName = MyUtils.getFileName(context, uri);
                        textViewAttachment.setText(fileName);
                        ImageView imageButtonDownloadAttachment = v.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without storage permission, the tap only requests it. The user
                                // has to tap again after granting it.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                } else {
                                    // LocalDB maps an attachment URL to the local URI recorded
                                    // when its download finished. The file is downloaded again
                                    // when there is no entry, when the entry has no path, or when
                                    // the file at that path is gone. Otherwise the existing file
                                    // is opened.
                                    String fileUri = localDB.getString(attachmentUrl);
                                    if (fileUri != null) {
                                        Uri fileuri = Uri.parse(localDB.getString(attachmentUrl));
                                        if (fileuri.getPath() == null)
                                            downloadFile(attachmentUrl);
                                        else {
                                            File file = new File(fileuri.getPath());
                                            if (file.exists()) {
                                                // The MIME type is taken from the remote URL, not
                                                // from the local file.
                                                String fileType = MyUtils.getMimeType(uri.toString());
                                                openDownloadedAttachment(context, fileuri, fileType);
                                            } else
                                                downloadFile(attachmentUrl);
                                        }
                                    } else
                                        downloadFile(attachmentUrl);

                                }
                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(v);
                    }
                }
                // A video id longer than one character shows the thumbnail. A null id or a
                // one-character id hides the container.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Thumbnail initialization is asynchronous. The loader is obtained in the
                        // success callback, and a failure leaves the thumbnail empty.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(final YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                // The field always holds the most recently created loader.
                                // Per-view tracking is done in the map.
                                StudyMaterialsActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                // The current loader of each thumbnail view is kept so that
                                // onDestroy can release all of them, not just the most recent one,
                                // and a loader replaced on rebind is released here.
                                YouTubeThumbnailLoader previousLoader = StudyMaterialsActivity.this.mThumbnailViewToLoaderMap.put(youTubeThumbnailView, StudyMaterialsActivity.this.youTubeThumbnailLoader);
                                if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                    previousLoader.release();
                                }
                                // The video id comes from the model captured by this bind.
                                StudyMaterialsActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                            }
                        });
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Opens ActivityVideo with the video id and the title as extras.
                                Intent intent = new Intent(context, ActivityVideo.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                startActivity(intent);
                            }
                        });

                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                    }
                } else
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);


                // A recycled holder may still hold a nested adapter for another entry's images. It
                // is stopped and removed from the tracked set before this entry's images are
                // bound.
                RecyclerView.Adapter oldImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                if (oldImageAdapter instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter) oldImageAdapter).stopListening();
                    imageAdapters.remove(oldImageAdapter);
                }
                final Map<String, String> images = model.getImages();
                // With no images map, the image views are hidden and the bind ends here. The
                // nested list was already hidden at the top of the bind.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                    return;
                }
                final int size = images.size();
                // The string form of this reference is passed to ImageDetailsActivity as the "url"
                // extra.
                DatabaseReference imageRef = getRef(position).child("images");
                imageRef.keepSynced(true);
                final String imageDbRef = imageRef.getRef().toString();


                // The same images node, reached through postKey and ordered by key, is the query
                // for the nested adapter.
                final Query mQuery = databaseReferenceMaterials.child(postKey).child("images").orderByKey();
                mQuery.keepSynced(true);
                // keeps the last image url of the map
                String imageUrl = "";
                for (Object key : images.keySet()) {
                    imageUrl = images.get(key.toString());
                }


                // Exactly one image uses the single image view. Any other count, including an
                // empty map with size 0, uses the nested live list.
                if (size == 1) {

                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                    // When there is only one image, the last URL kept by the loop is that image.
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

                } else {
                    viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                    FirebaseRecyclerOptions<String> imageOptions =
                            new FirebaseRecyclerOptions.Builder<String>()
                                    .setQuery(mQuery, String.class)
                                    .build();
                    // A nested live adapter over the entry's images, with each child read as a URL
                    // string.
                    FirebaseRecyclerAdapter<String, ImageViewHolder> imageAdapter = new FirebaseRecyclerAdapter<String, ImageViewHolder>(imageOptions) {
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View rowItem = LayoutInflater.from(parent.getContext()).
                                    inflate(R.layout.row_image, parent, false);
                            return new ImageViewHolder(rowItem);
                        }

                        @Override
                        protected void onBindViewHolder(final ImageViewHolder holder, final int position, final String imageUrl) {
                            // Each image is loaded as a thumbnail, and a tap opens
                            // ImageDetailsActivity with both the node reference and that image's
                            // URL.
                            MyUtils.loadThumbnailGlide(context, holder.imageViewSingleRecyclerImage, imageUrl);
                            holder.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", imageDbRef);
                                    intent.putExtra("imageUrl", imageUrl);
                                    startActivity(intent);
                                }
                            });

                        }
                    };
                    viewHolder.recyclerViewImage.setAdapter(imageAdapter);
                    // Each nested adapter starts listening when its row is bound; it is stopped
                    // when its row is bound again or in onDestroy.
                    imageAdapter.startListening();
                    imageAdapters.add(imageAdapter);

                }
            }

        };

        // The new adapter starts listening at once. It is stopped when the next batch is chosen or
        // in onDestroy.
        recyclerViewStudyMaterials.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Derives a file name and extension from the URL, makes sure the completion receiver is
     * registered, and enqueues a public Downloads download whose id is mapped back to the URL.
     */
    private void downloadFile(String url) {
        MyUtils.logThis("downloadFile");
        Uri uri = Uri.parse(url);
        final String type = MyUtils.getMimeType(uri.toString());
        // File.getName keeps the text after the last slash. For example, "a/report.pdf?x=1" gives
        // "report.pdf?x=1", then ".pdf?x=1", and cutting at the "?" leaves ".pdf".
        File f = new File(url);
        String tempFileName = f.getName();
        String extension = "";
        int i = tempFileName.lastIndexOf(".");
        // i > 0 means a name that begins with its only dot gets no extension.
        if (i > 0) {
            extension = tempFileName.substring(i);
        }
        if (extension.contains("?")) {
            extension = extension.substring(0, extension.indexOf("?"));
        }
        tempFileName.lastIndexOf("%2F");
        String tempName = MyUtils.getFileName(context, uri);
        // When MyUtils.getFileName gives null or an empty name, the fallback is "file " plus the
        // current milliseconds plus the extension, for example "file 1700000000000.pdf".
        tempName = tempName == null ? "file " + System.currentTimeMillis() + extension : tempName;
        if (tempName.length() < 1)
            tempName = "file " + System.currentTimeMillis() + extension;
        String attachmentName = tempName;
        // The receiver is registered on the first download only, and stays registered until
        // onDestroy.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(attachmentName);
        request.allowScanningByMediaScanner();
        request.setMimeType(type);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under the derived name in the shared Downloads directory, and the
        // notification stays after completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachmentName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long fileDownloadedId = manager.enqueue(request);
        // The id is mapped to the URL so that the completion handler can record where this URL's
        // file was saved.
        downloadIdUrlMap.put(fileDownloadedId, url);
        MyUtils.logThis("fileDownloadedId=" + fileDownloadedId);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();

    }

    /**
     * Looks up the finished download by id. When the id maps to a known URL, its local URI is
     * stored in LocalDB whatever the status, and the file is opened only if the status is
     * successful and the local URI is present. A later tap still checks that the file exists
     * before opening it. The cursor is closed on every path.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String url = downloadIdUrlMap.get(downloadId);
            if (url != null)
                if (url.length() > 1) {
                    localDB.setString(url, downloadLocalUri);
                }
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * A file-scheme URI is wrapped through FileProvider with the authority packageName +
     * ".provider"; other schemes are passed through as they are. The viewer gets a read grant, a
     * missing viewer produces a toast, and a null URI does nothing.
     */
    private void openDownloadedAttachment(Context context, Uri attachmentUri, final String attachmentMimeType) {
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
     * The local drawer comes from the same layout id as the drawer field. navMenu is kept so
     * renderDrawerUI can update it when user data arrives.
     */
    private void setupNavigationDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
    }

    /**
     * A signed-out state opens LoginActivity with CLEAR_TOP and finishes this activity. A
     * signed-in state stores the user and starts readUser only the first time.
     */
    private void setupAuthStateListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    // user not logged in
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // user logged in
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null && !authFlag) {
                        authFlag = true;
                        readUser();
                    }


                }
            }
        };
    }

    /**
     * Reads the user's record for the current center on every change. Authorization is parsed only
     * if an entry for the center exists, but the roles are passed to initProgramme in every case,
     * and each update dismisses the loading dialog.
     */
    private void readUser() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("user").child(firebaseUser.getUid());
        databaseReference.keepSynced(true);
        // This is a continuous listener until onDestroy, so a change to the user's roles or
        // authorization rebuilds the drawer and the course spinner.
        userReference = databaseReference;
        userListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // When there is no authorization entry for the center, the previously stored
                // authorization is kept.
                if (dataSnapshot.child("authorization").child(localDB.getCenter()).exists()) {
                    authorization = dataSnapshot.child("authorization").child(localDB.getCenter()).getValue(AuthorizationModel.class);

                    MyUtils.renderDrawerUI(navMenu, authorization);
                    // A menu created after this point hides the action in onCreateOptionsMenu.
                    if (optionsMenu != null && !authorization.isW_study_materials()) {
                        optionsMenu.findItem(R.id.action_add).setVisible(false);
                    }
                }
                initProgramme(dataSnapshot.child("roles").child(localDB.getCenter()));
                progressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Delegates the chosen drawer item to MyUtils.navigate, then closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        MyUtils.navigate(item.getItemId(), context, firebaseAnalytics, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The add action is hidden only when the authorization is known and lacks write permission.
     * Data arriving later is handled by the user listener through optionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_add, menu);
        if (authorization != null && !authorization.isW_study_materials()) {
            menu.findItem(R.id.action_add).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add action opens StudyMaterialsAddActivity. The item is still passed to super
        // afterwards.
        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(context, StudyMaterialsAddActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added on every start and removed on every stop, so sign-out is only
        // noticed while the activity is started. authFlag keeps repeated callbacks from attaching
        // further user listeners.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null)
            firebaseAuth.removeAuthStateListener(authStateListener);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests are paused while the activity is paused and resumed in onResume.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only otherwise leaves the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears Glide's memory cache, unregisters the download receiver if it was registered,
     * releases the thumbnail loaders, stops the outer and nested adapters and detaches the user
     * listener, and then calls super.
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
        if (youTubeThumbnailLoader != null)
            youTubeThumbnailLoader.release();
        if (adapter != null)
            adapter.stopListening();
        for (FirebaseRecyclerAdapter imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        imageAdapters.clear();
        if (userListener != null)
            userReference.removeEventListener(userListener);
        super.onDestroy();
    }
}
