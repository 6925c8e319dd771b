/*
 * Shows the study materials of one batch from Firebase Realtime Database as a live list, where
 * each row has a title, a collapsible description, downloadable attachments, an optional YouTube
 * thumbnail and one image or a nested image list. After onCreate builds the views, onStart
 * attaches an auth listener, and its callback starts readStudyMaterials. That method finds the
 * batch key, either from the "batchKey" intent extra or from the student's profile_short record,
 * and then calls readMaterials. readMaterials checks that the batch has any entries and only then
 * calls setupFirebaseRecyclerAdapter, which binds the rows. Tapping an attachment either opens a
 * file already downloaded or queues a DownloadManager download. The completion receiver stores the
 * local URI in LocalDB, keyed by the source URL, and then opens the file. Thumbnail loaders,
 * nested image adapters and the receiver are tracked in fields so that onDestroy can release them.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.rallenix.edu.holder.CircularViewHolder;
import com.rallenix.edu.holder.ImageViewHolder;
import com.rallenix.edu.model.CircularModel;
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
 * Also acts as the navigation drawer's item listener, which is registered in setupNavigationDrawer
 * and handled in onNavigationItemSelected.
 */
public class UserStudyMaterialsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    private DatabaseReference refStudyMaterials;
    private Query querySortedChild;
    /**
     * Set to this activity in init, before any other use, and passed wherever a Context is needed,
     * including receiver registration and unregistration.
     */
    private Context context;
    /**
     * Replaced on each call to setupFirebaseRecyclerAdapter; the previous adapter is stopped
     * first, so only one main adapter listens at a time.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Key of the material to highlight and scroll to. It is read from LocalDB in init and set to
     * "" once its row has been bound, so the highlight plays one time only.
     */
    private String notificationKey;
    private LocalDB localDB;
    private LayoutInflater inflater;
    //video
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Maps each thumbnail view to the loader it currently holds, so that a rebind can release the
     * replaced loader and onDestroy can release the rest.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    //nav drawer related
    private FirebaseUser firebaseUser;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private DrawerLayout drawer;
    private Toolbar toolbar;

    /**
     * Makes a signed-in user trigger readStudyMaterials once per activity instance, even though
     * the auth listener fires again on each onStart.
     */
    private Boolean authFlag = false;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Maps a DownloadManager id to the URL it was enqueued for. It is filled in downloadFile and
     * read when the download completes, to store the local URI under that URL.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    /**
     * Nested image adapters that are currently listening. A row removes its old adapter on rebind,
     * and onDestroy stops whatever is left.
     */
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();
    /**
     * Stops the receiver from being registered more than once and lets onDestroy unregister it
     * only if it was registered.
     */
    private boolean downloadReceiverRegistered = false;

    /**
     * The call order matters: readStudyMaterials uses toolbar and drawer, which
     * setupNavigationDrawer assigns here. The auth listener that triggers the read is only
     * attached later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
    }

    /**
     * Prepares LocalDB, the progress dialog and the list. The progress dialog stays on screen
     * until a database read hides it.
     */
    private void init() {
        context = this;
        localDB = new LocalDB(context);
        localDB.setNewDataSeen("studyMaterial");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);
        // The stored key is read and then removed at once, so a later visit does not highlight the
        // same material again.
        notificationKey = localDB.getString("studyMaterial");
        localDB.removeString("studyMaterial");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Together these two settings put the adapter's last item at the top. Because the query is
        // ordered by "date" in ascending order, the entry with the greatest date is shown first.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Any non-null "batchKey" extra, even an empty one, takes the first branch. Without the extra,
     * the batch is looked up from the default student's profile_short record under the default
     * center.
     */
    private void readStudyMaterials() {
        String batchKey = getIntent().getStringExtra("batchKey");

        if (batchKey != null) {
            // Hides the drawer toggle icon and locks the drawer closed while a batch opened
            // through the extra is shown. toolbar and drawer must already be set for this to work.
            toolbar.setNavigationIcon(null);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!TextUtils.isEmpty(batchKey)) {
                crashlytics.log("batchKey open batch " + batchKey);
                readMaterials(batchKey);
            } else {
                // An empty batch key has no path to read, so the user sees the empty message and
                // the dialog is dismissed.
                Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }

        } else {
            //this is for students
            DatabaseReference studentBatchRef = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                    .child("center").child(localDB.getDefaultStudentCenter())
                    .child("student").child("profile_short").child(localDB.getDefaultStudent());
            // Keeps this record in the local cache, so the single read below can still be answered
            // when the connection is poor.
            studentBatchRef.keepSynced(true);
            studentBatchRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        StudentShortModel studentShortModel = snapshot.getValue(StudentShortModel.class);
                        crashlytics.log("batchKey student batch " + studentShortModel.getBatch());
                        // The student's batch field becomes the batch key for the materials path.
                        readMaterials(studentShortModel.getBatch());
                    } else {
                        // "open" is the default student that the no-user branch of the auth
                        // listener sets, and in that case there is no firebaseUser to ask for a
                        // uid.
                        String userID = localDB.getDefaultStudent().equals("open") ? "open" : firebaseUser.getUid();
                        MyUtils.logError(context, "read", userID, localDB.getDefaultStudent()
                                , "no snapshot for " + snapshot.getRef().toString(), "UserStudyMaterialsActivity");
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }
    }

    /**
     * Reads center/<default center>/batch/studyMaterials/<batchKey>, ordered by "date". This
     * single read only checks whether the node has children; the rows themselves come from the
     * adapter, which listens on the same query.
     */
    private void readMaterials(String batchKey) {
        crashlytics.log("readMaterials of " + localDB.getDefaultStudentCenter());
        refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("batch").child("studyMaterials").child(batchKey);

        // The query and refStudyMaterials are kept in fields: the adapter is built on the query,
        // and each row builds its image query from refStudyMaterials.
        querySortedChild = refStudyMaterials.orderByChild("date");
        querySortedChild.keepSynced(true);

        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The dialog is hidden in both branches. An empty batch shows a toast instead of
                // an adapter.
                MyUtils.hideProgress(context, progressDialog);
                if (!snapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                } else {
                    setupFirebaseRecyclerAdapter();
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the live adapter for querySortedChild. The no-user auth branch can call
     * readStudyMaterials again on each onStart, so the old adapter is stopped first to avoid two
     * listeners on the list.
     */
    private void setupFirebaseRecyclerAdapter() {

        if (adapter != null) {
            adapter.stopListening();
        }
        FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @NonNull
            @Override
            public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull CircularViewHolder viewHolder, int position, @NonNull CircularModel model) {
                // getRef(position) is refStudyMaterials.child(key), so this key is also the child
                // name used for the images query below.
                String key = getRef(position).getKey();
                // When notificationKey is null or "", equals is false and nothing is animated. On
                // a match, the row fades in for 1500 ms and its background fades from amber to
                // white over 2000 ms.
                if (key.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).playOn(viewHolder.linearLayoutContainer);
                    ObjectAnimator colorFade = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    colorFade.setDuration(2000);
                    colorFade.start();
                    notificationKey = "";
                }
                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Rows are recycled, so every optional section is hidden first. The code below
                // shows only the sections that this model has.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);
                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // The listener swaps the button's text and icon between "show less" and "show
                // more", and the button click toggles the description.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull ExpandableTextView view) {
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
                // A recycled row could have been left expanded, so each bind starts collapsed. The
                // toggle button appears only above 300 characters: a 301-character description
                // shows it, a 300-character one does not.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                //file
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> files = model.getFiles();
                if (files != null) {
                    if (files.size() > 0) {
                        viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                        // One row_attachment view is inflated per entry. Only the map values,
                        // which are the attachment URLs, are used; the keys serve just to look
                        // them up.
                        for (Object k : files.keySet()) {
                            String attachmentUrl = files.get(k.toString());
                            final Uri attachmentUri = Uri.parse(attachmentUrl);
                            View attachmentView = inflater.inflate(R.layout.row_attachment,viewHolder.linearLayoutAttachment,false);

                            TextView textViewAttachment = attachmentView.findViewById(R.id.textViewAttachment);
                            textViewAttachment.setText(MyUtils.getFileName(context,attachmentUri));

                            ImageView imageButtonDownloadAttachment = attachmentView.findViewById(R.id.imageButtonDownloadAttachment);
                            imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without storage permission, the tap only asks for it and
                                    // returns, so the user has to tap again after granting it.
                                    if (!MyUtils.hasStoragePermission(context)) {
                                        Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                        MyUtils.requestStoragePermission(context);
                                        return;
                                    }
                                    // LocalDB keeps the local URI of an earlier finished download
                                    // under the attachment URL. The file is opened only if that
                                    // URI has a path and the file still exists. No entry, a URI
                                    // with no path, or a deleted file all lead to a new download.
                                    String attachmentFilePath = localDB.getString(attachmentUrl);
                                    if (attachmentFilePath != null) {

                                        Uri downloadedAttachment = Uri.parse(localDB.getString(attachmentUrl));
                                        String attachmentLocalPath = downloadedAttachment.getPath();
                                        if (attachmentLocalPath == null) {
                                            downloadFile(attachmentUrl);
                                        } else {
                                            File localAttachment = new File(attachmentLocalPath);
                                            Boolean localFileexists = localAttachment.exists();
                                            if (localFileexists) {
                                                // The MIME type is worked out from the remote URL,
                                                // not from the downloaded file.
                                                String mimeType = MyUtils.getMimeType(attachmentUri.toString());
                                                openDownloadedAttachment(context, downloadedAttachment, mimeType);
                                            } else {
                                                downloadFile(attachmentUrl);
                                            }
                                        }
                                    } else {
                                        downloadFile(attachmentUrl);
                                    }
                                }
                            });
                            viewHolder.linearLayoutAttachment.addView(attachmentView);
                        }


                    }
                }

                //video
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());


                        // The thumbnail view is initialized again on every bind, and the success
                        // callback loads this bind's video id into the loader it gets back.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                // Only the last loader is kept in this field; the map holds the
                                // current loader of each view so onDestroy can release them all,
                                // and a loader replaced on rebind is released here.
                                UserStudyMaterialsActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(youTubeThumbnailView, youTubeThumbnailLoader);
                                if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                    previousLoader.release();
                                }

                                youTubeThumbnailLoader.setVideo(model.getVideo());

                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                            }
                        });
                        // The play button opens ActivityVideo with the id and title of this row's
                        // model.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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

                //image
                RecyclerView.Adapter oldImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                if (oldImageAdapter instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter) oldImageAdapter).stopListening();
                    imageAdapters.remove(oldImageAdapter);
                }
                Map<String, String> images = model.getImages();
                // With no images map, both image sections stay hidden. An empty map has size 0,
                // not 1, so it takes the multi-image branch, with an adapter over an empty node.
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int totalImageInPost = images.size();
                    String imageUrl = "";
                    // The URL of this images node is passed to ImageDetailsActivity as "url". The
                    // ordered-by-key query on the same node feeds the nested adapter.
                    final DatabaseReference imageDBRef = getRef(position).child("images");
                    imageDBRef.keepSynced(true);
                    final String imageDbRef = imageDBRef.getRef().toString();
                    Query query = refStudyMaterials.child(key).child("images").orderByKey();
                    query.keepSynced(true);

                    // After the loop, imageUrl holds the last value in the map's iteration order.
                    // It is only used when the map has exactly one entry, and then it is that
                    // single image's URL.
                    for (Object k : images.keySet()) {
                        imageUrl = images.get(k.toString());
                    }

                    if (totalImageInPost == 1) {

                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, imageUrl);
                        // An effectively final copy, so the click listener can capture it.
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


                    }
                    //more than 1 image
                    else {
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);

                        FirebaseRecyclerOptions<String> optionsImages = new FirebaseRecyclerOptions.Builder<String>()
                                .setQuery(query, String.class)
                                .build();

                        // Each child of the images node is read as a String image URL. Tapping a
                        // thumbnail opens ImageDetailsActivity with the node URL and that image's
                        // URL.
                        FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImage = new FirebaseRecyclerAdapter<String, ImageViewHolder>(optionsImages) {
                            @NonNull
                            @Override
                            public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                return new ImageViewHolder(view);
                            }

                            @Override
                            protected void onBindViewHolder(@NonNull ImageViewHolder viewHolder2, int position, @NonNull String model) {
                                MyUtils.loadThumbnailGlide(context, viewHolder2.imageViewSingleRecyclerImage, model);
                                viewHolder2.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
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
                        viewHolder.recyclerViewImage.setAdapter(adapterImage);
                        // Each nested image adapter starts listening on bind; it is stopped when
                        // its row is bound again or in onDestroy.
                        adapterImage.startListening();
                        imageAdapters.add(adapterImage);
                    }
                }
            }
        };
        // The main adapter starts listening as soon as it is set. It is stopped on the next
        // setupFirebaseRecyclerAdapter call or in onDestroy.
        recyclerView.setAdapter(adapter);
        adapter.startListening();
        // Only the first position of each inserted range is compared with notificationKey. If that
        // row is the highlighted material, the list scrolls to it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                String attachmentKey = adapter.getRef(positionStart).getKey();
                if (attachmentKey.equals(notificationKey)) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    private void downloadFile(String attachmentUrl) {
        Uri attachmentUri = Uri.parse(attachmentUrl);
        String mimeType = MyUtils.getMimeType(attachmentUri.toString());
        String fileName = new File(attachmentUrl).getName();
        int i = fileName.lastIndexOf(".");
        String fileType = "";
        if (i > 0) {
            fileType = fileName.substring(i);
        }
        if(fileType.contains("?")){
            int query = fileType.indexOf("?");
            fileType = fileType.substring(0,query);
        }
        int index = fileName.lastIndexOf("%2F");
        // The display name from MyUtils.getFileName is used when it is not empty; otherwise the
        // name becomes "file <current millis>" plus the extension, for example "file
        // <millis>.pdf".
        fileName = MyUtils.getFileName(context,attachmentUri);
        if(fileName == null){
            fileName = "file " + System.currentTimeMillis() + fileType;
        }else if(fileName.length() < 1){
            fileName = "file " + System.currentTimeMillis() + fileType;
        }
        // The receiver is registered on the first download and unregistered in onDestroy.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }
        // The download shows a notification during the transfer and after it completes. The id
        // from enqueue is mapped to the URL, so the receiver can store the local path under that
        // URL.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachmentUrl));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        downloadIdUrlMap.put(downloadId, attachmentUrl);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * For each download-complete broadcast, the id is read (0 when the extra is missing) and
     * passed on to be recorded and opened.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the download by id and stores its local URI under the source URL before the status
     * is checked. The file is opened only when the status is STATUS_SUCCESSFUL and the local URI
     * is not null. An id that is not in downloadIdUrlMap is still opened, but it is not recorded.
     */
    private void openDownloadedAttachment(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String attachmentUrl = downloadIdUrlMap.get(downloadId);
            if (attachmentUrl != null) {
                if (attachmentUrl.length() > 1) {
                    localDB.setString(attachmentUrl, downloadLocalUri);
                }
            }
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                if (downloadLocalUri != null) {
                    openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
                }
            }
        }
        cursor.close();
    }

    /**
     * Does nothing for a null URI. A file: URI is turned into a content: URI through the
     * FileProvider authority "<package>.provider", and read permission is granted so that the
     * viewer app can read it. If no app can handle the type, a toast is shown instead.
     */
    private void openDownloadedAttachment(Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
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
     * Sets the toolbar as the action bar and links it to the drawer with a toggle. syncState makes
     * the toggle icon match the drawer's current state.
     */
    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.study_materials));
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * The item id goes to MyUtils.navigateStudent, and then the drawer is closed. Returning true
     * marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Glide requests are paused while the activity is in the background and resumed in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Before super.onDestroy, this clears Glide's memory cache, releases the thumbnail loaders,
     * stops the main adapter and every nested adapter, and unregisters the download receiver if it
     * was registered.
     */
    @Override
    protected void onDestroy() {
        Glide.get(UserStudyMaterialsActivity.this).clearMemory();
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
        imageAdapters.clear();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Only builds the listener; onStart attaches it and onStop removes it. With no user, the
     * default center becomes R.string.center_code, the default student becomes "open", and the
     * materials are read on every such callback. A signed-in user triggers one read, guarded by
     * authFlag.
     */
    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    // open access without a signed-in user
                    localDB.setDefaultStudentCenter(getString(R.string.center_code));
                    localDB.setDefaultStudent("open");

                    readStudyMaterials();
                } else {
                    // Kept in a field because readStudyMaterials uses its uid when logging a
                    // missing profile record.
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        if (!authFlag) {
                            authFlag = true;
                            readStudyMaterials();
                        }
                    }
                }
            }
        };
    }


    /**
     * Firebase calls an AuthStateListener with the current state when it is added, so attaching it
     * here starts the first load.
     */
    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    /**
     * While the activity is stopped, auth changes start no reads. The listener fires again when
     * onStart adds it back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Back closes an open drawer first, and only leaves the activity when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

        }

    }
}
