/*
 * Shows the live-class entries of the student that LocalDB marks as default, as a reverse-ordered
 * list of cards. onCreate runs init, the auth listener and drawer setup, and then readLiveClass.
 * readLiveClass reads the student's short profile to get the batch. readMaterials then checks that
 * batch's classroom node, sorted by date, and only if it has children does
 * setupFirebaseRecyclerAdapter bind every entry live. Attachments are fetched through
 * DownloadManager, and downloadIdUrlMap links each download id to its remote URL. When a download
 * completes, the receiver stores the local URI in LocalDB under that URL, so a later tap opens the
 * saved copy instead of downloading again.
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
import com.rallenix.edu.holder.HomeworkViewHolder;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Also acts as the navigation drawer's item listener; onNavigationItemSelected hands the chosen
 * item to MyUtils.navigateStudent and then closes the drawer.
 */
public class UserLiveClassActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private RecyclerView recyclerView;
    /**
     * Key of the one entry to highlight and scroll to. It is read from LocalDB in init and removed
     * there, so it applies to this opening only, and it is set to "" after the first highlight.
     */
    private String notificationKey;
    /**
     * Set in readMaterials and used during binding to build each post's image query; the adapter
     * is only created after readMaterials has assigned it.
     */
    private DatabaseReference refStudyMaterials;
    private LocalDB localDB;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    /**
     * Loaders keyed by their thumbnail view, filled when a thumbnail initializes and released in
     * onDestroy; a recycled view keeps a single entry because put replaces the old value.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser firebaseUser;
    private Boolean authFlag = false;
    /**
     * Holds the most recently initialized thumbnail loader, which onDestroy also releases.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * The same date-sorted query serves both the one-time emptiness check and the live adapter, so
     * both see the same entries.
     */
    private Query querySortedChild;
    private DrawerLayout drawer;
    private Context context;

    /**
     * Reads center/<default center>/student/profile_short/<default student> once to find the
     * student's batch; when that node is missing, only a toast is shown and nothing more is
     * loaded.
     */
    private void readLiveClass() {

        DatabaseReference refLive = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("student").child("profile_short").child(localDB.getDefaultStudent());
        // keepSynced keeps this node cached and in sync locally, so the single read can be
        // answered from the local copy.
        refLive.keepSynced(true);
        refLive.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    StudentShortModel studentShortModel = dataSnapshot.getValue(StudentShortModel.class);
                    // The batch value becomes the child key of the classroom path that
                    // readMaterials reads.
                    readMaterials(studentShortModel.getBatch());
                } else {
                    Toast.makeText(context, getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Looks at center/<default center>/batch/classroom/<batch>, ordered by each entry's "date"
     * child, and decides whether there is anything to list.
     */
    private void readMaterials(String batch) {

        refStudyMaterials = FirebaseDatabase.getInstance().getReferenceFromUrl(getString(R.string.database_url)).child("center")
                .child(localDB.getDefaultStudentCenter()).child("batch").child("classroom").child(batch);
        querySortedChild = refStudyMaterials.orderByChild("date");
        querySortedChild.keepSynced(true);

        querySortedChild.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The progress dialog shown in init is dismissed here whether the classroom turns
                // out empty or not.
                MyUtils.hideProgress(context, progressDialog);
                // With no children the adapter is never built and the field stays null, which is
                // why onDestroy checks it before calling stopListening.
                if (!dataSnapshot.hasChildren()) {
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
     * Must run first in onCreate, because context, localDB, progressDialog and the list set up
     * here are used by every later step.
     */
    private void init() {

        context = this;

        localDB = new LocalDB(context);
        localDB.setNewDataSeen("liveClass");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until readMaterials or a sign-out hides it.
        MyUtils.showProgress(context, progressDialog);

        // The key is read and then removed straight away, so a highlight requested through LocalDB
        // happens on one opening only.
        notificationKey = localDB.getString("liveClass");
        localDB.removeString("liveClass");
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The query returns entries in ascending date order, and reversed layout with
        // stack-from-end shows the last one at the top. For example, entries at positions 0, 1 and
        // 2 appear as 2, 1, 0 from top to bottom.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mThumbnailViewToLoaderMap = new HashMap<>();
    }

    /**
     * Created only when the classroom node has children; stays null otherwise.
     */
    private FirebaseRecyclerAdapter adapter;
    private final Set<FirebaseRecyclerAdapter> imageAdapters = new HashSet<>();

    /**
     * Builds the live adapter over querySortedChild, so each classroom entry becomes one card. The
     * adapter re-binds a card whenever that entry changes in the database.
     */
    private void setupFirebaseRecyclerAdapter() {

        final FirebaseRecyclerOptions<CircularModel> options = new FirebaseRecyclerOptions.Builder<CircularModel>()
                .setQuery(querySortedChild, CircularModel.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, HomeworkViewHolder>(options) {

            @NonNull
            @Override
            public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin_response, parent, false);
                return new HomeworkViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(final HomeworkViewHolder viewHolder, int position, final CircularModel model) {

                // The entry's database key, used to match notificationKey, to build the image
                // query and to pass to ActivityClassroom.
                final String postKey = getRef(position).getKey();

                // Only the entry named by notificationKey gets the fade-in and the amber-to-white
                // background over 2000 ms. Clearing the key afterwards stops the animation from
                // replaying when the same row is bound again while scrolling.
                if (postKey.equals(notificationKey)) {
                    YoYo.with(Techniques.FadeInDown).duration(1500).interpolate(new AccelerateDecelerateInterpolator()).playOn(viewHolder.linearLayoutContainer);
                    final ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(viewHolder.linearLayoutContainer, "backgroundColor", new ArgbEvaluator(), getResources().getColor(R.color.amber), Color.WHITE);
                    backgroundColorAnimator.setDuration(2000);
                    backgroundColorAnimator.start();
                    notificationKey = "";
                }

                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());

                // View holders are recycled, so every optional section is hidden first and then
                // shown again only when this entry has data for it. Without this, a card could
                // show another entry's image or video.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(GONE);
                viewHolder.recyclerViewImage.setVisibility(GONE);


                viewHolder.buttonExpandCollapse.setVisibility(GONE);

                viewHolder.buttonResponse.setText("START CLASS");

                // A missing or empty URL hides the start button. Otherwise, tapping it sends the
                // URL to whatever app handles ACTION_VIEW, and a toast tells when none does.
                if (TextUtils.isEmpty(model.getUrl())) {
                    viewHolder.buttonResponse.setVisibility(GONE);
                } else {
                    viewHolder.buttonResponse.setVisibility(VISIBLE);
                    viewHolder.buttonResponse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "unable to open link", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // Keeps the toggle button's label and icon in step with the description's state,
                // whether it changes through the button or otherwise.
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

                // Every bind starts collapsed, so a recycled row never keeps the expanded state of
                // another entry. The toggle only appears for long text: a 300-character
                // description hides it, a 301-character one shows it.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(VISIBLE);
                }

                // Clearing first is needed because the container is reused: without it, rows from
                // previously bound entries would pile up under this one.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(GONE);
                final Map<String, String> fileMap = model.getFiles();
                if (fileMap != null && fileMap.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(VISIBLE);
                    // Only the map's values are used, as attachment URLs; the keys serve just to
                    // look them up. Each row shows the name that MyUtils.getFileName derives from
                    // the URI.
                    for (Object o : fileMap.keySet()) {
                        final String attachmentUrl = fileMap.get(o.toString());
                        final Uri attachmentUri = Uri.parse(attachmentUrl);
                        View row = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = row.findViewById(R.id.textViewAttachment);
                        textViewAttachment.setText(MyUtils.getFileName(context, attachmentUri));
                        ImageView imageViewDownload = row.findViewById(R.id.imageButtonDownloadAttachment);
                        imageViewDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Without storage permission the tap only requests it and returns,
                                // so the user has to tap again once it is granted.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context, getResources().getString(R.string.requires_storage_permission), Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }

                                // LocalDB maps a remote URL to the local URI recorded when its
                                // download finished. A fresh download starts in three cases: no
                                // entry, an entry whose URI has no path, or a path whose file no
                                // longer exists. Only an existing file is opened directly.
                                if (localDB.getString(attachmentUrl) != null) {

                                    Uri fileUri = Uri.parse(localDB.getString(attachmentUrl));
                                    if (fileUri.getPath() == null) {
                                        downloadFile(attachmentUrl);
                                    } else {
                                        File file = new File(fileUri.getPath());
                                        if (file.exists()) {
                                            // The MIME type comes from the remote URL rather than
                                            // the local path, so the saved file opens with the
                                            // same type the download was given.
                                            String path = attachmentUri.toString();
                                            String mimeType = MyUtils.getMimeType(path);

                                            openDownloadedAttachment(context, fileUri, mimeType);

                                        } else {
                                            downloadFile(attachmentUrl);
                                        }
                                    }
                                } else {
                                    downloadFile(attachmentUrl);
                                }

                            }
                        });
                        viewHolder.linearLayoutAttachment.addView(row);
                    }
                }


                // The video value is treated as a YouTube video id; it must be longer than one
                // character, otherwise the thumbnail area stays hidden.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {

                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());

                        // Each bind initializes the thumbnail view with the developer key from
                        // resources. On success, the loader is stored both in the field and in the
                        // map, then told which video to show.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key), new YouTubeThumbnailView.OnInitializedListener() {
                            @Override
                            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                                UserLiveClassActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                mThumbnailViewToLoaderMap.put(youTubeThumbnailView, UserLiveClassActivity.this.youTubeThumbnailLoader);
                                UserLiveClassActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());
                            }

                            @Override
                            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult errorReason) {

                            }
                        });

                        // Playback happens in ActivityClassroom, which receives the video id, the
                        // title and the entry key.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(context, ActivityClassroom.class);
                                intent.putExtra("videoId", model.getVideo());
                                intent.putExtra("videoTitle", model.getTitle());
                                intent.putExtra("key", postKey);
                                startActivity(intent);

                            }
                        });

                    } else {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(GONE);
                    }
                } else {
                    viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(GONE);
                }

                // With no images map the bind ends here; the multi-image list was already hidden
                // by the reset above.
                final Map<String, String> images = model.getImages();
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(GONE);
                    return;
                }
                int imagesCount = images.size();

                // The string form of this entry's images node goes to ImageDetailsActivity as
                // "url", alongside the tapped image's own URL.
                final DatabaseReference refImages = getRef(position).child("images");
                refImages.keepSynced(true);
                final String imageDbRef = refImages.getRef().toString();

                // Points to the same images node as refImages, ordered by key, and is used only by
                // the nested adapter for entries with several images.
                Query query = refStudyMaterials.child(postKey).child("images").orderByKey();
                query.keepSynced(true);

                // After the loop, keysValue holds the value of the last key visited. It is only
                // used when there is exactly one image, so it is that image's URL.
                String keysValue = "";
                for (Object o : images.keySet()) {
                    keysValue = images.get(o.toString());
                }

                // An empty but non-null map has a count of 0, so it goes to the nested-list
                // branch, which then shows an empty list.
                if (imagesCount == 1) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(VISIBLE);
                    viewHolder.imageViewPostSingleImage.setVisibility(VISIBLE);
                    MyUtils.loadThumbnailGlide(context, viewHolder.imageViewPostSingleImage, keysValue);
                    final String finalKeysValue = keysValue;
                    viewHolder.imageViewPostSingleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(context, ImageDetailsActivity.class);
                            intent.putExtra("url", imageDbRef);
                            intent.putExtra("imageUrl", finalKeysValue);
                            startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.recyclerViewImage.setVisibility(VISIBLE);

                    final FirebaseRecyclerOptions<String> options = new FirebaseRecyclerOptions.Builder<String>()
                            .setQuery(query, String.class)
                            .build();

                    // A fresh nested adapter is built and started on every bind of a card with
                    // several images, and it lists the images from the database live until the
                    // row is bound again or the activity is destroyed.
                    FirebaseRecyclerAdapter<String, ImageViewHolder> adapterImages = new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {

                        @NonNull
                        @Override
                        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                            return new ImageViewHolder(view);

                        }

                        @Override
                        protected void onBindViewHolder(ImageViewHolder holderImage, int positionImage, final String model) {

                            MyUtils.loadThumbnailGlide(context, holderImage.imageViewSingleRecyclerImage, model);

                            holderImage.imageViewSingleRecyclerImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(context, ImageDetailsActivity.class);
                                    intent.putExtra("url", imageDbRef);
                                    intent.putExtra("imageUrl", model);
                                    startActivity(intent);
                                }
                            });
                        }
                    };

                    RecyclerView.Adapter previousImages = viewHolder.recyclerViewImage.getAdapter();
                    if (previousImages instanceof FirebaseRecyclerAdapter) {
                        ((FirebaseRecyclerAdapter) previousImages).stopListening();
                        imageAdapters.remove(previousImages);
                    }
                    viewHolder.recyclerViewImage.setAdapter(adapterImages);
                    adapterImages.startListening();
                    imageAdapters.add(adapterImages);
                }
            }
        };

        // The adapter has to be listening to receive data, and onDestroy stops it again.
        recyclerView.setAdapter(adapter);
        adapter.startListening();

        // When an insert begins at the entry named by notificationKey, the list scrolls to it.
        // Only the item at positionStart is compared, so within a multi-item insert only the first
        // item is checked.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                Object o = adapter.getRef(positionStart).getKey();

                if (o.equals(UserLiveClassActivity.this.notificationKey)) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    /**
     * The home button goes back to UserDashboardActivity with CLEAR_TOP and finishes this screen.
     * Every item returns true, so none is passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Maps a DownloadManager id to the remote URL it fetches. It is filled in downloadFile and
     * read when the completion broadcast arrives, to record where that URL was saved.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();

    /**
     * Works out a file name and MIME type from the URL, then queues the download into the public
     * Downloads folder. For a last path segment "notes.pdf?alt=media", the extension starts as
     * ".pdf?alt=media" and is cut at "?" to ".pdf".
     */
    private void downloadFile(String url) {

        Uri remoteFileUri = Uri.parse(url);
        String path = remoteFileUri.toString();
        String mimeType = MyUtils.getMimeType(path);

        String tempFileName = new File(url).getName();
        int extensionIndex = tempFileName.lastIndexOf(".");
        String fileExtension = "";
        // Requiring an index above 0 means a name that only starts with a dot, such as ".hidden",
        // gets no extension.
        if (extensionIndex > 0) {
            fileExtension = tempFileName.substring(extensionIndex);
        }
        if (fileExtension.contains("?")) {
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
        }
        tempFileName.lastIndexOf("%2F");

        String extractedFileName = MyUtils.getFileName(context, remoteFileUri);
        // The extension is used only in this fallback. When getFileName returns null or an empty
        // name, the file is called "file " plus the current milliseconds plus the extension, for
        // example "file 1700000000000.pdf".
        if (extractedFileName == null) {
            extractedFileName = "file " + System.currentTimeMillis() + fileExtension;
        } else if (extractedFileName.length() < 1) {
            extractedFileName = "file " + System.currentTimeMillis() + fileExtension;
        }
        String finalFileName = extractedFileName;

        // The receiver is registered before enqueueing, so the completion broadcast for this
        // download can reach it.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(finalFileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The chosen name is used both as the notification title and as the file name in
        // Downloads, and the notification stays visible after the download completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, finalFileName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id that the completion broadcast carries, so the URL is stored under
        // that id.
        long downloadReference = manager.enqueue(request);
        downloadIdUrlMap.put(downloadReference, url);

        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    private boolean downloadReceiverRegistered = false;

    /**
     * Handles DownloadManager's completion broadcast and passes the finished id to the lookup
     * below; a missing extra gives id 0.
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
     * Looks up one download by id. It records the local URI in LocalDB under the original URL
     * before checking the status, so a later tap finds the entry. It then opens the file only if
     * the download succeeded and has a local URI.
     */
    private void openDownloadedAttachment(final Context context, long downloadId) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadedFileUrlFromFirebase = downloadIdUrlMap.get(downloadId);
            // Ids not in downloadIdUrlMap, or with a URL of one character or less, are not
            // recorded.
            if (downloadedFileUrlFromFirebase != null && downloadedFileUrlFromFirebase.length() > 1) {
                localDB.setString(downloadedFileUrlFromFirebase, downloadLocalUri);
            }
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();

    }

    /**
     * Opens a local attachment in another app. A file: URI is first turned into a content URI
     * through the FileProvider with authority package name plus ".provider", because Android
     * refuses to share raw file URIs with other apps from API 24 on.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {

        if (attachmentUri != null) {
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // The read grant lets the receiving app open the content URI without its own storage
            // permission.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the listener that onStart attaches and onStop removes. When the user is signed out,
     * it hides the progress dialog, opens OutActivity with CLEAR_TOP and finishes this screen.
     */
    private void setupAuthStateListener() {

        firebaseAuth = FirebaseAuth.getInstance();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                    if (firebaseUser != null) {

                        if (!authFlag) {

                            authFlag = true;
                        }
                    }
                }
            }
        };
    }


    /**
     * Puts the titled toolbar in place as the action bar and links it to the drawer with a toggle.
     * syncState makes the toolbar icon match the drawer's current open or closed state.
     */
    private void setupNavigationDrawer() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.live_class));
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
     * The order matters: init provides context and localDB to the setup steps, and readLiveClass
     * starts the data loading only after the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);

        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);
        readLiveClass();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide requests for this screen are paused while it is not in the foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    /**
     * Releases every thumbnail loader and stops the main and image adapters before the activity
     * goes away; adapter is null when the classroom was empty.
     */
    @Override
    protected void onDestroy() {

        Glide.get(this).clearMemory();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        Iterator loaderIterator = mThumbnailViewToLoaderMap.values().iterator();

        while (loaderIterator.hasNext()) {
            YouTubeThumbnailLoader loader = (YouTubeThumbnailLoader) loaderIterator.next();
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

        // firebaseAuth is assigned in onCreate through setupAuthStateListener, which always runs
        // before onStart.
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }


    @Override
    protected void onStop() {

        super.onStop();
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * Back first closes an open drawer; only when it is closed does back leave the screen.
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
