/*
 * Shows the articles of one content category for the student's default center as a newest-first
 * list read from the Firebase Realtime Database. Each row can carry text, a YouTube thumbnail,
 * images and downloadable attachments. Startup runs onCreate, then init (progress dialog, list
 * layout, topic subscription), then a one-shot read of the category node for its title, then
 * readHomework, which builds a date-ordered query and waits for the first snapshot before creating
 * the live adapter. An attachment tap reopens a file whose local URI LocalDB saved under its URL,
 * or else enqueues it with DownloadManager; the completion broadcast maps the download id back to
 * the URL through downloadIdUrlMap, saves the local URI and opens the file. Auth state is watched
 * between onStart and onStop, and a signed-out user is sent to OutActivity.
 */
package com.rallenix.edu.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the drawer's item listener itself, so clicks on drawer entries arrive in
 * onNavigationItemSelected below.
 */
public class UserDynamicContentActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private ProgressDialog progressDialog;
    private Context context;
    private Query query;
    private LayoutInflater inflater;
    /**
     * Holds whichever thumbnail loader was delivered last by any row's initialization; every
     * delivered loader is also put into mThumbnailViewToLoaderMap.
     */
    private YouTubeThumbnailLoader youTubeThumbnailLoader;
    /**
     * Keyed by the thumbnail view, so there is one entry per view; onDestroy releases every loader
     * left in it.
     */
    private Map<View, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthStateListener;
    private FirebaseUser firebaseUser;
    /**
     * Becomes true the first time the auth listener sees a signed-in user and is never reset.
     */
    private Boolean authFlag = false;
    private RecyclerView recyclerView;
    /**
     * categoryKey comes from the "key" intent extra and serves both as a database child name and
     * as the messaging topic name; categoryName is read from the category node.
     */
    private String categoryKey, categoryName;
    private LocalDB localDB;
    /**
     * Stays null until the first article snapshot arrives; it is started in
     * setupFirebaseRecyclerAdapter and stopped in onDestroy.
     */
    private FirebaseRecyclerAdapter adapter;
    /**
     * Points at this category's articles node; it is assigned before the adapter exists because
     * row binding uses it to reach each article's images.
     */
    private DatabaseReference refHomework;
    /**
     * DownloadManager's completion broadcast carries only the enqueue id, so this map turns that
     * id back into the source URL. It lives in memory only, so ids enqueued by an earlier instance
     * of the activity are not in it.
     */
    private HashMap<Long, String> downloadIdUrlMap = new HashMap<>();
    private final List<FirebaseRecyclerAdapter<?, ?>> imageAdapters = new ArrayList<>();
    private boolean downloadReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recyclerview);
        // init must come first: it sets context, localDB and categoryKey, which the listener and
        // the query below use. setupNavigationDrawer assigns toolbar, which the category callback
        // later titles.
        init();
        setupAuthStateListener();
        setupNavigationDrawer();
        MyUtils.internetStateListener(context);

        String databaseUrl = getString(R.string.database_url);
        // One-shot read of center/<default center>/dynamic/categories/<categoryKey>. Articles load
        // only if that node exists; otherwise the progress dialog shown in init is dismissed and
        // "nothing to show" appears.
        FirebaseDatabase.getInstance()
                .getReferenceFromUrl(databaseUrl)
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("categories").child(categoryKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            categoryName = dataSnapshot.child("name").getValue(String.class);
                            toolbar.setTitle(categoryName);

                            // Reached only for an existing category, so readHomework and its
                            // adapter never start for a missing one.
                            readHomework();
                        } else {
                            MyUtils.hideProgress(context, progressDialog);
                            Toast.makeText(context, getResources()
                                    .getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        MyUtils.hideProgress(context, progressDialog);
                        Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Articles live in a parallel node, dynamic/articles/<categoryKey>, not under the category
     * node read in onCreate.
     */
    private void readHomework() {
        refHomework = FirebaseDatabase.getInstance()
                .getReferenceFromUrl(getString(R.string.database_url))
                .child("center").child(localDB.getDefaultStudentCenter())
                .child("dynamic").child("articles").child(categoryKey);

        // Sorts ascending by each article's "date" child, and the reversed layout from init then
        // puts the last-sorted article at the top.
        query = refHomework.orderByChild("date");
        // Keeps this location cached on the device and updated even while no listener is attached.
        query.keepSynced(true);

        // This single read only gates the adapter. It hides the progress dialog and warns when
        // there are no children, but builds the adapter either way, so articles added later still
        // appear.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                MyUtils.hideProgress(context, progressDialog);
                if (!dataSnapshot.hasChildren()) {
                    Toast.makeText(context, getResources().getString(R.string.nothing_to_show), Toast.LENGTH_LONG).show();
                }
                setupFirebaseRecyclerAdapter();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                MyUtils.hideProgress(context, progressDialog);
                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void init() {
        context = UserDynamicContentActivity.this;
        localDB = new LocalDB(context);

        // Marks "dynamicContent", the notification service's counter, as seen on every opening.
        localDB.setNewDataSeen("dynamicContent");
        mThumbnailViewToLoaderMap = new HashMap<>();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // The dialog can be dismissed with back but not by touching outside it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        MyUtils.showProgress(context, progressDialog);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // reverseLayout draws the query's last item first, and stackFromEnd anchors the list to
        // the top of the screen, so the newest article appears first with no scrolling.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mThumbnailViewToLoaderMap = new HashMap<>();

        // The launching intent must carry a "key" extra, because getExtras() is dereferenced here
        // without a check.
        categoryKey = getIntent().getExtras().getString("key");

        // Subscribes to the topic named by the category key once per key, recording it in LocalDB
        // so later openings skip the call; temporary student views never subscribe.
        if (!localDB.getSubscription(categoryKey) && !localDB.getTempStudentView()) {
            FirebaseMessaging.getInstance().subscribeToTopic(categoryKey)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful())
                                localDB.setSubscription(categoryKey);
                        }
                    });
        }

    }

    /**
     * FirebaseRecyclerAdapter keeps the list in step with the query while it is listening: rows
     * are added, changed and removed as the data changes.
     */
    private void setupFirebaseRecyclerAdapter() {
        FirebaseRecyclerOptions<CircularModel> options =
                new FirebaseRecyclerOptions.Builder<CircularModel>()
                        .setQuery(query, CircularModel.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<CircularModel, CircularViewHolder>(options) {
            @NonNull
            @Override
            public CircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulletin, parent, false);
                return new CircularViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final CircularViewHolder viewHolder, int position, @NonNull final CircularModel model) {
                // The article's node key, used below to reach its images through refHomework.
                final String key = getRef(position).getKey();
                MyUtils.logThis("Title : " + model.getTitle());
                viewHolder.textViewPostTitle.setText(model.getTitle());
                viewHolder.textViewDescription.setText(model.getDescription());
                viewHolder.textViewPostDate.setText(model.getDate());
                // Holders are recycled, so every optional section starts hidden and is shown again
                // only if this model has that content.
                viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.GONE);
                viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                viewHolder.recyclerViewImage.setVisibility(View.GONE);

                viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                // Swaps the button's text and icon between show less and show more as the
                // description expands or collapses.
                viewHolder.textViewDescription.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
                    @Override
                    public void onExpand(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_less));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_collapse, 0, 0, 0);
                    }

                    @Override
                    public void onCollapse(@NonNull ExpandableTextView view) {
                        viewHolder.buttonExpandCollapse.setText(getString(R.string.show_more));
                        viewHolder.buttonExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand, 0, 0, 0);
                    }
                });
                viewHolder.buttonExpandCollapse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.textViewDescription.toggle();
                    }
                });
                // Collapsing on every bind stops a recycled holder from keeping the previous row's
                // expanded state. The toggle appears only for descriptions over 300 characters:
                // 300 hides it and 301 shows it.
                viewHolder.textViewDescription.collapse();
                if (model.getDescription().length() <= 300) {
                    viewHolder.buttonExpandCollapse.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonExpandCollapse.setVisibility(View.VISIBLE);
                }

                // Clears attachment rows left from a previous bind before this model's rows are
                // added.
                viewHolder.linearLayoutAttachment.removeAllViews();
                viewHolder.linearLayoutAttachment.setVisibility(View.GONE);
                Map<String, String> attachment = model.getFiles();
                if (attachment != null && attachment.size() > 0) {
                    viewHolder.linearLayoutAttachment.setVisibility(View.VISIBLE);
                    Map<String, String> stringMap = attachment;
                    // Each value in the files map is a download URL; keys serve only for lookup.
                    // One row_attachment view is inflated per entry and labelled with
                    // MyUtils.getFileName.
                    for (Object object : stringMap.keySet()) {
                        final String url = stringMap.get(object.toString());
                        final Uri uri = Uri.parse(url);
                        View inflate = inflater.inflate(R.layout.row_attachment, viewHolder.linearLayoutAttachment, false);
                        TextView textViewAttachment = inflate.findViewById(R.id.textViewAttachment);
                        textViewAttachment.setText(MyUtils.getFileName(context, uri));

                        ImageView imageButtonDownloadAttachment = inflate.findViewById(R.id.imageButtonDownloadAttachment);
                        imageButtonDownloadAttachment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without storage permission it asks for it and returns, so the
                                // user must tap again after granting.
                                if (!MyUtils.hasStoragePermission(context)) {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.requires_storage_permission),
                                            Toast.LENGTH_SHORT).show();
                                    MyUtils.requestStoragePermission(context);
                                    return;
                                }
                                // Reuse the previously downloaded file if it still exists
                                if (localDB.getString(url) != null) {
                                    // The stored value is the DownloadManager local URI saved by
                                    // openDownloadedAttachment(Context, long). If it has no path
                                    // or the file is gone, the attachment is downloaded again.
                                    Uri localUri = Uri.parse(localDB.getString(url));
                                    if (localUri.getPath() == null) {
                                        downloadFile(url);
                                        return;
                                    }
                                    File file = new File(localUri.getPath());
                                    if (file.exists()) {
                                        // The MIME type is derived from the remote URL, not from
                                        // the local file.
                                        String mimeType = MyUtils.getMimeType(uri.toString());
                                        openDownloadedAttachment(context, localUri, mimeType);
                                    } else {
                                        downloadFile(url);
                                    }
                                } else {
                                    downloadFile(url);
                                }
                            }
                        });

                        viewHolder.linearLayoutAttachment.addView(inflate);
                    }
                }

                // The video value is a YouTube video id. Null, empty or one-character values leave
                // the thumbnail container hidden.
                if (model.getVideo() != null) {
                    if (model.getVideo().length() > 1) {
                        viewHolder.relativeLayoutYoutubeThumbnailContainer.setVisibility(View.VISIBLE);
                        viewHolder.youTubeThumbnailView.setTag(model.getVideo());
                        // Initialization is asynchronous. On success the loader is stored in the
                        // field and in the map, keyed by this view, and is told to load this row's
                        // video; on failure the thumbnail stays blank.
                        viewHolder.youTubeThumbnailView.initialize(getString(R.string.youtube_developer_key),
                                new YouTubeThumbnailView.OnInitializedListener() {
                                    @Override
                                    public void onInitializationSuccess(
                                            YouTubeThumbnailView youTubeThumbnailView,
                                            YouTubeThumbnailLoader youTubeThumbnailLoader) {

                                        UserDynamicContentActivity.this.youTubeThumbnailLoader = youTubeThumbnailLoader;
                                        YouTubeThumbnailLoader previousLoader = mThumbnailViewToLoaderMap.put(
                                                youTubeThumbnailView,
                                                UserDynamicContentActivity.this.youTubeThumbnailLoader);
                                        if (previousLoader != null && previousLoader != youTubeThumbnailLoader) {
                                            previousLoader.release();
                                        }
                                        UserDynamicContentActivity.this.youTubeThumbnailLoader.setVideo(model.getVideo());

                                    }

                                    @Override
                                    public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {

                                    }
                                });

                        // The play button opens ActivityVideo with the "videoId" and "videoTitle"
                        // extras.
                        viewHolder.ImageButtonYoutubePlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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

                // A null map hides the image sections. Exactly one image uses the single
                // ImageView; any other size uses a nested list with its own adapter.
                RecyclerView.Adapter<?> oldImageAdapter = viewHolder.recyclerViewImage.getAdapter();
                if (oldImageAdapter instanceof FirebaseRecyclerAdapter) {
                    ((FirebaseRecyclerAdapter<?, ?>) oldImageAdapter).stopListening();
                    imageAdapters.remove(oldImageAdapter);
                }
                Map<String, String> images = model.getImages();
                if (images == null) {
                    viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.GONE);
                    viewHolder.imageViewPostSingleImage.setVisibility(View.GONE);
                } else {
                    int size = images.size();

                    // The string form of this row's images reference is passed to
                    // ImageDetailsActivity as "url", alongside the tapped image URL.
                    DatabaseReference databaseReferenceImage = getRef(position).child("images");
                    databaseReferenceImage.keepSynced(true);
                    final String imageDbRef = databaseReferenceImage.getRef().toString();

                    // Reaches the same images node through refHomework and the article key,
                    // ordered by key; only the multi-image branch uses it.
                    Query refQueryImage = refHomework.child(key).child("images").orderByKey();
                    refQueryImage.keepSynced(true);

                    String singleUrl = "";
                    // Leaves singleUrl at the last value iterated, which is the only URL when size
                    // is 1. An empty map keeps "" and falls through to the multi-image branch with
                    // no items.
                    for (Object object : images.keySet()) {
                        singleUrl = images.get(object.toString());
                    }
                    final String singleImageUrl = singleUrl;
                    if (size == 1) {
                        viewHolder.relativeLayoutPostSingleImageViewContainer.setVisibility(View.VISIBLE);
                        viewHolder.imageViewPostSingleImage.setVisibility(View.VISIBLE);
                        MyUtils.loadThumbnailGlide(context,
                                viewHolder.imageViewPostSingleImage, singleImageUrl);
                        viewHolder.imageViewPostSingleImage
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context,
                                                ImageDetailsActivity.class);
                                        intent.putExtra("url", imageDbRef);
                                        intent.putExtra("imageUrl", singleImageUrl);
                                        startActivity(intent);
                                    }
                                });
                    } else {
                        // Each bind creates a new nested adapter on this article's images and
                        // starts it listening at once.
                        viewHolder.recyclerViewImage.setVisibility(View.VISIBLE);
                        FirebaseRecyclerOptions<String> options =
                                new FirebaseRecyclerOptions.Builder<String>()
                                        .setQuery(refQueryImage, String.class)
                                        .build();

                        // Each image loads its thumbnail through MyUtils.loadThumbnailGlide, and a
                        // tap opens ImageDetailsActivity with the images reference and that
                        // image's URL.
                        FirebaseRecyclerAdapter<String, ImageViewHolder> adapterRecyclerView =
                                new FirebaseRecyclerAdapter<String, ImageViewHolder>(options) {
                                    @NonNull
                                    @Override
                                    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
                                        return new ImageViewHolder(view);
                                    }

                                    @Override
                                    protected void onBindViewHolder(@NonNull ImageViewHolder holder, int position, @NonNull final String imageUrl) {
                                        MyUtils.loadThumbnailGlide(context,
                                                holder.imageViewSingleRecyclerImage, imageUrl);

                                        holder.imageViewSingleRecyclerImage
                                                .setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(context,
                                                                ImageDetailsActivity.class);
                                                        intent.putExtra("url", imageDbRef);
                                                        intent.putExtra("imageUrl", imageUrl);
                                                        startActivity(intent);
                                                    }
                                                });
                                    }
                                };
                        viewHolder.recyclerViewImage.setAdapter(adapterRecyclerView);
                        adapterRecyclerView.startListening();
                        imageAdapters.add(adapterRecyclerView);
                    }
                }
            }

        };

        recyclerView.setAdapter(adapter);
        adapter.startListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back to UserDashboardActivity with CLEAR_TOP and finishes this activity; every
        // item returns true, so the menu is never passed on.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getApplicationContext(), UserDashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        return true;
    }

    private void downloadFile(String url) {
        Uri uri = Uri.parse(url);

        String mimeType = MyUtils.getMimeType(uri.toString());

        String fileName = new File(url).getName();
        int dotIndex = fileName.lastIndexOf(".");
        String fileExtension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        if (fileExtension.contains("?")) {
            fileExtension = fileExtension.substring(0, fileExtension.indexOf("?"));
        }
        int lastSlashIndex = fileName.lastIndexOf("%2F");
        // The display name comes from MyUtils.getFileName; a null or empty result falls back to
        // "file <current millis><extension>", e.g. "file 123.pdf".
        fileName = MyUtils.getFileName(context, uri);
        if (fileName == null) {
            fileName = "file " + System.currentTimeMillis() + fileExtension;
        } else {
            if (fileName.length() < 1) {
                fileName = "file " + System.currentTimeMillis() + fileExtension;
            }
        }

        // Registers the completion receiver once, on the first download; it gets every
        // ACTION_DOWNLOAD_COMPLETE broadcast and filters by id when querying.
        if (!downloadReceiverRegistered) {
            context.registerReceiver(
                    attachmentDownloadCompleteReceive,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            downloadReceiverRegistered = true;
        }

        Uri source = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDescription(getResources().getString(R.string.downloading));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setMimeType(mimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves to the public Downloads directory under fileName and keeps the notification once
        // the download completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the only link between this request and its completion broadcast,
        // hence the map entry.
        long enqueueId = downloadManager.enqueue(request);
        downloadIdUrlMap.put(enqueueId, url);
        Toast.makeText(context, getResources().getString(R.string.download_started), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the finished download's id, using 0 if the extra is absent, and passes it to the
     * id-based openDownloadedAttachment.
     */
    BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                openDownloadedAttachment(context, downloadId);
            }
        }
    };

    /**
     * Looks up the download by id. When a row exists and the id maps to a URL longer than one
     * character, the local URI is stored under that URL before the status is checked. The file
     * opens only for STATUS_SUCCESSFUL with a non-null local URI.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = null;
            // An id missing from the map stores nothing, but a successful download is still
            // opened.
            String key = downloadIdUrlMap.get(downloadId);
            if (key != null && key.length() > 1) {
                localDB.setString(key, downloadLocalUri);
            }
            downloadMimeType = cursor.getString(
                    cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * A null URI does nothing. Otherwise the URI is opened in whatever app handles its MIME type.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(context, getPackageName() + ".provider", file);
            }

            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            // Grants the receiving app read access to the content URI; if no app can handle the
            // type, a toast is shown instead.
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "unable to open file", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupAuthStateListener() {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // On sign-out it dismisses the dialog, opens OutActivity with CLEAR_TOP and
                // finishes this activity.
                if (firebaseAuth.getCurrentUser() == null) {
                    MyUtils.hideProgress(context, progressDialog);
                    Intent intent = new Intent(context, OutActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        // Only flips authFlag; no further work is tied to the first signed-in
                        // callback here.
                        if (!authFlag) {
                            authFlag = true;

                        }
                    }

                }
            }
        };
    }

    private void setupNavigationDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this, drawer, toolbar,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Navigation is delegated to MyUtils.navigateStudent, and the drawer is then closed.
        MyUtils.navigateStudent(item.getItemId(), context, toolbar, firebaseAuth);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses pending Glide image requests while the activity is not in the foreground.
        Glide.with(context).pauseRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(context).resumeRequests();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's memory cache, releases the thumbnail loaders in the map and the field,
        // and stops the main adapter before the superclass call.
        Glide.get(this).clearMemory();
        // Release all thumbnail loaders.
        for (YouTubeThumbnailLoader thumbnailLoader : mThumbnailViewToLoaderMap.values()) {
            thumbnailLoader.release();
        }
        if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.release();
        }
        if (adapter != null) {
            adapter.stopListening();
        }
        for (FirebaseRecyclerAdapter<?, ?> imageAdapter : imageAdapters) {
            imageAdapter.stopListening();
        }
        imageAdapters.clear();
        if (downloadReceiverRegistered) {
            context.unregisterReceiver(attachmentDownloadCompleteReceive);
            downloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added in onStart and removed in onStop, so sign-out is acted on only while the activity
        // is visible. Firebase also calls the listener once on registration with the current
        // state.
        firebaseAuth.addAuthStateListener(firebaseAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (firebaseAuthStateListener != null) {
            firebaseAuth.removeAuthStateListener(firebaseAuthStateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
